/*
 * Static helpers for the offline setup: a presence check for the PHP, lighttpd and MySQL binaries
 * and configs named in Constants, a chmod through android.os.FileUtils.setPermissions reached by
 * reflection, and a download path built from a URL.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import vc.foodie.zmsoft.cashier.offline.Constants;

/**
 * 外层建议捕获异常
 */
public class FileUtils {
    /**
     * 脚本文件检查，检查相应目录下是否存在
     */
    public static boolean checkIfExecutableExists() {
        // Because of &&, once a path is missing the later exists() calls are skipped; the result
        // is true only when all six exist.
        boolean toReturn = true;

        File php = new File(Constants.PHP);
        toReturn = toReturn && php.exists();

        File php_ini = new File(Constants.PHP_INI);
        toReturn = toReturn && php_ini.exists();

        File lighttpd = new File(Constants.LIGHTTPD);
        toReturn = toReturn && lighttpd.exists();

        File lighttpd_conf = new File(Constants.LIGHTTPD_CONF);
        toReturn = toReturn && lighttpd_conf.exists();

        File mysqld = new File(Constants.MYSQL);
        toReturn = toReturn && mysqld.exists();

        File my_cnf = new File(Constants.MYSQL_MY_CNF);
        toReturn = toReturn && my_cnf.exists();

        return toReturn;
    }

    /**
     * 通过反射调用android.os.FileUtils.setPermissions修改文件权限
     *
     * @param f    文件路径
     * @param mod  权限值
     */
    public static int chmod(final File f, final int mod) throws Exception {
        try {
            Class<?> fileUtils = Class.forName("android.os.FileUtils");
            Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
            // The mode is a plain int, e.g. octal 0755 is 493; -1 is passed for both owner ids,
            // and any reflection failure reaches the caller.
            return (Integer) setPermissions.invoke(null, f.getAbsolutePath(), mod, -1, -1);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 获得文件保存路径
     *
     * @param packageUrl 下载地址
     * @return /Download/ + 地址中最后一个/之后的文件名
     */
    public static String getSaveFilePath(String packageUrl) {
        // Keeps everything after the last '/', query included: 'h/a.apk?v=2' gives 'a.apk?v=2';
        // with no '/' the whole string is used, and a trailing '/' leaves an empty name.
        String saveApkName = packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length());
        String apkSavePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        return apkSavePath + saveApkName;
    }
}
