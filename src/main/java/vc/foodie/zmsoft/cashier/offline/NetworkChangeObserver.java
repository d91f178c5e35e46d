package vc.foodie.zmsoft.cashier.offline;

/**
 * 网络变化监听器接口
 */
public interface NetworkChangeObserver
{
    /**
     * 移动网络连通
     */
    void onMobileConnect();

    /**
     * WIFI连通
     */
    void onWifiConnect();

    /**
     * 以太网（网线）连通
     */
    void onEthernetConnect();

    /**
     * 其他网络连通，有可能能用有可能不能用
     */
    void onConnect(int networkType);

    /**
     * 完全断网
     */
    void onDisconnect();
}
