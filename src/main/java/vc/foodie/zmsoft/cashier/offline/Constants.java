/*
 * Fixed names and paths for offline mode: the local database name and its schema version, folders
 * for offline JSON data and web files, and the executables and config files for MySQL, lighttpd
 * and PHP. Every path is built on PATH, so changing PATH moves all of them.
 */
package vc.foodie.zmsoft.cashier.offline;

public class Constants {
    /**
     * Schema version of the cashier database; raising it signals a schema change.
     */
    public static final int CASHIER_DB_VERSION = 40;
    public static final String CASHIER_DB_NAME = "cashier_yhofoodie_db";

    public static final String PATH = "/data/data/imsoftfoodie.foodie.c";
    public static final String OFFLINE_DATA_PATH = PATH + "/files/offline_json_data";
    public static final String OFFLINE_WEB_PATH = PATH + "/files/offline_web_files";
    public static final String OFFLINE_WEB_INDEX = PATH + "/files/offline_web_files/index.html";

    public static final String MYSQL_MY_CNF = PATH + "/mysql/my.cnf";
    public static final String LIGHTTPD_CONF = PATH + "/lighttpd/lighttpd.conf";
    public static final String MYSQL = PATH + "/mysql/mysqld";
    public static final String LIGHTTPD = PATH + "/lighttpd/lighttpd";
    public static final String PHP = PATH + "/php/php";
    public static final String PHP_INI = PATH + "/php/php.ini";
}
