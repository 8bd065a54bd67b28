/*
 * Shows a Material Snackbar whose own content is covered by a custom layout. The snackbar is made
 * with empty text and a transparent background; the inflated view gets the message, an icon and an
 * opaque background color chosen by isError, and is inserted at the front of the snackbar's
 * layout. The snackbar is then shown for its long duration, and the custom view plays a slide-up
 * animation.
 */
package ir.brivato.seyad.snackbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import ir.brivato.seyad.R;

public class SnackbarUtils {

    public static void showBeautifulSnackbar(View rootView, String message, boolean isError) {
        // The text is empty because the message appears only in the custom view.
        Snackbar snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // inflate کردن ویوی سفارشی
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        // With a null parent the root layout parameters in the XML are not applied; the snackbar
        // layout supplies its own when the view is added.
        View customView = inflater.inflate(R.layout.custom_snackbar, null);

        // تنظیم متن
        TextView textView = customView.findViewById(R.id.snackbar_text);
        textView.setText(message);

        // تنظیم آیکون (موفقیت یا خطا)
        ImageView imageView = customView.findViewById(R.id.snackbar_icon);
        imageView.setImageResource(isError
                ? R.drawable.baseline_close_24
                : R.drawable.ic_check_green);

        // تنظیم رنگ پس‌زمینه
        int backgroundColor = isError ? 0xFFE53935 : 0xFF2A5298; // قرمز یا آبی
        customView.findViewById(R.id.snackbar_root).setBackgroundColor(backgroundColor);

        // تنظیم margin دور Snackbar
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbarView;
        snackbarLayout.setPadding(20, 0, 20, 20);
        // Index 0 places the custom view before the snackbar's own children.
        snackbarLayout.addView(customView, 0);

        // نمایش
        snackbar.show();

        // انیمیشن ورود (اختیاری)
        customView.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), R.anim.snackbar_slide_up));
    }
}
