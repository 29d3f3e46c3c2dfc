package updates;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's package update service, bound with the action
 * com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE. The request and the reply are Bundles.
 */
public interface UpdateService extends IInterface {

    Bundle sendRequest(Bundle request) throws RemoteException;
}
