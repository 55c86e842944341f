/*
 * Collects a typed number and hands it to the host activity, which places the call. The layout is
 * inflated in onCreateView, the field and button are wired in onViewCreated, and the click
 * listener reads the field only when tapped. The host must implement OnCallClickListener, or the
 * cast in the listener throws.
 */
package com.evnetro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evnetro.R;
import com.evnetro.controllers.CallbackRequestController;

/**
 * A number field and a call button; the host places the call.
 */
public class DialPadFragment extends Fragment {

    /**
     * Set in onViewCreated and read only by the click listener, so it is valid only while the view
     * exists.
     */
    private EditText edtTxtNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dial_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edtTxtNumber = (EditText) view.findViewById(R.id.edt_txt_dial_number);
        view.findViewById(R.id.btn_dial_call).setOnClickListener(onClickCall);
    }

    /**
     * An empty field places no call.
     */
    private final View.OnClickListener onClickCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Surrounding whitespace is dropped, so " 555 " becomes "555", and a field of only
            // spaces becomes empty and places no call.
            CharSequence number = edtTxtNumber.getText().toString().trim();
            if (number.length() > 0) {
                ((OnCallClickListener) getActivity()).onCallClick(number, "DialPad",
                        CallbackRequestController.INVALID_SIM_SLOT);
            }
        }
    };

    /**
     * Implemented by the host activity; RecentFragment's rows redial through it too, each caller
     * passing its own screen label.
     */
    public interface OnCallClickListener {
        void onCallClick(CharSequence number, String screen, int simSlot);
    }
}
