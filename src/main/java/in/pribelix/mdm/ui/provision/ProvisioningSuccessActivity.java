/*
 * Finishes system provisioning by first running ProfileProvisioner. When
 * DevicePolicyUtils.isProfileOwner reports true, it returns RESULT_OK at once; otherwise it opens
 * SignInActivity and passes that activity's result code back as its own. Before that hand-off, a
 * non-empty url_checkin string from the admin extras is saved to the private application
 * preferences under zerotouch_url_checkin_key. It is also set as the sign-in intent's data, which
 * SignInActivity uses to choose its zero-touch page.
 */
package in.pribelix.mdm.ui.provision;

import static android.app.admin.DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import app.policy.ProfileProvisioner;
import app.util.DevicePolicyUtils;

import in.pribelix.mdm.ui.signin.SignInActivity;

public abstract class ProvisioningSuccessActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Provisioning runs before the owner check, so both exits happen after it.
        final ProfileProvisioner profileProvisioner = new ProfileProvisioner(this);
        profileProvisioner.provision();

        if (DevicePolicyUtils.isProfileOwner(this)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        final Intent intent = new Intent(this, SignInActivity.class);
        final PersistableBundle extras = getIntent().getParcelableExtra(EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        if (extras != null) {
            // A missing key gives the empty default, so an absent url and an empty url both skip
            // the save.
            final String url = extras.getString("url_checkin", "");

            if (!url.isEmpty()) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("application", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("zerotouch_url_checkin_key", url);
                editor.apply();
                intent.setData(Uri.parse(url));
            }
        }

        // Request code 1 must match the check in onActivityResult; results with any other code
        // leave this activity open.
        startActivityForResult(intent, 1);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // Back navigation is disabled while provisioning
    }
}
