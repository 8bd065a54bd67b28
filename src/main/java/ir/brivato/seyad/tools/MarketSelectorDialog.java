/*
 * Builds a full-width dialog with no title that offers up to three download routes, two store apps
 * and a direct link, plus a cancel button. A route's button is hidden when its URL is null or
 * empty. Otherwise, tapping it opens the URL with a view intent and then dismisses the dialog.
 * Callers construct the dialog and then call show().
 */
package ir.brivato.seyad.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ir.brivato.seyad.R;

public class MarketSelectorDialog {
    private final Dialog dialog;

    public MarketSelectorDialog(Context context, String packageName, String directApkUrl, String bazaarUrl, String myketUrl) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_market_selector);

        // A ColorDrawable of 0 is fully transparent, so only the layout's own background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.windowAnimations = R.style.IOSDialogAnimation;

        View btnBazaar = dialog.findViewById(R.id.btnBazaar);
        if (bazaarUrl == null || bazaarUrl.isEmpty()) {
            btnBazaar.setVisibility(View.GONE);
        } else {
            btnBazaar.setOnClickListener(v -> open(context, bazaarUrl, "com.farsitel.bazaar"));
        }

        View btnMyket = dialog.findViewById(R.id.btnMyket);
        if (myketUrl == null || myketUrl.isEmpty()) {
            btnMyket.setVisibility(View.GONE);
        } else {
            btnMyket.setOnClickListener(v -> open(context, myketUrl, "ir.mservices.market"));
        }

        View btnDirect = dialog.findViewById(R.id.btnDirect);
        if (directApkUrl == null || directApkUrl.isEmpty()) {
            btnDirect.setVisibility(View.GONE);
        } else {
            btnDirect.setOnClickListener(v -> open(context, directApkUrl, null));
        }

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
    }

    private void open(Context context, String url, String targetPackage) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Store buttons restrict the intent to their store's package, while the direct link
            // passes null and leaves the choice of app to the system.
            if (targetPackage != null) intent.setPackage(targetPackage);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        // Dismissal comes after the try block, so the dialog closes even when no app can handle
        // the intent and the exception is swallowed.
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
