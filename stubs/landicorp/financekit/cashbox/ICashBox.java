// Stand-in for LANDI's ICashBox AIDL interface (LANDI's finance kit is not served): local binders only, no proxy.
package landicorp.financekit.cashbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICashBox extends IInterface {
    void openBox() throws RemoteException;

    abstract class Stub extends Binder implements ICashBox {
        static final String DESCRIPTOR = "landicorp.financekit.cashbox.ICashBox";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface when the binder is a Stub in this process, else null. */
        public static ICashBox asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICashBox ? (ICashBox) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
