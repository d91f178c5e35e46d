// Stand-in for Bugly's Beta (its AAR needs Tinker's library, which is not served): no patch server.
package com.tencent.bugly.beta;

import android.util.Log;

import com.tencent.bugly.beta.interfaces.BetaPatchListener;

public class Beta {
    public static BetaPatchListener betaPatchListener;

    public static void installTinker(Object applicationLike) {
        Log.i("Beta", "installTinker " + applicationLike + " (stand-in, no patch is loaded)");
    }
}
