/*
 * Maps Android connectivity broadcasts to a few network categories and, when the category differs
 * from the last one seen, posts an empty message to the handler given at construction. Wi-Fi,
 * mobile and ethernet send 3, other types send 4, and no network sends 5. An instance built
 * without a handler ignores every broadcast. The last category is kept per receiver instance, so a
 * new instance reports the first change again.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

/**
 * 系统网络状态监听器
 */
public class NetworkChangeReceiver extends BroadcastReceiver
{
    private final String TAG = "NetworkChangeReceiver";
    // 联网状态
    private final int NET_WIFI = 1;
    private final int NET_MOBILE = 2;
    private final int NET_ETHERNET = 3;
    private final int NET_OTHER = 4;
    /**
     * These codes stay inside this class; only the handler messages 3, 4 and 5 leave it.
     * NOT_CONNECTED is also the starting previous state.
     */
    private final int NOT_CONNECTED = 0;
    // 网络变化广播
    public final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    // 主线程回调句柄
    private Handler mMsgHandler = null;
    // 记录上一次网络状态
    private int mPrevNetworkType = NOT_CONNECTED;

    // 默认空的构造函数
    public NetworkChangeReceiver()
    {
    }

    // 带回调函数的构造中
    public NetworkChangeReceiver(Handler msgHandler)
    {
        // Messages are handled on the thread whose looper backs this handler.
        mMsgHandler = msgHandler;
    }

    /**
     * 当通知中心广播状态被触发
     */
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if(mMsgHandler != null && intent.getAction().equals(ACTION_CONNECTIVITY_CHANGE))
        {
            // The state is read fresh from ConnectivityManager; the intent's extras are not used.
            int netWorkState = getConnectivityStatus(context);

            // Only changes are reported. mPrevNetworkType starts at NOT_CONNECTED, so
            // a first broadcast while offline sends no message.
            if(mPrevNetworkType == netWorkState)
            {
                Log.i(TAG, "网络类型不变，以下代码不执行：" + netWorkState);
                return;
            }
            else
            {
                mPrevNetworkType = netWorkState;
            }

            // 消息：3=已联网，4=其他类型的网络，5=断网
            if(netWorkState == NET_MOBILE)
            {
                Log.i(TAG, "连接到了移动网络");
                // Mobile, Wi-Fi and ethernet are separate categories but share message 3, so a
                // switch such as Wi-Fi to mobile sends 3 again.
                mMsgHandler.sendEmptyMessage(3);
            }
            else if(netWorkState == NET_WIFI)
            {
                Log.i(TAG, "连接到了WiFi");
                mMsgHandler.sendEmptyMessage(3);
            }
            else if(netWorkState == NET_ETHERNET)
            {
                Log.i(TAG, "连接到了乙太网");
                mMsgHandler.sendEmptyMessage(3);
            }
            else if(netWorkState == NET_OTHER)
            {
                Log.i(TAG, "连接到了其他类型的网络");
                mMsgHandler.sendEmptyMessage(4);
            }
            else
            {
                Log.i(TAG, "断网了...");
                // Only NOT_CONNECTED reaches here, because every other code is matched above.
                mMsgHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * 获取当前的网络连接状态
     * @param context 参数
     * @return int 网络状态
     */
    public int getConnectivityStatus(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active default network; that case returns NOT_CONNECTED.
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        if(null != activeNetwork)
        {
            switch(activeNetwork.getType())
            {
                // Bluetooth tethering counts as another network type, the same as an unlisted type
                // in the default branch.
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return NET_OTHER;

                case ConnectivityManager.TYPE_ETHERNET:
                    return NET_ETHERNET;

                case ConnectivityManager.TYPE_WIFI:
                    return NET_WIFI;

                // All five mobile subtypes count as one category, so moving between them sends no
                // message.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return NET_MOBILE;

                // VPN, Bluetooth and every unlisted type map to NET_OTHER, so switching among them
                // sends no message.
                case ConnectivityManager.TYPE_VPN:
                    return NET_OTHER;

                default:
                    return NET_OTHER;
            }
        }

        return NOT_CONNECTED;
    }
}
