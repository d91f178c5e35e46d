/*
 * Routes every uncaught exception in the process through one shared handler that logs it, appends
 * a report to a per-day text file under LogInfo on external storage, then passes the exception on
 * to the handler that was installed before. init must run before a crash so that the date and the
 * previous handler are set; the date is fixed when init runs, so every crash until the next init
 * goes into that day's file. getFileContent and getFile read these files back by date string and
 * refuse any path that resolves outside the log directory.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vc.foodie.zmsoft.cashier.DemoApplication;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误信息.
 *
 * 需要在Application中注册，为了让Crash时随时能够收集到错误信息
 */
@SuppressWarnings("unused")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultCrashHandler;
    //当天日期，用作日志名称
    private String todayDate;
    //日志的后缀
    private static final String FILE_NAME_SUFFIX = ".txt";
    //日志文件保存的路径
    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/LogInfo/";

    //CrashHandler实例
    private static final CrashHandler crashHandler = new CrashHandler();

    /**
     * 获取CrashHandler实例
     */
    public static CrashHandler getInstance() {
        // The single instance is created when the class loads, so every caller shares the same
        // date and saved previous handler.
        return crashHandler;
    }

    public void init() {
        long timestamp = System.currentTimeMillis();
        todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(timestamp));
        //获取系统默认的UncaughtException处理器
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The error is logged and written to the day's crash file before handing off, because the
        // previous handler may end the process.
        DemoApplication.addCashierLog("遇到了全局错误，出错信息",throwable);
        dumpExceptionToSDCard(throwable);
        // Null when no handler was installed before init; then handling stops once the report is
        // written.
        if (defaultCrashHandler != null) {
            defaultCrashHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Each report appended is the date line, one OS version line, a blank line and the full stack
     * trace; write failures are only logged, not rethrown, so the crash path goes on to the
     * previous handler.
     */
    private void dumpExceptionToSDCard(Throwable ex) {
        //如果SD卡不存在或无法使用，则无法把异常信息写入SD卡
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            DemoApplication.addCashierLog("SD卡出错");
            return;
        }
        File dir = new File(PATH);
        //如果创建目录失败
        if (!dir.exists() && !dir.mkdirs())
        {
            DemoApplication.addCashierLog("创建目录超级失败哦！");
            return;
        }
        //以当天日期创建log文件名称
        File file = new File(PATH + todayDate + FILE_NAME_SUFFIX);
        try {
            PrintWriter pw;
            //如果源文件不存在的话
            if (!file.exists()) {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            } else {
                // Appending lets several crashes on the same day stack up in one file.
                pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            }
            //写入日期
            pw.println(todayDate);
            dumpPhoneInfo(pw);
            pw.println();
            //打印错误栈
            ex.printStackTrace(pw);
            // Closing flushes the buffered writer; without it the report could stay in memory when
            // the process ends.
            pw.close();
        } catch (Exception e) {
            DemoApplication.addCashierLog("记录Crash信息出错", e);
        }
    }

    /**
     * 把错误文件的全部内容读取出来
     *
     * @param filePath 日志日期
     * @return 错误文件的全部内容
     */
    public String getFileContent(String filePath) {
        // filePath is only the date part, so it must match the yyyy-MM-dd names the crash dump
        // writes, plus '.txt'.
        String fileName = PATH + filePath + FILE_NAME_SUFFIX;
        File catchFile = new File(fileName);
        StringBuilder stringBuffer = new StringBuilder();
        // Checked before any existence test, so a name such as '../x' that resolves outside
        // LogInfo returns an empty string without touching the file.
        if (!isInLogDir(catchFile)) {
            DemoApplication.addCashierLog("The File is outside the log directory: " + fileName);
            return stringBuffer.toString();
        }
        //如果文件存在
        if (catchFile.exists()) {
            //如果只是一个目录
            if (catchFile.isDirectory()) {
                DemoApplication.addCashierLog(fileName + " is a directory , it is not a file!!!");
            } else {
                //实例化文件输入流，读完或出错时都会关闭
                try (InputStream fis = new FileInputStream(catchFile)) {
                    InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    // readLine drops line endings and each line gets '\n', so CRLF content comes
                    // back with LF only and non-empty results end in a newline.
                    while ((line = br.readLine()) != null) {
                        stringBuffer.append(line);
                        stringBuffer.append('\n');
                    }
                } catch (Exception e) {
                    DemoApplication.addCashierLog("出错了哦", e);
                }
            }
        } else
        {
            //文件不存在
            DemoApplication.addCashierLog("The File doesn't not exist: " + fileName);
        }
        // The empty string stands for a missing file, a directory, an outside path or a read error
        // alike, so callers can't tell these from an empty log.
        return stringBuffer.toString();
    }

    /**
     * 获取错误文件的地址
     *
     * @param filePath 日志日期
     * @return 错误文件的地址
     */
    public String getFile(String filePath) {
        String fileName = PATH + filePath + FILE_NAME_SUFFIX;
        File catchFile = new File(fileName);
        if (!isInLogDir(catchFile)) {
            DemoApplication.addCashierLog("文件不在日志目录内：" + fileName);
            return null;
        }
        //如果文件存在
        if (catchFile.exists()) {
            //如果只是一个目录
            if (!catchFile.isDirectory()) {
                return catchFile.getAbsolutePath();
            } else {
                DemoApplication.addCashierLog(fileName + " 是目录不是TXT文件。");
            }
        } else {
            DemoApplication.addCashierLog("文件不存在：" + fileName);
        }
        // Null covers an outside path, a missing file and a directory; only a real file yields its
        // absolute path.
        return null;
    }

    /**
     * 文件是否位于日志目录内
     */
    private static boolean isInLogDir(File file) {
        try {
            // Canonical paths resolve '..' and symbolic links before comparing; the trailing
            // separator stops a sibling such as LogInfoOld from matching the LogInfo prefix, and
            // an IOException counts as outside.
            String base = new File(PATH).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 写入系统版本信息
     */
    private void dumpPhoneInfo(PrintWriter printWriter) {
        //Android版本号
        printWriter.print("OS Version:");
        // Written as release, underscore, API level, e.g. 'OS Version:9_28'.
        printWriter.print(Build.VERSION.RELEASE);
        printWriter.print("_");
        printWriter.println(Build.VERSION.SDK_INT);
    }
}
