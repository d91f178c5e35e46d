/*
 * Launches an external scanner app by intent and turns the result it returns into a JSON string.
 * The caller first passes its Activity to startScanIntent, which starts the scanner for a result
 * under the private request code. It then forwards that Activity's onActivityResult arguments to
 * getScanResult. That method returns either a JSON array of type/value pairs or a string starting
 * with "ERROR:".
 */
package vc.foodie.zmsoft.cashier.sunmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoderScanner {
    final private int START_SCAN = 88;

    public void startScanIntent(Activity myActivity) {
        Intent intent = new Intent("com.summi.scan");
        intent.setPackage("com.sunmi.sunmiqrcodescanner");
        intent.putExtra("CURRENT_PPI", 3);// 0:默认分辨率；1：1080P；2：720P；3：480P
        intent.putExtra("PLAY_SOUND", true);// 扫描完成声音提示
        intent.putExtra("PLAY_VIBRATE", true);// 扫描完成震动提示
        intent.putExtra("IDENTIFY_MORE_CODE", false);// 识别画面中的多个二维码
        intent.putExtra("IS_SHOW_SETTING", true);// 是否显示相册及闪光灯设置按钮
        intent.putExtra("IS_SHOW_ALBUM", true);// 是否显示我的相册按钮
        myActivity.startActivityForResult(intent, START_SCAN);
    }

    public String getScanResult(int requestCode, int resultCode, Intent scanData) {
        try {
            // Only a result under this class's request code, with RESULT_OK and data, is parsed.
            // For example, request code 12 with RESULT_OK (-1) and data returns
            // "ERROR:requestCode=12,resultCode=-1,scanData=true".
            if (requestCode == START_SCAN && resultCode == Activity.RESULT_OK
                    && scanData != null) {
                Bundle b = scanData.getExtras();
                ArrayList<HashMap> cList = (ArrayList<HashMap>) b
                        .getSerializable("data");

                JSONArray rList = new JSONArray();
                for (HashMap mm : cList) {
                    String codeType = (String) mm.get("TYPE");
                    String codeStr = (String) mm.get("VALUE");

                    // Entries missing TYPE or VALUE are skipped, so three scanned codes with one
                    // lacking VALUE give a two-element array, and an empty list gives "[]".
                    if (codeType != null && codeStr != null) {
                        JSONObject item = new JSONObject();
                        item.put("code_type", codeType);
                        item.put("code_value", codeStr);
                        rList.put(item);
                    }
                }

                return rList.toString();
            } else {
                return "ERROR:" + "requestCode=" + requestCode + ",resultCode="
                        + resultCode + ",scanData=" + (scanData != null);
            }

        } catch (Exception e) {
            // Missing extras, a missing "data" list or a non-string TYPE or VALUE all end here,
            // and the exception message is returned after the "ERROR:" prefix.
            e.printStackTrace();
            return "ERROR:" + e.getMessage();
        }

    }



}
