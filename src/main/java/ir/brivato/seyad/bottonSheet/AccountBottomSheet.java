/*
 * Shows an account bottom sheet with two sound pickers, a logout button and a list of stored price
 * alerts. The picker dialog lists the app's own sound followed by the device's notification
 * sounds. Each row can be previewed, and tapping its name stores that sound's URI under the
 * preference key the button passed in. onCreateDialog makes the sheet container transparent and
 * onStart sets its side margins; SharedPref is initialised in onCreateView before any preference
 * is read.
 */
package ir.brivato.seyad.bottonSheet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ir.brivato.seyad.R;
import ir.brivato.seyad.activity.LoginActivity;
import ir.brivato.seyad.adaptor.AlertsAdapter;
import ir.brivato.seyad.sing.AuthManager;
import ir.brivato.seyad.tools.IOSDialog;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountBottomSheet extends BottomSheetDialogFragment {
    TextView btnSettingsAP, btnSettingsAR,btnLogout;
    /**
     * Holds the most recently built sound picker so each row's click listener can dismiss it; it
     * is assigned in showSoundDialog before the rows are shown.
     */
    AlertDialog dialog;
    private AuthManager authManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bottom_sheet_account, container, false);
        SharedPref.init(requireContext());
        authManager = new AuthManager(requireActivity());
        btnSettingsAP=view.findViewById(R.id.btnSettingsAP);
        btnSettingsAR=view.findViewById(R.id.btnSettingsAR);
        btnLogout=view.findViewById(R.id.btnLogout);
          int dpiValue = SharedPref.read(SharedPref.custom_dpi, 200);
          Log.d("onCreateView","");
        // Each button passes the preference key that the chosen sound URI will be written under.
        btnSettingsAP.setOnClickListener(v -> {showSoundDialog("serviceSound");});
        btnSettingsAR.setOnClickListener(v -> {showSoundDialog("alertSound");});
        btnLogout.setOnClickListener(v -> {
            new IOSDialog(requireContext())
                    .setTitle("خروج از حساب")
                    .setMessage("آیا مطمئن هستید که می‌خواهید خارج شوید؟")
                    .setPositive("خروج", dlg -> {
                        authManager.logout();
                        goToLogin();
                    })
                    .setNegative("لغو", dlg -> {
                    })
                    .show();
        });
        RecyclerView recyclerView = view.findViewById(R.id.rvAlerts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Stored price alerts are read from the priceAlertMap preference and handed straight to
        // the adapter.
        Map<String, String> all = SharedPref.readMap(SharedPref.priceAlertMap);

        AlertsAdapter adapter = new AlertsAdapter(requireActivity(), all);
        recyclerView.setAdapter(adapter);
        // Logout is shown only when a non-empty phone number is stored, which the read defaults to
        // an empty string.
        if (SharedPref.read(SharedPref.phone,"")!=null &&
                !(SharedPref.read(SharedPref.phone,"").equals(""))){
            btnLogout.setVisibility(View.VISIBLE);
        }else {
            btnLogout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment builds a BottomSheetDialog, which this cast relies on.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dia -> {
            // The sheet container is looked up in the show listener, once the dialog is shown, and
            // made transparent so only the inflated layout's own background is drawn.
            FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        View sheet = getView();
        if (sheet != null) {
            View parent = (View) sheet.getParent();
            // The container's layout params must be MarginLayoutParams for this cast to work.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            int marginDp = 32; // فاصله کناره‌ها
            // setMargins takes pixels, so this applies 32 pixels on the left and right.
            params.setMargins(marginDp, 0, marginDp, 0);
            parent.setLayoutParams(params);
        }
    }
    private void goToLogin() {
        // Finishing the hosting activity removes it from the back stack, so Back from the login
        // screen does not return here.
        startActivity(new Intent(requireActivity(), LoginActivity.class));
        requireActivity().finish();
    }

    /**
     * Copies the current configuration, swaps in the given density and pushes it back with the
     * existing display metrics, which changes the density for that context's resources.
     */
    public static void applyCustomDpi(Context context, int dpi) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration baseConfig = res.getConfiguration();

        Configuration overrideConfig = new Configuration(baseConfig);
        overrideConfig.densityDpi = dpi;

        context.getResources().updateConfiguration(overrideConfig, metrics);
    }
    private void showSoundDialog(String soundKey) {
        // لیست نام‌ها و URIها
        List<String> soundNames = new ArrayList<>();
        // Kept in step with soundNames so one position indexes the same sound in both lists.
        List<Uri> soundUris = new ArrayList<>();

        soundNames.add("صدای پیش‌فرض برنامه"); // صدای درون‌برنامه
        // The first entry points to the app's raw ring resource through an android.resource URI.
        soundUris.add(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.ring));

        RingtoneManager manager = new RingtoneManager(getContext());
        // Restricts the cursor to notification sounds; each row's URI comes from its cursor
        // position.
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = manager.getRingtoneUri(cursor.getPosition());
            soundNames.add(title);
            soundUris.add(uri);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                R.layout.item_sound, R.id.soundName, soundNames) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.soundName);
                ImageButton playButton = view.findViewById(R.id.playButton);
                textView.setText(soundNames.get(position));

                // A focusable button inside a ListView row would take focus from the row, so focus
                // is turned off here.
                playButton.setFocusable(false);
                playButton.setFocusableInTouchMode(false);
                playButton.setOnClickListener(v -> {
                    // getRingtone can return null, so preview plays only when a ringtone was
                    // resolved; it is never stopped here.
                    Ringtone ringtone = RingtoneManager.getRingtone(getContext(), soundUris.get(position));
                    if (ringtone != null) {
                        ringtone.play();
                    }
                });
                textView.setOnClickListener(view1 -> {
                    // The URI is stored as a string under the key given by the calling button,
                    // then the picker is closed.
                    String selectedUri = soundUris.get(position).toString();
                    SharedPref.write(soundKey, selectedUri);
                    Toast.makeText(getContext(), "صدای انتخابی: " + soundNames.get(position), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                });
                return view;
            }
        };

        ListView listView = new ListView(requireContext());
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("انتخاب صدا");
        builder.setView(listView);
        dialog = builder.create();
        // getWindow is called after create, once the dialog exists, so the transparent background
        // can be set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
