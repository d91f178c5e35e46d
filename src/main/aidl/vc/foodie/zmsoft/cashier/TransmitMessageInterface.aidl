// 打印服务APP的AIDL接口
package vc.foodie.zmsoft.cashier;

interface TransmitMessageInterface {
    void startWhilePrint(String json);
    void receiveMessage(String type,String json);
    String printAndNotPrint(String deviceId);
    String getPrinterStatus(String deviceJson);
    String getAllPrinterStatus(String deviceIDs);
    String getPrintingDataList(int logID);
    String getPrinterInfoList(int devID);
    String checkPrintStatus(String idJson);
    void clearNotPrint(String deviceId);
    void clearAllNotPrint();
    int updatePrintingDataStatus(int logid,int sts);
    void isMainCashier(int mainType);
    void openCashbox(String boxType);
    void startPrinterLogging(boolean val);
    void sendUSBStatus(int status);
}
