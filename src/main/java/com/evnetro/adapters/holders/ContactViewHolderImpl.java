package com.evnetro.adapters.holders;

import android.support.annotation.StringRes;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.models.Contact;
import com.evnetro.network.PhoneNumberService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Fills a contact row: name, number formatted as dialled from the user's country, and two action
 * buttons configured by the owner of the row.
 */
public class ContactViewHolderImpl {

    private final TextView txtVwName;
    private final TextView txtVwNumber;
    private final Button btnFirstAction;
    private final Button btnSecondAction;

    /**
     * Region of the signed-in user's number; null when the user's number is unknown.
     */
    private final String userRegion;

    private Contact contact;

    public ContactViewHolderImpl(View itemView, PhoneNumberService phoneNumberService) {
        txtVwName = (TextView) itemView.findViewById(R.id.txt_vw_contact_name);
        txtVwNumber = (TextView) itemView.findViewById(R.id.txt_vw_contact_number);
        btnFirstAction = (Button) itemView.findViewById(R.id.btn_contact_first_action);
        btnSecondAction = (Button) itemView.findViewById(R.id.btn_contact_second_action);
        userRegion = getRegion("+" + phoneNumberService.getAuthUser());
    }

    public void configFirstAction(@StringRes int text, View.OnClickListener onClickListener) {
        btnFirstAction.setText(text);
        btnFirstAction.setOnClickListener(onClickListener);
    }

    public void configSecondAction(@StringRes int text, View.OnClickListener onClickListener) {
        btnSecondAction.setText(text);
        btnSecondAction.setOnClickListener(onClickListener);
    }

    public void bind(Contact contact) {
        this.contact = contact;
        txtVwName.setText(contact.getName());
        txtVwNumber.setText(formatNumber(contact.getNumber()));
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * National format for numbers of the user's country, international format otherwise. A number
     * that cannot be parsed is shown as stored.
     */
    private String formatNumber(String number) {
        if (number == null || userRegion == null)
            return number;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, userRegion);
            return phoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, userRegion);
        } catch (NumberParseException e) {
            return number;
        }
    }

    private static String getRegion(String e164) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            return phoneNumberUtil.getRegionCodeForNumber(phoneNumberUtil.parse(e164, null));
        } catch (NumberParseException e) {
            Log.d("ContactViewHolderImpl", "user number unknown: " + e.getMessage());
            return null;
        }
    }
}
