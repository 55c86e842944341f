/*
 * Edits the no-roaming number and switch and opens a support email. onViewCreated loads the stored
 * values from Preferences and then writes every later change straight back, so there is no save
 * step. Toggling the switch also shows or hides MainActivity's static roaming icon when it exists.
 */
package com.evnetro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import br.com.ilhasoft.support.view.SimpleTextWatcher;

import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.preferences.Preferences;

/**
 * No-roaming setting: while enabled, callbacks ring the stored number instead of the user's own,
 * and the main screen shows the roaming icon.
 */
public class SettingsFragment extends Fragment {

    /**
     * Opens a mail app addressed to support.
     */
    public static void openEmailSender(Context context) {
        // ACTION_SENDTO with a mailto URI is matched only by email apps; the subject travels as an
        // extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject));
        // Starts from the context the caller passes; with no mail app installed, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText edtTxtNumber = (EditText) view.findViewById(R.id.edt_txt_no_roaming_number);
        // The text is set before the watcher is attached, so filling the field does not write the
        // same value back.
        edtTxtNumber.setText(Preferences.getString(Preferences.Key.NO_ROAMING_NUMBER));
        edtTxtNumber.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the stored number always matches the field, including an
                // empty string when it is cleared.
                Preferences.putString(Preferences.Key.NO_ROAMING_NUMBER, s.toString());
            }
        });

        SwitchCompat noRoamingSwitch = (SwitchCompat) view.findViewById(R.id.switch_no_roaming);
        // Set before the listener is attached, so restoring the state does not write it again or
        // touch the icon.
        noRoamingSwitch.setChecked(Preferences.getBoolean(Preferences.Key.NO_ROAMING_ENABLED));
        noRoamingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean(Preferences.Key.NO_ROAMING_ENABLED, isChecked);
                // The main screen may be gone or not created yet.
                if (MainActivity.iconRoaming != null) {
                    MainActivity.iconRoaming.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });

        view.findViewById(R.id.txt_vw_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext is read at tap time, while the fragment is attached to its activity.
                openEmailSender(getContext());
            }
        });
    }
}
