/*
 * Runs the launch screen: it checks the network, then either forwards to MainActivity or, on the
 * first networked launch, drives QbSdk's X5 kernel setup while showing download progress and a
 * 60-second countdown. SDK callbacks and a one-second Timer never touch views themselves; they set
 * fields and post codes to handlerUpdate, whose switch updates the views and chooses between
 * moving on, showing an error, or restarting the process. Two preference flags, notFirstInstalled
 * and isInitSuccess, carry the outcome to the next launch, so later starts skip the setup. Every
 * path to MainActivity goes through gotoMainActivity's one-second delay.
 */
package vc.foodie.zmsoft.cashier;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.utdid2.android.utils.NetworkUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.umeng.analytics.MobclickAgent;

import imsoftfoodie.foodie.c.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import vc.foodie.zmsoft.cashier.offline.OfflineHelper;
import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;
import vc.foodie.zmsoft.cashier.weight.MyProgress;

public class SplashActivity extends FragmentActivity implements View.OnClickListener{

    /**
     * Message codes for handlerUpdate: a progress or finish report, a kernel failure, one timer
     * tick, and kernel ready.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int UPDATE_FAILED = 2;
    private static final int UPDATE_SECONDS = 3;
    private static final int UPDATE_SUCCESS = 4;


    private RelativeLayout ll_splash;
    private RelativeLayout rl_pginfo;
    private MyProgress pg_seekbar;
    private TextView tv_percent,tv_seconds,tv_restart;
    private Button btn_switch;
    /**
     * Code from onDownloadFinish: 0 means none reported yet, 100 is treated as finished, 110 picks
     * the install-failed text in UPDATE_FAILED, and any other nonzero value is shown as a download
     * error.
     */
    private int downloadFinishProgress = 0;
    /**
     * Counts timer ticks since the first-install path started; each UPDATE_SECONDS message reads
     * it and then adds one.
     */
    private int downloadSencods = 0;
    /**
     * Latest percent from onDownloadProgress; once it is above 0 the next tick stops the
     * countdown.
     */
    private int nowProgressIndex = 0;
    private int textMarginBottom = 0;
    private boolean isViewInitFinished = false;

    // 超时计时器，当超时后会强制关闭App重新执行
    private final Timer timeoutTimer = new Timer();
    /**
     * Created on the activity's main thread, so messages are handled there; the Timer thread and
     * SDK callbacks post here so that all view changes happen on the UI thread.
     */
    private final Handler handlerUpdate = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Ticks arrive once per second starting at 0: counts 0 to 59 show 60 minus the
                // count (60 down to 1) as remaining seconds, counts 60 to 62 show the failed text,
                // and the tick that reads 63 restarts the app.
                case UPDATE_SECONDS:

                    // 如果下载有进展
                    if(nowProgressIndex > 0){
                        // Cancelling stops further ticks, so the restart deadline no longer
                        // applies once any progress has arrived.
                        timeoutTimer.cancel();
                        tv_seconds.setText(R.string.splash_x5_download_ing);
                    }
                    // 如果下载了超出60秒
                    else if(downloadSencods >= 63){ // 多给3秒钟的时间
                        timeoutTimer.cancel();
                        restartApp();
                    }
                    else if(downloadSencods >= 60) {
                        DemoApplication.addCashierLog("开启【欺骗模式】...");
                        rl_pginfo.setVisibility(View.GONE);
                        btn_switch.setVisibility(View.GONE);
                        tv_restart.setVisibility(View.VISIBLE);
                        tv_restart.setText(R.string.splash_x5_download_failed);
                    }
                    else{
                        tv_seconds.setText(getResources().getString(R.string.splash_x5_remaining_seconds, 60-downloadSencods));
                    }

                    downloadSencods++;
                    break;
                case UPDATE_PROGRESS:
                    // Progress and finish reports share this code, so the branch is chosen by
                    // downloadFinishProgress, which stays 0 until a finish code arrives.
                    if(downloadFinishProgress == 100){
                        DemoApplication.addCashierLog("下载完成啦哦 = 100");

                        nowProgressIndex = 100; // 百分比强行加载到最后一步
                        pg_seekbar.updateProgress(nowProgressIndex);
                        tv_percent.setText(R.string.splash_x5_hundred_percent);
                        tv_seconds.setText(R.string.splash_x5_install_ing);

                    }
                    else if(downloadFinishProgress != 0){
                        DemoApplication.addCashierLog("下载进度: "+nowProgressIndex + ", 安装出现的问题: "+downloadFinishProgress);
                        pg_seekbar.updateProgress(nowProgressIndex);
                        tv_percent.setText(getResources().getString(R.string.splash_x5_download_error, downloadFinishProgress));
                        // If the timer is still ticking, 56 leaves seven ticks (56 to 62) before
                        // the tick that reads 63 restarts the app.
                        downloadSencods = 56; // 别让计时器动了，就让他10秒内重启吧
                    }
                    else{
                        DemoApplication.addCashierLog("下载进度: "+nowProgressIndex);
                        pg_seekbar.updateProgress(nowProgressIndex);
                        tv_percent.setText(getResources().getString(R.string.splash_x5_download_progress, nowProgressIndex));
                    }
                    break;
                case UPDATE_FAILED: // 内核安装失败
                    rl_pginfo.setVisibility(View.GONE);
                    btn_switch.setVisibility(View.GONE);
                    tv_restart.setVisibility(View.VISIBLE);
                    // Only the 110 finish code leaves the user on the install-failed text; every
                    // other case, including a stored failure from an earlier launch where the code
                    // is still 0, continues to MainActivity.
                    if(downloadFinishProgress == 110){
                        DemoApplication.addCashierLog("X5内核安装失败,请重启APP...");
                        tv_restart.setText(R.string.splash_x5_install_failed);
                    }
                    else{
                        DemoApplication.addCashierLog("X5内核初始化失败!!!");
                        tv_restart.setText(R.string.splash_x5_initing_system);
                        gotoMainActivity();
                    }
                    break;
                case UPDATE_SUCCESS:
                    DemoApplication.addCashierLog("准备跳转到Main，处理进度: "+nowProgressIndex + ", 内核安装情况: " + isViewInitFinished);
                    pg_seekbar.updateProgress(100);
                    tv_percent.setText(R.string.splash_x5_hundred_percent);
                    tv_seconds.setText(R.string.splash_x5_install_ing);
                    gotoMainActivity();

                    break;
            }
            return false;
        }
    });

    /**
     * The 1.0-to-1.0 alpha animation changes nothing visible and serves as a one-second delay; the
     * jump to MainActivity happens in its end callback.
     */
    private void gotoMainActivity(){

        // 启动之前，先等待1秒，之后再跳转
        AlphaAnimation animation = new AlphaAnimation(1.0f,1.0f);
        animation.setDuration(1000);
        ll_splash.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                DemoApplication.addCashierLog("调用了 onAnimationEnd，正在跳转到主页...");
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("textTipsMarginBottom", textMarginBottom);
                startActivity(intent);
                // finish takes the splash off the back stack, and overridePendingTransition is
                // called right after startActivity and finish so the custom enter and exit
                // animations apply to this switch.
                finish();
                overridePendingTransition(R.anim.light_to_dark,R.anim.dark_to_light);
            }
        });

    }


    /**
     * Calls onDestroy directly first so the timer is cancelled and the download listener cleared,
     * then starts a fresh SplashActivity in a new task and tells the analytics agent before
     * killing the current process.
     */
    private void restartApp()
    {
        onDestroy();

        // 重新启动SplashActivity
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // 杀死当前App
        DemoApplication.addCashierLog("调用 restartApp 函数 Cashier App 重启了.....");
        MobclickAgent.onKillProcess(this);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 把提示文字的底部边距设为屏幕高度的1/3
     */
    private void trySetMarginBottom(){
        WindowManager wm = this.getWindow().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);


        // The cast requires tv_restart's parent to be a RelativeLayout, or it throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tv_restart.getLayoutParams();


        // Example: a 1920-pixel-tall screen gives 1920 * 480 / 1440 = 640, one third of the
        // height; integer division rounds down.
        layoutParams.bottomMargin = metrics.heightPixels * 480 / 1440;
        tv_restart.setLayoutParams(layoutParams);
        // Kept so gotoMainActivity can pass it to MainActivity as the textTipsMarginBottom extra.
        textMarginBottom = layoutParams.bottomMargin;
        DemoApplication.addCashierLog("textMarginBottom = "+layoutParams.bottomMargin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ll_splash = findViewById(R.id.ll_splash);
        rl_pginfo = findViewById(R.id.rl_progress_info);
        pg_seekbar = findViewById(R.id.my_progress);
        tv_percent = findViewById(R.id.tv_percent);
        tv_seconds = findViewById(R.id.tv_seconds);
        tv_restart = findViewById(R.id.tv_restart);
        btn_switch = findViewById(R.id.btn_switch);
        //启动页面背景默认不用改变，版本类型不为0时使用另一张背景图
        if(OfflineHelper.getCashierVersionType() != 0){
            ll_splash.setBackgroundResource(R.drawable.splash_cx);
        }

        DemoApplication.addCashierLog("正在运行 onCreate()，安卓API版本: " + Build.VERSION.SDK_INT);
        // Runs before any branch so the margin is ready on every path that reaches
        // gotoMainActivity.
        trySetMarginBottom();

        //首先判断手机网络是否可用如果可用再进行x5标签的初始化工作。
        if (!NetworkUtils.isConnectInternet(this)) {

            // 如果打开启离线模式，直接跳过无网络的这一环节.

            if(OfflineHelper.checkOfflineMode()){
                DemoApplication.addCashierLog("无网络可用，正在切换到离线模式...");
                tv_restart.setText(R.string.splash_x5_start_offlinemode);
                gotoMainActivity();
            }
            else{
                DemoApplication.addCashierLog("无网络可用，请检查网络...");
                tv_restart.setText(R.string.splash_x5_check_network);
            }

            // Without network and without offline mode the screen stays on the check-network text,
            // since nothing here retries.
            return;
        }


        // 首先检查是否第一次安装APP
        boolean notFirstInstalled = SharePreferencesUtils.getBoolean("notFirstInstalled");
        // 如果X5内核安装失败，则无论是什么情况，出什么问题，直接返回UPDATE_FAILED
        isViewInitFinished = SharePreferencesUtils.getBoolean("isInitSuccess");
        DemoApplication.addCashierLog("是否第一次安装: notFirstInstalled:"+notFirstInstalled+", viewInitFinished:"+isViewInitFinished);

        // Later launches skip the download: a stored X5 success goes straight on, and a stored
        // failure goes through UPDATE_FAILED, which, with downloadFinishProgress still 0, shows
        // the initializing text and then continues to MainActivity.
        if(notFirstInstalled){
            if(isViewInitFinished) {
                gotoMainActivity();
            }
            else {
                handlerUpdate.sendEmptyMessage(UPDATE_FAILED);
            }
        }
        else{
            // 记录已经安装过
            SharePreferencesUtils.putBoolean("notFirstInstalled", true);
            // The flag is already written before setup starts, so a restart midway makes the next
            // launch take the later-launch path with whatever isInitSuccess holds.
            rl_pginfo.setVisibility(View.VISIBLE);
            btn_switch.setVisibility(View.VISIBLE);
            tv_restart.setVisibility(View.GONE);
            // The switch button is only shown and wired on this first-install path.
            btn_switch.setOnClickListener(this);
            // 执行超时计时，超时后重启Cashier App
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handlerUpdate.sendEmptyMessage(UPDATE_SECONDS); // 每秒执行一次
                }
            }, 0, 1000);

            QbSdk.setDownloadWithoutWifi(true); // 即使是用数据网络，依然下载

            /*
             * 在调用TBS初始化、创建WebView之前进行如下配置
             */
            DemoApplication.addCashierLog("QbSdk 准备初始化X5内核...");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(map);

            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback(){
                @Override
                public void onCoreInitFinished() {
                    DemoApplication.addCashierLog("正在调用onCoreInitFinished");
                }
                @Override
                public void onViewInitFinished(boolean isX5Core) {
                    //x5內核初始化完成的时候会调用此方法

                    DemoApplication.addCashierLog("X5内核初始化完成onViewInitFinished(): "+isX5Core);
                    // Persisting the result lets later launches decide without initializing again;
                    // a false result goes to UPDATE_FAILED, which continues to MainActivity unless
                    // a 110 finish code was recorded.
                    SharePreferencesUtils.putBoolean("isInitSuccess", isX5Core);
                    isViewInitFinished = isX5Core;

                    if(isX5Core){
                        handlerUpdate.sendEmptyMessage(UPDATE_SUCCESS);
                    }
                    else{
                        handlerUpdate.sendEmptyMessage(UPDATE_FAILED);
                    }
                }
            });


            //下载进度监听
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {
                    DemoApplication.addCashierLog("X5内核下载完成 onDownloadFinish: "+i);
                    // The code is stored before posting so the UPDATE_PROGRESS case can branch on
                    // it when the message is handled.
                    downloadFinishProgress = i;
                    handlerUpdate.sendEmptyMessage(UPDATE_PROGRESS);
                }

                @Override
                public void onInstallFinish(int i) {
                    DemoApplication.addCashierLog("X5内核安装完成 onInstallFinish: "+i);
                }

                @Override
                public void onDownloadProgress(int i) {
                    DemoApplication.addCashierLog("下载进度 onDownloadProgress: "+i);
                    // Written on the SDK's callback and read on the UI thread when the posted
                    // message is handled.
                    nowProgressIndex = i;
                    handlerUpdate.sendEmptyMessage(UPDATE_PROGRESS);
                }
            });

            DemoApplication.addCashierLog("QbSdk 初始化代码运行至此...");
        }

    }


    @Override
    public void onStart(){
        super.onStart();
        DemoApplication.addCashierLog("调用了 onStart()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel stops future ticks and purge drops cancelled tasks; a cancelled Timer cannot be
        // scheduled again, and the field is final, so another countdown needs a new activity
        // instance.
        timeoutTimer.cancel();
        timeoutTimer.purge();
        // 下载进度监听只为这个页面服务，页面销毁后不再接收
        QbSdk.setTbsListener(null);

        DemoApplication.addCashierLog("调用了 onDestroy()");
    }

    @Override
    public void onClick(View v) {
        // Clearing isInitSuccess before restarting means the next launch, already past first
        // install, takes the UPDATE_FAILED path and continues to MainActivity without kernel
        // setup.
        if(v.getId() == R.id.btn_switch){
            Toast.makeText(this, "正在准备...", Toast.LENGTH_LONG).show();
            SharePreferencesUtils.putBoolean("isInitSuccess", false);
            DemoApplication.addCashierLog("点击了 btn switch 按钮，正在准备...");
            restartApp();
        }
    }
}
