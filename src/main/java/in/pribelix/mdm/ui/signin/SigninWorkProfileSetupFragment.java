/*
 * Offers a choice between provisioning an Android managed work profile and skipping to the
 * authentication screen. Setup sends the platform provisioning intent, and onActivityResult moves
 * on to the success screen when it returns OK. Both moves go through the host
 * SignInActivity.showFragment. On Android 10 and later the skip button is hidden, so setup is the
 * only path left on this screen.
 */
package in.pribelix.mdm.ui.signin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;

public class SigninWorkProfileSetupFragment extends Fragment {

    @BindView(R.id.button_signin_skipWorkProfile)
    Button skipWorkProfileButton;

    /**
     * Replaces this screen with a new SigninAuthenticationFragment. The cast requires the host
     * activity to be a SignInActivity.
     */
    @OnClick(R.id.button_signin_skipWorkProfile)
    public void skipWorkProfileSetup() {
        SigninAuthenticationFragment signinAuthenticationFragment = new SigninAuthenticationFragment();
        ((SignInActivity) getActivity()).showFragment(signinAuthenticationFragment);
    }

    @OnClick(R.id.button_signin_setupWorkProfile)
    public void setupWorkProfile() {
        Intent i = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        // Below Android M the provisioning admin is identified by package name. From M on it is
        // identified by the MDMDeviceAdminReceiver component.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    getActivity().getApplicationContext().getPackageName());
        } else {
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    MDMDeviceAdminReceiver.getComponentName(getContext()));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String logoUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    getContext().getPackageName() + "/" + R.drawable.company_icon_full;
            Uri logo = Uri.parse(logoUri);
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LOGO_URI, logo);
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, getContext().getColor(R.color.colorPrimary));
        }

        // If the launch intent carries data, it goes to the new profile's admin as "url_checkin"
        // in the admin extras. Without data, no extras bundle is added.
        String checkInUrl = getActivity().getIntent().getDataString();

        if (checkInUrl != null) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("url_checkin", checkInUrl);
            i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
        }

        // If an instance of the provisioning activity already exists in the task, REORDER_TO_FRONT
        // brings it forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 1 is the value onActivityResult checks to recognise this provisioning
        // result.
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Only RESULT_OK advances to the success screen. A cancelled or failed provisioning
            // leaves this screen showing so the user can try again.
            if (resultCode == Activity.RESULT_OK) {
                SigninWorkProfileSuccessfullySetupFragment setupFragment = new SigninWorkProfileSuccessfullySetupFragment();
                ((SignInActivity) getActivity()).showFragment(setupFragment);
            }
        }
        // The result is always passed on to the base Fragment, including for request codes this
        // screen ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_work_profile_setup, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // From Android Q (API 29) the skip button is removed with GONE, so it also takes no layout
        // space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            skipWorkProfileButton.setVisibility(View.GONE);
        }
    }
}
