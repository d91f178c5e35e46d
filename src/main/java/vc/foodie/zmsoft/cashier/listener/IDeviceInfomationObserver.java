/*
 * Observer callback that receives device status as a single string.
 */
package vc.foodie.zmsoft.cashier.listener;

/**
 * @ClassName: IDeviceInfomationObserver
 * @Description: 接收设备相关信息的观察者
 */

public interface IDeviceInfomationObserver {
    public void update(String deviceStatusInfomation);
}
