package vc.foodie.zmsoft.cashier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import vc.foodie.zmsoft.cashier.utils.CrashHandler;
import vc.foodie.zmsoft.cashier.utils.LogUtils;

// 22 日志：收银日志、日志上传、崩溃文件及其上传
public class LogsTest extends CashierHost {
    /**
     * Started per test by serve(); stays null when a test never uploads, a case stop() handles.
     */
    private HttpServer server;
    /**
     * Filled on the server's handler thread and drained by the test thread, so it has to be a
     * blocking queue.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    // 本机上的上传接口：记下请求体，按 code 回复 reply
    private String serve(int code, String reply) throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            // Reads the whole request body byte by byte until end of stream before replying.
            for (int b; (b = in.read()) != -1; ) out.write(b);
            bodies.add(new String(out.toByteArray(), StandardCharsets.UTF_8));
            byte[] r = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        server.start();
        // The context is registered on /, so the /up path, or any other path, reaches this
        // handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
    }

    private String body() throws InterruptedException {
        // Waits up to ten seconds for an upload; null means nothing arrived, and the assertion
        // fails with that message.
        String b = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no upload", b);
        return b;
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        // Restores logging, because appLogIsWrittenAndUploaded switches it off and on.
        DemoApplication.enableCashierLogging(true);
    }

    @Test
    public void appLogIsWrittenAndUploaded() throws Exception {
        MainActivity main = launchMain();
        // 存储权限获准后 log4j 才写文件
        main.onRequestPermissionsResult(200, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, new int[2]);
        Object android = bridge(main, "android");
        String mark = "mark" + System.nanoTime();
        // Padded with spaces; the upload must hold the text right after ]: and ending in a
        // newline, so the logged line is trimmed.
        call(android, "addCashierAppLog", "  " + mark + "-on ");
        call(android, "startCashierLogging", false);
        // Logged while logging is off, so this line must not appear in the upload.
        call(android, "addCashierAppLog", mark + "-off");
        call(android, "startCashierLogging", true);
        // Default-locale date, matching the daily file name day.Cashier.txt.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String path = call(android, "getAppLogcatInfo", day, serve(200, "ok"));
        assertTrue(path, path.endsWith("/LogInfo/" + day + ".Cashier.txt"));
        String body = body();
        assertTrue(body.contains("name=\"cashier_app_logcat_content\""));
        assertTrue(body.contains("]:" + mark + "-on\n"));
        assertFalse(body.contains(mark + "-off"));
    }

    @Test
    public void crashIsWrittenAndUploaded() throws Exception {
        MainActivity main = launchMain();
        String mark = "boom" + System.nanoTime();
        Thread t = new Thread(() -> {
            throw new IllegalStateException(mark);
        });
        t.start();
        t.join();
        // Crash files are named by a date formatted with Locale.CHINA.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // 不存在的那天没有文件段；下标跟着日期走
        call(bridge(main, "android"), "upLoadCrash", "1999-01-01," + day, serve(200, "{\"status\":1}"));
        String body = body();
        assertFalse(body.contains("name=\"File0\""));
        assertTrue(body.contains("name=\"File1\"; filename=\"" + day + ".txt\""));
        assertTrue(body.contains("java.lang.IllegalStateException: " + mark));
        // The page receives callJS with code 6 and the server's JSON reply as given.
        assertEquals("javascript:callJS(6,{\"status\":1})", sentToPage(main, "javascript:callJS(6"));
    }

    @Test
    public void crashUploadFailureTellsPageTimeout() throws Exception {
        MainActivity main = launchMain();
        // A 500 reply makes the page get a fixed timeout JSON with status 0 in place of the body.
        call(bridge(main, "android"), "upLoadCrash", "1999-01-01", serve(500, "down"));
        assertEquals("javascript:callJS(6,{\"result\":{\"id\":\"000\"},\"status\":0,\"msg\":\"请求超时\",\"ver\":\"2.5.0\"})",
                sentToPage(main, "javascript:callJS(6"));
    }

    @Test
    public void logPathsStayInsideLogInfo() throws Exception {
        device();
        CrashHandler crash = CrashHandler.getInstance();
        // The crash directory and the log directory come from the PATH and DEFAULT_LOG_DIR fields,
        // read by reflection, and are created if missing.
        File dir = new File(CashierHost.<String>field(crash, "PATH"));
        File logDir = new File(CashierHost.<String>field(LogUtils.class, "DEFAULT_LOG_DIR"));
        assertTrue((dir.isDirectory() || dir.mkdirs()) && (logDir.isDirectory() || logDir.mkdirs()));
        // base is the parent of LogInfo. The files planted around it hold the text secret and must
        // never be returned.
        File base = dir.getParentFile();
        new File(base, "LogInfo2").mkdirs();
        for (String name : new String[]{"LogInfo/in.txt", "x.txt", "LogInfo2/x.txt"}) {
            Files.write(new File(base, name).toPath(), "secret\n".getBytes());
        }
        // A Cashier log file one level above the log directory.
        Files.write(new File(logDir.getParentFile(), "x.Cashier.txt").toPath(), "secret".getBytes());
        // getFile appends .txt and returns the absolute path inside LogInfo.
        assertEquals(new File(dir, "in.txt").getAbsolutePath(), crash.getFile("in"));
        assertEquals("secret\n", crash.getFileContent("in"));
        // Escaping by .. is refused, even into LogInfo2, whose name starts with LogInfo.
        assertNull(crash.getFile("../x"));
        assertNull(crash.getFile("../LogInfo2/x"));
        // A content lookup outside LogInfo returns an empty string, not null.
        assertEquals("", crash.getFileContent("../x"));
        try {
            // The URL is never contacted: the call must fail first with an IOException whose
            // message mentions outside.
            LogUtils.saveAppLogcatInfo("../x", "http://127.0.0.1:9/");
            fail("left LogInfo");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("outside"));
        }
    }
}
