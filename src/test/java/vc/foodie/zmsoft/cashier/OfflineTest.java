/*
 * Covers offline mode through the JavaScript bridge and OfflineHelper. The areas are cached web
 * files served to the X5 WebView, network broadcasts and sync calls to the page, stored settings
 * and JSON caches. They also include the offline package lifecycle of download, unzip, progress,
 * reset and delete, and the rules for MIME types, sync time ranges, zip entry paths and clear
 * counts. Files are built under FILES with write(), zip() and zipFile(), and page calls are
 * observed through the last URL the WebView loaded. Package progress is read through
 * offlineZipHandler action 4: 10000 means complete, 1 a download of unknown length and -1 a failed
 * unzip.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;

import com.ansen.http.net.HTTPCaller;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import imsoftfoodie.foodie.c.R;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import vc.foodie.zmsoft.cashier.offline.DownloadOfflineZip;
import vc.foodie.zmsoft.cashier.offline.OfflineHelper;
import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;
import vc.foodie.zmsoft.cashier.utils.Utils;

/** 离线模式：离线网页文件、网络变化与同步、离线设置、离线 JSON 缓存、离线资源包及其规则。 */
public class OfflineTest extends CashierHost {
    /**
     * Roots for cached web pages and cached JSON, both under the app files directory FILES.
     */
    static final String WEB = FILES + "/offline_web_files", JSON = FILES + "/offline_json_data";
    /**
     * Creates missing parent directories first, so tests can write nested paths in one call.
     */
    static void write(String path, byte[] data) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    // 资源包下载后存放的位置（外部存储 Download/）
    static File zipFile() {
        // Uses the same Utils.getSaveFilePath location as the app, so a package written here is
        // the one that the unzip action reads.
        return new File(Utils.getSaveFilePath("/cashier_offline_web.zip"));
    }

    // 名称、内容成对；以 / 结尾的是目录
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // bytes are taken; without that the archive would be unreadable.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // An odd number of arguments throws ArrayIndexOutOfBoundsException when reading the
            // last name's content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Yields index.html, a main/ directory entry with no data, and main/app.js.
     */
    static final String[] PACKAGE = {"index.html", "<html>offline</html>", "main/", "", "main/app.js", "var a=1;"};

    // 等网页收到相符的 javascript（PING、同步线程先睡 10 秒）
    static String sent(MainActivity main, String regex) throws Exception {
        // Polls every 50 ms for up to 15 s, idling the main looper on each pass so posted page
        // loads run. Only the latest loaded URL is compared, so a match that a later load replaced
        // is not seen.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            String url = web(main).getLastLoadedUrl();
            if (url != null && url.matches(regex)) return url;
        }
        throw new AssertionError("page got " + web(main).getLastLoadedUrl());
    }

    static int progress(Object android) throws Exception {
        // Action 4 returns progress scaled so that 10000 is complete.
        return (Integer) call(android, "offlineZipHandler", 4);
    }

    // 3 离线网页文件：收银台主机的请求由 offline_web_files 回答
    @Test
    public void offlineWebFiles() throws Exception {
        // The callback prepares three cached files and switches use_offline_assets on.
        MainActivity main = launchMain(() -> {
            write(WEB + "/index.html", "<html>root</html>".getBytes());
            write(WEB + "/main/index.html", "<html>收银</html>".getBytes(StandardCharsets.UTF_8));
            write(WEB + "/main/app.css", "a{}".getBytes());
            SharePreferencesUtils.putInt("use_offline_assets", 1);
            return null;
        });
        // The X5 WebView is the first child of fl_content.
        WebView x5 = (WebView) ((ViewGroup) main.findViewById(R.id.fl_content)).getChildAt(0);
        // The ts query is ignored when the URL is mapped to a file under offline_web_files.
        WebResourceResponse page = ask(x5, "https://c.pos-cashier.example/main/index.html?ts=1");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<html>收银</html>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("text/css", ask(x5, "https://c.pos-cashier.example/main/app.css").getMimeType());
        // null means the request is not intercepted: a missing file, another host and a data URL
        // all go to the network as usual.
        assertNull(ask(x5, "https://c.pos-cashier.example/main/none.js"));
        assertNull(ask(x5, "https://c2.pos-cashier.example/main/index.html"));
        assertNull(ask(x5, "data:image/gif;base64,R0lGODlhAQABAAAAACw="));
    }

    static WebResourceResponse ask(WebView x5, String url) {
        // A dynamic proxy answers getUrl and returns null for every other method. If the
        // interceptor called a method with a primitive result, the proxy would throw
        // NullPointerException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
        return x5.getWebViewClient().shouldInterceptRequest(x5, request);
    }

    // 4 网络变化广播 callJS(5,100)/(5,-99)；在线时每 10 秒 PING 一次 callJS(5,ms)
    @Test
    public void connectivity() throws Exception {
        MainActivity main = launchMain();
        Context app = RuntimeEnvironment.getApplication();
        // While the shadow still has a network, a connectivity broadcast yields callJS(5,100).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("javascript:callJS(5,100)", sent(main, "javascript:callJS\\(5,.*"));
        // With no active network, the next broadcast yields -99.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        sent(main, "javascript:callJS\\(5,-99\\)");
        // Then waits for a ping result of one or two digits; the 15 second budget of sent() covers
        // the 10 second wait.
        sent(main, "javascript:callJS\\(5,\\d{1,2}\\)");
    }

    // 4 离线模式、在同步时段内：callJS(12)
    @Test
    public void offlineSync() throws Exception {
        // Mode 1 with the range 00:00-23:59, which covers seconds 0 to 86399, so the sync call
        // comes whatever the time.
        SharePreferencesUtils.putInt("offline_mode_type", 1);
        SharePreferencesUtils.putString("sync_time_range", "00:00-23:59");
        sent(launchMain(), "javascript:callJS\\(12\\)");
    }

    // 8 离线设置：读取、部分更新、坏 JSON；模式类型；尝鲜版下次启动生效
    @Test
    public void offlineSettings() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        // An empty argument reads the settings; the defaults are mode 0 and an empty range.
        JSONObject s = new JSONObject((String) call(android, "offlineModeSettings", ""));
        assertEquals(0, s.getInt("offline_mode_type"));
        assertEquals("", s.getString("sync_time_range"));
        // A JSON argument writes only the keys it holds and returns an empty string.
        assertEquals("", call(android, "offlineModeSettings", "{\"offline_mode_type\":2,\"sync_time_range\":\"22:00-06:00\"}"));
        // The string 7 is read back as int 7, because JSONObject.getInt converts numeric strings.
        assertEquals("", call(android, "offlineModeSettings", "{\"auto_clean_days\":\"7\"}"));
        // Truncated JSON returns text containing JSONException instead of throwing.
        assertTrue(((String) call(android, "offlineModeSettings", "{\"auto_clean_days\":9,")).contains("JSONException"));
        // The cast to Object makes the varargs call pass one null argument, not a null array; null
        // reads the settings just as an empty argument does.
        s = new JSONObject((String) call(android, "offlineModeSettings", (Object) null));
        assertEquals(2, s.getInt("offline_mode_type"));
        assertEquals("22:00-06:00", s.getString("sync_time_range"));
        assertEquals(7, s.getInt("auto_clean_days"));
        // Keys never set still appear in the result, with use_offline_assets as 0.
        assertEquals(0, s.getInt("use_offline_assets"));
        // 模式类型在启动时读取，页面可改内存中的值
        assertEquals(0, (int) (Integer) call(android, "offlineGetModeType"));
        // offlineSetModeType changes only the in-memory value.
        call(android, "offlineSetModeType", 3);
        assertEquals(3, (int) (Integer) call(android, "offlineGetModeType"));

        // Version type 1 takes effect on the next launch, which loads index_cx.html on the c2 host
        // and uses the splash_cx background.
        call(android, "setCashierVersionType", 1);
        MainActivity next = launchMain();
        assertTrue(web(next).getLastLoadedUrl().startsWith("https://c2.pos-cashier.example/main/index_cx.html?ts="));
        assertEquals(R.drawable.splash_cx, shadowOf(next.findViewById(R.id.fl_background).getBackground()).getCreatedFromResId());
        Object android2 = bridge(next, "android");
        // The new launch picks up mode 2 from the stored settings.
        assertEquals(2, (int) (Integer) call(android2, "offlineGetModeType"));
        call(android2, "setCashierVersionType", 0);
        // Setting 0 again is stored at once, as OfflineHelper reads back.
        assertEquals(0, OfflineHelper.getCashierVersionType());
    }

    // 9 离线 JSON 缓存
    @Test
    public void offlineJsonCache() throws Exception {
        Object android = bridge(launchMain(), "android");
        // GET reads the cache; with no file the answer is empty.
        assertEquals("", call(android, "offlineShopDatas", "GET"));
        // With no file, the timestamp is 0.
        assertEquals(0L, (long) (Long) call(android, "offlineGetJsonFileTimestamp", "shop_datas"));
        call(android, "offlineShopDatas", "{\"shop\":\"小店\"}");
        assertEquals("{\"shop\":\"小店\"}", call(android, "offlineShopDatas", ""));
        // The timestamp is the lastModified time of shop_datas.json in the JSON directory.
        assertEquals(new File(JSON, "shop_datas.json").lastModified(), (long) (Long) call(android, "offlineGetJsonFileTimestamp", "shop_datas"));
        // DELETE removes the shop cache, so the generic getter returns empty.
        call(android, "offlineShopDatas", "DELETE");
        assertEquals("", call(android, "offlineGetJsonData", "shop_datas"));

        String[] names = {"shop_datas", "goods_datas", "table_datas"};
        // Writes one cache per name through the generic setter.
        for (String n : names) call(android, "offlineSetJsonData", n, "[\"" + n + "\"]");
        assertEquals("[\"goods_datas\"]", call(android, "offlineGetJsonData", "goods_datas"));
        // Unknown names read as empty.
        assertEquals("", call(android, "offlineGetJsonData", "other"));
        // 删除某项时连同其后的一起删除
        call(android, "offlineDeleteJsonData", "goods_datas");
        assertEquals("[\"shop_datas\"]", call(android, "offlineGetJsonData", "shop_datas"));
        assertEquals("", call(android, "offlineGetJsonData", "goods_datas"));
        assertEquals("", call(android, "offlineGetJsonData", "table_datas"));
        call(android, "offlineClearAllCache");
        // Clearing everything leaves the JSON directory in place but empty; list() would return
        // null if the directory were gone.
        assertEquals(0, new File(JSON).list().length);
    }

    // 10 离线资源包：1 解压、2 删除、4 进度、5 重置、资源时间戳
    @Test
    public void offlinePackage() throws Exception {
        Object android = bridge(launchMain(), "android");
        // Before any package exists, progress is 0 and so is the asset timestamp.
        assertEquals(0, progress(android));
        assertEquals(0L, (long) (Long) call(android, "offlineAssetsTimeStamp"));
        write(zipFile().getPath(), zip(PACKAGE));
        // Action 1 unzips the package at zipFile() into offline_web_files, returns 1 and deletes
        // the zip.
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 1));
        assertEquals("var a=1;", read(WEB + "/main/app.js"));
        assertFalse(zipFile().exists());
        // The asset timestamp is the lastModified time of the unpacked index.html.
        assertEquals(new File(WEB, "index.html").lastModified(), (long) (Long) call(android, "offlineAssetsTimeStamp"));
        // Action 5 resets; action 2 then deletes the whole folder, and the timestamp drops to 0.
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 5));
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 2));
        assertFalse(new File(WEB).exists());
        assertEquals(0L, (long) (Long) call(android, "offlineAssetsTimeStamp"));
    }

    // 10 offlineZipHandler 0：系统下载管理器下载，查询进度，完成后解压
    @Test
    public void offlinePackageSystemDownload() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        DownloadManager dm = main.getSystemService(DownloadManager.class);
        // 真机的下载任务号从 1 起，影子从 0 起：先占掉 0
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/0")));
        // Action 0 enqueues a download and returns 1; a second call while that download runs
        // returns 0.
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 0));
        assertEquals(0, (int) (Integer) call(android, "offlineZipHandler", 0));
        // The app's request got id 1, with zipFile() as its destination.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(1));
        assertEquals(Uri.fromFile(zipFile()), request.getDestination());
        request.setTotalSize(12000);
        request.setBytesSoFar(3000);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // 3000 of 12000 bytes: 3000 * 10000 / 12000 = 2500.
        waitFor(() -> progress(android) == 2500);
        // The package file must exist before success is reported, because completion triggers the
        // unzip.
        write(zipFile().getPath(), zip(PACKAGE));
        request.setBytesSoFar(12000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Success shows 10000 at first, then 0 once the unzip has finished.
        waitFor(() -> progress(android) == 10000);
        waitFor(() -> progress(android) == 0);
        assertEquals("var a=1;", read(WEB + "/main/app.js"));
        // 重置即取消：系统下载任务被删除
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 0));
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 5));
        waitFor(() -> shadowOf(dm).getRequest(2) == null);
        // 下载的包不完整，解压失败：-1
        assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 0));
        // Only the first 40 bytes of the package are written, so the archive cannot be read.
        write(zipFile().getPath(), Arrays.copyOf(zip(PACKAGE), 40));
        // Request id 3 is the app's third download.
        shadowOf(shadowOf(dm).getRequest(3)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> progress(android) == -1);
    }

    // 10 offlineZipHandler 3：HTTP 下载（进度框），然后解压
    @Test
    public void offlinePackageHttpDownload() throws Exception {
        Object android = bridge(launchMain(), "android");
        byte[] body = zip(PACKAGE);
        HttpServer server = serve(body);
        // 网络由本机扮演：资源包地址换成本机服务
        String[] local = {"http://127.0.0.1:" + server.getAddress().getPort() + "/cashier_offline_web.zip"};
        List<String> asked = new ArrayList<>();
        // Replaces the HTTPCaller singleton by reflection with one that records each requested URL
        // and fetches from the local server instead.
        Field instance = HTTPCaller.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, new HTTPCaller() {
            @Override
            public void downloadFile(String url, String path, Map<String, String> headers, ProgressUIListener listener) {
                asked.add(url);
                super.downloadFile(local[0], path, headers, listener);
            }
        });
        try {
            assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 3));
            waitFor(() -> progress(android) == 10000);
            // The app asked for its configured package URL exactly once.
            assertEquals("[https://offline.cashier.example/cashier_offline_web.zip]", asked.toString());
            assertEquals("<html>offline</html>", read(WEB + "/index.html"));
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // The dialog's maximum equals the package size sent as Content-Length, and the dialog
            // is closed when the download is done.
            assertEquals(body.length, dialog.getMax());
            assertFalse(dialog.isShowing());
            waitFor(() -> progress(android) == 0);
            // 服务器不给长度（分块传输）：下载中进度为 1；包不完整，解压失败：-1
            server.stop(0);
            CountDownLatch rest = new CountDownLatch(1);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // A length of 0 makes HttpServer send a chunked response without Content-Length.
                ex.sendResponseHeaders(200, 0);
                // Sends and flushes 20 bytes, then waits up to 20 s on the latch before sending
                // the next 20; 40 bytes in all is not a full package.
                ex.getResponseBody().write(body, 0, 20);
                ex.getResponseBody().flush();
                try {
                    rest.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ex.getResponseBody().write(body, 20, 20);
                ex.close();
            });
            server.start();
            local[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/cashier_offline_web.zip";
            assertEquals(1, (int) (Integer) call(android, "offlineZipHandler", 3));
            // The dialog shows the 20 bytes received so far.
            waitFor(() -> ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 20);
            // While the length is unknown, progress stays at 1 during the download.
            assertEquals(1, progress(android));
            rest.countDown();
            waitFor(() -> progress(android) == -1);
        } finally {
            // Runs even when an assertion failed: clears the replaced singleton and stops
            // whichever server is current.
            instance.set(null, null);
            server.stop(0);
        }
    }

    // 规则：按扩展名的 MIME 类型
    @Test
    public void mimeTypes() {
        // Matching goes by the file's extension, and .svg maps to text/xml.
        assertEquals("text/html", OfflineHelper.getContentTypeFromPath("/w/index.html"));
        assertEquals("application/javascript", OfflineHelper.getContentTypeFromPath("/w/app.js"));
        assertEquals("image/png", OfflineHelper.getContentTypeFromPath("/w/logo.png"));
        assertEquals("image/jpeg", OfflineHelper.getContentTypeFromPath("/w/a.jpeg"));
        assertEquals("text/xml", OfflineHelper.getContentTypeFromPath("/w/icon.svg"));
        // null, empty, no extension, a dot only in a directory name, upper-case JPG and .json all
        // fall back to application/octet-stream.
        for (String other : new String[]{null, "", "/w/readme", "/w.v2/readme", "/w/photo.JPG", "/w/data.json"}) {
            assertEquals("application/octet-stream", OfflineHelper.getContentTypeFromPath(other));
        }
    }

    // 规则：离线资源开关（设置 + index.html）与离线模式
    @Test
    public void offlineSwitches() throws Exception {
        device();
        SharePreferencesUtils.putInt("offline_mode_type", 1);
        // With mode 1 alone, assets stay off until both the use_offline_assets setting and
        // index.html exist.
        assertFalse(OfflineHelper.isUseOfflineAssets());
        write(WEB + "/index.html", new byte[1]);
        // index.html is present but the setting is off, so this is still not offline mode.
        assertFalse(OfflineHelper.checkOfflineMode());
        SharePreferencesUtils.putInt("use_offline_assets", 1);
        assertTrue(OfflineHelper.isUseOfflineAssets());
        assertTrue(OfflineHelper.checkOfflineMode());
        // A non-zero argument is returned as given; 0 falls back to the stored type, which is 1
        // here.
        assertEquals(4, OfflineHelper.getOfflineModeType(4));
        assertEquals(1, OfflineHelper.getOfflineModeType(0));
        SharePreferencesUtils.putInt("offline_mode_type", 0);
        // Type 0 turns offline mode off even with assets on.
        assertFalse(OfflineHelper.checkOfflineMode());
    }

    static long[] range(String text) {
        // Stores the range text and reads it back as [start, end] in seconds.
        SharePreferencesUtils.putString("sync_time_range", text);
        return OfflineHelper.getSyncDateTimes();
    }

    // 规则：同步时段（秒，跨午夜时结束移到次日），当前时间按 UTC+8
    @Test
    public void syncTimeRange() throws Exception {
        device();
        // 08:30 is 30600 s; 17:45 is 63900 s, plus 59 so that the whole end minute counts.
        assertEquals("[30600, 63959]", Arrays.toString(range("08:30-17:45")));
        // An end before the start wraps to the next day: 06:00 gives 21600 + 86400 + 59 = 108059.
        assertEquals("[79200, 108059]", Arrays.toString(range("22:00-06:00")));
        // Dots and a tilde are accepted as separators; equal start and end times cover one minute.
        assertEquals("[32400, 32459]", Arrays.toString(range("9.00~9.00")));
        // A leading extra character or a missing end gives [0, 0].
        assertEquals("[0, 0]", Arrays.toString(range("x08:30-17:45")));
        assertEquals("[0, 0]", Arrays.toString(range("08:30")));

        // Minutes since midnight at UTC+8, computed from epoch seconds.
        long minute = ((System.currentTimeMillis() / 1000 + 8 * 3600) % 86400) / 60;
        // 从两分钟后开始、到一分钟后（次日）结束：跨午夜，包含现在
        long[] around = range(hhmm(minute + 2) + "-" + hhmm(minute + 1));
        assertTrue(OfflineHelper.checkSyncTimeSpan(around[0], around[1]));
        // At minute 600 this gives 10:02-10:03, which is [36120, 36239] and lies wholly in the
        // future.
        long[] later = range(hhmm(minute + 2) + "-" + hhmm(minute + 3));
        assertFalse(OfflineHelper.checkSyncTimeSpan(later[0], later[1]));
    }

    static String hhmm(long minute) {
        // Wraps at 1440 minutes so that ranges near midnight stay valid; Locale.ROOT keeps the
        // digits ASCII.
        return String.format(Locale.ROOT, "%02d:%02d", minute % 1440 / 60, minute % 60);
    }

    // 规则：zip 条目不得写到离线目录之外（含同前缀的兄弟目录）
    @Test
    public void zipSlip() throws Exception {
        device();
        // Built on the application context; unzips from zipFile() into offline_web_files.
        DownloadOfflineZip helper = new DownloadOfflineZip(RuntimeEnvironment.getApplication());
        write(zipFile().getPath(), zip("ok.txt", "ok", "../offline_web_files2/x.txt", "bad"));
        // ok.txt comes first in the archive and is still extracted, while the escaping entry makes
        // the call return false and is named in the error text.
        assertFalse(helper.unzipOfflineFiles());
        assertTrue(helper.getLastErrorMsg().contains("offline_web_files2/x.txt"));
        assertEquals("ok", read(WEB + "/ok.txt"));
        // offline_web_files2 starts with the folder's name but lies outside it, so nothing is
        // written there.
        assertFalse(new File(FILES + "/offline_web_files2/x.txt").exists());
        // A plain ../ entry must not reach FILES either.
        write(zipFile().getPath(), zip("../x.txt", "bad"));
        assertFalse(helper.unzipOfflineFiles());
        assertFalse(new File(FILES, "x.txt").exists());
    }

    // 规则：清除离线 JSON 的计数 = 列出数 * 1000 + 删除数
    @Test
    public void clearCounts() throws Exception {
        device();
        // No JSON directory exists yet, so the count is 0.
        assertEquals(0, OfflineHelper.clearOfflineJsonData());
        write(JSON + "/a.json", new byte[1]);
        write(JSON + "/b.json", new byte[1]);
        write(JSON + "/sub/c.json", new byte[1]);
        // Lists a.json, b.json and sub, which is 3, and deletes the two files but not the
        // non-empty sub: 3 * 1000 + 2 = 3002.
        assertEquals(3002, OfflineHelper.clearOfflineJsonData());
        // Only sub is left: 1 * 1000 + 0 = 1000.
        assertEquals(1000, OfflineHelper.clearOfflineJsonData());
    }
}
