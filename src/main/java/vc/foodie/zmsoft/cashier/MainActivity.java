/*
 * Hosts the cashier web page in an AgentWeb view and exposes a JavaScript bridge object named
 * "android", plus an SQLite helper named "sqlitedb", that the page calls for printing, cash
 * drawers, customer displays, scales, LCDs, offline data and app upkeep. Bridge calls reach a
 * print service and a delete-data service over AIDL once they are bound, and results go back to
 * the page by loading "javascript:callJS(code, ...)" URLs. A main-thread Handler receives numbered
 * messages from the splash timer, the network receiver and the bridge, and a ping thread started
 * in onStart reports latency or triggers offline sync. onCreate must run first because it finds
 * the views, registers EventBus and the receivers, and builds the web view. DestroyMainActivity
 * undoes all of this and can restart through the splash screen by killing the process.
 */
package vc.foodie.zmsoft.cashier;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ansen.http.net.HTTPCaller;
import com.imin.image.ILcdManager;
import com.just.agentwebX5.AgentWeb;
import com.just.agentwebX5.ChromeClientCallbackManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ta.utdid2.android.utils.NetworkUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import imsoftfoodie.foodie.c.R;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import landicorp.financekit.cashbox.CashBoxBinder;
import landicorp.financekit.cashbox.ICashBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vc.foodie.zmsoft.cashier.aclas.AclasScaleHelper;
import vc.foodie.zmsoft.cashier.bean.EventMessage;
import vc.foodie.zmsoft.cashier.imin.CustomerDisplay;
import vc.foodie.zmsoft.cashier.javascript.OnHandlerListener;
import vc.foodie.zmsoft.cashier.offline.Constants;
import vc.foodie.zmsoft.cashier.offline.Decompress;
import vc.foodie.zmsoft.cashier.offline.DownloadOfflineZip;
import vc.foodie.zmsoft.cashier.offline.NetworkChangeReceiver;
import vc.foodie.zmsoft.cashier.offline.OfflineHelper;
import vc.foodie.zmsoft.cashier.offline.SqliteHelper;
import vc.foodie.zmsoft.cashier.utils.CrashHandler;
import vc.foodie.zmsoft.cashier.utils.DifferentDisplay;
import vc.foodie.zmsoft.cashier.utils.FileUtils;
import vc.foodie.zmsoft.cashier.utils.LogUtils;
import vc.foodie.zmsoft.cashier.utils.NetWorkUtils;
import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;
import vc.foodie.zmsoft.cashier.utils.Utils;

/**
 * Fields below are shared by the bridge object, the Handler, the ServiceConnection callbacks and
 * the ping thread, with no locking. Several bridge methods hand their UI work to runOnUiThread
 * instead of touching views directly.
 */
public class MainActivity extends AppCompatActivity {

    private final String HOME_PAGE_NAME = "AnalyticsHome";               //页面统计名称（首页）
    private final int REQUEST_PERMS_CODE = 200;                          //请求权限码
    private final int REQUEST_READ_PHONE_STATE = 300;                    //请求手机信息权限码
    /**
     * Passed to startActivityForResult when the overlay-permission settings screen is opened, and
     * matched again in onActivityResult to read the user's choice.
     */
    private final int REQUEST_FUPING_CODE = 168;                         //浮屏授权

    private final boolean IS_ROOT = false;                               //是否已获取ROOT权限
    /**
     * Captured once when the Activity is constructed. Used to filter the top command output and as
     * the target of killProcess on restart.
     */
    private final int MY_PID = android.os.Process.myPid();               //获取当前APP进程PID
    private final int ANDROID_SDK_INT = Build.VERSION.SDK_INT;           //安卓版本

    private Context mContext;
    private AgentWeb mAgentWeb;
    private Intent mIntentPrintService;                   //本地打印服务
    private Intent mIntentDeleteService;                  //删除数据服务
    private TransmitMessageInterface printServiceAIDL;        //打印服务接口
    private TransmitMessageInterface deleteServiceAIDL;        //删除数据服务接口
    private String startServiceJson;                      //打印服务参数
    /**
     * Set true only in printServiceConnection.onServiceConnected after startWhilePrint succeeds,
     * and cleared on disconnect, in controlService and in DestroyMainActivity. controlService uses
     * this flag to decide whether to unbind.
     */
    private boolean isPrintServiceConnected;              //打印服务是否已经连接
    private boolean isDeleteServiceConnected;             //删除服务是否已经连接
    /**
     * Set as soon as an explicit intent for the print service resolves, even if bindService then
     * returns false. DestroyMainActivity unbinds by this flag rather than by the connected flag,
     * so a binding that never connected is still released.
     */
    private boolean isPrintServiceBound;                  //打印服务是否绑定过（连上之前也要解绑）
    private boolean isDeleteServiceBound;                 //删除服务是否绑定过
    /**
     * Once true, receiveJsonData skips any further cash-box bind. DestroyMainActivity clears it
     * after unbinding landiConnection.
     */
    private boolean isCashBoxBound;                       //联迪钱箱服务是否绑定过
    /**
     * Starts as the network state read in onCreate. Handler cases 3 and 4 set it true and case 5
     * sets it false. In offline mode the ping thread skips its sync check while this is false.
     */
    private boolean isConnectingInternet = true;          //初次启动是否联网
    /**
     * Read from OfflineHelper in onCreate with default 0. PingHostThread reads it once when it
     * starts, so a later offlineSetModeType call changes what the page reads back but does not
     * switch a running thread between its ping loop and its sync loop.
     */
    private int mOfflineModeType;                         //离线模式类型，默认在线模式
    /**
     * When true, mWebViewClient serves requests for the main cashier host from files under
     * Constants.OFFLINE_WEB_PATH instead of the network.
     */
    private boolean mIsOfflineWebMode;                    //是否加载本地Web缓存

    private TextView mTvTips;
    private FrameLayout mFlContent;
    private FrameLayout mFlBackground;

    private ICashBox mCashBoxService;                     //联迪钱箱服务
    private DifferentDisplay mPresentation;               //副屏对象
    private String mManufacturerName = null;              //制造商名称
    private AclasScaleHelper mAclasScaler = null;         //艾克拉斯电子秤
    private DownloadOfflineZip mDownloadOfflineZip = null;//离线文件下载线程

    /**
     * Stays 0 until the first controlDifferentScreen call, which runs detection exactly once.
     * Afterwards only onActivityResult changes it, setting it to 1 when overlay permission is
     * granted.
     */
    private int mCustomerDisplayType = 0;                 //副屏显示类型，0=未被检测，1=虚拟副屏被启动，2=只有一个显示器，3=不支持副屏，4=无法控制副屏，5=可视化客显副屏，6=未授权显示在其他应用上层

    /**
     * Each timer tick increments this value and sends message what = count + 20. Ticks 1 through 6
     * therefore become Handler cases 21 through 26. Case 9 resets it to 0.
     */
    private int mTimerRunTimes = 0;                       //定时器运行的次数
    /**
     * Cleared just before each ping and set again after it, including from the generic exception
     * handler, so one failed ping does not block the next round.
     */
    private boolean mIsStartThreadDone = true;            //是否执行了PING标识，防止极端情况下线程堵塞
    private PingHostThread mPingHostThread = null;        //PING服务器线程

    /**
     * Loaded from preferences in onCreate and null when nothing was stored. setUmengUserID only
     * writes preferences, so a new value is used from the next launch. It is also passed to the
     * print service as the "umeng_user_id" extra.
     */
    private String mUmengUserID;                          //友盟统计的用户唯一ID（不知道用户真实身份）

    //启动页提示文字的定时器
    private final Timer mTimeoutTimer = new Timer();

    private class AndroidInterface implements OnHandlerListener {
        private final AgentWeb mAiAgentWeb;
        private final Context mAiContext;

        public AndroidInterface(AgentWeb agent, Context context) {
            this.mAiAgentWeb = agent;
            this.mAiContext = context;
        }

        @JavascriptInterface
        public String getVersionCode() {
            String versionName = "0.0.0";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = mAiContext.getPackageManager().getPackageInfo(mAiContext.getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
                DemoApplication.addCashierLog("调用了APP版本号的获取，当前版本号: " + versionName + "." + versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                DemoApplication.addCashierLog("getVersionCode 出错了", e);
            }
            return versionName + "." + versionCode;
        }

        @JavascriptInterface
        public String getVersionPrintServiceCode() {
            try {
                PackageInfo packageInfo = mAiContext.getPackageManager().getPackageInfo("imsoftfoodie.printservice", 0);
                if (packageInfo != null) {
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    DemoApplication.addCashierLog("调用了Service版本号的获取，Service当前版本号: " + versionName + "." + versionCode);
                    return versionName + "." + versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DemoApplication.addCashierLog("getVersionPrintServiceCode 出错了", e);
            }
            return "0.0.0.0";
        }

        @JavascriptInterface
        public void clickVoice(int audioMode) {
            DemoApplication.addCashierLog("调用了声音触摸，类型=" + audioMode);
            // Modes 10, 11 and 12 play bundled raw sounds through playClickVoice. Any other value
            // is passed to AudioManager.playSoundEffect as a sound-effect constant; for example, 0
            // is FX_KEY_CLICK.
            if (audioMode == 10) {
                playClickVoice(10, mAiContext);
            } else if (audioMode == 11) {
                playClickVoice(11, mAiContext);
            } else if (audioMode == 12) {
                playClickVoice(12, mAiContext);
            } else {
                AudioManager manager = (AudioManager) mAiContext.getSystemService(Context.AUDIO_SERVICE);
                manager.playSoundEffect(audioMode);
            }
        }

        @JavascriptInterface
        public void printMoney() {
            DemoApplication.addCashierLog("调用了 printMoney");
            // mManufacturerName is the upper-cased Build.MANUFACTURER set in onCreate. On the
            // matching device, the drawer opens through the bound ICashBox service, which only
            // exists after receiveJsonData has bound it and landiConnection has connected. Every
            // other device gets an "action.opencash" broadcast for whatever receiver handles it.
            if (mManufacturerName.equals("LANDI")) {
                try {
                    if (mCashBoxService != null) {
                        mCashBoxService.openBox();
                    } else {
                        DemoApplication.addCashierLog("printMoney::::联迪钱箱 mCashBoxService==null");
                    }
                } catch (RemoteException e) {
                    DemoApplication.addCashierLog("printMoney::::打开联迪钱箱出错", e);
                }
            } else {
                Intent intent = new Intent("action.opencash");
                mAiContext.sendBroadcast(intent);
            }
        }

        @JavascriptInterface
        public String getAppLogcatInfo(String logdate, String posturl) {
            try {
                // Returns the saved file path on success but the exception text on IOException, so
                // the page must tell a path apart from an error string itself.
                String logcatFile = LogUtils.saveAppLogcatInfo(logdate, posturl);
                DemoApplication.addCashierLog("调用了 getAppLogcatInfo：日期=" + logdate + "，接口链接=" + posturl + "，getAppLogcatInfo：Logcat日志已保存在 " + logcatFile);
                return logcatFile;
            } catch (IOException e) {
                DemoApplication.addCashierLog("调用 getAppLogcatInfo 出错了", e);
                return e.toString();
            }
        }

        @JavascriptInterface
        public String getMachineInfo() {
            DemoApplication.addCashierLog("调用了 getMachineInfo");
            // Converts the density scale factor back to dpi. For example, density 1.5 ×
            // DENSITY_DEFAULT 160 = 240.
            int dpi = (int) (getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
            // The reply is a readable brace-wrapped string with Chinese labels, built by plain
            // concatenation rather than a JSON encoder.
            return "{制造商: " + mManufacturerName + ",产品:" + Build.PRODUCT + ",安卓版本: " + ANDROID_SDK_INT + ",型号:" + Build.MODEL + ",显示器:" + Build.DISPLAY + ",屏幕密度(DPI):" + dpi + "}";
        }

        @JavascriptInterface
        public int setFullScreen(int type) {
            DemoApplication.addCashierLog("调用了 setFullScreen：type=" + type);
            if (type == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            }
            return type;
        }

        @JavascriptInterface
        public void getAclasWeights(int code) {
            DemoApplication.addCashierLog("调用了，getAclasWeights::::code=" + code);
            // The scale helper is created lazily with the page loader so it can push readings to
            // the page. Code 1 starts reading. Code 2 closes the device, creates a fresh helper
            // and starts reading again. Any other code stops reading; when no helper existed yet,
            // one is first created and then stopped.
            if (mAclasScaler == null) {
                DemoApplication.addCashierLog("称重机为空，正在尝试连接称重机...");
                mAclasScaler = new AclasScaleHelper(mAiContext, mAiAgentWeb.getLoader());
            }
            if (code == 1) {
                mAclasScaler.startReads();
            } else if (code == 2) {
                mAclasScaler.closeDevice();
                mAclasScaler = new AclasScaleHelper(mAiContext, mAiAgentWeb.getLoader());
                mAclasScaler.startReads();
            } else {
                mAclasScaler.stopReads();
            }
        }

        @JavascriptInterface
        public String offlineModeSettings(String settings) {
            DemoApplication.addCashierLog("获取或设置离线模式设置：" + settings);
            // A null or empty argument reads the current settings. Anything else is handed to
            // updateOfflineSettings, whose return string goes straight back to the page.
            if (settings == null || settings.isEmpty()) {
                return OfflineHelper.getOfflineSettings();
            }
            return OfflineHelper.updateOfflineSettings(settings);
        }

        @JavascriptInterface
        public int offlineZipHandler(int actionType) {
            DemoApplication.addCashierLog("下载离线资源包：" + actionType);
            // Progress (4) and reset (5) report 0 without creating a downloader, because there is
            // nothing to query. Any other action lazily creates one. Boolean results for unzip (1)
            // and delete (2) become 1 or 0. Reset, and any unknown action code, fall through to
            // the final return of 1.
            if (mDownloadOfflineZip == null) {
                DemoApplication.addCashierLog("下载离线资源包：Zip==null");
                if (actionType == 4 || actionType == 5) {
                    return 0;
                }
                mDownloadOfflineZip = new DownloadOfflineZip(mAiContext);
            }
            switch (actionType) {
                case 0:
                    return mDownloadOfflineZip.fastDownloadOfflineFiles();
                case 1:
                    return mDownloadOfflineZip.unzipOfflineFiles() ? 1 : 0;
                case 2:
                    return mDownloadOfflineZip.deleteOfflineFiles() ? 1 : 0;
                case 3:
                    return mDownloadOfflineZip.downloadOfflineFiles();
                case 4:
                    return mDownloadOfflineZip.getDownLoadProgress();
                case 5:
                    mDownloadOfflineZip.reset();
                    break;
                default:
                    break;
            }
            return 1;
        }

        @JavascriptInterface
        public String offlineShopDatas(final String input) {
            DemoApplication.addCashierLog("运行了店铺离线初始化数据。");
            // Null, empty or "GET" reads the stored shop data and returns "" on error. "DELETE"
            // saves null. Any other text is saved as the new data. Both writes are posted to the
            // UI thread, so the "" returned never reflects whether the save worked.
            if (input == null || input.isEmpty() || input.equals("GET")) {
                try {
                    return OfflineHelper.readShopDatasJson();
                } catch (Exception e) {
                    DemoApplication.addCashierLog("获取店铺数据出错", e);
                }
                return "";
            }
            if (input.equals("DELETE")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OfflineHelper.saveShopDatasJson(null);
                        } catch (Exception e) {
                            DemoApplication.addCashierLog("删除店铺数据出错", e);
                        }
                    }

                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OfflineHelper.saveShopDatasJson(input);
                        } catch (Exception e) {
                            DemoApplication.addCashierLog("保存店铺数据出错", e);
                        }
                    }
                });
            }
            return "";
        }

        @JavascriptInterface
        public String offlineGetJsonData(String jsonName) {
            try {
                // A null jsonName makes the String switch throw; the catch below turns that into
                // an empty result. Unknown names also return "".
                switch (jsonName) {
                    case "shop_datas":
                        return OfflineHelper.readShopDatasJson();
                    case "goods_datas":
                        return OfflineHelper.readGoodsDatasJson();
                    case "table_datas":
                        return OfflineHelper.readTableDatasJson();
                    default:
                        break;
                }
            } catch (Exception e) {
                DemoApplication.addCashierLog("offlineGetJsonData 出错", e);
            }
            return "";
        }

        @JavascriptInterface
        public void offlineDeleteJsonData(final String jsonName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //贯穿执行：删除某项数据时同时删除其后的数据
                        switch (jsonName) {
                            case "shop_datas":
                                OfflineHelper.saveShopDatasJson(null);
                            case "goods_datas":
                                OfflineHelper.saveGoodsDatasJson(null);
                            case "table_datas":
                                OfflineHelper.saveTableDatasJson(null);
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("offlineDeleteJsonData 出错", e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void offlineSetJsonData(final String jsonName, final String jsonData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike offlineDeleteJsonData, each case breaks, so only the named data
                        // set is replaced. Unknown names are ignored, and the write is posted to
                        // the UI thread after the method has already returned.
                        switch (jsonName) {
                            case "shop_datas":
                                OfflineHelper.saveShopDatasJson(jsonData);
                                break;
                            case "goods_datas":
                                OfflineHelper.saveGoodsDatasJson(jsonData);
                                break;
                            case "table_datas":
                                OfflineHelper.saveTableDatasJson(jsonData);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("offlineSetJsonData 出错", e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void offlineClearAllCache() {
            // The count returned by the helper is only logged and never reaches the page.
            int clearSize = OfflineHelper.clearOfflineJsonData();
            DemoApplication.addCashierLog("offlineClearAllCache 删除数量：" + clearSize);
        }

        @JavascriptInterface
        public long offlineAssetsTimeStamp() {
            DemoApplication.addCashierLog("离线资源版本（最后更新的时间戳）");
            return OfflineHelper.getOfflineAssetsUpdateTime();
        }

        @JavascriptInterface
        public long offlineGetJsonFileTimestamp(String name) {
            return OfflineHelper.getOfflineJsonFileTimestamp(name);
        }

        @JavascriptInterface
        public int offlineGetModeType() {
            DemoApplication.addCashierLog("获取离线模式类型");
            return mOfflineModeType;
        }

        @JavascriptInterface
        public void offlineSetModeType(int code) {
            DemoApplication.addCashierLog("设置离线模式 " + code);
            mOfflineModeType = code;
        }

        @JavascriptInterface
        public void setCashierVersionType(int type) {
            DemoApplication.addCashierLog("切换到尝鲜版/经典版::::" + type);
            OfflineHelper.setCashierVersionType(type);
        }

        @JavascriptInterface
        public void addCashierAppLog(String text) {
            // Text is trimmed first, so whitespace-only messages and null are both dropped rather
            // than written to the log.
            if (text != null) {
                text = text.trim();
                if (!text.isEmpty()) {
                    DemoApplication.addCashierLog(text);
                }
            }
        }

        @JavascriptInterface
        public int updatePrintingDataStatus(int logid, int sts) throws RemoteException {
            // Returns the print service's result, or 0 when the service proxy has not been set.
            if (printServiceAIDL != null) {
                DemoApplication.addCashierLog("调用了 updatePrintingDataStatus：" + logid + " :::: " + sts);
                return printServiceAIDL.updatePrintingDataStatus(logid, sts);
            }
            DemoApplication.addCashierLog("updatePrintingDataStatus 遇到了 NULL");
            return 0;
        }

        @JavascriptInterface
        public void callPresentationJsMethod(String methodName, String paramJson) {
            // mPresentation is only created during secondary-display detection in
            // controlDifferentScreen, so calls made before that, or on single-screen devices, are
            // only logged.
            if (mPresentation != null) {
                mPresentation.callJsMethod(methodName, paramJson);
            } else {
                DemoApplication.addCashierLog("副屏对象为 NULL：没有副屏");
            }
        }

        @JavascriptInterface
        public void startCashierLogging(boolean val) {
            //是否开起日志记录
            DemoApplication.enableCashierLogging(val);
        }

        @JavascriptInterface
        public void startPrinterLogging(boolean val) throws RemoteException {
            if (printServiceAIDL != null) {
                printServiceAIDL.startPrinterLogging(val);
            } else {
                DemoApplication.addCashierLog("startPrinterLogging 遇到了 NULL");
            }
        }

        @JavascriptInterface
        public void setIminLEDStatus(int flag) {
            DemoApplication.addCashierLog("调用了 setIminLEDStatus::::" + flag);

            // Removes cached screen images from sdcard before sending the LCD command. The loop
            // stops at the first existing file that cannot be deleted, leaving any later paths in
            // place.
            String[] fPaths = {"sdcard/d1_screen.bmp", "sdcard/d1_screen_00.jpg", "sdcard/d1_screen_aa.bmp"};
            for (String path : fPaths) {
                File file = new File(path);
                if (file.exists()) {
                    if (!file.delete()) {
                        break;
                    }
                }
            }
            ILcdManager.getInstance(mAiContext).sendLCDCommand(flag);
        }

        @JavascriptInterface
        public void setIminLEDTexts(String input, int fontsize) {
            if (input != null && !input.isEmpty()) {
                DemoApplication.addCashierLog("调用了 setIminLEDTexts::::" + input + "::::" + fontsize);

                // Lines are split on CRLF. One line uses the single-string call and two lines use
                // the double-string call. Three or more use the multi-string call with a freshly
                // allocated int array, so every line gets alignment 0; for example, "A\r\nB\r\nC"
                // is sent as three lines with alignments {0,0,0}.
                String[] lines = input.split("\r\n");
                ILcdManager.getInstance(mAiContext).setTextSize(fontsize);
                if (lines.length == 1) {
                    ILcdManager.getInstance(mAiContext).sendLCDString(lines[0]);
                } else if (lines.length == 2) {
                    ILcdManager.getInstance(mAiContext).sendLCDDoubleString(lines[0], lines[1]);
                } else {
                    int[] aligns = new int[lines.length];
                    ILcdManager.getInstance(mAiContext).sendLCDMultiString(lines, aligns);
                }
            } else {
                DemoApplication.addCashierLog("调用了 setIminLEDTexts::::NULL::::" + fontsize);
            }
        }

        @JavascriptInterface
        public void setIminLEDLines(String lines, String aligns, int fontsize) {
            if (lines != null && !lines.isEmpty() && aligns != null && !aligns.isEmpty()) {
                DemoApplication.addCashierLog("调用了 setIminLEDLines::::" + lines + "::::" + aligns + "::::" + fontsize);
                String[] lineTxts = lines.split("\r\n");
                String[] lineAligns = aligns.split(",");
                // Alignments are sized by line count. Only "1" and "2" are kept and any other
                // token becomes 0. Lines without a token stay 0, and extra tokens are ignored.
                // Example: lines "x\r\ny\r\nz" with aligns "2,1" give {2,1,0}.
                int[] alignsType = new int[lineTxts.length];
                int length = Math.min(lineAligns.length, alignsType.length);

                for (int i = 0; i < length; i++) {
                    switch (lineAligns[i]) {
                        case "1":
                            alignsType[i] = 1;
                            break;
                        case "2":
                            alignsType[i] = 2;
                            break;
                        default:
                            alignsType[i] = 0;
                    }
                }
                ILcdManager.getInstance(mAiContext).setTextSize(fontsize);
                ILcdManager.getInstance(mAiContext).sendLCDMultiString(lineTxts, alignsType);
            } else {
                DemoApplication.addCashierLog("调用了 setIminLEDLines::::NULL::::NULL::::" + fontsize);
            }
        }

        @JavascriptInterface
        public void setIminLEDPicture(String picurl) {
            if (picurl != null && !picurl.isEmpty()) {
                DemoApplication.addCashierLog("调用了 setIminLEDPicture");
                try {
                    // If loading or sending the bitmap fails, the exception message is shown on
                    // the LCD at text size 16 instead, so the failure is visible on the device.
                    Bitmap picBitmap = CustomerDisplay.getPictureBitmap(picurl);
                    ILcdManager.getInstance(mAiContext).sendLCDBitmap(picBitmap);
                } catch (Exception e) {
                    DemoApplication.addCashierLog("调用了 setIminLEDPicture 出错：" + e.toString());
                    ILcdManager.getInstance(mAiContext).setTextSize(16);
                    ILcdManager.getInstance(mAiContext).sendLCDString(e.getMessage());
                }
            }
        }

        @JavascriptInterface
        public String cashierTestFn(int testType) {
            DemoApplication.addCashierLog("cashierTestFn = " + testType);
            if (testType == 0) {
                return "0";
            }
            return "1";
        }

        //私有方法和必要的接口

        private boolean getScreenStatus() {
            // Reads a system property through reflection on android.os.SystemProperties with
            // default "9". Returns true only when the value is exactly "0"; a missing property,
            // any other value or a reflection failure gives false. controlDifferentScreen uses
            // this as the last check for two-screen support.
            try {
                Class<?> suClass = Class.forName("android.os.SystemProperties");
                Method getString = suClass.getMethod("get", String.class, String.class);
                String result = (String) getString.invoke(suClass, "ro.support.dualscreen", "9");
                if (result != null) {
                    DemoApplication.addCashierLog("调用了 getScreenStatus::" + result);
                    return result.equals("0");
                }
                DemoApplication.addCashierLog("调用了 getScreenStatus is NULL");
            } catch (Exception e) {
                DemoApplication.addCashierLog("getScreenStatus 出错", e);
            }
            return false;
        }

        /**
         * Reads another system property through the same reflection with default "0", and also
         * returns "0" if reflection fails. getUUID returns this value directly on the matching
         * manufacturers.
         */
        private String getProperty() {
            String value = "0";
            try {
                Class<?> suClass = Class.forName("android.os.SystemProperties");
                Method getString = suClass.getMethod("get", String.class, String.class);
                value = (String) getString.invoke(suClass, "ro.aliyun.clouduuid", "0");

                DemoApplication.addCashierLog("getProperty 值 = " + value);
            } catch (Exception e) {
                DemoApplication.addCashierLog("getProperty 出错", e);
            }
            return value;
        }

        /**
         * Returns true immediately below API 23 or when overlays are already allowed. Otherwise it
         * shows a dialog and returns false at once; the user's later choice only arrives in
         * onActivityResult via REQUEST_FUPING_CODE.
         */
        private boolean requestLayoutOverlayPermission() {
            if (ANDROID_SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(mAiContext)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mAiContext);
                    builder.setTitle("提醒")
                            .setMessage("您需要授权允许 Cashier “显示在其他应用的上层” 才能显示副屏内容（授权后请重启APP）")
                            .setCancelable(true)
                            .setNegativeButton("下次再说", null)
                            .setPositiveButton("立即授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, REQUEST_FUPING_CODE);
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else {
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }

        /**
         * Code 10 maps to R.raw.ts, 11 to R.raw.beep, and anything else (here only 12) to
         * R.raw.warn_2. Each call makes its own MediaPlayer, and the completion listener releases
         * it, so overlapping clicks can play at the same time.
         */
        private void playClickVoice(int mediaType, Context context) {
            try {
                AssetFileDescriptor assetFileDescriptor;
                if (mediaType == 10) {
                    assetFileDescriptor = context.getResources().openRawResourceFd(R.raw.ts);
                } else if (mediaType == 11) {
                    assetFileDescriptor = context.getResources().openRawResourceFd(R.raw.beep);
                } else {
                    assetFileDescriptor = context.getResources().openRawResourceFd(R.raw.warn_2);
                }

                if (assetFileDescriptor != null) {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    // The asset descriptor can be closed right after setDataSource returns,
                    // because the player has already taken what it needs from it.
                    assetFileDescriptor.close();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    //播放完释放播放器
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    // prepare is synchronous, so the bridge call blocks until the sound is ready.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } else {
                    DemoApplication.addCashierLog("playClickVoice == null");
                }
            } catch (IOException e) {
                DemoApplication.addCashierLog("playClickVoice 出错：" + e.toString());
            }
        }

        @Override
        public void onHandler(int key, int states) {
            // Callback entry for other components holding this listener: calls the page function
            // callByAndroid with key and state converted to strings.
            mAiAgentWeb.getJsEntraceAccess().quickCallJs("callByAndroid", String.valueOf(key), String.valueOf(states));
            DemoApplication.addCashierLog("onHandler Call the callByAndroid：Key=" + key + "，states=" + states);
        }

        @JavascriptInterface
        public void upLoadCrash(String dateJson, String serverUrl) throws IOException {
            DemoApplication.addCashierLog("调用了上报文件接口, 时间: " + dateJson + ", url: " + serverUrl);
            // dateJson is a comma-separated list of dates, each resolved to a crash file path.
            // Part names keep the list index, so a date with no file leaves a gap; for example,
            // "a,b,c" with no file for b posts File0 and File2.
            if (dateJson != null) {
                RequestParams requestParams = new RequestParams();
                CrashHandler crashHandler = new CrashHandler();
                String[] datesArray = dateJson.split(",");
                for (int i = 0, length = datesArray.length; i < length; i++) {
                    String filePath = crashHandler.getFile(datesArray[i]);
                    if (filePath != null) {
                        requestParams.put("File" + i, new File(filePath));
                    }
                }

                AsyncHttpClient client = new AsyncHttpClient();
                client.post(serverUrl, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        DemoApplication.addCashierLog("upLoadCrash >> onStart() 路径");
                    }

                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        DemoApplication.addCashierLog("onSuccess: " + content);
                        // The server body is placed unquoted into the JavaScript call, so it
                        // reaches callJS(6, ...) as a JavaScript expression such as a JSON object.
                        mAiAgentWeb.getLoader().loadUrl("javascript:callJS(6," + content + ")");
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        // On failure the page receives a fixed status-0 object with a timeout
                        // message, in the same callJS(6, ...) channel used for success.
                        String result = "{\"result\":{\"id\":\"000\"},\"status\":0,\"msg\":\"请求超时\",\"ver\":\"2.5.0\"}";
                        mAiAgentWeb.getLoader().loadUrl("javascript:callJS(6," + result + ")");
                        DemoApplication.addCashierLog("onFailure() " + error);
                    }
                });
            }
        }

        @JavascriptInterface
        public int isServiceExist() {
            DemoApplication.addCashierLog("调用了isServiceExist()...");
            PackageManager packageManager = mAiContext.getPackageManager();
            List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
            // Scans every installed package name for the print-service package: 1 if found, 0 if
            // not.
            for (int i = 0, size = installedPackages.size(); i < size; i++) {
                if (installedPackages.get(i).packageName.equals("imsoftfoodie.printservice")) {
                    DemoApplication.addCashierLog("PrintService has exist !");
                    return 1;
                }
            }
            DemoApplication.addCashierLog("未安装打印服务APP...");
            return 0;
        }

        @JavascriptInterface
        public void receiveJsonData(String json) {
            DemoApplication.addCashierLog("运行了 receiveJsonData。");
            if (json != null && !json.isEmpty()) {
                // The last non-empty JSON is kept and later passed to startWhilePrint when the
                // print service connects. A call with empty JSON keeps the previous value and
                // still rebinds.
                startServiceJson = json;          //获取打印服务参数
            }
            //启动打印服务
            Intent printServiceIntent = new Intent();
            printServiceIntent.setAction("com.vc.foodie.aidl.cashier");
            printServiceIntent.putExtra("umeng_user_id", mUmengUserID);
            //未安装打印服务APP时没有匹配的服务（null），当作绑定失败；getExplicitIntent 已返回新的 Intent
            mIntentPrintService = getExplicitIntent(mAiContext, printServiceIntent);
            //启动绑定打印服务
            boolean bindPrint = mIntentPrintService != null && mAiContext.bindService(mIntentPrintService, printServiceConnection, Context.BIND_AUTO_CREATE);
            // The OR keeps the flag true across repeated calls, so one earlier resolved bind still
            // gets unbound on destroy.
            isPrintServiceBound |= mIntentPrintService != null;
            if (!bindPrint) {
                mAiAgentWeb.getLoader().loadUrl("javascript:callJS(11, 1)");
            }
            //启动删除数据服务
            Intent deleteServiceIntent = new Intent();
            deleteServiceIntent.setAction("com.vc.foodie.aidl.delete_data_service");
            mIntentDeleteService = getExplicitIntent(mAiContext, deleteServiceIntent);
            boolean bindDelete = mIntentDeleteService != null && mAiContext.bindService(mIntentDeleteService, deleteServiceConnection, Context.BIND_AUTO_CREATE);
            isDeleteServiceBound |= mIntentDeleteService != null;
            //输出绑定结果日志
            DemoApplication.addCashierLog("绑定com.vc.foodie.aidl.cashier服务: " + bindPrint + "。绑定com.vc.foodie.aidl.delete_data_service服务: " + bindDelete);
            //绑定联迪钱箱服务
            if (mManufacturerName.equals("LANDI")) {
                // When the cash box is already bound, the bind is skipped and true is logged. The
                // flag is set true even if bindService returned false.
                boolean bindCashBox = isCashBoxBound || CashBoxBinder.bindService(mAiContext, new Intent(), landiConnection, Context.BIND_AUTO_CREATE);
                isCashBoxBound = true;
                DemoApplication.addCashierLog("绑定联迪 CashBoxBinder 服务: " + bindCashBox);
            }
        }

        @JavascriptInterface
        public void updateApk(final String downUrl) {
            DemoApplication.addCashierLog("调用了更新APP方法: URL = " + downUrl);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadApk(downUrl);
                }
            });
        }

        @JavascriptInterface
        public String getDeviceIp() {
            String deviceIP = NetWorkUtils.getLocalIpAddress(mAiContext);
            DemoApplication.addCashierLog("GetDeviceIP地址: " + deviceIP);
            return deviceIP;
        }

        @JavascriptInterface
        public void controlService() {
            DemoApplication.addCashierLog("调用Service重启，印服务状态: " + isPrintServiceConnected + "，删除服务状态: " + isDeleteServiceConnected);

            // Unbinds only services whose connection is up. After these blocks both connected
            // flags are false, so the two rebind branches below always run. The flags only become
            // true again through onServiceConnected.
            if (isPrintServiceConnected) {
                unbindService(printServiceConnection);
                isPrintServiceConnected = false;
            }
            if (isDeleteServiceConnected) {
                unbindService(deleteServiceConnection);
                isDeleteServiceConnected = false;
            }
            if (!isPrintServiceConnected) {
                // If the print intent never resolved, or bindService fails, the page gets
                // callJS(11, 2). The delete rebind result is only logged.
                boolean binded = mIntentPrintService != null && mAiContext.bindService(mIntentPrintService, printServiceConnection, Context.BIND_AUTO_CREATE);
                if (!binded) {
                    mAiAgentWeb.getLoader().loadUrl("javascript:callJS(11, 2)");
                }
                DemoApplication.addCashierLog("又启动了PrintService: " + binded);
            }
            if (!isDeleteServiceConnected) {
                boolean binded = mIntentDeleteService != null && mAiContext.bindService(mIntentDeleteService, deleteServiceConnection, Context.BIND_AUTO_CREATE);
                DemoApplication.addCashierLog("又启动了DeleteService: " + binded);
            }
        }

        @JavascriptInterface
        public void restartAppSplash() {
            DemoApplication.addCashierLog("调用了重启接口，退出Web，准备重启");
            // Passing true makes DestroyMainActivity relaunch SplashActivity and kill the process
            // after teardown.
            DestroyMainActivity(true);
        }

        @JavascriptInterface
        public void clearNotPrint(String deviceId) throws RemoteException {
            DemoApplication.addCashierLog("clearNotPrint(): " + deviceId);
            if (printServiceAIDL != null) {
                printServiceAIDL.clearNotPrint(deviceId);
            } else {
                DemoApplication.addCashierLog("clearNotPrint 遇到了 NULL");
            }
        }

        @JavascriptInterface
        public String checkPrintStatus(String idJson) throws RemoteException {
            String result = "";
            if (printServiceAIDL != null) {
                result = printServiceAIDL.checkPrintStatus(idJson);
                DemoApplication.addCashierLog("checkPrintStatus(): " + idJson + "，返回的拼接状态: " + result);
            } else {
                DemoApplication.addCashierLog("checkPrintStatus 遇到了 NULL");
            }
            return result;
        }

        @JavascriptInterface
        public void checkWebView() {
            DemoApplication.addCashierLog("运行了 checkWebView()");
            // Message 12 is only logged by the Handler; it triggers no work.
            mMsgHandler.sendEmptyMessage(12);
        }

        @JavascriptInterface
        public void clearAllNotPrint() throws RemoteException {
            DemoApplication.addCashierLog("调用了 clearAllNotPrint()");
            if (printServiceAIDL != null) {
                printServiceAIDL.clearAllNotPrint();
            } else {
                DemoApplication.addCashierLog("clearAllNotPrint 遇到了 NULL");
            }
        }

        @JavascriptInterface
        public void controlDifferentScreen(final String showType, final String urlStr) {
            // Detection runs only while mCustomerDisplayType is 0. With fewer than two displays,
            // one specific model is treated as a built-in customer display (5) and anything else
            // is single-screen (2). With two or more displays, the listed manufacturers or the
            // system property decide support (otherwise 3); then the last display must be valid
            // (otherwise 4). A valid display gets a DifferentDisplay either way, with type 1 if
            // overlay permission is already granted or 6 if it is not.
            runOnUiThread(() -> {
                if (mCustomerDisplayType == 0) {
                    DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                    Display[] displays = displayManager.getDisplays();

                    if (displays.length < 2) {
                        if (Build.MODEL.equals("I22T01")) {
                            mCustomerDisplayType = 5;
                        } else {
                            mCustomerDisplayType = 2;    //只有一个显示器
                        }
                    } else {
                        if (mManufacturerName.equals("RYAEH") || mManufacturerName.equals("ROCKCHIP") || mManufacturerName.equals("SUNMI") || mManufacturerName.equals("NEOSTRA") || getScreenStatus()) {
                            if (displays[displays.length - 1].isValid()) {
                                mCustomerDisplayType = this.requestLayoutOverlayPermission() ? 1 : 6;
                                mPresentation = new DifferentDisplay(mAiContext, displays[displays.length - 1], showType, urlStr);
                            } else {
                                mCustomerDisplayType = 4; //无法控制副屏
                            }
                        } else {
                            mCustomerDisplayType = 3; // 不支持副屏
                        }
                    }
                    DemoApplication.addCashierLog("controlDifferentScreen：副屏显示类型：" + showType + "，副屏接口链接：" + urlStr + "，屏幕数量：" + displays.length + "，产品名称：" + Build.PRODUCT + "，型号：" + Build.MODEL + "，显示器：" + Build.DISPLAY + "，副屏检测结果：" + mCustomerDisplayType);
                }

                if (mCustomerDisplayType == 1) {
                    if (mPresentation != null) {
                        // showType "1" hides the presentation. Any other value loads urlStr, sets
                        // the window type and shows it.
                        if (showType.equals("1")) {
                            mPresentation.hide();
                        } else {
                            //Android 8.0 及以上使用 TYPE_APPLICATION_OVERLAY；Android 12 起副屏窗口只能保持 Presentation 自己的类型
                            int layoutParamType = (ANDROID_SDK_INT >= Build.VERSION_CODES.S) ? mPresentation.getWindow().getAttributes().type : (ANDROID_SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            mPresentation.getReceiveUrl(urlStr);
                            mPresentation.getWindow().setType(layoutParamType);
                            mPresentation.show();
                        }
                    } else {
                        DemoApplication.addCashierLog("副屏对象为 NULL");
                    }
                } else if (mCustomerDisplayType == 5) {
                    // For the built-in display the page draws the content itself. callType 1 means
                    // any showType other than "2". showType "2" with a URL longer than 10
                    // characters gives 2, and a null, empty or short URL gives 3.
                    int callType = 1;
                    if (showType.equals("2")) {
                        if (urlStr != null && urlStr.length() > 10) {
                            callType = 2;
                        } else {
                            callType = 3;
                        }
                    }
                    mAiAgentWeb.getLoader().loadUrl("javascript:callJS(13, " + callType + ")");
                }
            });
        }

        @JavascriptInterface
        public String getManufacturer() {
            DemoApplication.addCashierLog("调用了 getManufacturer()");
            return mManufacturerName;
        }

        @JavascriptInterface
        public String getSN() {
            String serial = null;
            try {
                // Build.SERIAL is read through reflection. A null, empty or "unknown" value falls
                // back to the secure ANDROID_ID, and the result is upper-cased.
                serial = (String) Build.class.getField("SERIAL").get(null);
                DemoApplication.addCashierLog("调用了getSN，SN:::: " + serial);
            } catch (Exception e) {
                DemoApplication.addCashierLog("getSN出错::::", e);
            }
            if (serial == null || serial.isEmpty() || serial.equals("unknown")) {
                serial = android.provider.Settings.Secure.getString(mAiContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                DemoApplication.addCashierLog("SN::::ANDROID_ID::::" + serial);
            }
            return serial.toUpperCase();
        }

        @JavascriptInterface
        public void isMainCashier(String mainType) throws RemoteException {
            DemoApplication.addCashierLog("调用了 isMainCashier，参数：" + mainType);
            // Only "0", "1" or "2" are parsed and forwarded. Any other value also takes the NULL
            // log branch, even when the service is bound.
            if (printServiceAIDL != null && (mainType.equals("0") || mainType.equals("1") || mainType.equals("2"))) {
                printServiceAIDL.isMainCashier(Integer.parseInt(mainType));
            } else {
                DemoApplication.addCashierLog("isMainCashier 遇到了 NULL");
            }
        }

        @JavascriptInterface
        public void openCashBoxType(String boxType) throws RemoteException {
            DemoApplication.addCashierLog("调用了打开钱箱函数openCashBoxType，钱箱类型：" + boxType);
            if (printServiceAIDL != null) {
                printServiceAIDL.openCashbox(boxType);
            } else {
                DemoApplication.addCashierLog("openCashBoxType 遇到了 NULL");
            }
        }

        @JavascriptInterface
        public void visibilityImage() {
            // Message 9 swaps the splash background for the web content and stops the tips timer.
            mMsgHandler.sendEmptyMessage(9);
            DemoApplication.addCashierLog("启动页隐藏 visibilityImage 函数");
        }

        @JavascriptInterface
        public void setUmengUserID(String shopID, String userName) {
            // Either value missing removes the stored ID. Otherwise runs of non-digits in the shop
            // ID become "0", runs of other characters in the user name become "_", and the name is
            // lower-cased. Example: shop "A12-3", user "Cash Desk" gives "shop01203@cash_desk".
            // onCreate only reads it on the next launch.
            if (shopID == null || shopID.isEmpty() || userName == null || userName.isEmpty()) {
                SharePreferencesUtils.removeItem("user_profile_id_for_umeng");
            } else {
                String idForUmeng = "shop" + shopID.replaceAll("[^0-9]+", "0") + "@" + userName.replaceAll("[^0-9A-Za-z_]+", "_").toLowerCase();
                SharePreferencesUtils.putString("user_profile_id_for_umeng", idForUmeng);
            }
        }

        @JavascriptInterface
        public String printAll(final String json) throws RemoteException {
            if (printServiceAIDL != null) {
                // Type "1" is a normal print job and specialPrint sends type "2" for reprints.
                // Both always return "0", whether or not the job was handed over.
                printServiceAIDL.receiveMessage("1", json);
                DemoApplication.addCashierLog("调用了 printAll 结束");
            } else {
                DemoApplication.addCashierLog("printAll 遇到了 NULL");
            }
            return "0";
        }

        @JavascriptInterface
        public String specialPrint(final String json) throws RemoteException {
            if (printServiceAIDL != null) {
                printServiceAIDL.receiveMessage("2", json);
                DemoApplication.addCashierLog("调用了 补打 specialPrint 结束");
            } else {
                DemoApplication.addCashierLog("specialPrint 遇到了 NULL");
            }
            return "0";
        }

        @JavascriptInterface
        public String printAndNotPrint(String deviceId) throws RemoteException {
            DemoApplication.addCashierLog("调用了 printAndNotPrint");
            if (printServiceAIDL != null) {
                return printServiceAIDL.printAndNotPrint(deviceId);
            } else {
                DemoApplication.addCashierLog("printAndNotPrint 遇到了 NULL");
                // The fallback mirrors a comma-joined pair of counts so the page can parse the
                // result the same way when the service is missing.
                return "0,0";
            }
        }

        @JavascriptInterface
        public String getCurrentStatus(String deviceJson) throws RemoteException {
            DemoApplication.addCashierLog("调用了 getCurrentStatus: " + deviceJson);
            if (printServiceAIDL != null) {
                return printServiceAIDL.getPrinterStatus(deviceJson);
            }
            DemoApplication.addCashierLog("getCurrentStatus 遇到了 NULL");
            return "";
        }

        //getAllPrinterStatus()：获取打印机状态列表
        @JavascriptInterface
        public String getAllPrinterStatus(String deviceIDs) throws RemoteException {
            DemoApplication.addCashierLog("调用了 getAllPrinterStatus: " + deviceIDs);
            if (printServiceAIDL != null) {
                return printServiceAIDL.getAllPrinterStatus(deviceIDs);
            }
            DemoApplication.addCashierLog("getAllPrinterStatus 遇到了 NULL");
            return "";
        }

        @JavascriptInterface
        public String getPrintingDataList(int logID) throws RemoteException {
            DemoApplication.addCashierLog("调用了 getPrintingDataList: " + logID);
            if (printServiceAIDL != null) {
                return printServiceAIDL.getPrintingDataList(logID);
            }
            DemoApplication.addCashierLog("getPrintingDataList 遇到了 NULL");
            return "";
        }

        @JavascriptInterface
        public String getPrinterInfoList(int devID) throws RemoteException {
            DemoApplication.addCashierLog("调用了 getPrinterInfoList: " + devID);
            if (printServiceAIDL != null) {
                return printServiceAIDL.getPrinterInfoList(devID);
            }
            DemoApplication.addCashierLog("getPrinterInfoList 遇到了 NULL");
            return "";
        }

        @JavascriptInterface
        public String getUUID() {
            // Two manufacturers use the system property and one uses Build.SERIAL ("" on failure).
            // Every other device builds a UUID from a fixed high half and ANDROID_ID's hashCode as
            // the low half, sign-extended to a long. The dashes are removed and the text is
            // upper-cased, giving 32 hex characters.
            if (mManufacturerName.equals("RYAEH") || mManufacturerName.equals("ROCKCHIP")) {
                String uuid = getProperty();
                DemoApplication.addCashierLog("调用了 getUUID，结果：" + uuid);
                return uuid;
            } else if (mManufacturerName.equals("LANDI")) {
                try {
                    String serial = (String) Build.class.getField("SERIAL").get(null);
                    DemoApplication.addCashierLog("LANDI uuid: " + serial);
                    return serial;
                } catch (Exception e) {
                    DemoApplication.addCashierLog("LANDI 获取 uuid 出错", e);
                }
                return "";
            } else {
                String androidID = Settings.Secure.getString(mAiContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                UUID uuid = new UUID(1593126688, androidID.hashCode());
                DemoApplication.addCashierLog("调用了 getUUID：androidID = " + androidID + "，UUID=" + uuid);
                return uuid.toString().replace("-", "").toUpperCase();
            }
        }
    }

    /**
     * Chooses its loop once at start from mOfflineModeType. Both loops sleep 10 seconds per round
     * and end only when an interrupt reaches the sleep, which DestroyMainActivity triggers. Other
     * exceptions are logged and the loop continues.
     */
    private class PingHostThread extends Thread {

        @Override
        public void run() {
            if (mOfflineModeType == 0) {
                DemoApplication.addCashierLog("最大运行时内存：" + getFriendlySize(Runtime.getRuntime().maxMemory()) + "，APP分配内存：" + getFriendlySize(Runtime.getRuntime().totalMemory()) + "，进程PID：" + MY_PID);
                // Starting at 60 makes the first successful ping log memory at once, because 61 ≥
                // 30. After that a memory line is logged on every 30th success, roughly every five
                // minutes or more.
                int pingCount = 60;
                //出错后继续循环，直到线程被中断
                while (true) {
                    try {
                        while (true) {
                            Thread.sleep(10000);
                            if (!mIsStartThreadDone) {
                                DemoApplication.addCashierLog("PING任务正在执行中...");
                                continue;
                            }
                            // The busy flag is cleared before the ping and restored afterwards.
                            // The catch below also restores it, so one failed ping does not block
                            // the next round.
                            mIsStartThreadDone = false;
                            String pingResult = pingServerHost();
                            if (pingResult == null) {
                                DemoApplication.addCashierLog("PING 结束了...断网了...");
                            } else {
                                pingCount++;
                                if (pingCount >= 30) {
                                    DemoApplication.addCashierLog("APP剩余内存：" + getFriendlySize(Runtime.getRuntime().freeMemory()) + "，PING返回的结果：" + pingResult);
                                    pingCount = 0;
                                }
                            }
                            mIsStartThreadDone = true;
                        }
                    } catch (InterruptedException e) {
                        DemoApplication.addCashierLog("PING 程序终止了（不是出错）");
                        return;
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("PING 出错了", e);
                        mIsStartThreadDone = true;
                    }
                }
            } else {
                DemoApplication.addCashierLog("离线模式开启中...");
                // The sync window is read once when the thread starts. While the device is online
                // and checkSyncTimeSpan accepts the current time, the page gets callJS(12) every
                // round.
                long[] syncTimeRange = OfflineHelper.getSyncDateTimes();
                //出错后继续循环，直到线程被中断
                while (true) {
                    try {
                        Thread.sleep(10000);
                        if (!isConnectingInternet) {
                            continue;
                        }
                        if (OfflineHelper.checkSyncTimeSpan(syncTimeRange[0], syncTimeRange[1])) {
                            mAgentWeb.getLoader().loadUrl("javascript:callJS(12)");
                        }
                    } catch (InterruptedException e) {
                        DemoApplication.addCashierLog("同步程序终止了（不是出错）");
                        break;
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("onStart 出错啦啊", e);
                    }
                }
            }
        }

        private String pingServerHost() throws IOException {
            // Sends two pings to the host stored under "ping_host", or to the built-in default.
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 2 " + SharePreferencesUtils.getString("ping_host", "203.0.113.22"));
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String content;
            int pingResult = -99;
            while ((content = br.readLine()) != null) {
                // Parses the summary line, for example "rtt min/avg/max/mdev =
                // 12.345/15.678/18.901/2.345 ms". The first '/' at or after index 20 is the one
                // after the min value, so the text up to the next '.' is "15", the whole
                // milliseconds of the average.
                if (content.contains("avg")) {
                    int index = content.indexOf('/', 20);
                    String msTime = content.substring(index + 1, content.indexOf('.', index));
                    pingResult = Integer.parseInt(msTime);
                    break;
                }
            }
            // The page always gets a latency value: the parsed average, or -99 when no summary
            // line appeared. The returned line is null in that case, and the caller treats null as
            // offline.
            mAgentWeb.getLoader().loadUrl("javascript:callJS(5," + pingResult + ")");                    //向网页发送延时结果
            br.close();
            process.destroy();

            return content;
        }
    }

    /**
     * Static, so it holds no reference to the Activity. Its background step only writes a log
     * line.
     */
    private static class InstallPHPTask extends AsyncTask<Object, Void, Object> {

        private InstallPHPTask() {
            DemoApplication.addCashierLog("初始化了 InstallPHPTask");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            DemoApplication.addCashierLog("执行了 doInBackground");

            return null;
        }
    }

    //定义 EventBus 接收者方法，专门用于接收 eventbus BUS 发送的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(EventMessage eventMsg) {
        // Delivered on the main thread. Type 1 passes msg unquoted to callJS(10, ...), so msg must
        // be a valid JavaScript expression. Type 2 shows a long toast. Any other type is sent as
        // the quoted string "type:msg" to callJS(99, ...), so a double quote inside msg ends that
        // string early.
        if (eventMsg != null) {
            int type = eventMsg.getType();
            String msg = eventMsg.getMsg();
            try {
                DemoApplication.addCashierLog("EventBus " + type + ", " + msg);
                if (type == 1) {
                    mAgentWeb.getLoader().loadUrl("javascript:callJS(10, " + msg + ")");
                } else if (type == 2) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                } else {
                    mAgentWeb.getLoader().loadUrl("javascript:callJS(99, \"" + type + ":" + msg + "\")");
                }
            } catch (Exception e) {
                DemoApplication.addCashierLog("Event 这个鬼东西出错啦啊", e);
            }
        }
    }

    public void confirmDialogForInstall() {
        // Starts the background task, which only logs.
        new InstallPHPTask().execute();
        DemoApplication.addCashierLog("运行了 confirmDialogForInstall");
    }

    public void execCommand(String cmd) {
        try {
            // Runs the command line directly, without a shell. The call does not wait for the
            // process or read its output, so only a failure to start is seen.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            DemoApplication.addCashierLog("execCommand 出错", e);
        }
    }

    public String readTextFileFromAssets(String fName) {
        try {
            InputStream is = getAssets().open(fName);
            // The buffer is sized from available() and filled by one read. Zero bytes read gives
            // "" and an IOException gives null. setupConfigs chains replace on the result, so the
            // listed config assets must exist.
            byte[] inBuffer = new byte[is.available()];
            String retBuffer = "";
            if (is.read(inBuffer) > 0) {
                retBuffer = new String(inBuffer);
            }
            is.close();
            DemoApplication.addCashierLog("转换的参数：" + retBuffer);
            return retBuffer;
        } catch (IOException e) {
            DemoApplication.addCashierLog("readTextFileFromAssets 出错", e);
        }
        return null;
    }

    public void reloadServer() {
        Decompress d = new Decompress(this.mContext, "files.zip", Constants.PATH + "/");
        //解压不完整时不启动服务
        if (!d.unzip()) return;
        // Configs are written and permissions set before any server starts, because each server
        // reads its config path and needs executable binaries. Each server is then started twice:
        // once by direct exec and once through a sh shell.
        setupConfigs();
        setPermissions();
        execCommand(Constants.PHP + " -a -b 127.0.0.1:9009 -c " + Constants.PHP_INI);
        execCommand(Constants.LIGHTTPD + " -D -f " + Constants.LIGHTTPD_CONF);
        execCommand(Constants.MYSQL + " --defaults-file=" + Constants.MYSQL_MY_CNF);
        runCommand(Constants.PHP + " -a -b 127.0.0.1:9009 -c " + Constants.PHP_INI);
        runCommand(Constants.LIGHTTPD + " -D -f " + Constants.LIGHTTPD_CONF);
        runCommand(Constants.MYSQL + " --defaults-file=" + Constants.MYSQL_MY_CNF);
    }

    public void runCommand(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec("sh");
            OutputStream stdin = p.getOutputStream();
            // The shell reads the single command line from stdin and exits once stdin is closed.
            // The process is never waited on.
            stdin.write((cmd + "\n").getBytes());
            stdin.flush();
            stdin.close();      //命令读完后 shell 随之退出
        } catch (IOException e) {
            DemoApplication.addCashierLog("runCommand 出错", e);
        }
    }

    public void runSuCommand(String cmd) {
        try {
            // Same as runCommand but the shell is started through su, so it only works where su
            // exists.
            Process p = Runtime.getRuntime().exec("su -c sh");
            OutputStream stdin = p.getOutputStream();
            stdin.write((cmd + "\n").getBytes());
            stdin.flush();
            stdin.close();      //命令读完后 shell 随之退出
        } catch (IOException e) {
            DemoApplication.addCashierLog("runSuCommand 出错", e);
        }
    }

    public boolean saveTextFile(String filePath, String content) {
        DemoApplication.addCashierLog("saveTextFile P1:   " + filePath + ", P2:    " + content);
        try {
            // Overwrites the file. Any exception, including a null content string or a missing
            // directory, returns false after logging.
            FileWriter fp = new FileWriter(filePath);
            fp.write(content);
            fp.flush();
            fp.close();

        } catch (Exception e) {
            DemoApplication.addCashierLog("saveTextFile 出错", e);
            return false;
        }
        return true;
    }

    public void setPermissions() {
        try {
            // All chmod calls share one try, so the first failure skips every later file.
            FileUtils.chmod(new File(Constants.LIGHTTPD), 0777);
            FileUtils.chmod(new File(Constants.PATH + "/lighttpd/killall"), 0777);
            FileUtils.chmod(new File(Constants.PHP), 0777);
            FileUtils.chmod(new File(Constants.PATH + "/mysql"), 0777);
            FileUtils.chmod(new File(Constants.PATH + "/mysql/data"), 0777);
            FileUtils.chmod(new File(Constants.MYSQL), 0777);
        } catch (Exception e) {
            DemoApplication.addCashierLog("setPermissions 出错", e);
        }
    }

    public void setupConfigs() {
        //目录已存在或创建成功时为 true
        boolean isDirReady = true;
        File www = new File("/mnt/sdcard/www");
        if (!www.exists()) {
            // isDirReady becomes false only when the directory was missing and mkdir failed. In
            // that case the chmod at the end is skipped.
            isDirReady = www.mkdir();
        }
        // Template placeholders are filled from assets: web root, port 8080, server path and log
        // path for the HTTP server config, and server path for the database and PHP configs. A
        // test PHP page is written into the web root.
        saveTextFile(Constants.LIGHTTPD_CONF,
                readTextFileFromAssets("conf/lighttpd.conf")
                        .replace("${wwwroot}", "/mnt/sdcard/www")  // www root path
                        .replace("${port}", "8080")                // HTTP listening port
                        .replace("${serverpath}", Constants.PATH)   // server root path
                        .replace("${logpath}", Constants.PATH + "/lighttpd/tmp")         // log file path
        );
        saveTextFile(Constants.MYSQL_MY_CNF,
                readTextFileFromAssets("conf/my.cnf")
                        .replace("${serverpath}", Constants.PATH)   // server root path
        );
        saveTextFile(Constants.PHP_INI,
                readTextFileFromAssets("conf/php.ini")
                        .replace("${serverpath}", Constants.PATH)   // server root path
        );
        saveTextFile("/mnt/sdcard/www" + "/phpinfo.php",
                "<?php \n echo phpinfo(); \n?>"
        );
        if (isDirReady) {
            try {
                FileUtils.chmod(www, 0775);
            } catch (Exception e) {
                DemoApplication.addCashierLog("setupConfigs 出错", e);
            }
        }
    }

    public void startServer() {
        // Same launch sequence as reloadServer without unzipping or rewriting configs, so the
        // files from a previous reloadServer must already exist. Each server is started by direct
        // exec and again through sh.
        execCommand(Constants.LIGHTTPD + " -D -f " + Constants.LIGHTTPD_CONF);
        execCommand(Constants.PHP + " -a -b 127.0.0.1:9009 -c " + Constants.PHP_INI);
        execCommand(Constants.MYSQL + " --defaults-file=" + Constants.MYSQL_MY_CNF);
        runCommand(Constants.LIGHTTPD + " -D -f " + Constants.LIGHTTPD_CONF);
        runCommand(Constants.PHP + " -a -b 127.0.0.1:9009 -c " + Constants.PHP_INI);
        runCommand(Constants.MYSQL + " --defaults-file=" + Constants.MYSQL_MY_CNF);
    }

    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they are.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, and mFlContent must exist before
        // initWebView uses it as the web view parent.
        setContentView(R.layout.activity_main);

        mFlBackground = findViewById(R.id.fl_background);
        mFlContent = findViewById(R.id.fl_content);
        mTvTips = findViewById(R.id.tv_tips);

        int cashierVerType = OfflineHelper.getCashierVersionType();
        // Any non-zero version type uses the alternate splash here and the alternate page URL in
        // initWebView.
        if (cashierVerType != 0) {
            mFlBackground.setBackgroundResource(R.drawable.splash_cx);
        }

        mContext = this;
        // The bridge compares this upper-cased value with string literals, so it must be set
        // before the page can call in.
        mManufacturerName = Build.MANUFACTURER.toUpperCase();
        isConnectingInternet = NetworkUtils.isConnectInternet(mContext);                           //验证联网状态
        mOfflineModeType = OfflineHelper.getOfflineModeType(0);                      //获取离线模式
        mIsOfflineWebMode = OfflineHelper.isUseOfflineAssets();

        //标识已加载了 USB 广播接收者、监听服务
        isReceiverRegistered = true;

        DemoApplication.addCashierLog("调用了 onCreate() 哦，厂商：" + mManufacturerName + "，离线类型：" + mOfflineModeType + "，是否加载离线资源：" + mIsOfflineWebMode);

        EventBus.getDefault().register(this);

        // 保持会话30秒内不销毁
        MobclickAgent.setSessionContinueMillis(30000);
        // 自动采集页面
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // 用户ID账户统计
        mUmengUserID = SharePreferencesUtils.getString("user_profile_id_for_umeng");
        // Null means no ID has been stored yet, so no analytics profile is signed in for this
        // session.
        if (mUmengUserID != null) {
            MobclickAgent.onProfileSignIn("YhoFoodieCashier", mUmengUserID);
        }

        // 获取USB接口广播
        final IntentFilter filter = new IntentFilter("com.zmsoft.usbprint.call");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        // 断网监听
        mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        //获取由闪屏界面传递过来的提示文字底部边距
        int textTipsMarginBottom = getIntent().getIntExtra("textTipsMarginBottom", 0);
        // Zero or a missing extra keeps the layout's own bottom margin.
        if (textTipsMarginBottom > 0) {
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mTvTips.getLayoutParams();
            lParams.bottomMargin = textTipsMarginBottom;
            mTvTips.setLayoutParams(lParams);
        }

        //每5秒更新一次启动提示文字
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimerRunTimes++;
                mMsgHandler.sendEmptyMessage(mTimerRunTimes + 20);
                DemoApplication.addCashierLog("尝试进入收银台次数：" + mTimerRunTimes);
            }
        }, 5000, 5000);

        initWebView(cashierVerType);

        //动态申请权限
        if (ANDROID_SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW
                }, REQUEST_PERMS_CODE);
            }
        }

        //屏幕高度不足时全屏显示
        trySetFullScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The thread is started once per Activity instance and only cleared in
        // DestroyMainActivity, so returning to the foreground does not start a second one.
        if (mPingHostThread != null) {
            DemoApplication.addCashierLog("调用了onStart，已经运行过监听线程了，正在运行的线程数量：" + Thread.activeCount());
            return;
        }
        DemoApplication.addCashierLog("调用了onStart哦");
        mPingHostThread = new PingHostThread();
        mPingHostThread.start();                                                                      //启动 PING 服务器的线程
        DemoApplication.addCashierLog("调用了onStart结束，正在运行的线程数量：" + Thread.activeCount());
    }

    @Override
    public void onResume() {
        super.onResume();
        DemoApplication.addCashierLog("调用了onResume哦");

        //友盟页面统计
        MobclickAgent.onPageStart(HOME_PAGE_NAME);
        //友盟统计时长
        MobclickAgent.onResume(mContext);
        // The web view's lifecycle follows the Activity. It is paused in onPause and destroyed in
        // DestroyMainActivity.
        mAgentWeb.getWebLifeCycle().onResume();//恢复
    }

    @Override
    public void onPause() {
        super.onPause();
        DemoApplication.addCashierLog("调用了onPause哦");

        //友盟页面统计
        MobclickAgent.onPageEnd(HOME_PAGE_NAME);
        //友盟统计时长
        MobclickAgent.onPause(mContext);
        mAgentWeb.getWebLifeCycle().onPause(); // 暂停
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DemoApplication.addCashierLog("收银APP-调用了onDestroy哦");
        // false tears down without restarting the app.
        DestroyMainActivity(false);
        DemoApplication.addCashierLog("收银APP-onDestroy::::到此结束...");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMS_CODE: {
                StringBuilder sb = new StringBuilder();
                sb.append("权限问题: onRequestPermissionsResult()__case2，权限列表: ");
                for (String str : permissions) {
                    sb.append(str);
                    sb.append(", ");
                }
                sb.append("是否授权: ");
                for (int code : grantResults) {
                    // Grant results are logged as code + 1, so granted (0) shows as 1 and denied
                    // (-1) shows as 0.
                    sb.append(code + 1);
                    sb.append(", ");
                }
                // Indexes 0 and 1 are the two storage permissions, in the order they were
                // requested in onCreate. Logging is configured only when both are granted.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        LogUtils.configLog();
                    } catch (Exception e) {
                        DemoApplication.addCashierLog(null, e);
                    }
                }
                DemoApplication.addCashierLog(sb.toString());
                break;
            }
            case REQUEST_READ_PHONE_STATE: {
                DemoApplication.addCashierLog("权限问题: onRequestPermissionsResult()__case1");

                break;
            }
            default: {
                DemoApplication.addCashierLog("权限问题: onRequestPermissionsResult() 权限码=" + requestCode);

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultMsg = "";
        switch (requestCode) {
            case REQUEST_FUPING_CODE:
                // Granting overlay permission promotes the type to 1. The DifferentDisplay was
                // already created during detection while the type was 6, so the next
                // controlDifferentScreen call can show it.
                if (Settings.canDrawOverlays(mContext)) {
                    mCustomerDisplayType = 1;
                    resultMsg = "。授权成功。";
                } else {
                    resultMsg = "。授权失败！";
                }
                break;
            default:
                break;
        }
        DemoApplication.addCashierLog("onActivityResult :::: " + requestCode + ", " + resultCode + resultMsg);
    }

    private String getDeviceCPUInfo() throws IOException {
        // Before API 26, top gets one iteration over all processes; later versions ask for batch
        // output limited to this process's PID. All output lines are joined with newlines and
        // trimmed.
        String requestTop = ANDROID_SDK_INT < Build.VERSION_CODES.O ? "top -n 1" : "top -b -n 1 -p " + MY_PID;

        Process process = Runtime.getRuntime().exec(requestTop);
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder topInfo = new StringBuilder(1024);
        String content;
        while ((content = br.readLine()) != null) {
            topInfo.append(content).append('\n');
        }
        br.close();
        process.destroy();

        return topInfo.toString().trim();
    }

    private void requestReadPhonePermission() {
        // When the platform says a rationale should be shown, nothing is requested and the case is
        // only logged.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            DemoApplication.addCashierLog("权限问题 requestReadPhonePermission()__true");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
            DemoApplication.addCashierLog("权限问题 requestReadPhonePermission()__false");
        }
    }

    //将隐式 Intent 转为显式 Intent，只有唯一匹配的服务时才返回
    private Intent getExplicitIntent(Context context, Intent implicitIntent) {
        DemoApplication.addCashierLog("调用了 getExplicitIntent 哦...");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero matches (service app not installed) and several matches both give null. Callers
        // treat null as a failed bind.
        if (resolveInfos.size() != 1) {
            return null;
        }
        ResolveInfo resolveInfo = resolveInfos.get(0);
        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // Copying the implicit intent keeps its action and extras, such as the user ID extra, and
        // adds the resolved component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Created in a field initializer while the Activity is constructed on the main thread, so
     * messages run on the main looper. Returning false lets Handler.handleMessage run too, which
     * does nothing by default.
     */
    private final Handler mMsgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            DemoApplication.addCashierLog("Handler消息处理器收到消息：" + msg.what);
            //处理其他子线程发来的消息
            switch (msg.what) {
                // Cases 1 and 2 only forward callJS(7) and callJS(8) to the page, guarded because
                // the web view may not exist yet.
                case 1: {
                    if (mAgentWeb != null) {
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(7)");
                    }
                    break;
                }
                case 2: {
                    if (mAgentWeb != null) {
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(8)");
                    }
                    break;
                }
                case 3:
                // Both online cases report latency 100 and mark the device online, which lets the
                // offline sync loop run again.
                case 4: {
                    if (mAgentWeb != null) {
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(5,100)");
                    }
                    isConnectingInternet = true;
                    break;
                }
                case 5: {
                    if (mAgentWeb != null) {
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(5,-99)");
                    }
                    // Reports latency -99, the same value the ping thread sends when no reply
                    // arrives, and pauses offline sync checks.
                    isConnectingInternet = false;
                    break;
                }
                case 9: {
                    mFlContent.setVisibility(View.VISIBLE);
                    mFlBackground.setVisibility(View.GONE);

                    // Cancelling is permanent for this Timer, so the splash tips stop for the rest
                    // of this Activity's life.
                    mTimeoutTimer.cancel();
                    mTimeoutTimer.purge();
                    mTimerRunTimes = 0;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Flushing writes the session cookies to storage once the page has
                        // signaled it is ready. The call needs API 21.
                        CookieManager.getInstance().flush();
                    }
                    break;
                }
                case 11:
                    DemoApplication.addCashierLog("发送了重启APP请求，已忽略此请求。原因：此功能已弃用");
                    break;
                case 12:
                    DemoApplication.addCashierLog("检查 WebView 个数：0。不执行任何任务，已忽略此请求");
                    break;
                //启动提示文字
                case 21: {
                    mTvTips.setText(R.string.main_activity_launching_tips1);
                    break;
                }
                case 22: {
                    mTvTips.setText(R.string.main_activity_launching_tips2);
                    break;
                }
                case 23: {
                    mTvTips.setText(R.string.main_activity_launching_tips3);
                    break;
                }
                case 24: {
                    mTvTips.setText(R.string.main_activity_launching_tips4);
                    break;
                }
                case 25: {
                    mTvTips.setText(R.string.main_activity_launching_tips5);
                    break;
                }
                case 26: {
                    mTvTips.setText(R.string.main_activity_launching_tips6);
                    // The sixth tip is the last, so the timer stops here instead of sending 27 and
                    // up, which no case handles.
                    mTimeoutTimer.cancel();
                    break;
                }
            }
            return false;
        }
    });

    //WebView 回调（主要用于处理出错情况）
    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            //拦截客户端的HTTP请求，转换成本地离线资源
            if (mIsOfflineWebMode) {
                // Only the main cashier host is mapped. The alternate version's URL uses another
                // host and always goes to the network. getPath drops the query, so
                // ".../main/index.html?ts=19876" reads OFFLINE_WEB_PATH + "/main/index.html".
                Uri uri = request.getUrl();
                if ("c.pos-cashier.example".equals(uri.getHost())) {
                    String localPath = Constants.OFFLINE_WEB_PATH + uri.getPath();

                    try {
                        String mimeType = OfflineHelper.getContentTypeFromPath(localPath);
                        InputStream itStream = new FileInputStream(localPath);

                        // Every local file is declared as UTF-8, with the MIME type guessed from
                        // the path. A missing file throws, is logged, and the request falls
                        // through to the network.
                        return new WebResourceResponse(mimeType, "UTF-8", itStream);
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("加载离线文件 " + localPath + " 出错", e);
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DemoApplication.addCashierLog("加载HTTP出错了：v2=" + errorCode + "，v3=" + description + "，v4=" + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The error description replaces the splash tip, and the timer is cancelled so the
            // next tip does not overwrite it.
            mTvTips.setText(getResources().getString(R.string.main_activity_launching_tips0, description));
            mTimeoutTimer.cancel();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            DemoApplication.addCashierLog("加载HTTP出错了：链接 = " + ((request != null) ? request.getUrl() : "空的请求体") + "，原因短语 = " + ((errorResponse != null) ? errorResponse.getReasonPhrase() : "Unknown Reason"));
            // HTTP status errors are only logged and do not change the splash tip.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
            super.onReceivedSslError(view, sslErrorHandler, error);
            String webUrl = view.getUrl();
            String reasonStr = "UNKNOWN_ERROR";
            if (error != null) {
                // Primary error codes 0 to 5 map to names shown in the splash tip. Any other code,
                // or a null error, keeps "UNKNOWN_ERROR".
                switch (error.getPrimaryError()) {
                    case 0: {
                        reasonStr = "SSL_NOTYETVALID";
                        break;
                    }
                    case 1: {
                        reasonStr = "SSL_EXPIRED";
                        break;
                    }
                    case 2: {
                        reasonStr = "SSL_IDMISMATCH";
                        break;
                    }
                    case 3: {
                        reasonStr = "SSL_UNTRUSTED";
                        break;
                    }
                    case 4: {
                        reasonStr = "SSL_DATE_INVALID";
                        break;
                    }
                    case 5: {
                        reasonStr = "SSL_INVALID";
                        break;
                    }
                }
            }

            DemoApplication.addCashierLog("加载SSL出错了：链接 = " + webUrl + "，原因短语 = " + reasonStr);
            mTvTips.setText(getResources().getString(R.string.main_activity_launching_tips0, reasonStr));
            mTimeoutTimer.cancel();
        }
    };

    //默认的 WebChromeClient
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

    };

    //网页 Title 更换时会触发回调
    private final ChromeClientCallbackManager.ReceivedTitleCallback mCallback = new ChromeClientCallbackManager.ReceivedTitleCallback() {
        @Override
        public void onReceivedTitle(WebView webView, String titleValue) {
            DemoApplication.addCashierLog("ReceivedTitle-CallbackTitle:" + titleValue);
            // The activity title follows the page title.
            setTitle(titleValue);
        }
    };

    /**
     * Starts false during construction and is set true in onCreate before the receivers are
     * registered.
     */
    private boolean isReceiverRegistered = false;
    private final ServiceConnection landiConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // printMoney uses this proxy. The disconnect callback resets it to null, so printMoney
            // then logs instead of calling.
            mCashBoxService = ICashBox.Stub.asInterface(service);
            DemoApplication.addCashierLog("---- 联迪钱箱服务绑定成功 ----");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCashBoxService = null;
            DemoApplication.addCashierLog("---- 联迪钱箱服务绑定失败 ----");
        }
    };

    //绑定打印服务，获取服务的 AIDL 文件
    private final ServiceConnection printServiceConnection = new ServiceConnection() {
        // The proxy is stored before startWhilePrint. If that remote call throws, the proxy stays
        // set but the connected flag stays false and the page is not told. startServiceJson is the
        // last value saved by receiveJsonData.
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                printServiceAIDL = TransmitMessageInterface.Stub.asInterface(service);
                //请求启动 Service
                printServiceAIDL.startWhilePrint(startServiceJson);
                DemoApplication.addCashierLog("PrintService连接成功...");
                mAgentWeb.getLoader().loadUrl("javascript:callJS(3)");   //通知网页打印服务已连接
                isPrintServiceConnected = true;
            } catch (RemoteException e) {
                DemoApplication.addCashierLog("PrintService连接出错", e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            printServiceAIDL = null;
            DemoApplication.addCashierLog("PrintService连接失败");
            mAgentWeb.getLoader().loadUrl("javascript:callJS(4)");   //通知网页打印服务已断开
            isPrintServiceConnected = false;
            //意外断开，1秒后尝试重新绑定，绑定失败则通知网页（延时交给 Handler，不阻塞主线程）
            mMsgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean rebinded = mContext.bindService(mIntentPrintService, printServiceConnection, Context.BIND_AUTO_CREATE);
                        if (!rebinded) {
                            mAgentWeb.getLoader().loadUrl("javascript:callJS(11, 3)");
                        }
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("onServiceDisconnected11 出错", e);
                    }
                }
            }, 1000L);
        }
    };

    /**
     * 绑定删除数据服务，获取 AIDL 接口
     */
    private final ServiceConnection deleteServiceConnection = new ServiceConnection() {
        //Activity 与 Service 绑定成功时的回调,在这里可以获取到代理对象
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deleteServiceAIDL = TransmitMessageInterface.Stub.asInterface(service);//获取服务的AIDL对象
            // The connected flag mirrors whether a proxy was obtained.
            isDeleteServiceConnected = !(deleteServiceAIDL == null);
            DemoApplication.addCashierLog("OutTimeService 已连接");
        }

        //Activity 与 Service 意外断开连接时会被调用 【正常断开是不会被调用的】
        @Override
        public void onServiceDisconnected(ComponentName name) {
            deleteServiceAIDL = null;
            DemoApplication.addCashierLog("OutTimeService连接失败");
            isDeleteServiceConnected = false;
            //意外断开，1秒后尝试重新绑定（不阻塞主线程）
            mMsgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only one rebind attempt is made, and its result is not checked or
                        // reported to the page.
                        mContext.bindService(mIntentDeleteService, deleteServiceConnection, Context.BIND_AUTO_CREATE);
                    } catch (Exception e) {
                        DemoApplication.addCashierLog("onServiceDisconnected22 出错", e);
                    }
                }
            }, 1000L);
        }
    };

    //注册 USB 广播接收者
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both the page notice and the service call are skipped until the print service
                // proxy exists. A plug event before that point is only logged. Attach sends
                // callJS(1) and status 1; detach sends callJS(2) and status 0.
                if (printServiceAIDL != null) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // USB设备接入时
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(1)");
                        DemoApplication.addCashierLog("USB设备已接入");
                        printServiceAIDL.sendUSBStatus(1);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // USB设备拔出时
                        mAgentWeb.getLoader().loadUrl("javascript:callJS(2)");
                        DemoApplication.addCashierLog("USB设备已拔出");
                        printServiceAIDL.sendUSBStatus(0);
                    } else {
                        DemoApplication.addCashierLog("receiver action: " + action);
                    }
                } else {
                    DemoApplication.addCashierLog("遇到了NULL!!!");
                }
            } catch (Exception e) {
                DemoApplication.addCashierLog("onReceive -> 出错2", e);
            }
        }
    };

    /**
     * Instance initializers run in source order, so this field must stay below mMsgHandler's
     * declaration or it would be given null.
     */
    private final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver(mMsgHandler);

    private void DestroyMainActivity(boolean isKill) {
        try {
            // The web view is destroyed first. The rest of the teardown shares one try, so an
            // exception stops every later step, but the restart below still runs.
            mAgentWeb.getWebLifeCycle().onDestroy();//销毁webview
            mAgentWeb.destroy();//销毁

            //解除绑定 Service 打印服务（已绑定但还没连上或意外断开的也要解绑）
            if (isPrintServiceBound) {
                unbindService(printServiceConnection);
                isPrintServiceBound = false;
                isPrintServiceConnected = false;
                DemoApplication.addCashierLog("Destroy::::打印服务结束");
            }
            //解除 Delete Service 删除数据服务
            if (isDeleteServiceBound) {
                unbindService(deleteServiceConnection);
                isDeleteServiceBound = false;
                isDeleteServiceConnected = false;
                DemoApplication.addCashierLog("Destroy::::自动删除服务结束");
            }
            //解除联迪钱箱服务
            if (isCashBoxBound) {
                unbindService(landiConnection);
                isCashBoxBound = false;
            }

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
                DemoApplication.addCashierLog("Destroy::::EventBus注销...");
            }

            if (mPresentation != null) {
                mPresentation.dismiss();
                mPresentation = null;
                DemoApplication.addCashierLog("Destroy::::副屏解除...");
            }
            if (mAclasScaler != null) {
                mAclasScaler.closeDevice();
                mAclasScaler = null;
                DemoApplication.addCashierLog("Destroy::::关闭称重机...");
            }
            if (mDownloadOfflineZip != null) {
                mDownloadOfflineZip.reset();
                DemoApplication.addCashierLog("Destroy::::关闭了离线安装助手...");
            }
            if (isReceiverRegistered) {
                mContext.unregisterReceiver(mUsbReceiver);
                mContext.unregisterReceiver(mNetworkChangeReceiver);
                isReceiverRegistered = false;
            }
            //清除 Handler 中所有的消息和回调
            mMsgHandler.removeCallbacksAndMessages(null);

            //清空 PING 线程
            if (mPingHostThread != null) {
                // The interrupt reaches the thread's sleep as InterruptedException, and both loops
                // return or break on it.
                mPingHostThread.interrupt();
                mPingHostThread = null;
            }

            //友盟退出统计
            MobclickAgent.onProfileSignOff();
        } catch (Exception e) {
            DemoApplication.addCashierLog("Destroy 出错了", e);
        }

        if (isKill) {
            DemoApplication.addCashierLog("准备重启了...");
            // NEW_TASK is added so the splash can start even though the current process is about
            // to be killed. The process then exits, and the splash rebuilds the app.
            Intent intent = new Intent(mContext, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    //如果是 Activity 以外的上下文调用，需要为启动的Activity设置 Intent.FLAG_ACTIVITY_NEW_TASK 标记位
            startActivity(intent);

            MobclickAgent.onKillProcess(this);
            // 杀掉进程
            android.os.Process.killProcess(MY_PID);
        }
    }

    private void downloadApk(String downloadUrl) {
        DemoApplication.addCashierLog("调用了 downloadApk..." + downloadUrl);
        ProgressDialog pgDialogBox = new ProgressDialog(mContext);
        // 设置下载进度框样式
        pgDialogBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pgDialogBox.setMessage("正在下载...");
        pgDialogBox.setCancelable(false);

        String fileSavePath = Utils.getSaveFilePath(downloadUrl);
        File file = new File(fileSavePath);
        // An old file at the target path is deleted first. If the delete fails, the download is
        // abandoned without a message to the user.
        if (file.exists()) {
            if (!file.delete()) {
                return;
            }
        }

        HTTPCaller.getInstance().downloadFile(downloadUrl, fileSavePath, null, new ProgressUIListener() {
            // 如果下载过程需要更新进度条等操作需要重写该方法
            @Override
            public void onUIProgressStart(long totalBytes) {
                // The total byte count is cast to int for the dialog's maximum and reused below
                // for the megabyte text.
                pgDialogBox.setMax((int) totalBytes);
                pgDialogBox.show();
                DemoApplication.addCashierLog("downloadApk...开始下载");
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                int max = pgDialogBox.getMax();
                // Bytes are divided by 1048576 to get megabytes with two decimals. Example:
                // 5242880 of 10485760 bytes shows "5.00 Mb / 10.00 Mb".
                String progressText = String.format(Locale.CHINA, "%.2f Mb / %.2f Mb", numBytes / 1048576.0, max / 1048576.0);
                pgDialogBox.setProgress((int) numBytes);
                pgDialogBox.setProgressNumberFormat(progressText);  //"a/b Mb"
                DemoApplication.addCashierLog("downloadApk...正在下载，进度 " + progressText);
            }

            @Override
            public void onUIProgressFinish() {
                pgDialogBox.setMessage("下载完成");
                pgDialogBox.dismiss();
                DemoApplication.addCashierLog("downloadApk...下载完成");
                // The installer is opened only after the download finishes. There is no failure
                // callback here.
                openAPK(fileSavePath);
            }
        });
    }

    private void openAPK(String fileSavePath) {
        DemoApplication.addCashierLog("调用了 openAPK..." + fileSavePath);
        File file = new File(fileSavePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;

        if (ANDROID_SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, "imsoftfoodie.foodie.c.fileprovider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        //在新任务中启动安装界面
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    //屏幕高度小于按 1366x720 比例算出的高度（再减10像素）时全屏显示
    private void trySetFullScreen() {
        Window thisWin = getWindow();
        WindowManager windowManager = thisWin.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Required height is width × 720 / 1366, truncated, minus 10. Example: width 1366 needs
        // 710, so height 700 goes fullscreen. Width 1920 needs 1001, so height 1080 keeps the
        // status bar.
        int baseHeight = (int) (metrics.widthPixels * 720.0 / 1366.0) - 10;
        if (metrics.heightPixels < baseHeight) {
            thisWin.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            thisWin.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void initWebView(int cashierVerType) {
        DemoApplication.addCashierLog("调用了 initWebView 哦...");

        // Whole days since the epoch in UTC, for example 172,800,000 ms gives 2. The value changes
        // at UTC midnight, so the page URL changes once a day and older cached copies are
        // bypassed.
        long dayStamp = Calendar.getInstance().getTimeInMillis() / 86400000L;  //按天变化，避免使用旧缓存
        String url;
        if (cashierVerType != 0) {
            url = "https://c2.pos-cashier.example/main/index_cx.html?ts=" + dayStamp;
        } else {
            url = "https://c.pos-cashier.example/main/index.html?ts=" + dayStamp;
        }

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The web view fills mFlContent, which stays hidden behind the splash background until
        // Handler case 9. Page load starts with go(url), before the JavaScript objects below are
        // added.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mFlContent, linearParams)
                .closeProgressBar()
                .setReceivedTitleCallback(mCallback)                    //网页 Title 更换时会触发回调
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                .createAgentWeb()
                .ready()
                .go(url);

        //注入 JS 接口对象
        mAgentWeb.getJsInterfaceHolder().addJavaObject("android", new AndroidInterface(mAgentWeb, this))
                .addJavaObject("sqlitedb", new SqliteHelper(this));

        DemoApplication.addCashierLog("调用了 initWebView 结束了哦！！！");
    }

    private String getFriendlySize(long fileSize) {
        // Values up to and including 1024 stay in bytes. Larger values use KB, MB or GB with two
        // decimals. Examples: 1024 gives "1024B", 1536 gives "1.50KB", 1048576 gives "1.00MB".
        if (fileSize <= 0) {
            return "0B";
        } else if (fileSize <= 1024) {
            return fileSize + "B";
        } else if (fileSize < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2fKB", fileSize / 1024.0D);
        } else if (fileSize < 1024 * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2fMB", fileSize / (1024.0D * 1024.0D));
        }
        return String.format(Locale.CHINA, "%.2fGB", fileSize / (1024.0D * 1024.0D * 1024.0D));
    }
}
