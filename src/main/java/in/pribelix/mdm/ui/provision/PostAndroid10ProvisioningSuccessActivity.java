/*
 * Adds no behavior of its own and inherits the whole ProvisioningSuccessActivity flow.
 */
package in.pribelix.mdm.ui.provision;

public class PostAndroid10ProvisioningSuccessActivity extends ProvisioningSuccessActivity {
}
