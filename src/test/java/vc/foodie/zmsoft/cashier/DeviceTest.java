/*
 * Checks the device-information, sound and cash-drawer calls the page makes through the android
 * JavaScript object. Each test first fakes the device state those calls read: the Wi-Fi address,
 * manufacturer, serial and system properties, media playback and the audio service, or the
 * cash-box service binding.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.IAudioService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import imsoftfoodie.foodie.c.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import landicorp.financekit.cashbox.CashBoxBinder;
import landicorp.financekit.cashbox.ICashBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// 设备信息、按键声音、钱箱
public class DeviceTest extends CashierHost {

    @Test
    public void deviceFacts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi connection info is set before launch, and getDeviceIp returns its address.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowBuild.setManufacturer("Acme");
        Object android = bridge(launchMain(), "android");
        assertEquals("1.0.0.1", call(android, "getVersionCode"));
        // The print service versionName and versionCode set by CashierHost.device(), joined with a
        // dot.
        assertEquals("2.3.1.45", call(android, "getVersionPrintServiceCode"));
        assertEquals(1, (int) call(android, "isServiceExist"));
        // The manufacturer is reported upper-cased.
        assertEquals("ACME", call(android, "getManufacturer"));
        assertTrue(call(android, "getMachineInfo").toString().startsWith("{制造商: ACME,"));
        // 没有序列号时用 ANDROID_ID
        assertEquals("9774D56D682E549C", call(android, "getSN"));
        // With no serial, the UUID takes a fixed high half and the ANDROID_ID's hashCode as its
        // low half, with dashes removed and letters upper-cased.
        assertEquals(new UUID(1593126688, "9774d56d682e549c".hashCode()).toString().replace("-", "").toUpperCase(),
                call(android, "getUUID"));
        assertEquals("192.168.1.23", call(android, "getDeviceIp"));
        // 0 gives "0" and 7 gives "1".
        assertEquals("0", call(android, "cashierTestFn", 0));
        assertEquals("1", call(android, "cashierTestFn", 7));
    }

    @Test
    public void uuidByManufacturer() throws Exception {
        // For the first manufacturer the UUID comes from this system property; for the second it
        // is the build serial as stored, while getSN upper-cases it.
        ShadowSystemProperties.override("ro.aliyun.clouduuid", "ALI-77");
        ShadowBuild.setManufacturer("rockchip");
        assertEquals("ALI-77", call(bridge(launchMain(), "android"), "getUUID"));
        ShadowBuild.setManufacturer("LANDI");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "lnd-0042");
        Object android = bridge(launchMain(), "android");
        assertEquals("lnd-0042", call(android, "getUUID"));
        assertEquals("LND-0042", call(android, "getSN"));
    }

    @Test
    public void clickVoice() throws Throwable {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 100 ms duration, so players finish once the looper has
        // advanced 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Raw resources are opened by file descriptor; mapping each one to its start offset lets
        // the test tell which resource a player got.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        List<Integer> effects = new ArrayList<>();
        Field service = AudioManager.class.getDeclaredField("sService");
        service.setAccessible(true);
        // Replaces AudioManager's static service with a proxy that records playSoundEffect
        // arguments and returns null for every call.
        service.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAudioService.class},
                (p, m, a) -> {
                    if (m.getName().equals("playSoundEffect")) effects.add((Integer) a[0]);
                    return null;
                }));
        try {
            Object android = bridge(launchMain(), "android");
            int[] raws = {R.raw.ts, R.raw.beep, R.raw.warn_2};
            for (int i = 0; i < 3; i++) {
                // Codes 10, 11 and 12 each create one started player, for ts, beep and warn_2 in
                // turn.
                call(android, "clickVoice", 10 + i);
                ShadowMediaPlayer player = players.get(i);
                assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
                AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(raws[i]);
                assertEquals(DataSource.toDataSource("raw@" + fd.getStartOffset()), player.getDataSource());
            }
            // 播放完释放播放器
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // Once the looper passes the 100 ms duration, each player has been released.
            for (ShadowMediaPlayer player : players) {
                assertEquals(ShadowMediaPlayer.State.END, player.getState());
            }
            // The key-click code plays a system sound effect instead of creating a player.
            call(android, "clickVoice", AudioManager.FX_KEY_CLICK);
            assertEquals(3, players.size());
            assertEquals(List.of(AudioManager.FX_KEY_CLICK), effects);
        } finally {
            // Restores the static service and the data-source transform so other tests see the
            // defaults.
            service.set(null, null);
            DataSource.reset();
        }
    }

    @Test
    public void cashDrawer() throws Exception {
        int[] opened = {0};
        // The shadow answers binds for this intent with a stub that counts openBox calls.
        Intent landi = new Intent(CashBoxBinder.ACTION).setPackage(CashBoxBinder.PACKAGE);
        ShadowBuild.setManufacturer("LANDI");
        MainActivity main = launchMain();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(landi,
                new ComponentName(CashBoxBinder.PACKAGE, "CashBoxService"), new ICashBox.Stub() {
                    @Override
                    public void openBox() {
                        opened[0]++;
                    }
                });
        Object android = bridge(main, "android");
        call(android, "printMoney");           // 服务未绑定：不开
        // The test expects the cash-box service to be bound once receiveJsonData has run and the
        // looper has idled.
        call(android, "receiveJsonData", "{}");
        shadowOf(main.getMainLooper()).idle();
        call(android, "printMoney");
        assertEquals(1, opened[0]);
        // With the service bound, no opencash broadcast is sent.
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "action.opencash".equals(i.getAction())));
        // 其他机器：广播
        ShadowBuild.setManufacturer("sunmi");
        // With another manufacturer the drawer opens by broadcasting action.opencash; the
        // broadcast list belongs to the shared application, so main's shadow sees it.
        call(bridge(launchMain(), "android"), "printMoney");
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.opencash".equals(i.getAction())));
    }
}
