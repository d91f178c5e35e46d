/*
 * Checks what starting the application process sets up: the application instance, the Tinker
 * delegate built by class name, MultiDex, the patch listener, Bugly and the uncaught-exception
 * handler. It inspects private fields and the log lines Robolectric captured during startup.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;

import android.app.Application;

import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vc.foodie.zmsoft.cashier.global.FixApplicationLike;
import vc.foodie.zmsoft.cashier.utils.CrashHandler;

// 29 应用启动：Tinker 按类名生成 FixApplicationLike，MultiDex、补丁监听、Bugly、崩溃处理
public class AppStartTest extends CashierHost {

    /**
     * True when any log line recorded under the tag contains the text; ShadowLog keeps the lines
     * written since the test process began.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void processStartSetsUpDelegateAndHandlers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DemoApplication);
        assertSame(app, DemoApplication.getInstance());
        // Reads the private delegate field through CashierHost.field, which searches up the
        // superclasses.
        DefaultApplicationLike like = field(app, "delegate");
        assertTrue(like instanceof FixApplicationLike);
        assertSame(app, like.getApplication());
        assertTrue(logged("MultiDex", "Installing application"));
        assertTrue(logged("Beta", "installTinker " + like));
        // The listener's class is declared inside FixApplicationLike, which shows that this class
        // installed it.
        assertSame(FixApplicationLike.class, Beta.betaPatchListener.getClass().getEnclosingClass());
        assertTrue(logged("Bugly", "init appId=YOUR_BUGLY_APP_ID"));
        // The crash handler must be the process-wide default, so uncaught exceptions on any thread
        // reach it.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
