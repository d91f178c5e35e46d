/*
 * Sets up log4j output once through LogConfig, sending entries of all levels to a dated file under
 * LogInfo, and uploads a chosen day's log file to a URL. configLog must run before logging reaches
 * the file; the file name is fixed when the class loads.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;

/**
 * 第三方Log工具类 */
@SuppressWarnings("unused")
public class LogUtils {
    private static final String DEFAULT_LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/LogInfo/";
    private static final String APP_NAME = "YhoCashierAPP";
    /**
     * Must stay below DEFAULT_LOG_DIR: setFilePath reads it during static initialisation, and in
     * the other order it would still be null, giving a path starting with 'null'.
     */
    private static final String LOG_FILE_PATH = setFilePath();
    /**
     * Each entry reads '[yyyy-MM-dd HH:mm:ss]:message' followed by a line break.
     */
    private static final String LOG_FILE_PATTERN = "[%-d{yyyy-MM-dd HH:mm:ss}]:%m%n";
    private static final Level LOG_LEVEL_PRODUCE = Level.ALL;
    private static final Level LOG_LEVEL_RELEASE = Level.INFO;
    private static boolean isConfiged = false;

    /**
     * 配置
     */
    public static void configLog() {
        // Repeat calls return early; the flag is set only after configure returns, so a failed
        // configure is tried again on the next call.
        if (isConfiged) {
            return;
        }
        LogConfig logConfig = new LogConfig();
        setLogToProduce(logConfig);
        logConfig.setLogFileName(LOG_FILE_PATH);
        logConfig.setLevel("org.apache", Level.TRACE);
        logConfig.setFilePattern(LOG_FILE_PATTERN);
        logConfig.setLogCatPattern(LOG_FILE_PATTERN);
        // 5 * 1024 * 1024 = 5,242,880 bytes per file; immediate flush writes each entry at once so
        // it is on disk before a crash.
        logConfig.setMaxFileSize(1024 * 1024 * 5);
        logConfig.setImmediateFlush(true);
        logConfig.configure();
        isConfiged = true;
    }

    /**
     * 设置生产模式
     */
    private static void setLogToProduce(LogConfig logConfig) {
        logConfig.setRootLevel(LOG_LEVEL_PRODUCE);
    }

    /**
     * 设置发布模式
     */
    private static void setLogToRelease(LogConfig logConfig) {
        logConfig.setRootLevel(LOG_LEVEL_RELEASE);
    }

    /**
     * sd卡是否可用
     */
    private static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 文件是否位于日志目录内
     */
    private static boolean isInLogDir(File file) throws IOException {
        String base = new File(DEFAULT_LOG_DIR).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * @return 日志以当前日期为名称
     */
    public static String setFilePath() {
        long timestamp = System.currentTimeMillis();
        // No locale is given, so the date uses the device default; the '.Cashier.txt' suffix keeps
        // these names apart from the crash handler's plain '.txt' files in the same directory.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp));
        return DEFAULT_LOG_DIR + today + ".Cashier.txt";
    }

    /**
     * 上传收银app某一天的日志文件
     *
     * @param logdate 哪一天日志
     * @param posturl 上传地址
     * @return 日志文件路径
     */
    public static String saveAppLogcatInfo(String logdate, String posturl) throws IOException {
            // logdate must match the yyyy-MM-dd part that setFilePath creates.
            String logcatInfo = DEFAULT_LOG_DIR + logdate + ".Cashier.txt";
            File logcatFile = new File(logcatInfo);
        // Canonical comparison rejects logdate values with '..' that leave LogInfo; the separator
        // suffix keeps a sibling directory with the same prefix from passing.
        if (!isInLogDir(logcatFile)) {
            throw new IOException("Log file is outside the log directory: " + logcatInfo);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("cashier_app_logcat_content",logcatFile);
        // The post runs asynchronously and the callbacks only call super, so success or failure is
        // never reported back; the returned path means only that the upload was started.
        client.post(posturl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(final String s) {
                super.onSuccess(s);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
            }
        });
        return logcatInfo;
    }
}
