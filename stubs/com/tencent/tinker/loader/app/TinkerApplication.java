// Stand-in for Tinker's TinkerApplication (Tinker's loader is not served): makes the named
// ApplicationLike delegate and forwards attachBaseContext/onCreate to it; no patch is loaded.
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public abstract class TinkerApplication extends Application {
    private final int tinkerFlags;
    private final String delegateClassName;
    private final boolean tinkerLoadVerifyFlag;
    private DefaultApplicationLike delegate;

    /**
     * loaderClassName is ignored here; Tinker uses it to name the loader class that applies
     * patches before the delegate is made.
     */
    protected TinkerApplication(int tinkerFlags, String delegateClassName,
                                String loaderClassName, boolean tinkerLoadVerifyFlag) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // The delegate gets a fresh empty Intent as its tinkerResultIntent, where Tinker
            // passes the result of its patch loading.
            delegate = (DefaultApplicationLike) Class.forName(delegateClassName, false, getClass().getClassLoader())
                    .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
                    .newInstance(this, tinkerFlags, tinkerLoadVerifyFlag,
                            SystemClock.elapsedRealtime(), System.currentTimeMillis(), new Intent());
        } catch (Exception e) {
            throw new RuntimeException("cannot create application delegate " + delegateClassName, e);
        }
        delegate.onBaseContextAttached(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (delegate != null) {
            delegate.onCreate();
        }
    }
}
