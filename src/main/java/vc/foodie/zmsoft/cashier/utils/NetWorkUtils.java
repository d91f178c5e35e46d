/*
 * Finds the device's IPv4 address as dotted text. It tries the Wi-Fi connection first, then scans
 * the network interfaces, so wired devices also get an address.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络工具类
 */
public class NetWorkUtils {

    /**
     * 获取本机IPv4地址：先取WIFI连接的地址，没有再遍历网卡（有线网络）
     *
     * @return 例如 192.168.1.100，获取不到时返回null
     */
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // An address of 0 means Wi-Fi is on but not connected, so the interface scan below
                // runs instead.
                int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
                // The integer is read low byte first: 0x6401A8C0 gives 192.168.1.100.
                if (ip != 0) {
                    //WIFI地址为小端整数
                    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Returns the first non-loopback IPv4 address in enumeration order. An exception in
            // either step is printed, and the method falls through to null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
