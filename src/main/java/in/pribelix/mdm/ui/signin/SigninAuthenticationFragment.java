/*
 * Collects enrollment credentials and a server region, then runs the check-in. Credentials come
 * from the two text fields, a scanned QR code, or a URL on the host activity's intent;
 * enrollFromUrl turns a URL into field values and a region before enrolling. startEnrollment
 * grants or requests permissions and device admin, stopping at the first one missing. Only when
 * nothing is missing does it run a CheckinTask, whose answer arrives in onCheckinResult. The three
 * result launchers are registered in onCreateView before any of these paths can launch them.
 */
package in.pribelix.mdm.ui.signin;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.devicecontrol.DeviceHelper;
import enrollment.PermissionResultHandler;
import enrollment.EnrollmentCompleteRunnable;
import enrollment.AdminResultHandler;
import app.permissions.ProvisioningPermissions;
import app.util.DevicePolicyUtils;

import mdm.client.CheckinCallback;
import mdm.client.CheckinResult;
import mdm.client.CheckinTask;
import mdm.client.RegionItem;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.modules.barcode.BarcodeCaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class SigninAuthenticationFragment extends Fragment implements CheckinCallback {

    /**
     * SigninAuthenticationFragment_ViewBinding fills these package-private fields when
     * ButterKnife.bind runs in onCreateView; until then they are null.
     */
    @BindView(R.id.edittext_signin_key)
    EditText mSigninKeyEditText;

    @BindView(R.id.edittext_signin_code)
    EditText mSigninCodeEditText;

    @BindView(R.id.spinner_signin_region)
    Spinner mSigninRegionSpinner;

    @BindView(R.id.button_signin_next)
    Button mNextButton;

    @BindView(R.id.textView_signin_allowBackgroundPermissionSteps)
    TextView mAllowBackgroundPermissionStepsTextView;

    /**
     * RegionItem list behind the spinner; loadRegions replaces it whole and enrollFromUrl appends
     * to it.
     */
    private ArrayAdapter regionAdapter;

    /**
     * Permission results go to PermissionResultHandler, admin results to AdminResultHandler, and
     * scanner results to a lambda that enrolls from the scanned value.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    ActivityResultLauncher<Intent> barcodeLauncher;
    ActivityResultLauncher<Intent> adminLauncher;


    /**
     * Owner apps first grant themselves the base permissions and WRITE_SETTINGS, plus background
     * location from API 30. After that, at most one request is launched, checked in order: base
     * permissions, background location, device admin. A launch hides the progress again and skips
     * the check-in, so check-in happens only on a later call where everything is present.
     */
    private void startEnrollment(String host, String id, String password) {
        mSigninKeyEditText.setError(null);
        setProgressVisible(true);

        Context context = requireContext();

        DevicePolicyManager devicePolicyManager = MDMDeviceAdminReceiver.getDevicePolicyManager(context);
        ComponentName adminComponentName = MDMDeviceAdminReceiver.getComponentName(context);
        String[] permissions = ProvisioningPermissions.getPermissions();
        String[] backgroundLocationPermissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        boolean nextEnabled = true;

        if (DevicePolicyUtils.isAnyOwnerApp(context)) {
            // Auto-grant permissions
            DeviceHelper.grantPermissions(devicePolicyManager, adminComponentName, permissions);
            DeviceHelper.grantPermissions(devicePolicyManager, adminComponentName, new String[]{Manifest.permission.WRITE_SETTINGS});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DeviceHelper.grantPermissions(devicePolicyManager, adminComponentName, backgroundLocationPermissions);
            }
        }

        // Check if has base permissions
        if (!DeviceHelper.hasPermissions(context, permissions)) {
            permissionLauncher.launch(permissions);
            nextEnabled = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !DeviceHelper.hasPermissions(context, backgroundLocationPermissions)) {
            // Check if has background location permission: API 30+
            permissionLauncher.launch(backgroundLocationPermissions);
            nextEnabled = false;
        } else if (!DevicePolicyUtils.isAnyOwnerApp(context) && !DevicePolicyUtils.hasActiveAdmin(context)) {
            // Check if device admin needed
            nextEnabled = false;
            // Reached only by an app that is neither an owner nor an active admin; asks the user
            // to activate MDMDeviceAdminReceiver.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MDMDeviceAdminReceiver.getComponentName(requireActivity()));
            adminLauncher.launch(intent);
        }

        if (nextEnabled) {
            final TelephonyManager tm = (TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE);
            // A profile owner on API 31+ has no access to the device IMEI
            String imei = (DevicePolicyUtils.isProfileOwner(requireContext()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) ? null : tm.getDeviceId();
            String url = String.format("https://%s/enroll/profile?username=%s&password=%s&PushProtocol=GCM", host, Uri.encode(id), Uri.encode(password));
            CheckinTask task = new CheckinTask(requireContext(), url, this, DeviceHelper.collectDeviceInfo(imei, requireContext()));
            // The task reports back through onCheckinResult, which this fragment implements as the
            // CheckinCallback.
            task.execute();
        } else {
            setProgressVisible(false);
        }
    }

    @Override
    public final void onCheckinResult(CheckinResult result) {
        // Status values outside 0 to 3 do nothing, so the progress stays visible and next stays
        // disabled.
        switch (result.status) {
            case 0:
                // Check-in is successful.
                DeviceHelper.resetDevice(result, requireContext());
                // The no-argument Handler posts to the current thread's looper, and
                // EnrollmentCompleteRunnable runs 7 seconds after the reset call.
                new Handler().postDelayed(new EnrollmentCompleteRunnable(this), 7000L);
                break;
            case 1:
            case 3:
                // We had a problem contacting our server.
                mSigninKeyEditText.setError(getString(R.string.signin_server_error));
                mSigninKeyEditText.requestFocus();

                setProgressVisible(false);
                break;
            case 2:
                // Authentication failed.
                mSigninKeyEditText.setError(getString(R.string.signin_authentication_failed));
                mSigninKeyEditText.requestFocus();

                setProgressVisible(false);
                break;
        }
    }

    /**
     * A key starting with command# never enrolls. The command is the key with every command#
     * removed, so command#regions becomes regions.
     */
    @OnClick
    public void next() {
        // Needs a selected RegionItem in the spinner, which loadRegions supplies when the
        // production array is not empty.
        String host = ((RegionItem) mSigninRegionSpinner.getSelectedItem()).host;
        String signInKey = mSigninKeyEditText.getText().toString();
        String signInCode = mSigninCodeEditText.getText().toString();

        // For developers purposes: the owner commands below run only in a debuggable build
        if (signInKey.startsWith("command#")) {
            Context context = requireContext();
            String command = signInKey.replace("command#", "");

            // Checked before the owner and debuggable gate, so it reloads the list with debug
            // regions in any build.
            if (command.equals("regions")) {
                loadRegions(true);
            }

            if (DevicePolicyUtils.isAnyOwnerApp(context)
                    && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                switch (command) {
                    case "wipe":
                        dpm.wipeData(0);
                        break;
                    case "debug":
                        dpm.clearUserRestriction(MDMDeviceAdminReceiver.getComponentName(requireContext()), UserManager.DISALLOW_DEBUGGING_FEATURES);
                        requireActivity().stopLockTask();
                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                        break;
                    case "clear":
                        dpm.clearDeviceOwnerApp(requireContext().getPackageName());
                        requireActivity().stopLockTask();
                        requireActivity().finish();
                        break;
                    case "unlock":
                        requireActivity().stopLockTask();
                        break;
                }
            }
        } else {
            startEnrollment(host, signInKey, signInCode);
        }
    }

    /**
     * Binds views, loads the production regions and registers the launchers. If the host
     * activity's intent carries a data URI, it then enrolls from that URI right away. Registration
     * must come first, because that enrollment may launch permission or admin requests.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_authentication, container, false);
        ButterKnife.bind(this, view);
        loadRegions(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && DevicePolicyUtils.isProfileOwner(requireContext())) {
            // Show "Allow background permission" steps
            mAllowBackgroundPermissionStepsTextView.setVisibility(View.VISIBLE);
        }

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultHandler(this));
        // The scanner returns a Barcode under the key Barcode, and its displayValue is parsed as
        // an enrollment URL; a result with no data or no barcode is ignored.
        barcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null) {
                Barcode barcode = data.getParcelableExtra("Barcode");
                if (barcode != null) {
                    enrollFromUrl(barcode.displayValue);
                }
            }
        });

        adminLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AdminResultHandler(this));

        // Read on every view creation, not only the first.
        String launchUrl = requireActivity().getIntent().getDataString();

        if (launchUrl != null) {
            enrollFromUrl(launchUrl);
        }

        return view;
    }

    /**
     * Camera access is granted first where possible. A device owner then scans with the ZXing
     * IntentIntegrator, whose result comes back in onActivityResult under request code 4. Any
     * other app uses BarcodeCaptureActivity through barcodeLauncher, after a Google Play services
     * check.
     */
    @OnClick
    public void openQRCodeReader() {
        requestCameraPermission();

        if (DevicePolicyUtils.isDeviceOwner(requireContext())) {
            IntentIntegrator scanner = IntentIntegrator.forSupportFragment(this);
            scanner.setRequestCode(4);
            scanner.setBeepEnabled(false);
            scanner.setOrientationLocked(false);
            scanner.setPrompt(getString(R.string.signin_qrcode_scanner_prompt));
            // Timeout is in milliseconds, so the scan screen closes after one minute without a
            // result.
            scanner.setTimeout(60000L);
            scanner.initiateScan();
        } else {
            openBarcodeScanner();
        }
    }

    /**
     * Long press works for device owners only: it shows SystemQrReaderDialogFragment and gives it
     * this fragment through its authenticationFragment field.
     */
    @OnLongClick
    public void openQRCodeReaderLongClick() {
        if (DevicePolicyUtils.isDeviceOwner(requireContext())) {
            final FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            final SystemQrReaderDialogFragment dialog = new SystemQrReaderDialogFragment();
            dialog.authenticationFragment = this;
            dialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Keeps the button and the activity's shared progressBar_signin in step, so next cannot be
     * pressed while progress shows; INVISIBLE keeps the bar's layout space.
     */
    private void setProgressVisible(boolean value) {
        mNextButton.setEnabled(!value);

        final View progressBar = requireActivity().findViewById(R.id.progressBar_signin);
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only owner apps on API 23 or later get the grant; for other apps this method grants and
     * requests nothing.
     */
    final void requestCameraPermission() {

        Context context = requireContext();

        // Auto-grant camera permission if we are an owner app
        if (DevicePolicyUtils.isAnyOwnerApp(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName adminComponentName = MDMDeviceAdminReceiver.getComponentName(context);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            devicePolicyManager.setPermissionGrantState(adminComponentName, context.getPackageName(),
                    Manifest.permission.CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    private void enrollFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String baseUrl = uri.getAuthority();
        String signInKey = uri.getQueryParameter("username");
        String signInCode = uri.getQueryParameter("password");

        if (signInKey != null && signInCode != null) {
            mSigninKeyEditText.setText(signInKey);
            mSigninCodeEditText.setText(signInCode);

            RegionItem region = new RegionItem(baseUrl, baseUrl);

            // Add url to list
            if (regionAdapter.getPosition(region) < 0) {
                regionAdapter.add(region);
                regionAdapter.notifyDataSetChanged();
            }

            // Select url
            mSigninRegionSpinner.setSelection(regionAdapter.getPosition(region));

            startEnrollment(baseUrl, signInKey, signInCode);
        }
    }

    /**
     * Rebuilds the spinner from the production array, plus the debug array when debug is true.
     * Each entry "a,b" becomes new RegionItem("a","b"), and text after a second comma is dropped.
     * The new adapter replaces the old one, so regions added by enrollFromUrl are lost.
     */
    private void loadRegions(boolean debug) {
        List<RegionItem> regionList = new ArrayList<>();

        for (String item : getResources().getStringArray(R.array.signin_regionsList_production)) {
            regionList.add(new RegionItem(item.split(",")[0], item.split(",")[1]));
        }

        if (debug) {
            for (String item : getResources().getStringArray(R.array.signin_regionsList_debug)) {
                regionList.add(new RegionItem(item.split(",")[0], item.split(",")[1]));
            }
        }

        regionAdapter = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, regionList);
        mSigninRegionSpinner.setAdapter(regionAdapter);
    }

    /**
     * When Play services does not report SUCCESS, it shows the library's error dialog for that
     * status and opens no scanner.
     */
    final void openBarcodeScanner() {
        Context context = requireContext();
        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();

        int result = googleAvailability.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            googleAvailability.getErrorDialog(getActivity(), result, 9001).show();
            return;
        }

        final Intent barcodeActivity = new Intent(context, BarcodeCaptureActivity.class);
        barcodeLauncher.launch(barcodeActivity);
    }

    /**
     * Only request code 4, the ZXing scan, is parsed; a cancelled scan has null contents and is
     * ignored, and every code still reaches super.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            IntentResult parsedResult = IntentIntegrator.parseActivityResult(resultCode, data);
            if (parsedResult.getContents() != null) {
                enrollFromUrl(parsedResult.getContents());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
