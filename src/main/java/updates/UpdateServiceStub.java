package updates;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Turns the binder of the bound update service into an {@link UpdateService}, the way an AIDL stub
 * does.
 */
public final class UpdateServiceStub {
    public static final String DESCRIPTOR = "updates.UpdateService";
    static final int TRANSACTION_SEND_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

    private UpdateServiceStub() {
    }

    /**
     * Returns null for a null binder, the local object for an in-process service, and otherwise a
     * proxy that calls the service over the binder.
     */
    public static UpdateService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof UpdateService) {
            return (UpdateService) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy implements UpdateService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public Bundle sendRequest(Bundle request) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (request != null) {
                    data.writeInt(1);
                    request.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(TRANSACTION_SEND_REQUEST, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
