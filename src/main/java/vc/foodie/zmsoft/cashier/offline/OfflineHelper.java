/*
 * Converts Android database cursors into JSON or plain string values, maps file extensions to
 * content types, and manages the settings and cached data that the cashier's offline mode relies
 * on. Settings are stored as separate keys in shared preferences through SharePreferencesUtils,
 * and the check and getter methods read them back one at a time, so updateOfflineSettings changes
 * what checkOfflineMode, getOfflineModeType and getSyncDateTimes return afterwards. Three cached
 * JSON documents are kept as UTF-8 files under Constants.OFFLINE_DATA_PATH, and the public read,
 * save, timestamp and clear methods all resolve their names against that one directory. A sync
 * window takes two steps: getSyncDateTimes turns the stored range text into seconds of the day,
 * and checkSyncTimeSpan then tests the current time against those bounds. Every member is static
 * and the class has no fields.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;

public class OfflineHelper {

    /**
     * Builds one JSONObject per row, keyed by column name, and returns them in cursor order; a
     * null or empty cursor yields an empty array. The cursor is moved to its first row and walked
     * past the last, so the caller's position is lost, and the cursor is left open for the caller
     * to close. A NULL column is written as an empty string, so it cannot be told apart from
     * stored empty text.
     */
    public static JSONArray dataTable2JsonArray(Cursor cursor) throws JSONException {
        JSONArray array = new JSONArray();
        // getCount is checked before moving, so an empty cursor never reaches moveToFirst and the
        // loop never runs.
        if(cursor != null && cursor.getCount() != 0) {
            String[] field_list = cursor.getColumnNames();
            int field_num = field_list.length;
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                JSONObject json = new JSONObject();
                for (int fi = 0; fi < field_num; fi++) {
                    // The type is read for each cell rather than once per column, because SQLite
                    // lets one column hold different storage types in different rows; a column
                    // holding 5 in one row and "5" in the next gives a number and then a string.
                    switch (cursor.getType(fi)) {
                        case Cursor.FIELD_TYPE_NULL:
                            json.put(field_list[fi], "");
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers are read as long, so a value beyond the int range, such as
                            // 3000000000, keeps its value.
                            json.put(field_list[fi], cursor.getLong(fi));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            // Real values are read as double, so 12.34 comes back as 12.34.
                            json.put(field_list[fi], cursor.getDouble(fi));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            json.put(field_list[fi], cursor.getString(fi));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // A blob becomes the array of its bytes, as in the value lists below.
                            json.put(field_list[fi], new JSONArray(cursor.getBlob(fi)));
                            break;
                        // Reached only for a type code outside the five handled above; the cell is
                        // then read as text.
                        default:
                            json.put(field_list[fi], cursor.getString(fi));
                            break;
                    }
                }
                // Two columns with the same name share one key, so the later column's value
                // replaces the earlier one in that row's object.
                array.put(json);
                cursor.moveToNext();
            }
        }
        return array;
    }

    /**
     * Returns only the first row as one JSONObject keyed by column name, using the same type
     * mapping as dataTable2JsonArray, and ignores any further rows. A null or empty cursor gives
     * an empty object, and the cursor is left open on its first row.
     */
    public static JSONObject dataRow2JsonObject(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        if(cursor != null && cursor.getCount() != 0) {
            String[] field_list = cursor.getColumnNames();
            int field_num = field_list.length;
            cursor.moveToFirst();
            for (int fi = 0; fi < field_num; fi++) {
                switch (cursor.getType(fi)) {
                    case Cursor.FIELD_TYPE_NULL:
                        json.put(field_list[fi], "");
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        json.put(field_list[fi], cursor.getLong(fi));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        json.put(field_list[fi], cursor.getDouble(fi));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        json.put(field_list[fi], cursor.getString(fi));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        json.put(field_list[fi], new JSONArray(cursor.getBlob(fi)));
                        break;
                    default:
                        json.put(field_list[fi], cursor.getString(fi));
                        break;
                }
            }
        }
        return json;
    }

    /**
     * Collects the first column of every row as text, one array entry per row in cursor order, and
     * ignores all other columns. A null or empty cursor gives a zero-length array, never null.
     */
    public static String[] dataField2ValueList(Cursor cursor) {
        String[] values;
        if(cursor != null && cursor.getCount() != 0) {
            // The array is sized from getCount up front and i advances once per row, so it ends
            // exactly full; three rows fill indexes 0, 1 and 2.
            values = new String[cursor.getCount()];
            int i = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                switch (cursor.getType(0)) {
                    case Cursor.FIELD_TYPE_NULL:
                        // A NULL here becomes a two-character string of double quotes, not the
                        // empty string that dataField2ValueString returns for the same value.
                        values[i] = "\"\"";
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        values[i] = String.valueOf(cursor.getLong(0));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        // String.valueOf on a double gives forms such as "12.5" and switches to
                        // exponent notation for large or tiny values, for example "1.0E10".
                        values[i] = String.valueOf(cursor.getDouble(0));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values[i] = cursor.getString(0);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        // Arrays.toString renders the blob as a bracketed list of signed bytes;
                        // bytes 1, 2 and 255 give "[1, 2, -1]".
                        values[i] = Arrays.toString(cursor.getBlob(0));
                        break;
                    default:
                        values[i] = cursor.getString(0);
                        break;
                }
                i++;
                cursor.moveToNext();
            }
        } else {
            values = new String[0];
        }
        return values;
    }

    /**
     * Reads a single scalar, the first column of the first row, as text, using the same
     * conversions as dataField2ValueList. A null cursor, an empty cursor and a NULL value all give
     * the empty string, so callers cannot tell them apart.
     */
    public static String dataField2ValueString(Cursor cursor) {
        if(cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            switch (cursor.getType(0)) {
                case Cursor.FIELD_TYPE_NULL:
                    // Breaking out of the switch falls through to the empty-string return below.
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    return String.valueOf(cursor.getLong(0));
                case Cursor.FIELD_TYPE_FLOAT:
                    return String.valueOf(cursor.getDouble(0));
                case Cursor.FIELD_TYPE_STRING:
                    return cursor.getString(0);
                case Cursor.FIELD_TYPE_BLOB:
                    return Arrays.toString(cursor.getBlob(0));
                default:
                    return cursor.getString(0);
            }
        }
        return "";
    }

    /**
     * Picks a content type from the text after the last dot of the path, with the dot included. An
     * unknown extension, a null or empty path, or a path with no dot gives
     * application/octet-stream.
     */
    public static String getContentTypeFromPath(String file_path) {
        if(file_path == null || file_path.isEmpty()) {
            return "application/octet-stream";
        }
        String file_type = "application/octet-stream";
        // The last dot anywhere in the path is used, so a dot in a directory name can be picked
        // up: for "/a.b/readme" the extension becomes ".b/readme", which matches no case.
        int dot_pos = file_path.lastIndexOf('.');
        if(dot_pos < 0) {
            return "application/octet-stream";
        }
        // The extension keeps its leading dot and its letter case, so "photo.JPG" gives ".JPG".
        String file_ext = file_path.substring(dot_pos);
        // A switch on a String compares with equals, so matching is exact and case-sensitive:
        // ".jpg" maps to image/jpeg, but ".JPG" falls to the default, and ".IVF" is listed only in
        // upper case.
        switch (file_ext) {
            // Labels are roughly grouped by extension length, shortest first. The order has no
            // effect on the result, because every label is distinct.
            case ".ai":
                file_type = "application/postscript";
                break;
            case ".au":
                file_type = "audio/basic";
                break;
            case ".g4":
                file_type = "application/x-g4";
                break;
            case ".fo":
                file_type = "text/xml";
                break;
            case ".js":
                file_type = "application/javascript";
                break;
            case ".ls":
                file_type = "application/x-javascript";
                break;
            case ".mi":
                file_type = "application/x-mi";
                break;
            case ".pl":
                file_type = "application/x-perl";
                break;
            case ".pr":
                file_type = "application/x-pr";
                break;
            case ".ps":
                file_type = "application/x-ps";
                break;
            case ".ra":
                file_type = "audio/vnd.rn-realaudio";
                break;
            case ".rm":
                file_type = "application/vnd.rn-realmedia";
                break;
            case ".rp":
                file_type = "image/vnd.rn-realpix";
                break;
            case ".rt":
                file_type = "text/vnd.rn-realtext";
                break;
            case ".rv":
                file_type = "video/vnd.rn-realvideo";
                break;
            case ".wm":
                file_type = "video/x-ms-wm";
                break;
            case ".ws":
                file_type = "application/x-ws";
                break;
            case ".xq":
                file_type = "text/xml";
                break;
            case ".001":
                file_type = "application/x-001";
                break;
            case ".301":
                file_type = "application/x-301";
                break;
            case ".323":
                file_type = "text/h323";
                break;
            case ".906":
                file_type = "application/x-906";
                break;
            case ".907":
                file_type = "drawing/907";
                break;
            case ".IVF":
                file_type = "video/x-ivf";
                break;
            case ".a11":
                file_type = "application/x-a11";
                break;
            case ".acp":
                file_type = "audio/x-mei-aac";
                break;
            case ".aif":
                file_type = "audio/aiff";
                break;
            case ".anv":
                file_type = "application/x-anv";
                break;
            case ".apk":
                file_type = "application/vnd.android.package-archive";
                break;
            case ".c4t":
                file_type = "application/x-c4t";
                break;
            case ".asa":
                file_type = "text/asa";
                break;
            case ".asf":
                file_type = "video/x-ms-asf";
                break;
            case ".asp":
                file_type = "text/asp";
                break;
            case ".asx":
                file_type = "video/x-ms-asf";
                break;
            case ".c90":
                file_type = "application/x-c90";
                break;
            case ".avi":
                file_type = "video/avi";
                break;
            case ".awf":
                file_type = "application/vnd.adobe.workflow";
                break;
            case ".biz":
                file_type = "text/xml";
                break;
            case ".bmp":
                file_type = "application/x-bmp";
                break;
            case ".bot":
                file_type = "application/x-bot";
                break;
            case ".cal":
                file_type = "application/x-cals";
                break;
            case ".cat":
                file_type = "application/vnd.ms-pki.seccat";
                break;
            case ".cdf":
                file_type = "application/x-netcdf";
                break;
            case ".cdr":
                file_type = "application/x-cdr";
                break;
            case ".cel":
                file_type = "application/x-cel";
                break;
            case ".cer":
                file_type = "application/x-x509-ca-cert";
                break;
            case ".cg4":
                file_type = "application/x-g4";
                break;
            case ".cgm":
                file_type = "application/x-cgm";
                break;
            case ".cit":
                file_type = "application/x-cit";
                break;
            case ".cml":
                file_type = "text/xml";
                break;
            case ".cmp":
                file_type = "application/x-cmp";
                break;
            case ".cmx":
                file_type = "application/x-cmx";
                break;
            case ".cot":
                file_type = "application/x-cot";
                break;
            case ".crl":
                file_type = "application/pkix-crl";
                break;
            case ".crt":
                file_type = "application/x-x509-ca-cert";
                break;
            case ".csi":
                file_type = "application/x-csi";
                break;
            case ".css":
                file_type = "text/css";
                break;
            case ".cut":
                file_type = "application/x-cut";
                break;
            case ".dbf":
                file_type = "application/x-dbf";
                break;
            case ".dbm":
                file_type = "application/x-dbm";
                break;
            case ".dbx":
                file_type = "application/x-dbx";
                break;
            case ".dcd":
                file_type = "text/xml";
                break;
            case ".dcx":
                file_type = "application/x-dcx";
                break;
            case ".der":
                file_type = "application/x-x509-ca-cert";
                break;
            case ".dgn":
                file_type = "application/x-dgn";
                break;
            case ".dib":
                file_type = "application/x-dib";
                break;
            case ".dll":
                file_type = "application/x-msdownload";
                break;
            // Stacked labels share one assignment, so ".doc" and ".dot" both give
            // application/msword; the other stacked groups below work the same way.
            case ".doc":
            case ".dot":
                file_type = "application/msword";
                break;
            case ".drw":
                file_type = "application/x-drw";
                break;
            case ".dtd":
                file_type = "text/xml";
                break;
            case ".dwf":
                file_type = "Model/vnd.dwf";
                break;
            case ".dwg":
                file_type = "application/x-dwg";
                break;
            case ".dxb":
                file_type = "application/x-dxb";
                break;
            case ".dxf":
                file_type = "application/x-dxf";
                break;
            case ".edn":
                file_type = "application/vnd.adobe.edn";
                break;
            case ".emf":
                file_type = "application/x-emf";
                break;
            case ".eml":
                file_type = "message/rfc822";
                break;
            case ".ent":
                file_type = "text/xml";
                break;
            case ".epi":
                file_type = "application/x-epi";
                break;
            case ".eps":
                file_type = "application/x-ps";
                break;
            case ".etd":
                file_type = "application/x-ebx";
                break;
            case ".exe":
                file_type = "application/x-msdownload";
                break;
            case ".fax":
                file_type = "image/fax";
                break;
            case ".fdf":
                file_type = "application/vnd.fdf";
                break;
            case ".fif":
                file_type = "application/fractals";
                break;
            case ".frm":
                file_type = "application/x-frm";
                break;
            case ".gbr":
                file_type = "application/x-gbr";
                break;
            case ".gif":
                file_type = "image/gif";
                break;
            case ".gl2":
                file_type = "application/x-gl2";
                break;
            case ".gp4":
                file_type = "application/x-gp4";
                break;
            case ".hgl":
                file_type = "application/x-hgl";
                break;
            case ".hmr":
                file_type = "application/x-hmr";
                break;
            case ".hpg":
                file_type = "application/x-hpgl";
                break;
            case ".hpl":
                file_type = "application/x-hpl";
                break;
            case ".hqx":
                file_type = "application/mac-binhex40";
                break;
            case ".hrf":
                file_type = "application/x-hrf";
                break;
            case ".hta":
                file_type = "application/hta";
                break;
            case ".htc":
                file_type = "text/x-component";
                break;
            case ".htm":
                file_type = "text/html";
                break;
            case ".htt":
                file_type = "text/webviewhtml";
                break;
            case ".htx":
                file_type = "text/html";
                break;
            case ".icb":
                file_type = "application/x-icb";
                break;
            case ".ico":
                file_type = "image/x-icon";
                break;
            case ".ig4":
                file_type = "application/x-g4";
                break;
            case ".iff":
                file_type = "application/x-iff";
                break;
            case ".igs":
                file_type = "application/x-igs";
                break;
            case ".iii":
                file_type = "application/x-iphone";
                break;
            case ".img":
                file_type = "application/x-img";
                break;
            case ".ins":
                file_type = "application/x-internet-signup";
                break;
            case ".ipa":
                file_type = "application/vnd.iphone";
                break;
            case ".isp":
                file_type = "application/x-internet-signup";
                break;
            case ".jpe":
            case ".jpg":
                file_type = "image/jpeg";
                break;
            case ".jsp":
                file_type = "text/html";
                break;
            case ".m1v":
            case ".m2v":
                file_type = "video/x-mpeg";
                break;
            case ".m3u":
                file_type = "audio/mpegurl";
                break;
            case ".m4e":
                file_type = "video/mpeg4";
                break;
            case ".la1":
                file_type = "audio/x-liquid-file";
                break;
            case ".lar":
                file_type = "application/x-laplayer-reg";
                break;
            case ".lbm":
                file_type = "application/x-lbm";
                break;
            case ".ltr":
                file_type = "application/x-ltr";
                break;
            case ".mac":
                file_type = "application/x-mac";
                break;
            case ".man":
                file_type = "application/x-troff-man";
                break;
            case ".mdb":
                file_type = "application/msaccess";
                break;
            case ".mfp":
                file_type = "application/x-shockwave-flash";
                break;
            case ".mht":
                file_type = "message/rfc822";
                break;
            case ".mid":
                file_type = "audio/mid";
                break;
            case ".mil":
                file_type = "application/x-mil";
                break;
            case ".mml":
                file_type = "text/xml";
                break;
            case ".mnd":
                file_type = "audio/x-musicnet-download";
                break;
            case ".mp1":
                file_type = "audio/mp1";
                break;
            case ".mp2":
                file_type = "audio/mp2";
                break;
            case ".mp3":
                file_type = "audio/mp3";
                break;
            case ".mp4":
                file_type = "video/mpeg4";
                break;
            case ".mns":
                file_type = "audio/x-musicnet-stream";
                break;
            case ".mpa":
                file_type = "video/x-mpg";
                break;
            case ".mpd":
                file_type = "application/vnd.ms-project";
                break;
            case ".mpe":
                file_type = "video/x-mpeg";
                break;
            case ".mpg":
                file_type = "video/mpg";
                break;
            case ".mpp":
                file_type = "application/vnd.ms-project";
                break;
            case ".mps":
                file_type = "video/x-mpeg";
                break;
            case ".mpt":
                file_type = "application/vnd.ms-project";
                break;
            case ".mpv":
                file_type = "video/mpg";
                break;
            case ".mpw":
            case ".mpx":
                file_type = "application/vnd.ms-project";
                break;
            case ".mtx":
                file_type = "text/xml";
                break;
            case ".mxp":
                file_type = "application/x-mmxp";
                break;
            case ".net":
                file_type = "image/pnetvue";
                break;
            case ".p10":
                file_type = "application/pkcs10";
                break;
            case ".p12":
                file_type = "application/x-pkcs12";
                break;
            case ".nrf":
                file_type = "application/x-nrf";
                break;
            case ".p7b":
                file_type = "application/x-pkcs7-certificates";
                break;
            case ".p7c":
                file_type = "application/pkcs7-mime";
                break;
            case ".p7m":
                file_type = "application/pkcs7-mime";
                break;
            case ".p7r":
                file_type = "application/x-pkcs7-certreqresp";
                break;
            case ".p7s":
                file_type = "application/pkcs7-signature";
                break;
            case ".nws":
                file_type = "message/rfc822";
                break;
            case ".odc":
                file_type = "text/x-ms-odc";
                break;
            case ".out":
                file_type = "application/x-out";
                break;
            case ".pc5":
                file_type = "application/x-pc5";
                break;
            case ".pci":
                file_type = "application/x-pci";
                break;
            case ".pcl":
                file_type = "application/x-pcl";
                break;
            case ".pcx":
                file_type = "application/x-pcx";
                break;
            case ".pdf":
                file_type = "application/pdf";
                break;
            case ".pdx":
                file_type = "application/vnd.adobe.pdx";
                break;
            case ".pfx":
                file_type = "application/x-pkcs12";
                break;
            case ".pgl":
                file_type = "application/x-pgl";
                break;
            case ".pic":
                file_type = "application/x-pic";
                break;
            case ".pko":
                file_type = "application/vnd.ms-pki.pko";
                break;
            case ".plg":
                file_type = "text/html";
                break;
            case ".pls":
                file_type = "audio/scpls";
                break;
            case ".plt":
                file_type = "application/x-plt";
                break;
            case ".png":
                file_type = "image/png";
                break;
            case ".pot":
            case ".ppa":
                file_type = "application/vnd.ms-powerpoint";
                break;
            case ".ppm":
                file_type = "application/x-ppm";
                break;
            case ".pps":
                file_type = "application/vnd.ms-powerpoint";
                break;
            case ".ppt":
                file_type = "application/x-ppt";
                break;
            case ".r3t":
                file_type = "text/vnd.rn-realtext3d";
                break;
            case ".prf":
                file_type = "application/pics-rules";
                break;
            case ".prn":
                file_type = "application/x-prn";
                break;
            case ".prt":
                file_type = "application/x-prt";
                break;
            case ".ptn":
                file_type = "application/x-ptn";
                break;
            case ".pwz":
                file_type = "application/vnd.ms-powerpoint";
                break;
            case ".ram":
                file_type = "audio/x-pn-realaudio";
                break;
            case ".ras":
                file_type = "application/x-ras";
                break;
            case ".rat":
                file_type = "application/rat-file";
                break;
            case ".rdf":
                file_type = "text/xml";
                break;
            case ".rec":
                file_type = "application/vnd.rn-recording";
                break;
            case ".red":
                file_type = "application/x-red";
                break;
            case ".rgb":
                file_type = "application/x-rgb";
                break;
            case ".rjs":
                file_type = "application/vnd.rn-realsystem-rjs";
                break;
            case ".rjt":
                file_type = "application/vnd.rn-realsystem-rjt";
                break;
            case ".rlc":
                file_type = "application/x-rlc";
                break;
            case ".rle":
                file_type = "application/x-rle";
                break;
            case ".rmf":
                file_type = "application/vnd.adobe.rmf";
                break;
            case ".rmi":
                file_type = "audio/mid";
                break;
            case ".rmj":
                file_type = "application/vnd.rn-realsystem-rmj";
                break;
            case ".rmm":
                file_type = "audio/x-pn-realaudio";
                break;
            case ".rmp":
                file_type = "application/vnd.rn-rn_music_package";
                break;
            case ".rms":
                file_type = "application/vnd.rn-realmedia-secure";
                break;
            case ".rmx":
                file_type = "application/vnd.rn-realsystem-rmx";
                break;
            case ".rnx":
                file_type = "application/vnd.rn-realplayer";
                break;
            case ".rpm":
                file_type = "audio/x-pn-realaudio-plugin";
                break;
            case ".rtf":
                file_type = "application/msword";
                break;
            case ".sam":
                file_type = "application/x-sam";
                break;
            case ".sat":
                file_type = "application/x-sat";
                break;
            case ".sdp":
                file_type = "application/sdp";
                break;
            case ".sdw":
                file_type = "application/x-sdw";
                break;
            case ".sis":
                file_type = "application/vnd.symbian.install";
                break;
            case ".sit":
                file_type = "application/x-stuffit";
                break;
            case ".slb":
                file_type = "application/x-slb";
                break;
            case ".sld":
                file_type = "application/x-sld";
                break;
            case ".slk":
                file_type = "drawing/x-slk";
                break;
            case ".smi":
                file_type = "application/smil";
                break;
            case ".smk":
                file_type = "application/x-smk";
                break;
            case ".snd":
                file_type = "audio/basic";
                break;
            case ".sol":
            case ".sor":
                file_type = "text/plain";
                break;
            case ".spc":
                file_type = "application/x-pkcs7-certificates";
                break;
            case ".spl":
                file_type = "application/futuresplash";
                break;
            case ".spp":
                file_type = "text/xml";
                break;
            case ".ssm":
                file_type = "application/streamingmedia";
                break;
            case ".sst":
                file_type = "application/vnd.ms-pki.certstore";
                break;
            case ".stl":
                file_type = "application/vnd.ms-pki.stl";
                break;
            case ".stm":
                file_type = "text/html";
                break;
            case ".sty":
                file_type = "application/x-sty";
                break;
            case ".svg":
                file_type = "text/xml";
                break;
            case ".swf":
                file_type = "application/x-shockwave-flash";
                break;
            case ".tdf":
                file_type = "application/x-tdf";
                break;
            case ".tg4":
                file_type = "application/x-tg4";
                break;
            case ".tga":
                file_type = "application/x-tga";
                break;
            case ".tif":
                file_type = "image/tiff";
                break;
            case ".tld":
                file_type = "text/xml";
                break;
            case ".top":
                file_type = "drawing/x-top";
                break;
            case ".tsd":
                file_type = "text/xml";
                break;
            case ".txt":
                file_type = "text/plain";
                break;
            case ".uin":
                file_type = "application/x-icq";
                break;
            case ".uls":
                file_type = "text/iuls";
                break;
            case ".vcf":
                file_type = "text/x-vcard";
                break;
            case ".vda":
                file_type = "application/x-vda";
                break;
            case ".vdx":
                file_type = "application/vnd.visio";
                break;
            case ".vml":
                file_type = "text/xml";
                break;
            case ".vpg":
                file_type = "application/x-vpeg005";
                break;
            case ".vsd":
                file_type = "application/x-vsd";
                break;
            case ".vss":
                file_type = "application/vnd.visio";
                break;
            case ".vst":
                file_type = "application/x-vst";
                break;
            case ".vsw":
            case ".vsx":
            case ".vtx":
                file_type = "application/vnd.visio";
                break;
            case ".wb1":
                file_type = "application/x-wb1";
                break;
            case ".wb2":
                file_type = "application/x-wb2";
                break;
            case ".wb3":
                file_type = "application/x-wb3";
                break;
            case ".wav":
                file_type = "audio/wav";
                break;
            case ".wax":
                file_type = "audio/x-ms-wax";
                break;
            case ".wk3":
                file_type = "application/x-wk3";
                break;
            case ".wk4":
                file_type = "application/x-wk4";
                break;
            case ".wiz":
                file_type = "application/msword";
                break;
            case ".wkq":
                file_type = "application/x-wkq";
                break;
            case ".wks":
                file_type = "application/x-wks";
                break;
            case ".wma":
                file_type = "audio/x-ms-wma";
                break;
            case ".wmd":
                file_type = "application/x-ms-wmd";
                break;
            case ".wmf":
                file_type = "application/x-wmf";
                break;
            case ".wml":
                file_type = "text/vnd.wap.wml";
                break;
            case ".wmv":
                file_type = "video/x-ms-wmv";
                break;
            case ".wmx":
                file_type = "video/x-ms-wmx";
                break;
            case ".wmz":
                file_type = "application/x-ms-wmz";
                break;
            case ".wp6":
                file_type = "application/x-wp6";
                break;
            case ".wq1":
                file_type = "application/x-wq1";
                break;
            case ".wpd":
                file_type = "application/x-wpd";
                break;
            case ".wpg":
                file_type = "application/x-wpg";
                break;
            case ".wpl":
                file_type = "application/vnd.ms-wpl";
                break;
            case ".wr1":
                file_type = "application/x-wr1";
                break;
            case ".ws2":
                file_type = "application/x-ws";
                break;
            case ".wri":
                file_type = "application/x-wri";
                break;
            case ".wrk":
                file_type = "application/x-wrk";
                break;
            case ".wsc":
                file_type = "text/scriptlet";
                break;
            case ".wvx":
                file_type = "video/x-ms-wvx";
                break;
            case ".x_b":
                file_type = "application/x-x_b";
                break;
            case ".x_t":
                file_type = "application/x-x_t";
                break;
            case ".xap":
                file_type = "application/x-silverlight-app";
                break;
            case ".xdp":
                file_type = "application/vnd.adobe.xdp";
                break;
            case ".xdr":
                file_type = "text/xml";
                break;
            case ".xfd":
                file_type = "application/vnd.adobe.xfd";
                break;
            case ".xls":
                file_type = "application/x-xls";
                break;
            case ".xlw":
                file_type = "application/x-xlw";
                break;
            case ".xml":
                file_type = "text/xml";
                break;
            case ".xpl":
                file_type = "audio/scpls";
                break;
            case ".xql":
            case ".xsd":
            case ".xsl":
                file_type = "text/xml";
                break;
            case ".xwd":
                file_type = "application/x-xwd";
                break;
            case ".aifc":
            case ".aiff":
                file_type = "audio/aiff";
                break;
            case ".html":
                file_type = "text/html";
                break;
            case ".java":
                file_type = "java/*";
                break;
            case ".jfif":
            case ".jpeg":
                file_type = "image/jpeg";
                break;
            case ".lavs":
                file_type = "audio/x-liquid-secure";
                break;
            case ".math":
                file_type = "text/xml";
                break;
            case ".midi":
                file_type = "audio/mid";
                break;
            case ".mp2v":
                file_type = "video/mpeg";
                break;
            case ".mpeg":
                file_type = "video/mpg";
                break;
            case ".mpga":
                file_type = "audio/rn-mpeg";
                break;
            case ".mpv2":
                file_type = "video/mpeg";
                break;
            case ".rmvb":
                file_type = "application/vnd.rn-realmedia-vbr";
                break;
            case ".rsml":
                file_type = "application/vnd.rn-rsml";
                break;
            case ".sisx":
                file_type = "application/vnd.symbian.install";
                break;
            case ".smil":
                file_type = "application/smil";
                break;
            case ".tiff":
                file_type = "image/tiff";
                break;
            case ".vxml":
                file_type = "text/xml";
                break;
            case ".wbmp":
                file_type = "image/vnd.wap.wbmp";
                break;
            case ".wsdl":
                file_type = "text/xml";
                break;
            case ".xfdf":
                file_type = "application/vnd.adobe.xfdf";
                break;
            case ".xslt":
                file_type = "text/xml";
                break;
            case ".class":
                file_type = "java/*";
                break;
            case ".xquery":
                file_type = "text/xml";
                break;
            case ".latex":
                file_type = "application/x-latex";
                break;
            case ".lmsff":
                file_type = "audio/x-la-lms";
                break;
            case ".mhtml":
                file_type = "message/rfc822";
                break;
            case ".mocha":
                file_type = "application/x-javascript";
                break;
            case ".movie":
                file_type = "video/x-sgi-movie";
                break;
            case ".xhtml":
                file_type = "text/html";
                break;
            case ".torrent":
                file_type = "application/x-bittorrent";
                break;
            // Keeps the initial application/octet-stream for any extension not listed, including a
            // path that ends in a bare dot.
            default:
                break;
        }
        return file_type;
    }

    /**
     * Gathers the five offline settings from shared preferences into one JSON string and fills
     * absent keys with 0 or the empty string. With nothing stored, the four numeric keys come out
     * as 0 and sync_time_range as "". The key names match those that updateOfflineSettings
     * accepts, so the output can be edited and passed back.
     */
    public static String getOfflineSettings() {
        try {
            JSONObject settings = new JSONObject();
            // Absent keys read as 0, so an unconfigured device reports offline mode type 0, which
            // checkOfflineMode treats as off.
            settings.put("current_shop_id", SharePreferencesUtils.getInt("current_shop_id", 0));
            settings.put("offline_mode_type", SharePreferencesUtils.getInt("offline_mode_type", 0));
            settings.put("auto_clean_days", SharePreferencesUtils.getInt("auto_clean_days", 0));
            // The range is stored as free text; getSyncDateTimes later pulls its four numbers out
            // of it.
            settings.put("sync_time_range", SharePreferencesUtils.getString("sync_time_range", ""));
            settings.put("use_offline_assets", SharePreferencesUtils.getInt("use_offline_assets", 0));
            return settings.toString();
        } catch (JSONException ex) {
            // On a JSONException the caller gets an empty object text instead of a partial one.
            ex.printStackTrace();
            return "{}";
        }
    }

    /**
     * Parses a JSON object and writes only the keys it contains, leaving every other stored
     * setting untouched; {"auto_clean_days":7} changes that one value. Returns the empty string on
     * success, or the exception text when the input does not parse. In that case nothing is
     * written, because the parse happens before any edit.
     */
    public static String updateOfflineSettings(String settings) {
        String last_error = "";
        try {
            JSONObject json = new JSONObject(settings);
            // All puts go through one editor, so the changes take effect together in the single
            // apply below.
            SharedPreferences.Editor sp_ed = new SharePreferencesUtils().getSharedPreferences().edit();
            if(json.has("current_shop_id")) {
                // optInt converts numeric text, so "12" stores 12. A value that is not a number,
                // such as "abc" or a JSON null, stores the fallback 0 instead of failing.
                sp_ed.putInt("current_shop_id", json.optInt("current_shop_id", 0));
            }
            if(json.has("offline_mode_type")) {
                sp_ed.putInt("offline_mode_type", json.optInt("offline_mode_type", 0));
            }
            if(json.has("auto_clean_days")) {
                sp_ed.putInt("auto_clean_days", json.optInt("auto_clean_days", 0));
            }
            if(json.has("sync_time_range")) {
                sp_ed.putString("sync_time_range", json.optString("sync_time_range", ""));
            }
            if(json.has("use_offline_assets")) {
                sp_ed.putInt("use_offline_assets", json.optInt("use_offline_assets", 0));
            }
            // apply updates the in-memory preferences at once and writes to disk in the background
            // without reporting failure, so a successful return does not prove the disk write
            // finished.
            sp_ed.apply();
        } catch (JSONException ex) {
            last_error = ex.toString();
        }
        return last_error;
    }

    /**
     * True only when the stored offline_mode_type is nonzero, use_offline_assets is nonzero and
     * the file at Constants.OFFLINE_WEB_INDEX exists; if any of the three fails, the result is
     * false. The last two checks are the same as isUseOfflineAssets.
     */
    public static boolean checkOfflineMode() {
        int offline_mode_type = SharePreferencesUtils.getInt("offline_mode_type",0);
        if(offline_mode_type == 0) {
            return false;
        }
        if(SharePreferencesUtils.getInt("use_offline_assets", 0) != 0) {
            // exists is checked on every call, so adding or deleting the index file changes the
            // result without any setting changing.
            File file_assets = new File(Constants.OFFLINE_WEB_INDEX);
            return file_assets.exists();
        }
        return false;
    }

    /**
     * A positive init takes precedence over the stored value, so init 2 returns 2. Zero or a
     * negative init falls back to the stored offline_mode_type, which is 0 when unset.
     */
    public static int getOfflineModeType(int init) {
        if(init > 0) {
            return init;
        }
        return SharePreferencesUtils.getInt("offline_mode_type",0);
    }

    /**
     * Needs both the stored flag and the index file, so switching the flag on before the assets
     * exist still returns false.
     */
    public static boolean isUseOfflineAssets() {
        if(SharePreferencesUtils.getInt("use_offline_assets", 0) != 0) {
            File file_assets = new File(Constants.OFFLINE_WEB_INDEX);
            return file_assets.exists();
        }
        return false;
    }

    /**
     * Returns the index file's last-modified time in milliseconds since the epoch, or 0 when the
     * file is absent; the use_offline_assets flag is not consulted.
     */
    public static long getOfflineAssetsUpdateTime() {
        File file_assets = new File(Constants.OFFLINE_WEB_INDEX);
        if(file_assets.exists()) {
            return file_assets.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Maps one of three fixed names to its cached file and returns that file's last-modified time
     * in milliseconds. An unknown name and a missing file both return 0, so a 0 does not tell the
     * two cases apart.
     */
    public static long getOfflineJsonFileTimestamp(String name) {
        File file;
        // These are the same three file names that the read and save methods below use.
        switch (name) {
            case "shop_datas":
                file = new File(Constants.OFFLINE_DATA_PATH + "/shop_datas.json");
                break;
            case "goods_datas":
                file = new File(Constants.OFFLINE_DATA_PATH + "/goods_datas.json");
                break;
            case "table_datas":
                file = new File(Constants.OFFLINE_DATA_PATH + "/table_datas.json");
                break;
            default:
                return 0;
        }
        if(file.exists()) {
            return file.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Returns the cached text, or the empty string when the file does not exist yet; the goods and
     * table readers below behave the same way.
     */
    public static String readShopDatasJson() throws IOException {
        return OfflineHelper.readOfflineJsonData("/shop_datas.json");
    }

    public static String readGoodsDatasJson() throws IOException {
        return OfflineHelper.readOfflineJsonData("/goods_datas.json");
    }

    public static String readTableDatasJson() throws IOException {
        return OfflineHelper.readOfflineJsonData("/table_datas.json");
    }

    /**
     * Passing null or an empty string deletes the cached file instead of writing an empty one; the
     * goods and table savers below follow the same rule.
     */
    public static void saveShopDatasJson(String json_str) throws IOException {
        OfflineHelper.saveOfflineJsonData("/shop_datas.json", json_str);
    }

    public static void saveGoodsDatasJson(String json_str) throws IOException {
        OfflineHelper.saveOfflineJsonData("/goods_datas.json", json_str);
    }

    public static void saveTableDatasJson(String json_str) throws IOException {
        OfflineHelper.saveOfflineJsonData("/table_datas.json", json_str);
    }

    /**
     * Deletes every entry listed in the offline data directory and packs two counts into the
     * result: entries found times 1000, plus entries deleted. For example, 3 files of which 2 are
     * deleted give 3002, and a missing directory gives 0. Deletion is not recursive, so a
     * non-empty subdirectory remains and counts only toward the first part.
     */
    public static int clearOfflineJsonData() {
        File file_dir = new File(Constants.OFFLINE_DATA_PATH);
        int file_num = 0;
        // isDirectory is false both for a missing path and for a plain file, and either case
        // returns 0 without deleting anything.
        if(file_dir.isDirectory()) {
            File[] files = file_dir.listFiles();
            // listFiles returns null when the directory cannot be listed, which also leaves the
            // result at 0.
            if(files != null) {
                int files_count = files.length;
                // result / 1000 recovers the entry count and result % 1000 the deletions, as long
                // as fewer than 1000 entries are listed.
                file_num = files_count * 1000;
                for(int i = 0; i < files_count; i++){
                    if(files[i].delete()) {
                        file_num += 1;
                    }
                }
            }
        }
        return file_num;
    }

    /**
     * Parses the stored sync_time_range into a start and an end in seconds after midnight,
     * returned as {start, end}. Text that does not yield exactly four numbers, or that fails to
     * parse, leaves both values at 0.
     */
    public static long[] getSyncDateTimes() {
        String time_range = SharePreferencesUtils.getString("sync_time_range");
        long[] timespan = new long[2];
        // A null text skips parsing and returns {0, 0}.
        if(time_range != null) {
            // Splitting on runs of non-digits extracts the four numbers whatever the separators
            // are: "22:30-02:15" gives ["22","30","02","15"]. Text that starts with a non-digit
            // after trimming produces a leading empty element, and so five parts, which fails the
            // length check.
            String[] arr = time_range.trim().split("[^\\d]+");
            if (arr.length == 4) {
                try {
                    // The modulo wraps out-of-range parts instead of rejecting them, so 25 hours
                    // becomes 1 and 75 minutes becomes 15.
                    int h1 = Integer.parseInt(arr[0]) % 24;
                    int m1 = Integer.parseInt(arr[1]) % 60;
                    int h2 = Integer.parseInt(arr[2]) % 24;
                    int m2 = Integer.parseInt(arr[3]) % 60;
                    // The start counts from the beginning of its minute: 22:30 gives (22*60+30)*60
                    // = 81000.
                    int t1 = (h1 * 60 + m1) * 60;
                    // The end gets 59 extra seconds so that its whole minute is included: 02:15
                    // becomes 8100 + 59 = 8159.
                    int t2 = (h2 * 60 + m2) * 60 + 59;
                    // An end at or before the start means the window crosses midnight, so a day is
                    // added: 22:30 to 02:15 gives 81000 and 8159 + 86400 = 94559. Equal times such
                    // as 10:00 to 10:00 give 36000 and 36059, because the added 59 seconds already
                    // put the end later, so that window lasts one minute.
                    if(t1 >= t2) {
                        t2 += 86400;
                    }
                    timespan[0] = t1;
                    timespan[1] = t2;
                } catch(Exception ex) {
                    // A part too long for an int throws NumberFormatException. Both bounds then
                    // stay 0, because they are assigned only after all four parts parse.
                    ex.printStackTrace();
                }
            }
        }
        return timespan;
    }

    /**
     * Tests whether the current time falls inside the window [t1, t2] produced by
     * getSyncDateTimes, with both ends included.
     */
    public static boolean checkSyncTimeSpan(long t1, long t2) {
        // Turns epoch milliseconds into the second of the day at a fixed offset of eight hours
        // ahead of UTC, in the range 0 to 86399. Neither the device time zone nor daylight saving
        // is applied.
        long t_now = (((System.currentTimeMillis() / 1000) + 3600 * 8) % 86400);
        // A range crossing midnight ends past 86400: before its start, count the time as next day's.
        if (t_now < t1) t_now += 86400;
        // With the window 81000 to 94559, 01:00 (3600) is shifted to 90000 and passes, while 14:00
        // (50400) becomes 136800 and fails. The window 0 to 0, returned for an unset range,
        // matches only at exactly midnight.
        return t_now >= t1 && t_now <= t2;
    }

    /**
     * A zero or negative type removes the stored key instead of storing the value, so
     * getCashierVersionType reads its default 0 afterwards.
     */
    public static void setCashierVersionType(int version_type) {
        if(version_type <= 0) {
            SharePreferencesUtils.removeItem("cashier_app_version_type");
        } else {
            SharePreferencesUtils.putInt("cashier_app_version_type", version_type);
        }
    }

    public static int getCashierVersionType() {
        return SharePreferencesUtils.getInt("cashier_app_version_type", 0);
    }

    /**
     * Reads the whole named file under Constants.OFFLINE_DATA_PATH as UTF-8 text, or returns the
     * empty string when the file does not exist. The name must start with a slash, because it is
     * appended directly to the directory path.
     */
    private static String readOfflineJsonData(String json_file_name) throws IOException {
        File file_data = new File(Constants.OFFLINE_DATA_PATH + json_file_name);
        if(file_data.exists()) {
            FileInputStream foin = new FileInputStream(file_data);
            // UTF-8 decoding matches the encoding that saveOfflineJsonData writes with.
            InputStreamReader reader = new InputStreamReader(foin, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(1024);
            char[] buffer = new char[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; a zero-length read
            // appends nothing and the loop reads again.
            while((read = reader.read(buffer, 0, buffer.length)) >= 0) {
                if(read != 0) {
                    sb.append(buffer, 0, read);
                }
            }
            foin.close();
            reader.close();
            return sb.toString();
        }
        return "";
    }

    /**
     * Writes json_data as the complete UTF-8 content of the named file, or deletes the file when
     * the data is null or empty. An IOException is raised when the delete fails, when the path has
     * no parent, or when the parent directory cannot be created.
     */
    private static void saveOfflineJsonData(String json_file_name, String json_data) throws IOException {
        File file_data = new File(Constants.OFFLINE_DATA_PATH + json_file_name);
        // This branch returns early, so an empty save never creates the directory.
        if(json_data == null || json_data.isEmpty()) {
            if(file_data.exists()) {
                if(!file_data.delete()) {
                    throw new IOException("删除离线JSON数据文件出错：" + json_file_name);
                }
            }
            return;
        }
        // getParentFile is null only when the combined path has no directory part.
        File dir_parent = file_data.getParentFile();
        if(dir_parent == null) {
            throw new IOException("无离线JSON目录（NULL）");
        }
        // mkdir creates only the last directory level, so the directory above the offline data
        // path must already exist, or creation fails and the exception is thrown.
        if(!dir_parent.exists()) {
            if(!dir_parent.mkdir()) {
                throw new IOException("创建离线JSON目录失败");
            }
        }
        // append=false truncates the file before writing, so shorter data leaves no trailing
        // remnant of the old content.
        // Both are closed even when writing fails.
        try (FileOutputStream fos = new FileOutputStream(file_data, false);
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            writer.write(json_data);
            // Closing the writer at the end of the block also flushes any characters it still
            // holds into fos.
            fos.flush();
            writer.flush();
        }
    }

}
