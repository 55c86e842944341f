/*
 * Builds an invite message around the signed-in Parse user's refCode and lets the user share it
 * with any app that accepts plain text. onViewCreated formats the message once and stores it in
 * inviteText, and the share listener later sends that same field, so the shown and shared text
 * always match.
 */
package com.evnetro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetro.R;
import com.parse.ParseUser;

/**
 * Invite text with the user's ref code and a share button. The ref code is the one the
 * confirmation step saved on the Parse user.
 */
public class InviteFragment extends Fragment {

    private String inviteText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user or no saved refCode, the format argument falls back to an empty
        // string, so the message shows no code rather than the word null.
        String refCode = user != null ? user.getString("refCode") : null;
        inviteText = getString(R.string.invite_message, refCode != null ? refCode : "");
        ((TextView) view.findViewById(R.id.txt_vw_invite)).setText(inviteText);
        view.findViewById(R.id.btn_share_invite).setOnClickListener(onClickShare);
    }

    private final View.OnClickListener onClickShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, inviteText);
            // The chooser makes the user pick the target app each time, titled with invite_share.
            startActivity(Intent.createChooser(intent, getText(R.string.invite_share)));
        }
    };
}
