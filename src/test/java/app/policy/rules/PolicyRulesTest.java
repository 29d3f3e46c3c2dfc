package app.policy.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest {

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, "in.pribelix.mdm.MDMDeviceAdminReceiver");
        dpm = context.getSystemService(DevicePolicyManager.class);
        org.robolectric.Shadows.shadowOf(dpm).setActiveAdmin(admin);
    }

    @Test
    public void maximumTimeToLockIsSetAndReportedAndAbsentKeyClearsIt() throws Exception {
        MaximumTimeToLockPolicy policy = new MaximumTimeToLockPolicy(context, admin, dpm);
        policy.apply2(new JSONObject().put("MaximumTimeToLock", 60000));
        Bundle out = new Bundle();
        policy.writeTo(out);
        assertEquals(60000L, out.getLong("MaximumTimeToLock"));

        policy.apply2(new JSONObject());
        policy.writeTo(out);
        assertEquals(0L, out.getLong("MaximumTimeToLock"));
    }

    @Test
    public void passwordQualityTextRoundTripsAndDefaultsToUnspecified() throws Exception {
        PasswordQualityPolicy policy = new PasswordQualityPolicy(context, admin, dpm);
        Bundle out = new Bundle();
        policy.apply2(new JSONObject().put("PasswordQuality", "ALPHANUMERIC"));
        policy.writeTo(out);
        assertEquals("ALPHANUMERIC", out.getString("PasswordQuality"));

        policy.apply2(new JSONObject());
        policy.writeTo(out);
        assertEquals("UNSPECIFIED", out.getString("PasswordQuality"));
    }

    @Test
    public void applicabilityFollowsTheOwnerKind() {
        PolicyHandler deviceOwnerOnly = new DisableNonEmmGooglePlayAccountsPolicy(context, admin, dpm);
        PolicyHandler anyOwner = new MaximumTimeToLockPolicy(context, admin, dpm);
        // profile owner, not device owner, not on the primary user
        assertFalse(deviceOwnerOnly.isApplicable(true, false, false));
        assertTrue(anyOwner.isApplicable(true, false, false));
        // device owner
        assertTrue(deviceOwnerOnly.isApplicable(false, true, true));
        // a plain admin on a secondary user
        assertFalse(anyOwner.isApplicable(false, false, false));
    }
}
