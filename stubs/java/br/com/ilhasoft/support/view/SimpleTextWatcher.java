/**
 * Stand-in for the ilhasoft support library's SimpleTextWatcher: a TextWatcher whose methods do
 * nothing, so users override only the ones they need.
 */
package br.com.ilhasoft.support.view;

import android.text.Editable;
import android.text.TextWatcher;

public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
