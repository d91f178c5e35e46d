/*
 * Drives the cashier screen through a launched MainActivity. It covers which page URL and
 * background are loaded, full-screen handling, tip timing and web error messages, and
 * permission-gated file logging. It also covers the JavaScript bridge's splash, restart and
 * analytics-ID calls, and the EventBus and Handler messages that reach the page as javascript:
 * URLs. Each test starts from launchMain in CashierHost; closeNextStart also tears down the one
 * extra activity a test builds itself.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import imsoftfoodie.foodie.c.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import vc.foodie.zmsoft.cashier.bean.EventMessage;
import vc.foodie.zmsoft.cashier.javascript.CallHandler;
import vc.foodie.zmsoft.cashier.javascript.OnHandlerListener;
import vc.foodie.zmsoft.cashier.offline.OfflineHelper;
import vc.foodie.zmsoft.cashier.utils.LogUtils;
import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;

// 任务2、7、24、25、26：收银台页面、全屏、重启与启动页控制、EventBus 与 Handler 消息
public class CashierScreenTest extends CashierHost {
    /**
     * Activity the restart test starts without the splash intent, kept here so it is destroyed
     * after the test.
     */
    private ActivityController<MainActivity> nextStart;

    @After
    public void closeNextStart() {
        if (nextStart != null) {
            nextStart.pause().stop().destroy();
        }
    }

    private static boolean fullScreen(MainActivity main) {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static long day() {
        // Whole days since the Unix epoch in UTC (86400000 ms per day), the value the expected
        // page URLs carry as ts.
        return System.currentTimeMillis() / 86400000L;
    }

    @Test
    @Config(qualifiers = "w1366dp-h600dp-land")
    public void cashierPageShowsTipsTitleAndErrors() throws Exception {
        MainActivity main = launchMain();
        // The default version type loads the main index page with today's day number as ts.
        assertEquals("https://c.pos-cashier.example/main/index.html?ts=" + day(), web(main).getLastLoadedUrl());
        assertTrue(fullScreen(main));   // 600 < 1366 * 720 / 1366 - 10
        // Launching asks for storage permissions with request code 200, the same code the later
        // onRequestPermissionsResult calls pass back.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // 5 秒后第一条提示
        waitFor(() -> text(main, R.id.tv_tips).equals(main.getString(R.string.main_activity_launching_tips1)));

        WebView view = page(main);
        // Callbacks go through the clients the app installed on the page: the title goes to the
        // activity, and errors go to tv_tips.
        web(main).getWebChromeClient().onReceivedTitle(view, "收银台 - 首页");
        assertEquals("收银台 - 首页", main.getTitle().toString());
        // For a load error the tip shows the description text; for an SSL error below it shows the
        // error's name, SSL_EXPIRED here.
        web(main).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://c.pos-cashier.example/");
        assertEquals(main.getString(R.string.main_activity_launching_tips0, "net::ERR_NAME_NOT_RESOLVED"), text(main, R.id.tv_tips));
        SslError expired = new SslError(SslError.SSL_EXPIRED, new SslCertificate("c", "ca", "2020-01-01", "2021-01-01"), "https://c.pos-cashier.example/");
        web(main).getWebViewClient().onReceivedSslError(view, new SslErrorHandler(), expired);
        assertEquals(main.getString(R.string.main_activity_launching_tips0, "SSL_EXPIRED"), text(main, R.id.tv_tips));
    }

    @Test
    public void trialVersionAndStorageGrantStartsFileLogging() throws Exception {
        // Version type 2 selects the index_cx page on its own host and the splash_cx background.
        OfflineHelper.setCashierVersionType(2);
        MainActivity main = launchMain();
        assertEquals("https://c2.pos-cashier.example/main/index_cx.html?ts=" + day(), web(main).getLastLoadedUrl());
        assertEquals(R.drawable.splash_cx, shadowOf(main.findViewById(R.id.fl_background).getBackground()).getCreatedFromResId());

        // 日志：只有读写存储都授权后才写文件（先清掉别的测试留下的配置）
        LogManager.resetConfiguration();
        // Clearing log4j and LogUtils' isConfiged flag makes the next grant configure logging from
        // scratch, whatever earlier tests did.
        Field configured = LogUtils.class.getDeclaredField("isConfiged");
        configured.setAccessible(true);
        configured.set(null, false);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Results use 0 for granted and -1 for denied; with read access denied, no file appender
        // is added.
        main.onRequestPermissionsResult(200, perms, new int[]{0, -1});
        assertNull(fileAppender());
        main.onRequestPermissionsResult(200, perms, new int[]{0, 0});
        // A marker written after both grants must appear in the appender's file, which shows that
        // logs reach disk.
        DemoApplication.addCashierLog("log4j-marker-2");
        File log = new File(fileAppender().getFile());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("log4j-marker-2"));
    }

    private static FileAppender fileAppender() {
        // Returns the first FileAppender on the root logger, or null when nothing is written to a
        // file.
        for (Object a : Collections.list(Logger.getRootLogger().getAllAppenders())) {
            if (a instanceof FileAppender) {
                return (FileAppender) a;
            }
        }
        return null;
    }

    @Test
    public void setFullScreenSetsAndClearsTheWindowFlag() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        assertFalse(fullScreen(main));   // 默认竖屏够高，不全屏
        // setFullScreen returns the mode it applied: 1 sets the window flag and 0 clears it.
        assertEquals(1, (int) call(android, "setFullScreen", 1));
        assertTrue(fullScreen(main));
        assertEquals(0, (int) call(android, "setFullScreen", 0));
        assertFalse(fullScreen(main));
    }

    @Test
    public void splashControlAndRestartKeepUmengIdForNextStart() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        // The page stays hidden behind the splash background until the page calls back to show it.
        assertEquals(View.INVISIBLE, visibility(main, R.id.fl_content));
        call(android, "visibilityImage");
        call(android, "checkWebView");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(main, R.id.fl_content));
        assertEquals(View.GONE, visibility(main, R.id.fl_background));
        // 提示文字的定时器已停：过了 5 秒也没有提示
        for (int i = 0; i < 12; i++) {
            // Twelve rounds of 500 ms, 6 s of both looper and real time, pass the 5 s tip delay.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertEquals("", text(main, R.id.tv_tips));

        // An empty first argument saves no ID.
        call(android, "setUmengUserID", "", "cashier");
        assertNull(SharePreferencesUtils.getString("user_profile_id_for_umeng"));
        // The saved ID is derived from both arguments, in the form the expected string shows.
        call(android, "setUmengUserID", "12a3", "Zhang San!");
        assertEquals("shop1203@zhang_san_", SharePreferencesUtils.getString("user_profile_id_for_umeng"));

        // Drains activities started earlier so the next one read is the restart's, and clears
        // killed-process records so wasKilled reflects only the restart.
        while (shadowOf(main).getNextStartedActivity() != null) {
            ShadowProcess.clearKilledProcesses();
        }
        ShadowProcess.clearKilledProcesses();
        // restartAppSplash starts the splash in a new task, kills this process and empties
        // fl_content.
        call(android, "restartAppSplash");
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.fl_content)).getChildCount());

        // 下次启动用保存的 ID 登录友盟统计
        ShadowLog.clear();
        // Built without the splash intent, like a fresh start after the restart; its startup signs
        // in to analytics with the saved ID, which shows in the logs.
        nextStart = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(l -> l.msg.equals("onProfileSignIn YhoFoodieCashier shop1203@zhang_san_")));
    }

    @Test
    public void eventBusMessagesReachThePage() throws Exception {
        MainActivity main = launchMain();
        // Type 1 forwards its text to the page as callJS with code 10.
        EventBus.getDefault().post(new EventMessage(1, "{\"n\":3}"));
        sentToPage(main, "javascript:callJS(10, {\"n\":3})");
        // Type 2 shows its text as a toast instead of calling the page.
        EventBus.getDefault().post(new EventMessage(2, "存储空间不足"));
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
        // Other types reach callJS with code 99, with the type and text joined by a colon.
        EventBus.getDefault().post(new EventMessage(7, "hi"));
        sentToPage(main, "javascript:callJS(99, \"7:hi\")");
    }

    @Test
    public void callHandlerMessagesCallThePage() throws Exception {
        MainActivity main = launchMain();
        OnHandlerListener android = (OnHandlerListener) bridge(main, "android");
        // A message with what 3, from a handler built with 8 and the bridge as listener, makes the
        // page receive callByAndroid with both numbers as strings.
        new CallHandler(8, android).sendEmptyMessage(3);
        sentToPage(main, "javascript:callByAndroid('8','3')");
    }
}
