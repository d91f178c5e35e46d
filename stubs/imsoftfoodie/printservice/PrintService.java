// Stand-in for the print service app (package imsoftfoodie.printservice, a separate program that
// drives the printers): no printer; it keeps the print jobs it is handed and answers from them.
// One service serves both actions com.vc.foodie.aidl.cashier and com.vc.foodie.aidl.delete_data_service.
package imsoftfoodie.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import vc.foodie.zmsoft.cashier.TransmitMessageInterface;

/**
 * Print jobs stay in memory in arrival order, and only updatePrintingDataStatus with a nonzero
 * status marks one as printed. Every status query counts jobs by the device id that receiveMessage
 * reads from the job's JSON, or by an empty string when that JSON has no id. printAndNotPrint
 * answers "printed,waiting", for example "2,1". The binder methods that read or change jobs are
 * synchronized on the binder. The other callbacks only store their argument in a volatile field.
 */
public class PrintService extends Service {
    private static final String TAG = "PrintService";

    /** One print job handed over by receiveMessage; id is a running number from 1. */
    public static class Job {
        public int id;
        public String type, deviceId, json;
        public boolean printed;
    }

    public final List<Job> jobs = new ArrayList<>();
    public volatile String startJson, cashboxType;
    public volatile int mainCashierType = -1, usbStatus = -1;
    public volatile boolean printerLogging;
    private int nextId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The "device_id" (or "deviceId"/"deviceID") field of a JSON object, else null. */
    private static String deviceOf(String json) {
        try {
            Object v = new JSONTokener(json).nextValue();
            if (v instanceof JSONObject) {
                for (String k : new String[]{"device_id", "deviceId", "deviceID"}) {
                    if (((JSONObject) v).has(k)) return ((JSONObject) v).optString(k);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private JSONObject status(String dev) throws JSONException {
        int printed = 0, waiting = 0;
        for (Job j : jobs) {
            if (j.deviceId.equals(dev)) {
                if (j.printed) printed++; else waiting++;
            }
        }
        return new JSONObject().put("device_id", dev).put("printed", printed).put("not_printed", waiting);
    }

    private Set<String> devices() {
        Set<String> s = new LinkedHashSet<>();
        for (Job j : jobs) s.add(j.deviceId);
        return s;
    }

    private final TransmitMessageInterface.Stub binder = new TransmitMessageInterface.Stub() {
        @Override public void startWhilePrint(String json) { startJson = json; Log.i(TAG, "startWhilePrint " + json); }
        @Override public void isMainCashier(int mainType) { mainCashierType = mainType; Log.i(TAG, "isMainCashier " + mainType); }
        @Override public void openCashbox(String boxType) { cashboxType = boxType; Log.i(TAG, "openCashbox " + boxType); }
        @Override public void startPrinterLogging(boolean val) { printerLogging = val; Log.i(TAG, "startPrinterLogging " + val); }
        @Override public void sendUSBStatus(int status) { usbStatus = status; Log.i(TAG, "sendUSBStatus " + status); }

        @Override public synchronized void receiveMessage(String type, String json) {
            Job j = new Job();
            j.id = nextId++;
            j.type = type;
            j.json = json;
            String dev = deviceOf(json);
            j.deviceId = dev == null ? "" : dev;
            jobs.add(j);
            Log.i(TAG, "job " + j.id + " type " + type + " device " + j.deviceId);
        }

        @Override public synchronized String printAndNotPrint(String deviceId) {
            try {
                JSONObject s = status(String.valueOf(deviceId));
                return s.getInt("printed") + "," + s.getInt("not_printed");
            } catch (JSONException e) { return "0,0"; }
        }

        @Override public synchronized String getPrinterStatus(String deviceJson) {
            String dev = deviceOf(deviceJson);
            try { return status(dev != null ? dev : String.valueOf(deviceJson).trim()).toString(); } catch (JSONException e) { return "{}"; }
        }

        @Override public synchronized String getAllPrinterStatus(String deviceIDs) {
            Set<String> ids = new LinkedHashSet<>();
            for (String s : String.valueOf(deviceIDs).split("[\\s,\\[\\]\"]+")) if (!s.isEmpty() && !s.equals("null")) ids.add(s);
            JSONArray a = new JSONArray();
            try { for (String d : ids.isEmpty() ? devices() : ids) a.put(status(d)); } catch (JSONException ignored) { }
            return a.toString();
        }

        @Override public synchronized String getPrinterInfoList(int devID) {
            JSONArray a = new JSONArray();
            try { for (String d : devices()) if (devID <= 0 || d.equals(String.valueOf(devID))) a.put(status(d)); } catch (JSONException ignored) { }
            return a.toString();
        }

        @Override public synchronized String getPrintingDataList(int logID) {
            JSONArray a = new JSONArray();
            for (Job j : jobs) {
                if (j.id <= logID) continue;
                try {
                    Object data = j.json == null ? JSONObject.NULL : new JSONTokener(j.json).nextValue();
                    a.put(new JSONObject().put("id", j.id).put("type", j.type).put("device_id", j.deviceId)
                            .put("printed", j.printed).put("data", data));
                } catch (JSONException e) { Log.w(TAG, "job " + j.id + ": " + e); }
            }
            return a.toString();
        }

        @Override public synchronized String checkPrintStatus(String idJson) {
            StringBuilder sb = new StringBuilder();
            for (String s : String.valueOf(idJson).split("[^0-9]+")) {
                if (s.isEmpty() || s.length() > 9) continue;
                int id = Integer.parseInt(s), st = 0;
                for (Job j : jobs) if (j.id == id && j.printed) st = 1;
                sb.append(sb.length() > 0 ? "," : "").append(id).append(':').append(st);
            }
            return sb.toString();
        }

        @Override public synchronized void clearNotPrint(String deviceId) {
            for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
                Job j = it.next();
                if (!j.printed && j.deviceId.equals(deviceId)) it.remove();
            }
        }

        @Override public synchronized void clearAllNotPrint() {
            for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) if (!it.next().printed) it.remove();
        }

        @Override public synchronized int updatePrintingDataStatus(int logid, int sts) {
            for (Job j : jobs) {
                if (j.id == logid) { if (sts != 0) j.printed = true; return 1; }
            }
            return 0;
        }
    };
}
