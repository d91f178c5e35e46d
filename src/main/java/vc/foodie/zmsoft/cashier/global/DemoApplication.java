package vc.foodie.zmsoft.cashier.global;

import com.ansen.http.entity.HttpConfig;
import com.ansen.http.net.HTTPCaller;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import vc.foodie.zmsoft.cashier.utils.CrashHandler;

public class DemoApplication extends TinkerApplication {

    protected static DemoApplication instance;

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


    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init();

        //网络框架的配置
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setAgent(true);
        httpConfig.setDebug(false);
        HTTPCaller.getInstance().setHttpConfig(httpConfig);
        // instance is set only at the end of onCreate, so getInstance() returns null before then.
        instance = this;
    }
}
