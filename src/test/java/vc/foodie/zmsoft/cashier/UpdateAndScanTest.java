package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import imsoftfoodie.foodie.c.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;

import vc.foodie.zmsoft.cashier.sunmi.CoderScanner;
import vc.foodie.zmsoft.cashier.sunmi.IminScanner;

// 23 更新APP；27 iMin 扫码页；28 商米扫码APP
public class UpdateAndScanTest extends CashierHost {

    // 相机帧：Robolectric 的 ImageReader 没有像素平面，这里给出一帧 Y800 灰度数据
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] y;

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 640; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
            }};
        }
    }

    @Test
    public void updateApkDownloadsAndOpensInstaller() throws Exception {
        MainActivity main = launchMain();
        byte[] apk = new byte[300_000];
        apk[7] = 42;
        HttpServer server = serve(apk);
        try {
            call(bridge(main, "android"), "updateApk", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/cashier.apk?t=1&from=/home");
            Intent install = waitFor(() -> {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            });
            assertEquals("content://imsoftfoodie.foodie.c.fileprovider/download/cashier.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File saved = new File(Environment.getExternalStorageDirectory(), "Download/cashier.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(apk.length, ((ProgressDialog) dialog).getMax());
            assertFalse(dialog.isShowing());
        } finally {
            server.stop(0);
        }
    }

    // 启动扫码页并让表面就绪（相机随之打开）
    private static IminScanner scanner(String... cameraIds) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (String id : cameraIds) {
            shadowOf(cm).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        IminScanner scan = Robolectric.buildActivity(IminScanner.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        waitFor(() -> field(scan, "mCameraDevice"));
        return scan;
    }

    // 摄像头送来一帧，返回 tv_result 的文字
    private static String frame(IminScanner scan, byte[] y) throws Exception {
        Frame.y = y;
        TextView result = scan.findViewById(R.id.tv_result);
        result.setText("");
        Surface surface = ((ImageReader) field(scan, "mImageReaderPreview")).getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        return waitFor(() -> result.length() > 0 ? result.getText().toString() : null);
    }

    @Test
    @Config(shadows = Frame.class)
    public void iminScannerDecodesFramesAndBeeps() throws Exception {
        IminScanner scan = scanner("0");
        assertEquals("0", ((CameraDevice) field(scan, "mCameraDevice")).getId());
        BitMatrix m = new MultiFormatWriter().encode("6901234567892", BarcodeFormat.QR_CODE, 640, 480);
        byte[] y = new byte[640 * 480];
        for (int i = 0; i < y.length; i++) {
            y[i] = m.get(i % 640, i / 640) ? 0 : (byte) 255;
        }
        assertTrue(frame(scan, y).contains("|数据：6901234567892,结果：6901234567892,符号：QR_CODE,长度：13,类型：64"));
        Object pool = field(field(scan, "mSoundUtils"), "mSoundPool");
        assertTrue(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.beep_for_code_scanner));

        // 空白帧：无结果，不响
        shadowOf((android.media.SoundPool) pool).clearPlayed();
        assertTrue(frame(scan, new byte[640 * 480]).endsWith(",识别结果：无！"));
        assertFalse(shadowOf((android.media.SoundPool) pool).wasResourcePlayed(R.raw.beep_for_code_scanner));
    }

    @Test
    public void iminDevicesPickCameraAndFrameSize() throws Exception {
        ShadowBuild.setManufacturer("iMin");
        ShadowBuild.setModel("Swan 1");
        IminScanner other = scanner("0", "1");
        assertEquals("1", ((CameraDevice) field(other, "mCameraDevice")).getId());
        ShadowBuild.setModel("M2-Pro");
        IminScanner m2 = scanner();
        assertEquals("0", ((CameraDevice) field(m2, "mCameraDevice")).getId());
        assertEquals(960, ((ImageReader) field(m2, "mImageReaderPreview")).getWidth());
    }

    private static Intent reply(String type, String value) {
        HashMap<String, String> code = new HashMap<>();
        code.put("TYPE", type);
        code.put("VALUE", value);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(code);
        return new Intent().putExtra("data", list);
    }

    @Test
    public void sunmiScannerAppIsAskedAndAnswered() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        CoderScanner scanner = new CoderScanner();
        scanner.startScanIntent(act);
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.summi.scan", asked.intent.getAction());
        assertEquals("com.sunmi.sunmiqrcodescanner", asked.intent.getPackage());
        assertEquals("[{\"code_type\":\"EAN_13\",\"code_value\":\"6901234567892\"}]",
                scanner.getScanResult(asked.requestCode, Activity.RESULT_OK, reply("EAN_13", "6901234567892")));
    }

    @Test
    public void sunmiScannerErrors() {
        CoderScanner scanner = new CoderScanner();
        Intent ok = reply("QR_CODE", "x");
        assertEquals("ERROR:requestCode=87,resultCode=-1,scanData=true", scanner.getScanResult(87, Activity.RESULT_OK, ok));
        assertEquals("ERROR:requestCode=88,resultCode=0,scanData=false", scanner.getScanResult(88, Activity.RESULT_CANCELED, null));
        assertEquals("[]", scanner.getScanResult(88, Activity.RESULT_OK, reply(null, "x")));
        assertEquals("[]", scanner.getScanResult(88, Activity.RESULT_OK, reply("QR_CODE", null)));
        assertTrue(scanner.getScanResult(88, Activity.RESULT_OK, new Intent()).startsWith("ERROR:"));
    }
}
