/*
 * Adds nothing and inherits every step from ProvisioningSuccessActivity unchanged.
 */
package in.pribelix.mdm.ui.provision;

public class PreAndroid10ProvisioningSuccessActivity extends ProvisioningSuccessActivity {
}
