/*
 * Boots the app through Tinker's loader, then sets up a crash handler and a shared HTTP
 * configuration before publishing itself as a static singleton. Log calls go to both logcat and a
 * log4j logger, and one static switch silences both.
 */
package vc.foodie.zmsoft.cashier;

import android.util.Log;

import com.ansen.http.entity.HttpConfig;
import com.ansen.http.net.HTTPCaller;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import org.apache.log4j.Logger;

import vc.foodie.zmsoft.cashier.utils.CrashHandler;

public class DemoApplication extends TinkerApplication {

    protected static DemoApplication instance;

    private static final String TAG = "CashierLog";
    //收银日志：log4j写文件（LogUtils.configLog配置后），同时输出到logcat
    private static final Logger logger = Logger.getLogger("CashierLog");
    /**
     * Starts enabled and is checked on every addCashierLog call, so turning it off drops logs from
     * anywhere in the process.
     */
    private static boolean sLogging = true;                 //是否记录日志，页面可关闭

    public DemoApplication() {
        // Tinker creates FixApplicationLike by this class name, so renaming or moving that class
        // means changing this string.
        super(ShareConstants.TINKER_ENABLE_ALL,
                "vc.foodie.zmsoft.cashier.global.FixApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader",
                false);
    }

    public static DemoApplication getInstance() {
        return instance;
    }

    public static void addCashierLog(String text) {
        addCashierLog(text, null);
    }

    public static void addCashierLog(String text, Throwable e) {
        if (!sLogging) {
            return;
        }
        // String.valueOf turns a null text into "null" for logcat, while log4j receives the raw
        // text.
        Log.i(TAG, String.valueOf(text), e);
        logger.info(text, e);
    }

    //是否开启日志记录
    public static void enableCashierLogging(boolean val) {
        sLogging = val;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init();

        //网络框架的配置
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setAgent(true);
        httpConfig.setDebug(false);
        // The config goes to the HTTPCaller singleton, so it applies to any later caller that uses
        // that instance.
        HTTPCaller.getInstance().setHttpConfig(httpConfig);
        // instance is set only at the end of onCreate, so getInstance() returns null before then.
        instance = this;
    }
}
