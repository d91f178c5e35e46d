// Stand-in for iMin's customer LCD manager (iMin's SDK is not served): no display; it logs and keeps
// what the display was last sent (getLastSent(), getTextSize()) so a run can read it.
package com.imin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public class ILcdManager {
    private static ILcdManager instance;
    private String lastSent;
    private int textSize;

    public static synchronized ILcdManager getInstance(Context context) {
        if (instance == null) {
            instance = new ILcdManager();
        }
        return instance;
    }

    private void sent(String what) {
        lastSent = what;
        Log.i("ILcdManager", what);
    }

    public void sendLCDCommand(int flag) {
        sent("command:" + flag);
    }

    public void setTextSize(int size) {
        textSize = size;
        Log.i("ILcdManager", "textSize:" + size);
    }

    public void sendLCDString(String text) {
        sent("string:" + text);
    }

    public void sendLCDDoubleString(String top, String bottom) {
        sent("double:" + top + "|" + bottom);
    }

    public void sendLCDMultiString(String[] lines, int[] aligns) {
        String a = Arrays.toString(aligns).replaceAll("[\\[\\] ]", "");
        sent("multi:" + String.join("|", lines) + ";" + a);
    }

    public void sendLCDBitmap(Bitmap bitmap) {
        sent(bitmap == null ? "bitmap:null" : "bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** e.g. "string:abc", "double:a|b", "multi:a|b|c;0,1,2", "command:1", "bitmap:WxH"; null before any call. */
    public String getLastSent() {
        return lastSent;
    }

    public int getTextSize() {
        return textSize;
    }
}
