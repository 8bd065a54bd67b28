/*
 * Shows one message bar at the bottom of an activity's content frame, with a full-size overlay
 * added behind it. show inflates both views and adds them to the root, sets the text and an icon
 * chosen by the error flag, plays the enter animation and wires a downward fling to dismiss.
 * dismiss plays the exit animation and removes both views 250 ms later. The isShowing flag links
 * the two, so a second show is ignored until dismiss has run.
 */
package ir.brivato.seyad.snackbar;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.brivato.seyad.R;

public class BottomSnackbar {

    private View blurOverlay;
    private View snackbarView;
    /**
     * Set by show and cleared by dismiss; while true, further show calls return at once, and while
     * false, dismiss does nothing.
     */
    private boolean isShowing = false;

    public void show(Activity activity, String message, boolean hasError) {
        if (isShowing) return;
        isShowing = true;

        FrameLayout root = activity.findViewById(android.R.id.content);

        // Blur Overlay
        blurOverlay = LayoutInflater.from(activity)
                .inflate(R.layout.blur_overlay, root, false);
        // The overlay is added before the bar, so the bar draws above it.
        root.addView(blurOverlay);
        blurOverlay.setVisibility(View.VISIBLE);

        // Snackbar
        snackbarView = LayoutInflater.from(activity)
                .inflate(R.layout.bottom_snackbar, root, false);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Converts 20 dp to pixels: at a density of 2.0 this gives 40 px, used for the side and
        // bottom margins.
        int margin = (int) (20 *
                activity.getResources().getDisplayMetrics().density);

        params.setMargins(margin, 0, margin, margin);

        snackbarView.setLayoutParams(params);
        root.addView(snackbarView);

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        ImageView imageView = snackbarView.findViewById(R.id.snackbar_icon);

        textView.setText(message);
        imageView.setImageResource(hasError ?
                R.drawable.outline_android_wifi_3_bar_question_24 :
                R.drawable.ic_check_green);

        // Show Animation
        snackbarView.startAnimation(
                AnimationUtils.loadAnimation(activity,
                        R.anim.bottom_snackbar_enter));

        // Swipe Down to Close
        GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velX, float velY) {
                        // velY is in pixels per second and is positive for a downward fling, so
                        // only a fast swipe down, above 800, closes the bar.
                        if (velY > 800) {
                            dismiss(activity);
                        }
                        // Returning true claims every fling, whatever its direction.
                        return true;
                    }
                });

        // The listener returns the detector's result, so touches the detector does not use pass on
        // to the bar's own handling.
        snackbarView.setOnTouchListener((v, event) ->
                gestureDetector.onTouchEvent(event));
    }

    public void dismiss(Activity activity) {
        if (!isShowing) return;

        // The flag is cleared before the animation, so a second dismiss during the 250 ms returns
        // at once and does not schedule a second removal.
        isShowing = false;

        snackbarView.startAnimation(
                AnimationUtils.loadAnimation(activity,
                        R.anim.bottom_snackbar_exit));

        // The views are kept in locals, so a snackbar shown within the 250 ms is not the one removed.
        View view = snackbarView;
        View overlay = blurOverlay;
        view.postDelayed(() -> {
            // The content frame is looked up again at removal time from the same activity that was
            // passed in.
            FrameLayout root = activity.findViewById(android.R.id.content);
            root.removeView(view);
            root.removeView(overlay);
        }, 250);
    }
}
