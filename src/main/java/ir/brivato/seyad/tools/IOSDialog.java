/*
 * Wraps a themed Dialog built from dialog_ios with chainable setters, for example new
 * IOSDialog(ctx).setTitle(t).setPositive(p, l).show(). The constructor hides both buttons, and
 * setPositive and setNegative share setButton, which shows the button and wires its click.
 */
package ir.brivato.seyad.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ir.brivato.seyad.R;

/**
 * A title, a message and up to two buttons on layout dialog_ios. A button shows only once its text
 * is set; a tap dismisses the dialog and then runs the button's listener.
 */
public class IOSDialog {
    private final Dialog dialog;
    private final TextView tvTitle, tvMessage, btnPositive, btnNegative;

    public IOSDialog(Context context) {
        dialog = new Dialog(context, R.style.IOSDialogTheme);
        dialog.setContentView(R.layout.dialog_ios);
        tvTitle = dialog.findViewById(R.id.tvTitle);
        tvMessage = dialog.findViewById(R.id.tvMessage);
        btnPositive = dialog.findViewById(R.id.btnPositive);
        btnNegative = dialog.findViewById(R.id.btnNegative);
        btnPositive.setVisibility(View.GONE);
        btnNegative.setVisibility(View.GONE);
    }

    public IOSDialog setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public IOSDialog setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    public IOSDialog setPositive(String text, View.OnClickListener listener) {
        return setButton(btnPositive, text, listener);
    }

    public IOSDialog setNegative(String text, View.OnClickListener listener) {
        return setButton(btnNegative, text, listener);
    }

    /**
     * Calling this again for the same button replaces its text and listener; a null listener still
     * gives a button that only dismisses.
     */
    private IOSDialog setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            // Dismissing first means a listener that opens another dialog does so after this one
            // is closed.
            dialog.dismiss();
            if (listener != null) listener.onClick(v);
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
