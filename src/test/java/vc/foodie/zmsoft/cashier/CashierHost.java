/*
 * Base class for the Robolectric tests. It fakes the device pieces the app expects (print service
 * package and binding, ANDROID_ID, storage, data directory, a ping binary) and launches the app
 * through the splash screen as a user would. It also provides helpers that wait on the main
 * looper, reach the page's JavaScript objects by reflection and watch the URLs the page loads. The
 * launched controllers, the recorded URLs and the seen index are static state shared by these
 * helpers, and closeApp resets them after each test. Tests usually call launchMain, then bridge
 * and call, then sentToPage or waitFor.
 */
package vc.foodie.zmsoft.cashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import imsoftfoodie.foodie.c.R;
import imsoftfoodie.printservice.PrintService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;

/**
 * 宿主：Robolectric 扮演安卓设备，补上 APP 需要而 Robolectric 没有的部分，然后像用户一样启动 APP。
 * 测试类继承它；每个测试结束时关闭启动过的收银台（停止 PING 线程、解绑服务）。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CashierHost.PageWebView.class)
public abstract class CashierHost {
    /**
     * App data files directory; device() deletes and recreates it so each test starts with no
     * leftover files.
     */
    public static final String FILES = "/data/data/imsoftfoodie.foodie.c/files";
    /**
     * The print service instance that device() binds, kept so tests can inspect it directly.
     */
    public static PrintService printService;
    /**
     * Controllers started by launchMain; closeApp tears each one down so threads and service
     * bindings end with the test.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();
    /**
     * Index just past the last URL that sentToPage returned, so each later call only matches newer
     * loads.
     */
    private static int seen;

    /** 记下网页收到的每个 URL（PING 线程随时会发来新的，只看最后一个不够）。 */
    @Implements(android.webkit.WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Pairs of web view and URL in load order. Access is synchronized on the list because
         * loads can arrive from other threads while sentToPage scans it.
         */
        static final List<Object[]> loaded = new ArrayList<>();
        @RealObject
        private android.webkit.WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            synchronized (loaded) {
                loaded.add(new Object[]{real, url});
            }
            // Calling the base shadow keeps getLastLoadedUrl working for tests that read it.
            super.loadUrl(url);
        }
    }

    @After
    public void closeApp() {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        PageWebView.loaded.clear();
        // seen is reset together with the list so its index stays valid for the next test.
        seen = 0;
        // 每个测试都是新的进程：下一个 CrashHandler.init 不应把上一个当作系统默认处理器
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** 设备：打印服务APP（两个 action）、ANDROID_ID、外部存储、数据目录、/system/bin/ping，PING 指向本机。 */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "imsoftfoodie.printservice";
        info.versionName = "2.3.1";
        info.versionCode = 45;
        pm.installPackage(info);
        ComponentName service = new ComponentName("imsoftfoodie.printservice", PrintService.class.getName());
        pm.addServiceIfNotPresent(service);
        // Both actions resolve to the same component, so a bind by either action gets the binder
        // from onBind.
        pm.addIntentFilterForService(service, new IntentFilter("com.vc.foodie.aidl.cashier"));
        pm.addIntentFilterForService(service, new IntentFilter("com.vc.foodie.aidl.delete_data_service"));
        printService = Robolectric.setupService(PrintService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, printService.onBind(null));
        // 与 Android 一样：自己解绑不会收到 onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(FILES);
        // The directory is emptied and recreated; failing to recreate it stops the test here
        // instead of letting file writes fail later.
        delete(files);
        if (!files.mkdirs()) {
            throw new IllegalStateException("cannot make " + FILES);
        }
        File ping = new File("/system/bin/ping");
        // Only links when /system/bin/ping is missing and its directory exists or can be made; the
        // link points at the host's ping, preferring /usr/bin/ping.
        if (!ping.exists() && (ping.getParentFile().isDirectory() || ping.getParentFile().mkdirs())) {
            String machinePing = new File("/usr/bin/ping").exists() ? "/usr/bin/ping" : "/bin/ping";
            Files.createSymbolicLink(ping.toPath(), Paths.get(machinePing));
        }
        // Points the app's PING checks at the loopback address so they need no network.
        SharePreferencesUtils.putString("ping_host", "127.0.0.1");
    }

    /** 从启动页启动，返回它接着启动的 Intent；启动页随后关闭。 */
    public static Intent launchSplash(Class<? extends SplashActivity> splash) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs the splash through create, start and resume, which leads it to start its next
        // activity.
        ActivityController<? extends SplashActivity> controller = Robolectric.buildActivity(splash, launcher).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the splash has started its next activity, then destroys the splash and
        // returns that intent so the caller can launch the next screen with it.
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        controller.pause().stop().destroy();
        return next;
    }

    /** 从启动页一路启动到收银台（之前启动过，X5 已就绪）。 */
    public static MainActivity launchMain() throws Exception {
        return launchMain(() -> null);
    }

    /** 同上；prepare 在设备就绪之后、启动之前运行（例如放好离线文件）。 */
    public static MainActivity launchMain(Callable<?> prepare) throws Exception {
        device();
        prepare.call();
        // Both flags mark the app as started and initialized before, matching the case the javadoc
        // describes.
        SharePreferencesUtils.putBoolean("notFirstInstalled", true);
        SharePreferencesUtils.putBoolean("isInitSuccess", true);
        // MainActivity is launched with the intent the splash produced, so it gets the same extras
        // a real start gives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchSplash(SplashActivity.class)).setup();
        launched.add(controller);
        return controller.get();
    }

    /** 空转主线程直到条件成立（机器忙时也最多 60 秒）。 */
    public static <T> T waitFor(Callable<T> until) throws Exception {
        // Each round runs due main-looper tasks and tests the condition. It then advances looper
        // time by 250 ms and sleeps 25 ms of real time so other threads can post. Null and FALSE
        // count as not yet met, and any other value is returned. After 60 s of wall time the wait
        // fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            T value = until.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** 收银台里的网页（X5 内的系统 WebView）。 */
    public static ShadowWebView web(MainActivity main) {
        return shadowOf(page(main));
    }

    static android.webkit.WebView page(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.fl_content);
        // The cashier page is the first child of fl_content, an X5 WebView whose getView is the
        // platform WebView that the shadow records.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) content.getChildAt(0)).getView();
    }

    /** 网页拿到的 JS 对象：android 或 sqlitedb。 */
    public static Object bridge(MainActivity main, String name) {
        // Idles the looper first so that JavaScript interfaces added by posted tasks are
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        return web(main).getJavascriptInterface(name);
    }

    /** 像网页一样调用 JS 对象的方法（按名称和参数个数找）。 */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String method, Object... args) throws Exception {
        // Matches only by name and argument count, so among overloads with the same count,
        // whichever getDeclaredMethods lists first is called. An exception thrown inside the
        // method is rethrown unwrapped, so tests see it as the page would.
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return (T) m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    // 读私有字段（对象或类的静态字段）
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // A Class argument means a static field, read with a null target. Otherwise the search
        // starts at the object's class and walks up the superclasses until one declares the name,
        // throwing NoSuchFieldException if none does.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // 父类里找
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** 本机上的 HTTP 服务：每个请求都回 body。 */
    public static HttpServer serve(byte[] body) throws java.io.IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Sends status 200 with the exact body length before writing the body, then closes the
            // exchange.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    /** 等网页收到以 prefix 开头的 URL（上次找到的之后的第一个），返回它。 */
    public static String sentToPage(MainActivity main, String prefix) throws Exception {
        android.webkit.WebView page = page(main);
        // Scans from seen onward for a load on this page's web view with the prefix. On a match,
        // seen moves past it, so calling twice with the same prefix waits for a second, later
        // load.
        return waitFor(() -> {
            synchronized (PageWebView.loaded) {
                for (int i = seen; i < PageWebView.loaded.size(); i++) {
                    Object[] load = PageWebView.loaded.get(i);
                    if (load[0] == page && ((String) load[1]).startsWith(prefix)) {
                        seen = i + 1;
                        return (String) load[1];
                    }
                }
            }
            return null;
        });
    }

    public static void delete(File file) {
        // Depth-first, so children are removed before their directory; listFiles returns null for
        // plain files and missing paths, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static String text(Activity activity, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int visibility(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view.getVisibility();
    }
}
