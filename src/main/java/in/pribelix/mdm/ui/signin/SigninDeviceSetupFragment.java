/*
 * Intro page for an owner app with no check-in URL. next pushes SigninAuthenticationFragment onto
 * SignInActivity's back stack, so back returns here.
 */
package in.pribelix.mdm.ui.signin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import in.pribelix.mdm.R;

public class SigninDeviceSetupFragment extends Fragment {

    @OnClick
    public void next() {
        // The cast needs the host activity to be SignInActivity.
        SigninAuthenticationFragment fragment = new SigninAuthenticationFragment();
        ((SignInActivity) getActivity()).showFragment(fragment);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_device_setup, container, false);

        ButterKnife.bind(this, view);

        return view;
    }
}
