/**
 * Stand-in for the ilhasoft support library's FieldValidations: marks an empty field with an
 * error and clears the error once the user types.
 */
package br.com.ilhasoft.support.view;

import android.text.TextUtils;
import android.widget.EditText;

public class FieldValidations {

    private static final String ERROR_EMPTY = "Required field";

    public static void setTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editText.setError(null);
            }
        });
    }

    public static boolean checkIfIsNotEmpty(EditText editText) {
        boolean notEmpty = !TextUtils.isEmpty(editText.getText().toString().trim());
        if (!notEmpty) {
            editText.setError(ERROR_EMPTY);
        }
        return notEmpty;
    }
}
