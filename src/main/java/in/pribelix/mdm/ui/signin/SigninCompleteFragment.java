/*
 * Last sign-in page. Its next button leaves lock task mode when it is active, then closes the host
 * activity with RESULT_OK. Starting the page hides the shared progress bar that earlier pages may
 * have left visible.
 */
package in.pribelix.mdm.ui.signin;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import app.devicecontrol.DeviceHelper;

import in.pribelix.mdm.R;

public class SigninCompleteFragment extends Fragment {

    @OnClick
    public void next() {
        if (DeviceHelper.isInLockTaskMode(requireContext())) {
            requireActivity().stopLockTask();
        }

        // The result goes to whatever started SignInActivity, such as ProvisioningSuccessActivity,
        // which passes it on.
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_complete, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // progressBar_signin is in the activity layout, so it is found through requireActivity.
        View progressBar = requireActivity().findViewById(R.id.progressBar_signin);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
