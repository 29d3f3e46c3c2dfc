/*
 * Dialog that sends enrollment data to one chosen watch. setNode must be called before the view is
 * created, because onCreateView reads the node's name. The user either types a key and code and
 * picks a region, or scans a QR code. Both paths end in startEnrollment, which rewrites the link
 * to the mdm scheme, sends it to the watch and closes the dialog. The region spinner starts with
 * production regions only and gains debug regions after the regions command.
 */
package in.pribelix.mdm.ui.wear;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.util.DevicePolicyUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.wearable.Node;
import com.google.android.material.snackbar.Snackbar;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.modules.barcode.BarcodeCaptureActivity;

import java.util.ArrayList;

import mdm.client.RegionItem;
import remote.WearIntentSender;

public class WearEnrollDialogFragment extends DialogFragment {
    private Node mNode;

    @BindView(R.id.button_signin_next)
    Button mNextButton;

    @BindView(R.id.edittext_signin_code)
    EditText mSigninCodeEditText;

    @BindView(R.id.edittext_signin_key)
    EditText mSigninKeyEditText;

    @BindView(R.id.spinner_signin_region)
    Spinner mSigninRegionSpinner;

    @BindView(R.id.textview_signin_nodeName)
    TextView mNodeNameTextView;

    @OnClick
    public void next() {
        // The spinner's adapter holds RegionItem objects, so the selected item is cast back to
        // read its host.
        String domain = ((RegionItem) mSigninRegionSpinner.getSelectedItem()).host;
        String signInKey = mSigninKeyEditText.getText()
                .toString();
        String signInCode = mSigninCodeEditText.getText()
                .toString();
        // A key starting with "command#" is a hidden command instead of a sign-in key
        if (!signInKey.startsWith("command#")) {
            startEnrollment(String.format("https://%s/enroll/profile?username=%s&password=%s", domain, Uri.encode(signInKey), Uri.encode(signInCode)));
            return;
        }
        // Every "command#" is removed, so "command#regions" becomes "regions"; any other command
        // leaves the dialog open and unchanged.
        if (signInKey.replace("command#", "").equals("regions")) {
            populateRegions(true);
        }
    }

    private void startEnrollment(String url) {
        // The link is opened on the selected watch under the mdm scheme
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^https", "mdm")));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        WearIntentSender.send(requireContext(), intent, mNode.getId());
        Snackbar.make(requireActivity().findViewById(android.R.id.content), R.string.wear_enrollmentDataSent, Snackbar.LENGTH_LONG).show();
        dismiss();
    }

    private void populateRegions(boolean debug) {
        ArrayList regions = new ArrayList();
        for (String item : getResources().getStringArray(R.array.signin_regionsList_production)) {
            // Each entry is split at commas and its first two parts build a RegionItem; production
            // entries always come first and debug entries are appended after them.
            regions.add(new RegionItem(item.split(",")[0], item.split(",")[1]));
        }
        if (debug) {
            for (String item : getResources().getStringArray(R.array.signin_regionsList_debug)) {
                regions.add(new RegionItem(item.split(",")[0], item.split(",")[1]));
            }
        }
        ArrayAdapter regionAdapter = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, regions);
        mSigninRegionSpinner.setAdapter(regionAdapter);
    }

    public final void setNode(Node node) {
        mNode = node;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the QR code scan started in openQRCodeReader()
        if (requestCode == 1 && data != null) {
            // The scan activity returns the barcode under the "Barcode" extra, and its
            // displayValue is the scanned link.
            String url = ((Barcode) data.getParcelableExtra("Barcode")).displayValue;
            startEnrollment(url.replace("enroll?", "enroll/profile?"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wear_enroll, container, false);
        ButterKnife.bind(this, view);
        mNodeNameTextView.setText(mNode.getDisplayName());

        // Debug regions stay hidden until "command#regions" is entered in the key field.
        populateRegions(false);
        return view;
    }

    @OnClick
    public void openQRCodeReader() {
        Context context = requireContext();
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Scanning needs Google Play services; on any other status the platform error dialog is
        // shown with request code 9001 and no scan starts.
        if (availability != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), availability, 9001).show();
            return;
        }
        // An owner app can grant the camera permission itself
        if (DevicePolicyUtils.isAnyOwnerApp(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setPermissionGrantState(MDMDeviceAdminReceiver.getComponentName(context), context.getPackageName(), Manifest.permission.CAMERA, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
        startActivityForResult(new Intent(context, BarcodeCaptureActivity.class), 1);
    }
}
