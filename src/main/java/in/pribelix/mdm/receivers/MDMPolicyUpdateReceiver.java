package in.pribelix.mdm.receivers;

import android.app.admin.PolicyUpdateReceiver;

/**
 * Adds no behaviour; everything comes from PolicyUpdateReceiver's defaults.
 */
public class MDMPolicyUpdateReceiver extends PolicyUpdateReceiver {
}
