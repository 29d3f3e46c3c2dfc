package app.policy.rules;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Base class for one policy feature. apply applies a JSON config, writeTo reports the current
 * state, and isApplicable decides whether the handler runs at all.
 */
public abstract class PolicyHandler {

    protected Context context;
    protected ComponentName componentName;
    protected DevicePolicyManager policyManager;

    public PolicyHandler(Context context, ComponentName componentName,
                         DevicePolicyManager policyManager) {
        this.context = context;
        this.componentName = componentName;
        this.policyManager = policyManager;
    }

    /**
     * Checks whether this handler should be invoked on the current device, given whether this
     * app is an active admin, the profile owner and the device owner.
     *
     * @return true if this handler should be invoked on this device, otherwise false
     */
    public abstract boolean isApplicable(boolean isActiveAdmin, boolean isProfileOwner,
            boolean isDeviceOwner);

    /**
     * @return the key name of the policy feature applied by this handler
     */
    public abstract String getKey();

    /**
     * Every handler shares this one private file. Keys stored here must stay distinct across
     * handlers.
     */
    protected final SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("mdm.policies", Context.MODE_PRIVATE);
    }

    /**
     * <p>Apply the given configuration value.</p>
     *
     * @param config the policy configuration
     */
    public abstract void apply(JSONObject config);

    /**
     * <p>Writes the active policy feature to the given {@code restrictions} bundle.</p>
     *
     * @param restrictions the restrictions bundle
     */
    public abstract void writeTo(Bundle restrictions);

}
