// Stand-in for Bugly (its AAR needs Tinker's library, which is not served): no crash-report or patch server.
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    public static void init(Context context, String appId, boolean debug) {
        Log.i("Bugly", "init appId=" + appId + " debug=" + debug + " (stand-in, no server)");
    }
}
