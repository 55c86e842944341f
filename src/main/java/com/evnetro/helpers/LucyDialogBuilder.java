/*
 * Extends AlertDialog.Builder only to narrow return types: each overridden setter calls the
 * parent's setter and returns this, so a chain keeps the LucyDialogBuilder type and can still
 * reach the formatted setTitle. Setters not overridden here, such as setNeutralButton, return the
 * parent type and end that access. The context is kept because the formatted overload resolves its
 * string itself.
 */
package com.evnetro.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * AlertDialog.Builder whose setters return this class, so calls can be chained; setTitle also
 * takes a format string resource with its arguments.
 */
public class LucyDialogBuilder extends AlertDialog.Builder {

    private final Context context;

    public LucyDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public LucyDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    /**
     * A title string "Call %1$s" with the argument "5551234" sets the title "Call 5551234".
     */
    public LucyDialogBuilder setTitle(@StringRes int titleId, Object... formatArgs) {
        super.setTitle(context.getString(titleId, formatArgs));
        return this;
    }

    @Override
    public LucyDialogBuilder setMessage(@StringRes int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public LucyDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public LucyDialogBuilder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public LucyDialogBuilder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public LucyDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }
}
