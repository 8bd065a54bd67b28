/*
 * Shows a custom message bar at the bottom of an activity's content frame, through two parallel
 * paths. The static show overloads and dismiss share staticSnackbarView and staticIsShowing, so at
 * most one bar from that path is on screen at a time across the whole app; the overload with a
 * duration also posts its own dismiss. showInstance and dismissInstance do the same work with the
 * other field pair. Each show inflates the layout, adds it to the root, sets the text and icon,
 * plays the enter animation and wires a fast downward fling to close it. Each dismiss clears its
 * flag, plays the exit animation and removes the view 250 ms later.
 */
package ir.brivato.seyad.snackbar;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.brivato.seyad.R;

public class SnackbarBottom {

    /**
     * Though these are used by the instance methods, they are static, so every instance shares one
     * view and one flag.
     */
    private static View snackbarView;
    private static boolean isShowing;
    private static View staticSnackbarView;
    private static boolean staticIsShowing; // برای جلوگیری از چند بار نمایش

    public static void show(Activity activity, String message, boolean hasError) {
        // A snackbar left on a closed screen is no longer attached and does not block a new one.
        if (staticIsShowing && staticSnackbarView.isAttachedToWindow()) return; // اگر قبلاً نمایش داده شده، دوباره نشون نده
        // staticSnackbarView is assigned just below, so it is non-null whenever this flag is true
        // and the attach check above can read it.
        staticIsShowing = true;

        FrameLayout root = activity.findViewById(android.R.id.content);

        // آماده‌سازی Snackbar
        staticSnackbarView = LayoutInflater.from(activity).inflate(R.layout.custom_snackbar, root, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // setMargins takes raw pixels, so these margins are 20 and 40 px whatever the screen
        // density.
        params.setMargins(20, 0, 20, 40);
        staticSnackbarView.setLayoutParams(params);
        root.addView(staticSnackbarView);

        TextView textView = staticSnackbarView.findViewById(R.id.snackbar_text);
        ImageView imageView = staticSnackbarView.findViewById(R.id.snackbar_icon);
        textView.setText(message);
        // The error flag only chooses the icon; the text and layout are the same for both cases.
        imageView.setImageResource(hasError ? R.drawable.ic_coin_onix_por : R.drawable.ic_check_green);

        // انیمیشن ورود
        staticSnackbarView.startAnimation(
                AnimationUtils.loadAnimation(activity, R.anim.bottom_snackbar_enter)
        );

        // Swipe Close
        GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
                        // velY is positive for a downward fling; only one faster than 800 pixels
                        // per second closes the bar.
                        if (velY > 800) {
                            dismiss(activity);
                        }
                        // Returning true claims the fling even when it is too slow or upward and
                        // nothing happens.
                        return true;
                    }
                });
        staticSnackbarView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    /**
     * Repeats the setup of the three-argument show and then also schedules a dismiss after
     * durationMs.
     */
    public static void show(Activity activity, String message, boolean hasError, int durationMs) {

        // A snackbar left on a closed screen is no longer attached and does not block a new one.
        if (staticIsShowing && staticSnackbarView.isAttachedToWindow()) return; // اگر قبلاً نمایش داده شده، دوباره نشون نده
        staticIsShowing = true;

        FrameLayout root = activity.findViewById(android.R.id.content);

        // آماده‌سازی Snackbar
        staticSnackbarView = LayoutInflater.from(activity).inflate(R.layout.custom_snackbar, root, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.setMargins(20, 0, 20, 40);
        staticSnackbarView.setLayoutParams(params);
        root.addView(staticSnackbarView);

        TextView textView = staticSnackbarView.findViewById(R.id.snackbar_text);
        ImageView imageView = staticSnackbarView.findViewById(R.id.snackbar_icon);
        textView.setText(message);
        imageView.setImageResource(hasError ? R.drawable.ic_coin_onix_por : R.drawable.ic_check_green);

        // انیمیشن ورود
        staticSnackbarView.startAnimation(
                AnimationUtils.loadAnimation(activity, R.anim.bottom_snackbar_enter)
        );

        // Swipe Close
        GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
                        if (velY > 800) {
                            dismiss(activity);
                        }
                        return true;
                    }
                });
        staticSnackbarView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // بستن خودکار بعد از durationMs میلی‌ثانیه
        staticSnackbarView.postDelayed(() -> dismiss(activity), durationMs);
    }

    /**
     * Works like the timed static show but reads and writes snackbarView and isShowing and closes
     * through dismissInstance.
     */
    public void showInstance(Activity activity, String message, boolean hasError, int durationMillis) {

        if (isShowing && snackbarView.isAttachedToWindow()) return;
        isShowing = true;

        FrameLayout root = activity.findViewById(android.R.id.content);

        snackbarView = LayoutInflater.from(activity).inflate(R.layout.custom_snackbar, root, false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int margin = 20;
        // Gives 20 px on each side and 40 px at the bottom, the same as the static path.
        params.setMargins(margin, 0, margin, margin * 2);
        snackbarView.setLayoutParams(params);

        root.addView(snackbarView);

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        ImageView imageView = snackbarView.findViewById(R.id.snackbar_icon);

        textView.setText(message);
        imageView.setImageResource(hasError ? R.drawable.ic_coin_onix_por : R.drawable.ic_check_green);

        snackbarView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_snackbar_enter));

        GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
                        if (velY > 800) dismissInstance(activity);
                        return true;
                    }
                });
        snackbarView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // The timed close always goes through dismissInstance, whose flag check stops a second
        // removal after a swipe has closed the bar.
        snackbarView.postDelayed(() -> dismissInstance(activity), durationMillis);
    }

    public static void dismiss(Activity activity) {
        if (!staticIsShowing) return;

        // The flag is cleared first, so a swipe and the timer can both call dismiss and only the
        // first one animates and removes the view.
        staticIsShowing = false;

        staticSnackbarView.startAnimation(
                AnimationUtils.loadAnimation(activity, R.anim.bottom_snackbar_exit)
        );

        // The view is kept in a local, so a snackbar shown within the 250 ms is not the one removed.
        View view = staticSnackbarView;
        // The 250 ms wait lets the exit animation play before the view leaves the layout.
        view.postDelayed(() -> {
            FrameLayout root = activity.findViewById(android.R.id.content);
            root.removeView(view);
        }, 250);
    }
    public void dismissInstance(Activity activity) {
        if (!isShowing) return;
        // Same order as dismiss: flag off, exit animation, then removal of the captured view after
        // 250 ms.
        isShowing = false;

        snackbarView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_snackbar_exit));

        View view = snackbarView;
        view.postDelayed(() -> {
            FrameLayout root = activity.findViewById(android.R.id.content);
            root.removeView(view);
        }, 250);
    }

}
