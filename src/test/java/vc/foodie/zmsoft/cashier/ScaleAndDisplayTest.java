/*
 * Tests three peripheral paths through the page's android bridge object: the weighing scale on a
 * USB serial adapter, the second-screen dialog and the customer LCD. plugScale writes a frame to a
 * temp file, names it in the ch34x.serial system property and registers a USB device.
 * AclasScaleHelper checks each frame and reports JSON to the page through aclasScaleCallBackFn.
 * The second screen asks for overlay permission first, then loads the page in a DifferentDisplay
 * dialog, while a one-screen model answers callJS(13, n). The LCD test checks what ILcdManager
 * last received and that a picture is downloaded only once.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.imin.image.ILcdManager;
import com.sun.net.httpserver.HttpServer;

import imsoftfoodie.foodie.c.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;

import vc.foodie.zmsoft.cashier.aclas.AclasScaleHelper;
import vc.foodie.zmsoft.cashier.utils.DifferentDisplay;

// 电子秤、副屏、iMin 客显
public class ScaleAndDisplayTest extends CashierHost {
    /**
     * Prefix of every scale result script sent to the page.
     */
    private static final String SCALE = "javascript:aclasScaleCallBackFn";

    @After
    public void clearSerial() {
        // Cleared after each test so no later test reads a stale serial file.
        System.clearProperty("ch34x.serial");
    }

    // 称重帧：01 02 状态+数据 校验(异或) 03 04，放进 1024 字节的读缓冲
    private static byte[] frame(String body, int badCheck, int... tail) {
        // Starts the 1024-byte read buffer with 01 02; the rest stays zero until filled.
        byte[] b = Arrays.copyOf(new byte[]{1, 2}, 1024);
        byte check = 0;
        for (int i = 0; i < body.length(); i++) {
            b[2 + i] = (byte) body.charAt(i);
            // The check byte is the XOR of the body bytes.
            check ^= b[2 + i];
        }
        int n = 2 + body.length();
        // A nonzero badCheck flips bits of the check byte; 0 leaves it correct.
        b[n] = (byte) (check ^ badCheck);
        // An optional tail value replaces 03 to make a bad trailer.
        b[n + 1] = (byte) (tail.length > 0 ? tail[0] : 3);
        b[n + 2] = 4;
        // "S 1,250kg" is 9 bytes, so the frame uses 2 + 9 + 3 = 14 bytes, the length callers pass.
        return b;
    }

    // 串口线（文件）写好数据，插上 WCH 的 USB 设备
    private static void plugScale(byte[] data, int len) throws Exception {
        File serial = File.createTempFile("ch34x", ".bin");
        serial.deleteOnExit();
        Files.write(serial.toPath(), Arrays.copyOf(data, len));
        // The frame file is named in the property before the device is registered.
        System.setProperty("ch34x.serial", serial.getPath());
        Context app = RuntimeEnvironment.getApplication();
        // USB host support must be on, otherwise the helper reports error -1.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, "WCH", "CH340", "1.0",
                new android.hardware.usb.UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) {
                        return "1";
                    }
                });
        // The device is registered with permission granted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
    }

    @Test
    public void scale() throws Exception {
        MainActivity main = launchMain();
        plugScale(frame("S 1,250kg", 0), 14);
        Object android = bridge(main, "android");
        // Argument 1 starts reading. "1,250" uses a comma as the decimal point and reads 1.25 kg,
        // and S means stable. error 1 with the message "weight read successfully" is the success
        // answer.
        call(android, "getAclasWeights", 1);
        String weight = SCALE + "({\"error\":1,\"msg\":\"读取称重数据成功\",\"data\":{\"weight\":1.25,\"unit\":\"kg\",\"stable\":1}})";
        assertEquals(weight, sentToPage(main, SCALE + "({\"error\":1"));
        // Argument 0 stops reading and answers error 3.
        call(android, "getAclasWeights", 0);
        assertEquals(SCALE + "({\"error\":3,\"msg\":\"停止读取称重数据\"})", sentToPage(main, SCALE + "({\"error\":3"));
        // 重连：关闭后重新打开，再读到一帧
        call(android, "getAclasWeights", 2);
        assertEquals(weight, sentToPage(main, SCALE + "({\"error\":1"));
    }

    @Test
    public void scaleFrames() throws Exception {
        device();
        List<String> sent = new ArrayList<>();
        // This helper has no device. It is used only to reach its parsing steps through call, and
        // its constructor posts one message to sent.
        AclasScaleHelper none = new AclasScaleHelper(RuntimeEnvironment.getApplication(), sent::add);
        String ok = "{\"weight\":1.25,\"unit\":\"kg\",\"stable\":1}";
        // A rejected frame parses to weight 0 with stable -9.
        String bad = "{\"weight\":0.0,\"unit\":\"kg\",\"stable\":-9}";
        assertEquals(ok, parse(none, frame("S 1,250kg", 0), 14));
        assertEquals(bad, parse(none, frame("S 1,250kg", 0x20), 14));    // 校验字节错
        assertEquals(bad, parse(none, frame("S 1,250kg", 0, 5), 14));    // 数据尾错
        byte[] head = frame("S 1,250kg", 0);
        head[1] = 3;
        assertEquals(bad, parse(none, head, 14));                         // 数据头错
        assertEquals(bad, parse(none, frame("Z 1,250kg", 0), 14));       // 状态字节不是 S/U/F
        assertEquals(bad, parse(none, frame("S", 0), 6));                 // 只有状态
        assertEquals(bad, parse(none, frame("S 1,250kg", 0), 13));       // 数据尾超出读到的长度
        byte[] full = new byte[1024];
        full[1022] = 1;
        full[1023] = 2;
        assertEquals(bad, parse(none, full, 1024));                       // 读满缓冲，数据头在末尾
        // 符号、逗号、单位、稳定
        assertEquals("{\"weight\":-0.5,\"unit\":\"kg\",\"stable\":1}", weights(none, "S-0.500kg"));
        // U gives stable 0 and F gives -1. Spaces are skipped and the unit is lowercased.
        assertEquals("{\"weight\":12.5,\"unit\":\"lb\",\"stable\":0}", weights(none, "U  12,5 LB"));
        assertEquals("{\"weight\":0.2,\"unit\":\"g\",\"stable\":-1}", weights(none, "F 0.2g"));
        // A missing number gives stable -3 and two dots give -2, both with weight 1.0.
        assertEquals("{\"weight\":1.0,\"unit\":\"kg\",\"stable\":-3}", weights(none, "S  kg"));
        assertEquals("{\"weight\":1.0,\"unit\":\"kg\",\"stable\":-2}", weights(none, "S 1.2.5kg"));

        // 没有 USB HOST：-1；短帧：-6
        shadowOf(Looper.getMainLooper()).idle();
        // The helper built before USB host support was switched on has posted error -1 by the time
        // the main looper runs.
        assertTrue(sent.get(0).contains("\"error\":-1"));
        // "S 1" is a 7-byte frame, too short, so reading reports -6.
        plugScale(frame("S 1", 0), 7);
        AclasScaleHelper scale = new AclasScaleHelper(RuntimeEnvironment.getApplication(), sent::add);
        scale.startReads();
        waitFor(() -> sent.stream().anyMatch(json -> json.contains("\"error\":-6")));
        // 停了马上再开、连开两次：只留一个读取线程
        scale.stopReads();
        scale.startReads();
        scale.startReads();
        // Counts live threads whose class name ends in $readDataThread.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("$readDataThread")).count() == 1);
        // Closing the device ends the remaining reader before the next test.
        scale.closeDevice();
    }

    /**
     * Runs the frame check on the raw buffer and read length, then parses what it returns; both
     * steps are reached through call.
     */
    private static String parse(AclasScaleHelper h, byte[] data, int len) throws Exception {
        return call(h, "parseWeights", (Object) call(h, "checkDatas", data, len));
    }

    /**
     * Skips the frame check and parses a bare body.
     */
    private static String weights(AclasScaleHelper h, String body) throws Exception {
        return call(h, "parseWeights", (Object) body.getBytes());
    }

    @Test
    public void secondScreen() throws Exception {
        // Sets the build manufacturer and adds a second display so the bridge takes its
        // second-screen path.
        ShadowBuild.setManufacturer("SUNMI");
        int second = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        String page = "https://c.pos-cashier.example/show.html";
        // 没有“显示在其他应用上层”权限：提示，去设置里授权
        call(android, "controlDifferentScreen", "2", page);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();      // 副屏还没显示
        assertTrue(ask.isShowing());
        // The positive button opens the overlay permission settings, expecting a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before the result is delivered back to the activity.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // With permission, the same call shows a DifferentDisplay dialog.
        call(android, "controlDifferentScreen", "2", page);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DifferentDisplay && shown.isShowing());
        com.tencent.smtt.sdk.WebView x5 = shown.findViewById(R.id.wv_fuping);
        // The dialog's X5 view exposes a platform WebView, whose loads the shadow records.
        android.webkit.WebView wv = (android.webkit.WebView) x5.getView();
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());
        // The method name and argument text are joined as name(args).
        call(android, "callPresentationJsMethod", "showOrder", "1,'a'");
        assertEquals("showOrder(1,'a')", shadowOf(wv).getLastEvaluatedJavascript());
        // "1" hides the dialog. "2" shows the same dialog again and loads the new page.
        call(android, "controlDifferentScreen", "1", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        call(android, "controlDifferentScreen", "2", page + "?n=2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isShowing());
        assertEquals(page + "?n=2", shadowOf(wv).getLastLoadedUrl());

        // I22T01：一个屏，回答网页 callJS(13,n)
        ShadowDisplayManager.removeDisplay(second);
        ShadowBuild.setModel("I22T01");
        MainActivity i22 = launchMain();
        Object android2 = bridge(i22, "android");
        // On this model, showing a page answers callJS(13, 2), a page of "0" answers 3, and hiding
        // answers 1.
        call(android2, "controlDifferentScreen", "2", page);
        assertEquals("javascript:callJS(13, 2)", sentToPage(i22, "javascript:callJS(13"));
        call(android2, "controlDifferentScreen", "2", "0");
        assertEquals("javascript:callJS(13, 3)", sentToPage(i22, "javascript:callJS(13, 3"));
        call(android2, "controlDifferentScreen", "1", "");
        assertEquals("javascript:callJS(13, 1)", sentToPage(i22, "javascript:callJS(13, 1"));
    }

    @Test
    public void iminLcd() throws Exception {
        // An 8x4 PNG is served by a local HTTP server, and hits counts the downloads.
        Bitmap logo = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        int[] hits = {0};
        // Port 0 lets the system choose a free port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", ex -> {
            hits[0]++;
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            Object android = bridge(launchMain(), "android");
            // This LCD manager records the last call it received and the text size.
            ILcdManager lcd = ILcdManager.getInstance(null);
            call(android, "setIminLEDStatus", 1);
            assertEquals("command:1", lcd.getLastSent());
            // One line is sent as a string with the given text size.
            call(android, "setIminLEDTexts", "合计 12.00", 24);
            assertEquals("string:合计 12.00", lcd.getLastSent());
            assertEquals(24, lcd.getTextSize());
            // CRLF splits the text: two lines are sent as double, and three as multi with values
            // 0,0,0.
            call(android, "setIminLEDTexts", "a\r\nb", 20);
            assertEquals("double:a|b", lcd.getLastSent());
            call(android, "setIminLEDTexts", "a\r\nb\r\nc", 20);
            assertEquals("multi:a|b|c;0,0,0", lcd.getLastSent());
            // The per-line values "1,2" are padded with 0 for the third line.
            call(android, "setIminLEDLines", "a\r\nb\r\nc", "1,2", 18);
            assertEquals("multi:a|b|c;1,2,0", lcd.getLastSent());
            assertEquals(18, lcd.getTextSize());
            // 图片只下载一次，存到 UserLogo
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/logo.png?v=2";
            // The picture is downloaded, sent as an 8x4 bitmap and saved under UserLogo.
            call(android, "setIminLEDPicture", url);
            assertEquals("bitmap:8x4", lcd.getLastSent());
            assertTrue(new File(Environment.getExternalStorageDirectory(), "UserLogo/IminLed_logo.png").isFile());
            call(android, "setIminLEDStatus", 0);
            // After status 0, the same URL is shown again without a second download, so hits stays
            // 1.
            call(android, "setIminLEDPicture", url);
            assertEquals("bitmap:8x4", lcd.getLastSent());
            assertEquals(1, hits[0]);
        } finally {
            server.stop(0);
        }
    }
}
