// Stand-in for LANDI's cash-box binder (LANDI's finance kit is not served): names the terminal's
// cash-box service on the given intent and binds to it; off a LANDI terminal nothing answers.
package landicorp.financekit.cashbox;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class CashBoxBinder {
    public static final String ACTION = "landicorp.financekit.cashbox.CashBoxService";
    public static final String PACKAGE = "landicorp.financekit";

    public static boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        intent.setAction(ACTION);
        intent.setPackage(PACKAGE);
        return context.bindService(intent, conn, flags);
    }
}
