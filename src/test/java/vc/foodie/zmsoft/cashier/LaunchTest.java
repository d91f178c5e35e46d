/*
 * Drives the splash activity under Robolectric through first and later launches, the X5 core
 * switch button, lost network and offline start, and the download-error and progress paths. Each
 * test checks the text views, the intent started next and whether the process was marked killed.
 * Activities are built through splash(), which records each controller so the after-hook can
 * cancel its timeout timer. The test plays the X5 SDK: x5Settled waits for the SDK's own first
 * answer, drains the redirects it caused and hands back the listener that tests then call
 * directly. The static x5Answered flag carries across tests in one JVM.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Process;
import android.view.View;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.QbSdk.PreInitCallback;

import imsoftfoodie.foodie.c.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;

// 任务1：启动页（X5 初始化、倒计时、无网络、切换内核按钮）
public class LaunchTest extends CashierHost {
    /**
     * Every controller built by splash() in the current test, so closeSplashes can reach each
     * activity's timer.
     */
    private final List<ActivityController<?>> splashes = new ArrayList<>();

    /**
     * Runs after each test and reads the timer by reflection from the activity field timeoutTimer,
     * so renaming that field breaks every test here.
     */
    @After
    public void closeSplashes() throws Exception {
        // 停掉启动页的超时计时器，免得它在后面的测试里重启
        for (ActivityController<?> c : splashes) {
            ((Timer) field(c.get(), "timeoutTimer")).cancel();
        }
    }

    private SplashActivity splash(Class<? extends SplashActivity> cls, boolean setup) {
        // The intent a launcher icon tap carries, so the activity is started as a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends SplashActivity> c = Robolectric.buildActivity(cls, launcher);
        splashes.add(c);
        // setup() runs create, start and resume and makes the window visible, while create() stops
        // after onCreate. The switch-button test uses create() to inspect the layout without the
        // rest of the lifecycle.
        return (setup ? c.setup() : c.create()).get();
    }

    /**
     * Waits until the activity starts cls and returns that intent. Each pass pops one intent from
     * the shadow's queue, so an intent for another class is dropped, not kept for later checks.
     */
    private static Intent started(SplashActivity s, Class<?> cls) throws Exception {
        return waitFor(() -> {
            Intent i = shadowOf(s).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
        });
    }

    // X5 SDK 每个进程只在第一次初始化后回一次 onViewInitFinished（这里总是 false）
    private static boolean x5Answered;

    // 首次启动：等 X5 SDK 自己先回话（这里总是下载出错，内核初始化失败），清掉它引起的跳转，再由测试扮演 SDK
    private static TbsListener x5Settled(SplashActivity s) throws Exception {
        // The first test in a JVM waits for the SDK's real answer, seen as isInitSuccess appearing
        // in preferences. Once x5Answered is set, later tests only wait for the percent text,
        // since no second answer comes.
        waitFor(() -> text(s, R.id.tv_percent).length() > 0
                && (x5Answered || new SharePreferencesUtils().getSharedPreferences().contains("isInitSuccess")));
        x5Answered = true;
        // Runs main-looper work due within the next two seconds, so a redirect posted after that
        // answer is already queued.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Drains every queued start intent. Clearing the killed-process record on each pass means
        // later wasKilled checks only see kills made after this point.
        while (shadowOf(s).getNextStartedActivity() != null) {
            ShadowProcess.clearKilledProcesses();
        }
        // Tests invoke the returned listener directly to feed download finish and progress events.
        return (TbsListener) field(QbSdk.class, "G");
    }


    @Test
    public void firstLaunchSetsUpX5ThenLaterLaunchesGoStraightOn() throws Exception {
        device();
        SplashActivity first = splash(SplashActivity.class, true);
        x5Settled(first);
        assertTrue(SharePreferencesUtils.getBoolean("notFirstInstalled"));
        // Reaches the PreInitCallback held inside QbSdk through two reflective reads, then answers
        // success in place of the SDK.
        PreInitCallback x5 = (PreInitCallback) field(field(QbSdk.class, "H"), "b");
        x5.onViewInitFinished(true);
        assertTrue(SharePreferencesUtils.getBoolean("isInitSuccess"));
        // 470 * 480 = 225600, and 225600 / 1440 = 156.67, which integer division truncates to 156.
        Intent main = started(first, MainActivity.class);
        // 默认屏幕高 470px：470 * 480 / 1440
        assertEquals(156, main.getIntExtra("textTipsMarginBottom", 0));
        assertEquals("100%", text(first, R.id.tv_percent));

        // 以后的启动：别名入口也一样，内核已装好就直接进收银台，不显示进度
        SplashActivity later = splash(SplashActivityAlias1.class, true);
        // The alias entry follows the same flow and passes the same margin extra to MainActivity.
        assertEquals(156, started(later, MainActivity.class).getIntExtra("textTipsMarginBottom", 0));
        // The empty restart text and the hidden progress row show that no setup screen was
        // displayed.
        assertEquals("", text(later, R.id.tv_restart));
        assertEquals(View.GONE, later.findViewById(R.id.rl_progress_info).getVisibility());
    }

    @Test
    public void laterLaunchWithoutX5UsesSystemCore() throws Exception {
        device();
        // Not a first install, but isInitSuccess was never set, so no installed core is recorded.
        SharePreferencesUtils.putBoolean("notFirstInstalled", true);
        SplashActivity s = splash(SplashActivity.class, true);
        started(s, MainActivity.class);
        assertEquals(s.getString(R.string.splash_x5_initing_system), text(s, R.id.tv_restart));
    }

    @Test
    public void switchButtonClearsX5FlagAndRestarts() throws Exception {
        device();
        // Only onCreate runs here, so the button must already be visible right after layout
        // inflation.
        SplashActivity s = splash(SplashActivity.class, false);
        View button = s.findViewById(R.id.btn_switch);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Set just before the click, so the assertion after the click proves that the click
        // cleared it.
        SharePreferencesUtils.putBoolean("isInitSuccess", true);
        // Forgets kills from earlier code, so the wasKilled check below reflects this click alone.
        ShadowProcess.clearKilledProcesses();
        button.performClick();
        assertFalse(SharePreferencesUtils.getBoolean("isInitSuccess"));
        Intent again = shadowOf(s).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        // A full relaunch: the restart intent carries NEW_TASK and the current process is marked
        // killed.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noNetworkStartsOfflineModeOrAsksToCheckNetwork() throws Exception {
        device();
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the shadow report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity s = splash(SplashActivity.class, true);
        assertEquals(s.getString(R.string.splash_x5_check_network), text(s, R.id.tv_restart));
        // Three seconds of looper time pass without any activity being started. notFirstInstalled
        // stays false, so the next launch still counts as a first one.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(SharePreferencesUtils.getBoolean("notFirstInstalled"));

        // 离线模式：模式、离线资源开关、已下载的 index.html 三者都有
        SharePreferencesUtils.putInt("offline_mode_type", 1);
        SharePreferencesUtils.putInt("use_offline_assets", 1);
        File index = new File(FILES + "/offline_web_files/index.html");
        // mkdirs and createNewFile return false when the directory or file already exists, so this
        // line needs an untouched files directory.
        assertTrue(index.getParentFile().mkdirs() && index.createNewFile());
        SplashActivity offline = splash(SplashActivity.class, true);
        // The expected text is read from the first activity, which has the same resources.
        assertEquals(s.getString(R.string.splash_x5_start_offlinemode), text(offline, R.id.tv_restart));
        started(offline, MainActivity.class);
    }

    @Test
    public void downloadErrorMovesCountdownToTimeoutAndRestart() throws Exception {
        device();
        SplashActivity s = splash(SplashActivity.class, true);
        // A negative code is fed in as the download result; the expected message embeds it through
        // the string's format argument.
        x5Settled(s).onDownloadFinish(-120);
        ShadowLooper.idleMainLooper();
        assertEquals(s.getString(R.string.splash_x5_download_error, -120), text(s, R.id.tv_percent));
        // 出错后倒计时跳到 56：剩 4..1 秒，60 秒显示超时，63 秒重启
        waitFor(() -> text(s, R.id.tv_seconds).equals(s.getString(R.string.splash_x5_remaining_seconds, 1)));
        // The download-failed text only appears once the countdown reaches its timeout.
        waitFor(() -> text(s, R.id.tv_restart).equals(s.getString(R.string.splash_x5_download_failed)));
        assertEquals(View.GONE, s.findViewById(R.id.rl_progress_info).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.btn_switch).getVisibility());
        // After the timeout the screen restarts: a fresh SplashActivity in a new task, with the
        // process killed.
        Intent again = started(s, SplashActivity.class);
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void progressStopsCountdownAndInstallFailure110StaysOnSplash() throws Exception {
        device();
        SplashActivity s = splash(SplashActivity.class, true);
        TbsListener listener = x5Settled(s);
        // Finish code 0 is sent before any progress arrives; the screen still shows 37%
        // afterwards.
        listener.onDownloadFinish(0);
        listener.onDownloadProgress(37);
        ShadowLooper.idleMainLooper();
        assertEquals("37%", text(s, R.id.tv_percent));
        // 有了进度，下一秒停止倒计时，显示正在下载
        waitFor(() -> text(s, R.id.tv_seconds).equals(s.getString(R.string.splash_x5_download_ing)));
        // Finish code 100 shows full percent and the installing message.
        listener.onDownloadFinish(100);
        ShadowLooper.idleMainLooper();
        assertEquals("100%", text(s, R.id.tv_percent));
        assertEquals(s.getString(R.string.splash_x5_install_ing), text(s, R.id.tv_seconds));

        // Finish code 110 is followed by the failure message, which is sent straight to the
        // activity's update handler obtained by reflection.
        listener.onDownloadFinish(110);
        ((Handler) field(s, "handlerUpdate")).sendEmptyMessage(2);   // UPDATE_FAILED
        // Three looper seconds later the screen shows install failed and has started nothing.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(s.getString(R.string.splash_x5_install_failed), text(s, R.id.tv_restart));
        assertNull(shadowOf(s).getNextStartedActivity());
    }
}
