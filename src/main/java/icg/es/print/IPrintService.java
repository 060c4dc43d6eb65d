/*
 * Defines a Binder IPC contract for a remote print service with one call, print, which sends a
 * string and gets back an optional Bundle. Stub is the service side: onTransact unpacks
 * transaction 1, calls the implementation's print and writes a presence flag before the Bundle.
 * Clients pass the service's IBinder to asInterface, which returns the local object within the
 * same process or wraps the binder in Proxy. Proxy writes the interface token and string, then
 * reads back the same flag-then-Bundle layout. Default is an implementation whose calls return
 * null.
 */
package icg.es.print;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPrintService extends IInterface
{
    Bundle print(String print) throws RemoteException;

    abstract class Stub extends Binder implements IPrintService {
        private static final String DESCRIPTOR = "icg.es.print.IPrintService";

        /**
         * Both sides must use the same code; 1 equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_print = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPrintService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPrintService)
                return (IPrintService) iin;
            // Remote binders are wrapped so calls are marshalled through transact.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_print:
                    // Throws SecurityException when the caller's interface token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);

                    String data_string = data.readString();
                    Bundle bundle = this.print(data_string);

                    // Must come before the payload, since Proxy calls readException before
                    // readInt; the write order mirrors the read order exactly.
                    reply.writeNoException();

                    if (bundle != null) {
                        reply.writeInt(1);
                        bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                        reply.writeInt(0);

                    return true;

                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPrintService {
            public static IPrintService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle print(String data) throws RemoteException {
                Parcel data_parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data_parcel.writeInterfaceToken(DESCRIPTOR);
                    data_parcel.writeString(data);

                    boolean status = mRemote.transact(TRANSACTION_print, data_parcel, reply, 0);
                    // A false result means the remote did not handle the code; the registered
                    // default implementation then answers if one exists, otherwise the reply is
                    // read as usual.
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().print(data);
                    }
                    reply.readException();
                    Bundle bundle = null;
                    if (reply.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                    }

                    return bundle;
                } finally {
                    // Both parcels return to the pool on every path, including thrown exceptions.
                    reply.recycle();
                    data_parcel.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * Can be set only once: any call after a successful one throws, and a null impl returns
         * false without setting anything.
         */
        public static boolean setDefaultImpl(IPrintService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPrintService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Default implements IPrintService {

        @Override
        public Bundle print(String print) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
