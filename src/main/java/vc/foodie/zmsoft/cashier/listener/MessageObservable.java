/*
 * Subject side of the device-status observer pattern: observers are added or removed, and
 * notifyObervers passes them a status string.
 */
package vc.foodie.zmsoft.cashier.listener;

/**
 * @ClassName: MessageObservable
 * @Description: 设备信息被观察者接口
 */

public interface MessageObservable {
    public void addOberver(IDeviceInfomationObserver observer);

    public void deleteOberver(IDeviceInfomationObserver observer);

    public void notifyObervers(String status);
}
