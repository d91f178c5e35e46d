/*
 * Handler that passes each message's what code to a listener, together with the key fixed at
 * construction, so one listener can tell handlers apart.
 */
package vc.foodie.zmsoft.cashier.javascript;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class CallHandler extends Handler {
    private OnHandlerListener listener;
    private int key;

    public CallHandler(int key, OnHandlerListener listener) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so
        // construction needs a thread that has one.
        super();
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        listener.onHandler(key, msg.what);
        Log.i("TAGGGG11", msg.what + "");
    }
}
