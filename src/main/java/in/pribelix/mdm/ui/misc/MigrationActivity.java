/*
 * Moves management state from one profile to the other through a forwarded activity-for-result
 * round trip. In the profile-owner instance, onCreate applies an empty policy, registers a
 * cross-profile filter for the migration action and launches that action through system forwarder
 * activities. The instance that receives the action in the other profile returns its MDM, Checkin
 * and Token values, withdraws itself and finishes. Back on the profile-owner side,
 * onActivityResult stores those values, sets status 2, refreshes the FCM token and posts
 * MigrationFinishTask to run after 4000 ms.
 */
package in.pribelix.mdm.ui.misc;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.mdm.MdmPreferences;

import app.policy.PolicyController;

import app.session.SessionManager;

import app.util.DevicePolicyUtils;

import device.Logger;

import in.pribelix.mdm.MDMDeviceAdminReceiver;
import in.pribelix.mdm.R;
import in.pribelix.mdm.services.FCMService;

import org.json.JSONObject;

public class MigrationActivity extends AppCompatActivity {
    /**
     * Ignoring back keeps the screen up during migration. It ends through finish in the responding
     * branch or through finishAffinity in MigrationFinishTask.
     */
    @Override
    public final void onBackPressed() {
        // No action
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("Migration " + DevicePolicyUtils.isProfileOwner(this));
        setContentView(R.layout.activity_migration);
        if (DevicePolicyUtils.isProfileOwner(this)) {
            Logger.debug("Starting migration process");

            PolicyController policyController = new PolicyController(this);
            synchronized (policyController) {
                policyController.applyPolicy(new JSONObject());
            }

            ComponentName profileOwner = MDMDeviceAdminReceiver.getComponentName(this);
            // The filter, the forwarded intent and the check in the other branch all use this
            // action string, so the three must stay equal.
            IntentFilter filter = new IntentFilter("in.pribelix.mdm.MIGRATE_WORK_PROFILE");
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Clearing first removes filters this admin added earlier, so repeated runs don't
            // stack them.
            dpm.clearCrossProfileIntentFilters(profileOwner);
            dpm.addCrossProfileIntentFilter(profileOwner, filter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);

            boolean messageSentSuccess = false;
            String[] components = {"com.android.internal.app.ForwardIntentToUserOwner",
                    "com.android.internal.app.ForwardIntentToParent"};

            // Each forwarder is tried in turn. One that isn't found only logs an error, and the
            // loop keeps going after a success, so every forwarder that resolves is launched.
            for (String component : components) {
                ComponentName resolver = new ComponentName("android", component);
                Intent messageIntent = new Intent("in.pribelix.mdm.MIGRATE_WORK_PROFILE");
                messageIntent.setComponent(resolver);
                dpm.addPersistentPreferredActivity(profileOwner, filter, resolver);

                try {
                    // Request code 2345 ties the reply to onActivityResult, which ignores any
                    // other code.
                    startActivityForResult(messageIntent, 2345);
                    messageSentSuccess = true;
                    Logger.debug(component + " could be resolved");
                } catch (ActivityNotFoundException anfe) {
                    Logger.error(component + " could not be resolved");
                }

            }

            // When no forwarder resolved, no reply can arrive, so onCreate throws instead of
            // waiting.
            if (!messageSentSuccess) {
                throw new RuntimeException("Migration activity could not be found, Work Profile cannot be migrated");
            }

        } else {

            String action = getIntent().getAction();
            if ("in.pribelix.mdm.MIGRATE_WORK_PROFILE".equals(action)) {
                Logger.debug("Migration signal received from user profile, now populating bundle");
                // The three preference values are copied into the reply before the admin is
                // deactivated and status 3 is set.
                sendBroadcast(new Intent("in.pribelix.mdm.DEVICE_WITHDRAWN"));
                SessionManager.getInstance().clearSession();

                MdmPreferences mdmPreferences = new MdmPreferences(this);
                Intent response = new Intent();
                response.putExtra("MDM", mdmPreferences.getMdm());
                response.putExtra("Checkin", mdmPreferences.getCheckin());
                response.putExtra("Token", mdmPreferences.getToken());
                PolicyController controller = new PolicyController(getApplicationContext());
                controller.deactivateAdmin();
                new MdmPreferences(getApplicationContext()).setMdmStatus(3);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();
                setResult(Activity.RESULT_OK, response);
                finish();
            }
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2345) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Logger.debug("Data received from user profile, proceed data migration");
                MdmPreferences mdmPreferences = new MdmPreferences(this);
                String mdm = data.getStringExtra("MDM");
                // Empty or missing extras are skipped, which keeps this side's existing value.
                // Status 2 is still set afterward.
                if (!TextUtils.isEmpty(mdm)) {
                    mdmPreferences.setMdm(mdm);
                }

                String checkin = data.getStringExtra("Checkin");
                if (!TextUtils.isEmpty(checkin)) {
                    mdmPreferences.setCheckin(checkin);
                }

                String token = data.getStringExtra("Token");
                if (!TextUtils.isEmpty(token)) {
                    mdmPreferences.setToken(token);
                }

                mdmPreferences.setMdmStatus(2);
                FCMService.refreshToken(this);
                new Handler().postDelayed(new MigrationFinishTask(this), 4000);

            }
        }
    }

}
