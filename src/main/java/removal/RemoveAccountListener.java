package removal;

import common.RemoveAccountError;

/**
 * Callback for removeAllAndroidForWorkAccounts: success or one error.
 */
public abstract class RemoveAccountListener {

    public RemoveAccountListener() {
    }

    public abstract void onSuccess();

    public abstract void onError(RemoveAccountError error);
}
