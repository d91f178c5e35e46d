/*
 * Drives the page's android bridge object against the bound print service; printService, from the
 * base class, records what the service received. receiveJsonData binds the service, and once
 * connected the page is sent callJS(3). After that, print calls, status queries and settings are
 * passed through. USB attach and detach broadcasts reach the page as callJS(1) and callJS(2). An
 * unexpected disconnect gives callJS(4) followed by callJS(3) on rebinding, and a service that
 * cannot be bound or is absent gives callJS(11, 1). Before binding, the bridge answers with fixed
 * defaults.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;

import imsoftfoodie.printservice.PrintService;

import org.junit.Test;

// 打印服务：绑定、打印、状态、USB、断开重连
public class PrintServiceTest extends CashierHost {
    /**
     * Component of the print service, used to simulate its disconnect and to make it unbindable or
     * remove it.
     */
    private static final ComponentName SERVICE = new ComponentName("imsoftfoodie.printservice", PrintService.class.getName());

    @Test
    public void printService() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        // The JSON passed here is what the service receives as its start data.
        call(android, "receiveJsonData", "{\"shop\":9}");
        sentToPage(main, "javascript:callJS(3)");
        assertEquals("{\"shop\":9}", printService.startJson);

        assertEquals("0", call(android, "printAll", "{\"device_id\":\"7\",\"txt\":\"a\"}"));
        assertEquals("0", call(android, "specialPrint", "{\"device_id\":\"7\",\"txt\":\"b\"}"));
        call(android, "printAll", "{\"device_id\":\"8\"}");
        // The second job, from specialPrint, has type "2".
        assertEquals("2", printService.jobs.get(1).type);
        // Marking job 1 answers 1; the unknown job 99 answers 0.
        assertEquals(1, (int) call(android, "updatePrintingDataStatus", 1, 1));
        assertEquals(0, (int) call(android, "updatePrintingDataStatus", 99, 1));
        // Device 7 has one printed job (just marked) and one not printed, answered as "1,1".
        assertEquals("1,1", call(android, "printAndNotPrint", "7"));
        // The answer pairs each job id with its printed status: job 1 printed, job 2 not.
        assertEquals("1:1,2:0", call(android, "checkPrintStatus", "[1,2]"));
        assertEquals("{\"device_id\":\"7\",\"printed\":1,\"not_printed\":1}", call(android, "getCurrentStatus", "{\"device_id\":\"7\"}"));
        assertTrue(call(android, "getAllPrinterStatus", "[8]").toString().contains("\"device_id\":\"8\",\"printed\":0,\"not_printed\":1"));
        assertTrue(call(android, "getPrinterInfoList", 8).toString().startsWith("[{\"device_id\":\"8\""));
        assertTrue(call(android, "getPrintingDataList", 2).toString().startsWith("[{\"id\":3,"));
        // Dropping device 7's unprinted job leaves "1,0".
        call(android, "clearNotPrint", "7");
        assertEquals("1,0", call(android, "printAndNotPrint", "7"));
        call(android, "clearAllNotPrint");
        // Clearing every unprinted job leaves only the printed one.
        assertEquals(1, printService.jobs.size());

        // The string is passed to the service as the number 2.
        call(android, "isMainCashier", "2");
        assertEquals(2, printService.mainCashierType);
        call(android, "isMainCashier", "5");      // 只认 0/1/2
        assertEquals(2, printService.mainCashierType);
        call(android, "startPrinterLogging", true);
        assertTrue(printService.printerLogging);
        call(android, "openCashBoxType", "usb");
        assertEquals("usb", printService.cashboxType);

        // USB 插拔
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Attach reaches the page as callJS(1) and sets usbStatus to 1; detach gives callJS(2) and
        // 0.
        sentToPage(main, "javascript:callJS(1)");
        assertEquals(1, printService.usbStatus);
        main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        sentToPage(main, "javascript:callJS(2)");
        assertEquals(0, printService.usbStatus);

        // 重启服务：解绑再绑定，网页再收到 callJS(3)
        call(android, "controlService");
        sentToPage(main, "javascript:callJS(3)");
        // The list of loaded scripts is locked while iterating. None of them may be callJS(4),
        // since a deliberate unbind is not a disconnect.
        synchronized (PageWebView.loaded) {
            for (Object[] load : PageWebView.loaded) {
                assertNotEquals("解绑不算断开", "javascript:callJS(4)", load[1]);
            }
        }
    }

    @Test
    public void disconnectAndUnbindable() throws Exception {
        MainActivity main = launchMain();
        Object android = bridge(main, "android");
        // 未绑定时的默认回答
        assertEquals("0,0", call(android, "printAndNotPrint", "7"));
        assertEquals("", call(android, "getCurrentStatus", "7"));
        assertEquals("", call(android, "checkPrintStatus", "[1]"));
        assertEquals(0, (int) call(android, "updatePrintingDataStatus", 1, 1));
        assertEquals("0", call(android, "printAll", "{}"));
        call(android, "isMainCashier", "1");
        // Unbound, the setting is not passed on, and the service keeps -1.
        assertEquals(-1, printService.mainCashierType);

        // An empty string still binds the service, and callJS(3) follows.
        call(android, "receiveJsonData", "");
        sentToPage(main, "javascript:callJS(3)");
        // 打印服务意外断开：callJS(4)，再绑定后 callJS(3)
        ServiceConnection print = shadowOf(main.getApplication()).getBoundServiceConnections().get(0);
        main.runOnUiThread(() -> print.onServiceDisconnected(SERVICE));
        sentToPage(main, "javascript:callJS(4)");
        sentToPage(main, "javascript:callJS(3)");

        // 绑不上：callJS(11, 1)
        shadowOf(main.getApplication()).declareComponentUnbindable(SERVICE);
        // A null argument is still a bind attempt, and it fails the same way.
        call(android, "receiveJsonData", (Object) null);
        sentToPage(main, "javascript:callJS(11, 1)");
        // 没装打印服务APP：同样 callJS(11, 1)
        shadowOf(main.getPackageManager()).removeService(SERVICE);
        call(android, "receiveJsonData", "{}");
        sentToPage(main, "javascript:callJS(11, 1)");
    }
}
