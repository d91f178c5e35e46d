/*
 * Tinker application delegate that sets up hot patching through Bugly's Beta module. When the base
 * context is attached, it installs MultiDex and then Tinker. In onCreate it registers a listener
 * that logs each stage of a patch (receipt, download progress and result, apply result, rollback)
 * and then initializes Bugly. The hosting Application is reached through getApplication(), which
 * is also how activity lifecycle callbacks get registered.
 */
package vc.foodie.zmsoft.cashier.global;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

public class FixApplicationLike extends DefaultApplicationLike {
    /**
     * Public result codes for a hot patch: 1 for success, 2 for failure.
     */
    public static final int HOT_FIX_SUCCESS = 1;
    public static final int HOT_FIX_FAILED = 2;
    private String TAG = "FixApplicationLike";

    public FixApplicationLike(Application application, int tinkerFlags,
                              boolean tinkerLoadVerifyFlag,
                              long applicationStartElapsedTime,
                              long applicationStartMillisTime,
                              Intent tinkerResultIntent) {
        // All launch values pass unchanged to Tinker's DefaultApplicationLike, which keeps them
        // for the patch loader.
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime,
                tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        Log.i(TAG, "onCreate()__FixApplicationLike__onBaseContextAttached()");
        // MultiDex.install must run here, during base-context attach, before any class from a
        // secondary dex file is used; Tinker is installed only after it.
        MultiDex.install(base);
        Beta.installTinker(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()__FixApplicationLike>>>>>>>>>>");
        // This is a static field on Beta, so each onCreate replaces the previous listener; it is
        // set before Bugly.init so it is already in place when initialization starts.
        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String s) {
                Log.e(TAG, "onPatchReceived: " + s);
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // Progress is reported as bytes saved so far out of the total, for example "512 /
                // 2048".
                Log.e(TAG, "onDownloadReceived: " + savedLength + " / " + totalLength);
            }

            @Override
            public void onDownloadSuccess(String s) {
                Log.e(TAG, "onDownloadSuccess: " + s);
            }

            @Override
            public void onDownloadFailure(String s) {
                Log.e(TAG, "onDownloadFailure: " + s);
            }

            @Override
            public void onApplySuccess(String s) {
                Log.e(TAG, "onApplySuccess: " + s);
            }

            @Override
            public void onApplyFailure(String s) {
                Log.e(TAG, "onApplyFailure: " + s);
            }

            @Override
            public void onPatchRollback() {
                Log.e(TAG, "onPatchRollback");
            }
        };
        // The third argument is Bugly's debug flag, which is turned on here.
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", true);
    }


    /**
     * The delegate is not itself an Application, so registration is forwarded to the wrapped one.
     */
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }
}
