/*
 * Answers the system's request for a provisioning mode and closes at once, with no layout of its
 * own. It reads the admin extras bundle from the launching intent. It picks a managed work profile
 * when that bundle's provisioning_mode string is exactly work_profile, and a fully managed device
 * otherwise. The choice goes back in the result intent with RESULT_OK.
 */
package in.pribelix.mdm.ui.provision;

import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE;
import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_MODE;
import static android.app.admin.DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
import static android.app.admin.DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This activity will be started by Android system to get provisioning mode choice if it is
 * not specified during the provisioning flow.
 */
public class GetProvisioningModeActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent result = new Intent();
        final PersistableBundle extras = getIntent().getParcelableExtra(EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        final int provisioningMode;
        // A missing bundle, a missing key or any other value falls to fully managed; the match is
        // case-sensitive, so Work_Profile does not count.
        if (extras != null &&
                extras.containsKey("provisioning_mode") &&
                "work_profile".equals(extras.getString("provisioning_mode"))) {
            provisioningMode = PROVISIONING_MODE_MANAGED_PROFILE;
        } else {
            provisioningMode = PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        }

        result.putExtra(EXTRA_PROVISIONING_MODE, provisioningMode);
        setResult(RESULT_OK, result);
        finish();
    }
}
