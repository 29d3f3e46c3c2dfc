/*
 * Shown after a managed profile has been provisioned. Its next button sends an intent carrying the
 * original launch URI across into the work profile, then closes this app's sign-in task on the
 * personal side.
 */
package in.pribelix.mdm.ui.signin;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import device.Logger;

import in.pribelix.mdm.R;

public class SigninWorkProfileSuccessfullySetupFragment extends Fragment {

    @OnClick(R.id.button_signin_next)
    public void next() {
        Intent intent = new Intent("in.pribelix.mdm.OPEN_WORK_PROFILE");
        // Targets the platform's ForwardIntentToManagedProfile activity in the "android" package,
        // which passes the intent over to the managed profile instead of resolving it in this
        // profile.
        ComponentName componentName =
                new ComponentName("android", "com.android.internal.app.ForwardIntentToManagedProfile");
        intent.setComponent(componentName);
        // Passes along the URI this activity was launched with, which may be null.
        intent.setData(requireActivity().getIntent().getData());
        try {
            startActivity(intent);
            // finishAffinity runs only after startActivity succeeds. On ActivityNotFoundException
            // the screen stays open and only an error is logged.
            getActivity().finishAffinity();
        } catch (ActivityNotFoundException e) {
            Logger.error("Could not open work profile");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_profile_success, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
}
