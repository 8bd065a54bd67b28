/*
 * An EditText that sets its font from a stored language setting when it is created. All three
 * constructors call init, which skips the layout editor's preview and picks one of two asset fonts
 * from the SharedPref isPersian value, which is true when nothing is stored.
 */
package ir.brivato.seyad.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ir.brivato.seyad.tools.SharedPref;

public class EditTextInput extends EditText {

    public EditTextInput(Context context) {
        super(context);
        // Only the constructor used from code calls SharedPref.init before init() reads the
        // preference.
        SharedPref.init(context);
        init();
    }

    public EditTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the asset font and stored preference are not loaded, and the
        // default typeface stays.
        if (isInEditMode()) return;

        boolean isPersian = SharedPref.read(SharedPref.isPersian, true);

        // createFromAsset reads the font file again for each new field.
        Typeface typeface = isPersian ?
                Typeface.createFromAsset(getContext().getAssets(), "brivato_en_fa.ttf") :
                Typeface.createFromAsset(getContext().getAssets(), "Vazir-Thin.ttf");
        setTypeface(typeface);
    }


}
