package vc.foodie.zmsoft.cashier.utils;

import android.content.Context;
import android.os.Environment;

/**
 * 工具类的集合 */
public class Utils {

    /**
     * 获取ＡＰＰ的版本Code号码
     */
    public static int getVersionCode(Context ctx) {
        // 0 is returned when the package lookup fails.
        int version = 0;
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取文件保存路径
     * @param packageUrl 下载地址
     * @return /Download/ + 最后一个/与?之间的原名
     */
    public static String getSaveFilePath(String packageUrl) {
        // "a/b/app.apk?v=2" gives "app.apk". Without '?', the name runs to the end of the string;
        // a '/' inside the query does not count.
        int indexEnd = packageUrl.indexOf("?");
        if (indexEnd < 0) {
            indexEnd = packageUrl.length();
        }
        int indexStart = packageUrl.lastIndexOf("/", indexEnd) + 1;

        String saveApkName = packageUrl.substring(indexStart, indexEnd);
        String apkSavePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        return apkSavePath + saveApkName;
    }
}
