/*
 * Connects to a USB weighing scale through a CH34x serial driver, polls it on a background thread,
 * and reports each status change and weight reading to a web page by loading a javascript: URL.
 * The constructor opens and configures the device and posts its outcome; startReads, stopReads and
 * closeDevice each post their own code, and the reader thread posts readings or errors. Every
 * report goes through mHandler, whose callback turns the integer in arg1, plus any payload in obj,
 * into a call argument via getResultJson. Raw serial bytes pass through checkDatas, which extracts
 * a framed, XOR-checked payload, then parseWeights, which turns that ASCII payload into weight,
 * unit and stability JSON.
 */
package vc.foodie.zmsoft.cashier.aclas;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.just.agentwebX5.ILoader;

import vc.foodie.zmsoft.cashier.DemoApplication;

public class AclasScaleHelper {
    /**
     * Stays non-null only while a successfully opened device is held; startReads and the reader
     * thread both treat null as "no device".
     */
    private CH34xUARTDriver mUartDriver=null;
    private boolean isDeviceOpened;
    private final String ACTION_USB_PERMISSION="imsoftfoodie.foodie.c.USB_PERMISSION";

    private ILoader mWebILoader=null;
    /**
     * Each report is appended to this prefix, so the page receives a call of the form
     * aclasScaleCallBackFn({...}).
     */
    private final String mCallbackFnName="javascript:aclasScaleCallBackFn";

    /**
     * Stays 0 when the constructor succeeds, otherwise holds its failure code (-1 to -5), which
     * startReads reports again if asked to read without a device.
     */
    private int mLastStatus=0; //打开设备时的状态
    /**
     * A reader thread keeps running only while it is the thread stored here, so replacing this
     * reference retires the older reader.
     */
    private volatile readDataThread mReadThread=null; //当前的读取线程

    /**
     * 构造方法
     */
    public AclasScaleHelper(Context context, ILoader webILoader) {
        isDeviceOpened = false;
        DemoApplication.addCashierLog("运行了称重器 AclasScaleHelper！！！！");
        mUartDriver = new CH34xUARTDriver(
                (UsbManager) context.getSystemService(Context.USB_SERVICE), context,
                ACTION_USB_PERMISSION);

        // Each stage runs only if the previous one succeeded, and the first failure fixes
        // mLastStatus: -1 no USB host, -2 no device, -3 init failed, -4 exception while opening,
        // -5 configuration failed.
        boolean isScaleAttached=true;
        if (!mUartDriver.UsbFeatureSupported()) {
            // 判断系统是否支持USB HOST
            mLastStatus=-1;
            isScaleAttached=false;
        }
        UsbDevice usbDev =null;
        if(isScaleAttached==true) {
            //判断是否连接秤重器
            usbDev=mUartDriver.EnumerateDevice();
            if (usbDev == null) {
                mLastStatus=-2;
                isScaleAttached = false;
            }
        }

        if(isScaleAttached==true){
            try {
                mUartDriver.OpenDevice(usbDev);

                //初始化Uart设置
                if(!mUartDriver.UartInit()) {
                    isScaleAttached=false;
                    mLastStatus=-3;
                }

                if(isScaleAttached==true) {
                    // 配置串口参数，波特率9600，8个数据位
                    if (!mUartDriver.SetConfig(9600, (byte) 8, (byte) 0, (byte) 0, (byte) 0)) {
                        isScaleAttached=false;
                        mLastStatus=-5;
                    }
                }
            } catch (Exception e) {
                isScaleAttached=false;
                mLastStatus=-4;
                e.printStackTrace();
            }
        }

        //连接失败处理
        if(isScaleAttached==false){
            // On any failure the driver is closed and dropped, so later calls see mUartDriver ==
            // null and report mLastStatus instead of reading.
            DemoApplication.addCashierLog("打开称重设备失败::::"+mLastStatus);
            mUartDriver.CloseDevice();
            mUartDriver=null;
        }else{
            DemoApplication.addCashierLog("打开称重设备成功。");
        }

        //回调外部方法返回连接结果
        Message msg =this.mHandler.obtainMessage();
        // mHandler is already built here because field initializers run before the constructor
        // body. handleMessage reads mWebILoader, which is set only after this send; the message is
        // handled on a later turn of the handler's looper, after this constructor returns, when
        // the object is built on that looper's thread.
        msg.arg1=mLastStatus;
        this.mHandler.sendMessage(msg);
        mWebILoader=webILoader;
    }

    /**
     * 开始读取重量
     */
    public void startReads() {
        int status;
        if (mUartDriver!=null) {
            isDeviceOpened = true;
            // Each call starts a new reader thread; the previous one sees it is no longer current and
            // exits after its current read and sleep.
            mReadThread = new readDataThread();
            mReadThread.start();
            // Code 2 means reading started; without a driver the stored constructor failure code
            // is sent instead.
            status=2;
        }
        else{
            status=mLastStatus;
            DemoApplication.addCashierLog("开始监听称重数据失败::::mUartDriver == null::::"+status);
        }
        //回调外部方法返回连接结果
        Message msg =this.mHandler.obtainMessage();
        msg.arg1=status;
        this.mHandler.sendMessage(msg);
    }

    /**
     * 停止读取重量
     */
    public void stopReads(){
        // Only stops the reader; the device stays open, so startReads can resume without
        // reconnecting.
        isDeviceOpened = false;

        //回调外部方法返回连接结果
        Message msg =this.mHandler.obtainMessage();
        msg.arg1=3;
        this.mHandler.sendMessage(msg);
    }
    /**
     * 关闭设备
     */
    public void closeDevice(){
        DemoApplication.addCashierLog("运行了称重 closeDevice。");
        isDeviceOpened = false;
        // The reader thread notices the cleared driver on its next pass and returns. Code 4 is
        // still posted when the device was never open.
        if(mUartDriver!=null) {
            mUartDriver.CloseDevice();
            mUartDriver=null;
        }
        //回调外部方法返回连接结果
        Message msg =this.mHandler.obtainMessage();
        msg.arg1=4;
        this.mHandler.sendMessage(msg);
    }
    /**
     * 用来回调处理线程循环不断获取电子秤数据
     */
    private class readDataThread extends Thread {
        @Override
        public void run() {
            DemoApplication.addCashierLog("启动了称重监听线程...");
            // ReadData is asked for up to 1024 bytes per pass; only the first length bytes are
            // valid.
            byte[] buffer=new byte[1024];
            int length = 0;
            // Polls every 250 ms until stopReads or closeDevice clears the flag, or a newer reader
            // replaces it. It also exits on unplug (-7) or on any exception (-8).
            while (isDeviceOpened && mReadThread == this) {
                // closeDevice may clear the driver at any moment, so this pass uses the one read here.
                CH34xUARTDriver uartDriver = mUartDriver;
                if (uartDriver == null) {
                    return;
                }
            	// An unplugged scale ends the thread after posting -7.
            	if (!uartDriver.isConnected()) {
            		 //回调外部方法返回连接结果
                    Message msg =mHandler.obtainMessage();
                    msg.arg1=-7;
                    mHandler.sendMessage(msg);
					return;
				}
            	try{
                    length = uartDriver.ReadData(buffer, 1024);
                    // Replies of 12 bytes or fewer cannot hold a full frame and are reported as
                    // -6. A failed frame check gives null, which parseWeights reports with stable
                    // -9.
                    if(length>12){
                        byte[] checkDatasBuffer=checkDatas(buffer,length);
                        Message msg = mHandler.obtainMessage();
                        msg.arg1=1;
                        msg.obj=parseWeights(checkDatasBuffer);
                        mHandler.sendMessage(msg);
                    }
                    else if(length>0){
                        //不属于重量数据
                        //回调外部方法返回连接结果
                        Message msg =mHandler.obtainMessage();
                        msg.arg1=-6;
                        mHandler.sendMessage(msg);
                    }
                    //每250毫秒读取一次
                    sleep(250);
                }catch(Exception e){
                    //回调外部方法返回连接结果
                    Message msg =mHandler.obtainMessage();
                    // Any read failure, including an interrupt during sleep, posts -8 and ends the
                    // loop; the 250 ms pause runs only after a successful read.
                    msg.arg1=-8;
                    mHandler.sendMessage(msg);
                    DemoApplication.addCashierLog("称重监听器出错了：", e);
                    break;
                }
            }
        }
    }

    /**
     * 根据状态码生成回调外部方法用的JSON结果
     */
    private String getResultJson(int arg,Object data){
        DemoApplication.addCashierLog("运行了称重 getResultJson::::"+arg+"，Version=2023-05-12-Z");
        switch (arg){
        case 1:
            // The data payload is the JSON text from parseWeights inserted as it stands. Each
            // message is wrapped in parentheses so it becomes the callback's argument list.
            return "({\"error\":"+arg+",\"msg\":\"读取称重数据成功\",\"data\":"+(data!=null?data.toString():"null")+"})";
        case 0:
            return "({\"error\":"+arg+",\"msg\":\"连接称重机成功\"})";
        case 2:
            return "({\"error\":"+arg+",\"msg\":\"开始读取称重数据\"})";
        case 3:
            return "({\"error\":"+arg+",\"msg\":\"停止读取称重数据\"})";
        case 4:
            return "({\"error\":"+arg+",\"msg\":\"与称重机的连接已关闭\"})";
        case -1:
            return "({\"error\":"+arg+",\"msg\":\"系统不支持USB HOST\"})";
        case -2:
            return "({\"error\":"+arg+",\"msg\":\"未检测到称重机\"})";
        case -3:
            return "({\"error\":"+arg+",\"msg\":\"初始化称重机失败\"})";
        case -4:
            return "({\"error\":"+arg+",\"msg\":\"未授权软件访问USB设备\"})";
        case -5:
            return "({\"error\":"+arg+",\"msg\":\"无法配置称重机\"})";
        case -6:
            return "({\"error\":"+arg+",\"msg\":\"与称重机的连接已中断\"})";
        case -7:
            return "({\"error\":"+arg+",\"msg\":\"称重机已拔出\"})";
        case -8:
            return "({\"error\":"+arg+",\"msg\":\"监听称重结果时出错\"})";
        }
        // Codes not listed, such as an unexpected arg1, fall through to error -99.
        return "({\"error\":-99,\"msg\":\"未知错误\"})";
    }

    /**
     * 用来线程之间通信
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Runs on the looper of the thread that built this object, so loadUrl is never called
            // from the reader thread itself.
            mWebILoader.loadUrl(mCallbackFnName + getResultJson(msg.arg1,msg.obj));
            return false;
        }
    });

    private String toHexString(byte[] cBuff, int iLen) {
        String strBuffer = "";
        if(cBuff!=null&&cBuff.length>0&&iLen>0) {
            int iMin=Math.min(cBuff.length,iLen);
            StringBuilder b = new StringBuilder(iMin);
            for (int i = 0; i < iMin; ++i) {
                // A negative byte is written as '-' plus the hex of its magnitude, e.g. -1 gives
                // "-1" and -128 gives "-80"; small values are zero-padded, so 10 gives "0a". Every
                // byte is followed by a space.
                if (cBuff[i] < 0) {
                    b.append('-');
                    b.append(Integer.toHexString(-cBuff[i]));
                } else if (cBuff[i] <= 0xf) {
                    b.append('0');
                    b.append(Integer.toHexString(cBuff[i]));
                } else
                    b.append(Integer.toHexString(cBuff[i]));
                b.append(' ');
            }
            strBuffer = b.toString();
        }
        return strBuffer;
    }

    private String toHexString(byte[] cBuff) {
        String strBuffer = "";
        if(cBuff!=null){
            strBuffer = toHexString(cBuff,cBuff.length);
        }
        return strBuffer;
    }

    /**
     * 解析重量数据情况
     * @param cWeights
     * @return String
     */
    private String parseWeights(byte[] cWeights){
        // Holds the sign at first (1, or -1 when the second byte is '-') and is then multiplied by
        // the parsed number; when parsing fails the JSON reports just this sign as the weight.
        float fWeight =1;

        //计量单位
        String strUnit="kg";

        // Only the first payload byte decides stability; any byte other than S, U or F leaves -1.
        int iStable=-1;//1='S';0='U';-1=其他;-2=重量解析出错;-3=数据格式不正确

        int iDataLen=0;
        byte[] dataWeights=null;
        if(cWeights!=null&&cWeights.length>=2) {
            if(cWeights[1]=='-') {
                fWeight = -1;
            }
            iDataLen=cWeights.length;
            dataWeights=new byte[iDataLen];

            switch(cWeights[0]){
                case 'S':
                    iStable=1;
                    break;
                case 'U':
                    iStable=0;
                    break;
                case 'F':
                    iStable=-1;
                    break;
            }
        }else{
            DemoApplication.addCashierLog("称重数据为空 或 长度小于2");
            return "{\"weight\":"+0.0+",\"unit\":\""+strUnit+"\",\"stable\":"+-9+"}";
        }

        int iStart=-1;
        int iLen=0;

        byte cTmp;
        // Finds the first digit and counts the digit, '.' and ',' bytes from there, turning commas
        // into dots. Example "U-0,500kg": sign -1, iStart 2, iLen 5, text "0.500", weight -0.5,
        // unit "kg", stable 0.
        for(int k = 0;k< iDataLen;k++) {
            dataWeights[k] = cWeights[k];
            cTmp = cWeights[k];
            // A '.' or ',' before the first digit is not counted because iStart is still -1.
            if ((cTmp < '0' || cTmp > '9') && (cTmp != '.'&&cTmp != ',')) {
                continue;
            }
            if (cTmp==','){
                dataWeights[k] = '.';
            }else if(iStart==-1&&cTmp>='0'&&cTmp<='9'){
                iStart=k;
            }
            if(iStart!=-1){
                iLen +=1;
            }
        }

        if(iStart!=-1&& iDataLen >=iStart+iLen){
            String strWeight = new String(dataWeights, iStart, iLen);
            try{
                fWeight*=Float.parseFloat(strWeight);
                // The unit is everything after the number, lowercased and trimmed, so a trailing
                // "KG " becomes "kg".
                strUnit=new String(dataWeights,iStart+iLen, iDataLen -(iStart+iLen)).toLowerCase().trim();

                return "{\"weight\":"+fWeight+",\"unit\":\""+strUnit+"\",\"stable\":"+iStable+"}";
            }catch(Exception e) {
                DemoApplication.addCashierLog("称重重量格式不正确，parseWeight error iStart:"+iStart+",iLen:"+iLen+",strWeight:"+strWeight+",dataLen:"+iDataLen+",strDatas:"+toHexString(cWeights));
                e.printStackTrace();
                // stable -2 marks a number that Float.parseFloat rejected; -3 below marks a
                // payload with no digit at all.
                return "{\"weight\":"+fWeight+",\"unit\":\""+strUnit+"\",\"stable\":"+-2+"}";
            }
        }else{
            DemoApplication.addCashierLog("称重数据格式不正确，error cTmp len::::dataLen:"+iDataLen+",strDatas:"+toHexString(cWeights));
            return "{\"weight\":"+fWeight+",\"unit\":\""+strUnit+"\",\"stable\":"+-3+"}";
        }
    }

    /**
     * 校验收到的字节数据，格式 数据字节代码段(n个)+校验字节(1个)
     * @param cData,源数据字节数组
     * @param ilen,有效数据长度
      * @return byte[] ，重量数据字节数组，不包含校验字节
     */
    private byte[] checkDatas(byte[] cData, int ilen) {
        DemoApplication.addCashierLog("checkDatas 接收到的称重数据::::" + toHexString(cData,ilen)+"，长度::::"+ilen);
        int iIndex =0;
        int iStep=0;
        if(cData!=null&&cData.length>0) {
            int iStartPos=0;
            int iEndPos=0;
            for(int i=0;i<ilen;i++) {
                //判断收到的指令是否是重量数据头 0x01 0x02
                if(i+2<ilen&&cData[i]==1&&cData[i+1]==2&&(cData[i+2]=='S'||cData[i+2]=='U'||cData[i+2]=='F')) {
                    // Matches 0x01 0x02 followed by S, U or F. A later header before the tail
                    // moves the start forward, so the last header before 0x03 0x04 wins.
                    iStartPos=i;
                    iStep=1;
                }
                //判断收到的指令是否是重量数据尾 0x03 0x04
                if(i+1<ilen&&cData[i]==3&&cData[i+1]==4&&iStep==1){
                    // The tail counts only after a header, and the scan stops at the first such
                    // tail.
                    iStep=2;
                    iEndPos=i;
                    break;
                }
            }
            if(iStep==2) {
                // The check byte is the XOR of every payload byte, beginning with the status
                // letter. Example 01 02 'S' 'A' 'B' X 03 04: iEndPos 6, payload "SAB" (6-0-3 = 3
                // bytes), and X must equal 'S'^'A'^'B'.
                byte LRC = cData[iStartPos+2];
                iIndex = iStartPos+2;
                byte[] cTemp = new byte[iEndPos-iStartPos-3];

                // After this loop iIndex is iEndPos-1, the check byte just before 0x03. When 0x03
                // directly follows the status letter the payload is empty, the letter is compared
                // with itself, and an empty array is returned.
                while (iIndex <=iEndPos-2) {
                    cTemp[iIndex - iStartPos - 2] = cData[iIndex];
                    if ((iIndex - iStartPos - 2 > 0)) {
                        LRC ^= cTemp[iIndex - iStartPos - 2];
                    }
                    iIndex++;
                }

                // 校验字节位于数据尾之前
                if (LRC == cData[iIndex]) {
                    return cTemp;
                } else {
                    DemoApplication.addCashierLog("checkDatas::::校验码 error, it's " + cData[iIndex] + ", should be " + LRC);
                    return null;
                }
            }else{
                DemoApplication.addCashierLog("checkDatas::::数据格式不正确！");
                return null;
            }
        }else{
            return null;
        }
    }
}
