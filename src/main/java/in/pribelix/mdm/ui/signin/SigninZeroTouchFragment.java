/*
 * Runs zero-touch enrollment: it resolves the server host, makes sure provisioning permissions are
 * held, then starts a CheckinTask that reports back through onCheckinResult. Device-owner apps
 * grant permissions to themselves, and other apps ask the user through an activity-result
 * launcher. Screen state (enrolling, or error text with a retry button) is written to
 * ZeroTouchViewModel in onPause. onCreateView restores that state instead of enrolling again. A
 * successful check-in resets the device and, after a delay, runs CheckinSuccessRunnable. Any
 * failure shows a message and re-enables retry.
 */
package in.pribelix.mdm.ui.signin;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import mdm.client.CheckinCallback;
import mdm.client.CheckinResult;
import mdm.client.CheckinTask;
import device.Logger;
import app.devicecontrol.DeviceHelper;
import handlers.CheckinSuccessRunnable;
import handlers.PermissionsResultCallback;
import app.permissions.ProvisioningPermissions;
import app.util.DevicePolicyUtils;
import viewmodel.ZeroTouchViewModel;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;

/**
 * CheckinTask receives this fragment as its callback and delivers the outcome to onCheckinResult.
 */
public class SigninZeroTouchFragment extends Fragment implements CheckinCallback {

    /**
     * Authority of the check-in URL, such as h:8443; it is set in onCreateView and used to build
     * the enrollment endpoint.
     */
    String host;
    /**
     * IMEI or device serial sent with the check-in and appended to the server-error message.
     */
    String serialNumber;
    ProgressBar progressBar;
    /**
     * Holds the enrolling flag and error text between onPause and the next onCreateView.
     */
    ZeroTouchViewModel viewModel;
    ActivityResultLauncher<String[]> permissionLauncher;

    @BindView(R.id.enroll_in_progress_textview)
    TextView mEnrollingMessageTextview;

    @BindView(R.id.error_message_textview)
    TextView mErrorMessageTextView;

    @BindView(R.id.retry_enroll_button)
    Button mRetryButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_zerotouch, container, false);
        ButterKnife.bind(this, view);
        // Kept across configuration changes, so a running check-in reports to this same
        // fragment, bound to the new screen.
        setRetainInstance(true);
        // Permission results are delivered to PermissionsResultCallback, which is given this
        // fragment.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionsResultCallback(this));
        // The progress bar belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through requireActivity().
        progressBar = requireActivity().findViewById(R.id.progressBar_signin);
        SavedStateViewModelFactory factory = new SavedStateViewModelFactory(requireActivity().getApplication(), requireActivity(), null);
        ViewModelStore store = this.getViewModelStore();
        ViewModelProvider provider = new ViewModelProvider(store, factory);
        // The ViewModel is scoped to this fragment's own store but created with a saved-state
        // factory tied to the activity.
        viewModel = provider.get(ZeroTouchViewModel.class);
        // The host is read on every creation, so a retry after recreation checks in there too.
        String checkInUrl = requireActivity().getIntent().getDataString();
        // The launch intent's data takes priority. Without it, the URL stored under
        // "zerotouch_url_checkin_key" in the "application" preferences is used.
        if (checkInUrl == null) {
            SharedPreferences sharedPreferences = requireContext().getApplicationContext().getSharedPreferences("application", Context.MODE_PRIVATE);
            checkInUrl = sharedPreferences.getString("zerotouch_url_checkin_key", null);
        }
        host = Uri.parse(checkInUrl).getAuthority();
        // With saved state present the screen is rebuilt as it was, so recreation does not start a
        // second check-in. Without it this is a first start and enrollment begins at once.
        if (viewModel.hasState()) {
            boolean isEnrolling = viewModel.isEnrolling();
            if (isEnrolling) {
                mEnrollingMessageTextview.setVisibility(View.VISIBLE);
                mErrorMessageTextView.setVisibility(View.INVISIBLE);
                mRetryButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                mEnrollingMessageTextview.setVisibility(View.INVISIBLE);
                mErrorMessageTextView.setVisibility(View.VISIBLE);
                mRetryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                CharSequence errorMessage = viewModel.getErrorMessage();
                mErrorMessageTextView.setText(errorMessage);
            }
        } else {
            enroll();
        }
        return view;
    }

    /**
     * The button is disabled until showError enables it again, so repeated taps cannot start more
     * check-ins while one is running.
     */
    @OnClick(R.id.retry_enroll_button)
    public void retryEnrollment() {
        mRetryButton.setEnabled(false);
        mErrorMessageTextView.setVisibility(View.INVISIBLE);
        mEnrollingMessageTextview.setVisibility(View.VISIBLE);
        enroll();
    }

    /**
     * Grants or requests permissions, then starts the check-in only if every provisioning
     * permission is held.
     */
    public void enroll() {
        Context context = requireContext();

        DevicePolicyManager dpm = MDMDeviceAdminReceiver.getDevicePolicyManager(context);
        ComponentName deviceAdmin = MDMDeviceAdminReceiver.getComponentName(context);

        String[] permissions = ProvisioningPermissions.getPermissions();

        // Grant the permissions directly when the app is an owner
        if (DevicePolicyUtils.isAnyOwnerApp(context)) {
            DeviceHelper.grantPermissions(dpm, deviceAdmin, permissions);
            // WRITE_SETTINGS is granted in its own call, and ACCESS_BACKGROUND_LOCATION only from
            // Android R (API 30).
            DeviceHelper.grantPermissions(dpm, deviceAdmin, new String[]{Manifest.permission.WRITE_SETTINGS});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DeviceHelper.grantPermissions(dpm, deviceAdmin, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
            }
        }
        boolean shouldZerotouchEnroll = true;
        // If permissions are still missing after the grants (for example the app is not an owner),
        // the user is asked and this pass ends without a check-in. The answer goes to
        // PermissionsResultCallback.
        if (!DeviceHelper.hasPermissions(context, permissions)) {
            permissionLauncher.launch(permissions);
            shouldZerotouchEnroll = false;
        }

        if (shouldZerotouchEnroll) {
            progressBar.setVisibility(View.VISIBLE);

            TelephonyManager manager = (TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            // From Android O the IMEI is used, falling back to Build.getSerial(). Below O the
            // device ID is used, falling back to Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = manager.getImei();
                if (serialNumber == null) {
                    serialNumber = Build.getSerial();
                }
            } else {
                serialNumber = deviceId;
                if (serialNumber == null) {
                    serialNumber = Build.SERIAL;
                }
            }
            Logger.debug("Device serial (zerotouch): " + serialNumber);
            String checkinUrl = String.format("https://%s/enroll/profile", host);
            CheckinTask checkinTask = new CheckinTask(requireContext(), checkinUrl,
                    this, DeviceHelper.collectDeviceInfo(deviceId, requireContext()));
            // The serial is set on the task before execute() so it is part of this check-in.
            checkinTask.setSerial(serialNumber);
            checkinTask.execute();
        }
    }

    /**
     * Switches the screen to the error state: it hides the enrolling message and the progress bar,
     * and shows the message.
     */
    private void showError(String message) {
        mEnrollingMessageTextview.setVisibility(View.INVISIBLE);
        mErrorMessageTextView.setText(message);
        mErrorMessageTextView.setVisibility(View.VISIBLE);
        // On the first error the retry button is still invisible and is shown. After a retry it is
        // already visible but was disabled by retryEnrollment, so it is enabled again.
        if (mRetryButton.getVisibility() == View.INVISIBLE) {
            mRetryButton.setVisibility(View.VISIBLE);
        } else {
            mRetryButton.setEnabled(true);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCheckinResult(CheckinResult result) {
        // Any status other than 0 to 3 matches no case, so the screen keeps showing progress.
        switch (result.status) {
            case 0: // success
                Context context = requireContext();
                DeviceHelper.resetDevice(result, context);
                // Waits 7000 ms (7 seconds) after resetDevice before running
                // CheckinSuccessRunnable, using a Handler on the current thread's looper.
                new Handler().postDelayed(new CheckinSuccessRunnable(this, context), 7000L);
                break;
            case 1: // server error
                showError(getResources().getString(R.string.signin_zerotouch_server_error)
                        + " " + serialNumber);
                break;
            case 3: // network error
                showError(getResources().getString(R.string.signin_zerotouch_network_error));
                break;
            case 2: // authentication failed
                showError(getResources().getString(R.string.signin_authentication_failed));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible message tells the current state: the enrolling text means a check-in is in
        // progress, otherwise the error text is stored for onCreateView to show again.
        boolean isEnrolling = mEnrollingMessageTextview.getVisibility() == View.VISIBLE;
        viewModel.setEnrolling(isEnrolling);
        if (!isEnrolling) {
            viewModel.setErrorMessage(mErrorMessageTextView.getText());
        }
    }
}
