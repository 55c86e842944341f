/**
 * Stand-in for the ilhasoft support library's BaseFragment: a support Fragment whose toast and
 * loading helpers go to its BaseActivity host.
 */
package br.com.ilhasoft.support.view;

import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void showToast(@StringRes int textRes) {
        getBaseActivity().showToast(textRes);
    }

    public void showLoading() {
        getBaseActivity().showLoading();
    }

    public void dismissLoading() {
        getBaseActivity().dismissLoading();
    }
}
