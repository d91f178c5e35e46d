/*
 * Exposes a local SQLite order store to WebView JavaScript: each @JavascriptInterface method
 * parses the JSON or scalar arguments, builds a WHERE clause and calls OrderInfo, which is opened
 * per call inside try-with-resources and closed when the method returns. Results and errors come
 * back as JSON envelope strings with code 0 or -1, msg and data, built by the sqliteSuccess
 * overloads and sqliteError. Many wrappers validate a GUID, SN or ID list and then delegate to a
 * generic *Where method. Methods that change rows open OrderInfo with true and pure queries with
 * false. The constructor also runs a once-per-day purge of old synced orders.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import vc.foodie.zmsoft.cashier.DemoApplication;
import vc.foodie.zmsoft.cashier.utils.SharePreferencesUtils;

/**
 * Holds no database handle between calls; every bridge method creates and closes its own
 * OrderInfo, so calls from JavaScript do not depend on one another's order.
 */
public class SqliteHelper {
    /**
     * Passed unchanged into every OrderInfo this helper opens.
     */
    private Context mContext = null;
    /**
     * Read once from preferences in the constructor, so if current_shop_id changes afterwards this
     * instance keeps using the old value until a new helper is built.
     */
    private int mShopID = 0;

    /**
     * Besides storing the context and shop, runs the purge. The day number is (now in ms +
     * 28,800,000) / 86,400,000. Cleaning runs when that day is at or past last_clean_dayts, and
     * then the stored value becomes today + 1, so the purge runs at most once per day number. When
     * auto_clean_days is 0, nothing is deleted and the stored day is left unchanged, so the check
     * repeats on every construction. The log line is written whether or not anything ran.
     */
    public SqliteHelper(Context context) {
        mContext = context;
        mShopID = SharePreferencesUtils.getInt("current_shop_id", 0);

        // 数据清理
        long today = (System.currentTimeMillis() + 28800000) / 86400000;
        long tsLastClean = SharePreferencesUtils.getLong("last_clean_dayts", 0);

        String uloginfo = "运行了 SqliteHelper：ts1 = " + today + "，ts2 = " + tsLastClean + "，shopid = " + mShopID;

        if (today >= tsLastClean) {
            int cleanDays = SharePreferencesUtils.getInt("auto_clean_days", 0);
            uloginfo += "，准备清理 " + cleanDays + " 天前的数据";
            if (cleanDays != 0) {
                // 只删除线上同步订单，避免删除未同步的订单！
                try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
                    // Converts a day number to seconds to match add_time. For example, today =
                    // 20000 and cleanDays = 7 give (19993) * 86400 = 1,727,395,200, so synced
                    // orders added before that second are removed.
                    long cleanBefore = (today - cleanDays) * 86400;
                    // The online_oid > 0 filter keeps orders that have no online id;
                    // updateAjaxDataByID is one place that sets online_oid on an order.
                    orderInfo.removeOrder("add_time < " + cleanBefore + " and online_oid > 0");
                }
                catch (Exception e) {
                    uloginfo += "，清理出错：" + e.toString();
                }

                // Stored only after a purge attempt, even one that threw, so a failing purge is
                // not retried the same day.
                tsLastClean = today + 1;
                SharePreferencesUtils.putLong("last_clean_dayts", tsLastClean);
            }
        }

        DemoApplication.addCashierLog(uloginfo + "，清理执行完毕。");
    }

    /**
     * Inserts an order from a JSON string. It returns the stored row by default, or data 0 when
     * the caller sets dont_return_order_info. An id of 0 from OrderInfo is treated as failure.
     */
    @JavascriptInterface
    public String addOrder(String info) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject infoJson = new JSONObject(info);

            int order_id = orderInfo.addOrder(infoJson);
            if (order_id != 0) {
                if (infoJson.optBoolean("dont_return_order_info")) {
                    return sqliteSuccess(0);
                } else {
                    return sqliteSuccess(orderInfo.getOrderInfo("id=" + order_id));
                }
            } else {
                return sqliteError("新增订单数据失败：无法添加数据");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String addAjaxData(String data) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            // Only a positive id counts as success, and the id itself is not returned; callers get
            // data 1.
            long inserted_id = orderInfo.addAjaxData(new JSONObject(data));
            if (inserted_id > 0) {
                return sqliteSuccess(1);
            }
            else {
                return sqliteError("新增AJAX接口数据失败：无法添加数据");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Accepts either one JSON object or an array of them, using JSONTokener to find out which. A
     * bare string, number or null is rejected before OrderInfo is called. The int OrderInfo
     * returns is passed back as data when it is positive.
     */
    @JavascriptInterface
    public String addFieldData(String fdinfo) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            Object jsonobj = new JSONTokener(fdinfo).nextValue();
            int inserted_id;
            if (jsonobj instanceof JSONArray) {
                inserted_id = orderInfo.addFieldData((JSONArray) jsonobj);
            } else if (jsonobj instanceof JSONObject) {
                inserted_id = orderInfo.addFieldData((JSONObject)jsonobj);
            }
            else {
                return sqliteError("数据格式不正确");
            }

            if (inserted_id > 0) {
                return sqliteSuccess(inserted_id);
            }
            else {
                return sqliteError("新增订单附加数据失败");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Builds the single-row JSON from three scalars so JavaScript can add a field without
     * serialising an object.
     */
    @JavascriptInterface
    public String addFieldDataByOrderID(int order_id, String fname, String fvalue) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject json_data = new JSONObject();
            json_data.put("order_id", order_id);
            json_data.put("field_name", fname);
            json_data.put("field_value", fvalue);

            long inserted_id = orderInfo.addFieldData(json_data);
            if (inserted_id > 0) {
                return sqliteSuccess(1);
            }
            else {
                return sqliteError("新增订单附加数据失败");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String addFieldDataWithTableID(String info) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject infoJson = new JSONObject(info);
            int order_id = orderInfo.getOrderIDByTableID(infoJson.optLong("table_id"));
            if (order_id != 0) {
                infoJson.put("order_id", order_id);

                long inserted_id = orderInfo.addFieldData(infoJson);
                if (inserted_id > 0) {
                    return sqliteSuccess(1);
                }
                else {
                    return sqliteError("新增订单附加数据失败");
                }
            }
            else {
                return sqliteError("此餐桌暂无用餐订单");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Same object-or-array dispatch as addFieldData, but for key/value shop data.
     */
    @JavascriptInterface
    public String addShopData(String info) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            Object jsonobj = new JSONTokener(info).nextValue();
            int inserted_id;
            if (jsonobj instanceof JSONArray) {
                inserted_id = orderInfo.addShopData((JSONArray) jsonobj);
            } else if (jsonobj instanceof JSONObject) {
                inserted_id = orderInfo.addShopData((JSONObject)jsonobj);
            }
            else {
                return sqliteError("数据格式不正确");
            }

            if (inserted_id > 0) {
                return sqliteSuccess(inserted_id);
            }
            else {
                return sqliteError("新增店铺数据失败");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String addShopDataByKeyName(String kname, String kvalue) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject json_data = new JSONObject();
            json_data.put("key_name", kname);
            json_data.put("key_value", kvalue);

            long inserted_id = orderInfo.addShopData(json_data);
            if (inserted_id > 0) {
                return sqliteSuccess(1);
            }
            else {
                return sqliteError("新增店铺数据失败");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String deleteOrderWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            int affected_rows = orderInfo.removeOrder(where);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String deleteOrderByID(int order_id) {
        return deleteOrderWhere("id=" + order_id);
    }

    /**
     * The ID list must match digits separated by commas, for example "3,17,42", before it is
     * placed inside an in (...) clause. An empty string or one with spaces is rejected.
     */
    @JavascriptInterface
    public String deleteOrderByIDs(String order_ids) {
        if (!isIDs(order_ids)) {
            return sqliteError("无效订单ID集合");
        }

        return deleteOrderWhere("id in (" + order_ids + ")");
    }

    /**
     * Quoted into the clause only after isGUID has limited it to ASCII letters and digits, so it
     * cannot contain a quote.
     */
    @JavascriptInterface
    public String deleteOrderByGUID(String order_guid) {
        if (!isGUID(order_guid)) {
            return sqliteError("无效GUID");
        }

        return deleteOrderWhere("guid='" + order_guid + "'");
    }

    /**
     * isSN allows only digits, so the quoted value cannot break out of the string literal.
     */
    @JavascriptInterface
    public String deleteOrderBySN(String order_sn) {
        if (!isSN(order_sn)) {
            return sqliteError("无效SN");
        }

        return deleteOrderWhere("sn='" + order_sn + "'");
    }

    @JavascriptInterface
    public String deleteOrderLeAddtime(int ts) {
        return deleteOrderWhere("add_time <= " + ts);
    }

    /**
     * Restricts to status=1 rows, the same status filter getOrderListOfDining uses, so only the
     * table's current orders are removed.
     */
    @JavascriptInterface
    public String deleteOrderByTableID(long table_id) {
        return deleteOrderWhere("table_id=" + table_id + " and status=1");
    }

    @JavascriptInterface
    public String deleteAjaxDataWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            int affected_rows = orderInfo.removeAjaxData(where);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String deleteAjaxDataByID(int id) {
        return deleteAjaxDataWhere("id=" + id);
    }

    @JavascriptInterface
    public String deleteAjaxDataByGUID(String ajax_guid) {
        if (!isGUID(ajax_guid)) {
            return sqliteError("无效GUID");
        }

        return deleteAjaxDataWhere("ajax_guid='" + ajax_guid + "'");
    }

    @JavascriptInterface
    public String deleteAjaxDataLeAddtime(int ts) {
        return deleteAjaxDataWhere("add_time <= " + ts);
    }

    /**
     * Each filter is optional: a null fname or an order_id of 0 drops that condition. With both
     * missing the clause stays "1=1" and every field row matches.
     */
    @JavascriptInterface
    public String deleteFieldData(int order_id, String fname) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String where = "1=1";
            // fname is free text, so its quotes are doubled by sqlEscape before it goes into the
            // literal.
            if (fname != null) {
                where += " and field_name='" + sqlEscape(fname) + "'";
            }
            if (order_id != 0) {
                where += " and order_id=" + order_id;
            }

            int affected_rows = orderInfo.removeFieldData(where);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String deleteFieldDataByID(int id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            int affected_rows = orderInfo.removeFieldData("id=" + id);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Either key or value may be null to widen the match; both null leaves "1=1", which matches
     * all shop data.
     */
    @JavascriptInterface
    public String deleteShopData(String kname, String kvalue) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String where = "1=1";
            if (kname != null) {
                where += " and key_name='" + sqlEscape(kname) + "'";
            }
            if (kvalue != null) {
                where += " and key_value='" + sqlEscape(kvalue) + "'";
            }

            int affected_rows = orderInfo.removeShopData(where);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateOrderWhere(String info, String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String ids = orderInfo.modifyOrder(new JSONObject(info), where);
            return sqliteSuccess(ids);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * An empty id string from modifyOrder means no row had this id, which is reported as an error
     * instead of a silent success. Otherwise the fresh row is re-read with the same connection,
     * unless dont_return_order_info is set.
     */
    @JavascriptInterface
    public String updateOrderByID(String info, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject infoJson = new JSONObject(info);
            String modified_ids = orderInfo.modifyOrder(infoJson, "id=" + order_id);

            if (modified_ids.isEmpty()) {
                return sqliteError("订单已失效");
            }
            else if (infoJson.optBoolean("dont_return_order_info")) {
                return sqliteSuccess(0);
            }
            else {
                return sqliteSuccess(orderInfo.getOrderInfo("id=" + order_id));
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateOrderByGUID(String info, String order_guid) {
        if (!isGUID(order_guid)) {
            return sqliteError("无效GUID");
        }

        return updateOrderWhere(info, "guid='" + order_guid + "'");
    }

    @JavascriptInterface
    public String updateOrderBySN(String info, String order_sn) {
        if (!isSN(order_sn)) {
            return sqliteError("无效SN");
        }

        return updateOrderWhere(info, "sn='" + order_sn + "'");
    }

    /**
     * Updates every status=1 order on the table, then returns their rows by feeding the returned
     * id string back into an in (...) clause.
     */
    @JavascriptInterface
    public String updateOrderByTableID(String info, long table_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String modified_ids = orderInfo.modifyOrder(new JSONObject(info), "table_id=" + table_id + " and status=1");
            if (modified_ids.isEmpty()) {
                return sqliteError("订单已失效");
            } else {
                return sqliteSuccess(orderInfo.getOrderInfo("id in (" + modified_ids + ")"));
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Returns the modified id string itself and not the rows. An empty result is an error, since
     * none of the listed tables had a status=1 order.
     */
    @JavascriptInterface
    public String updateOrderByTableIDs(String info, String table_ids) {
        if (!isIDs(table_ids)) {
            return sqliteError("无效餐桌ID集合");
        }

        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String modified_ids = orderInfo.modifyOrder(new JSONObject(info), "table_id in (" + table_ids + ") and status=1");
            if (modified_ids.isEmpty()) {
                return sqliteError("这些餐桌无在用餐的订单");
            } else {
                return sqliteSuccess(modified_ids);
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateOrderDPRTLByID(String odata, double total_price, String remarks, String tags, String loginfo, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject json_info = new JSONObject();
            if (odata != null) {
                json_info.put("order_data", odata);
            }
            if (total_price >= 0) {
                json_info.put("total_price", total_price);
            }
            if (remarks != null) {
                json_info.put("remarks", remarks);
            }
            if (tags != null) {
                // tags is appended rather than replaced, using SQL concatenation with a '/'
                // separator. For example, existing "a" plus tags "b" becomes "a/b". This statement
                // runs on its own, before the modifyOrder call below.
                orderInfo.execOrderInfoUpdate("tags = tags || '/" + sqlEscape(tags) + "'", order_id);
            }
            if (loginfo != null) {
                json_info.put("operation_log", loginfo);
            }

            if (json_info.length() > 0) {
                orderInfo.modifyOrder(json_info, "id=" + order_id);
            }

            return sqliteSuccess(0);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateOrderBulklyByTableID(String bulk_info) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONArray json_array = new JSONArray(bulk_info);
            int count = json_array.length();
            for (int i = 0; i < count; i++) {
                JSONObject json_item = json_array.getJSONObject(i);
                orderInfo.modifyOrder(json_item, "table_id=" + json_item.optLong("order_table_id") + " and status=1");
            }

            return sqliteSuccess(0);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateAjaxDataWhere(String info, String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            String ids = orderInfo.modifyAjaxData(new JSONObject(info), where);
            return sqliteSuccess(ids);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateAjaxDataByGUID(String info, String ajax_guid) {
        if (!isGUID(ajax_guid)) {
            return sqliteError("无效GUID");
        }

        return updateAjaxDataWhere(info, "ajax_guid='" + ajax_guid + "'");
    }

    /**
     * After updating the ajax row, if the payload carries both a non-zero online_oid and order_id,
     * the online id is copied onto that order. That gives the order the online_oid > 0 the
     * constructor's purge needs.
     */
    @JavascriptInterface
    public String updateAjaxDataByID(String info, int id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject infoJson = new JSONObject(info);
            int online_oid = infoJson.optInt("online_oid");
            int order_id = infoJson.optInt("order_id");

            orderInfo.modifyAjaxData(infoJson, "id=" + id);
            if (online_oid != 0 && order_id != 0) {
                JSONObject up_info = new JSONObject();
                up_info.put("online_oid", online_oid);
                orderInfo.modifyOrder(up_info, "id=" + order_id);
            }

            return sqliteSuccess(1);
        } catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String updateFieldData(int order_id, String fname, String fvalue) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            // order_id is always included here, unlike deleteFieldData, so an id of 0 matches only
            // rows whose order_id is 0.
            String where = "field_name='" + sqlEscape(fname) + "' and order_id=" + order_id;
            JSONObject json_data = new JSONObject();
            json_data.put("field_value", fvalue);

            int affected_rows = orderInfo.modifyFieldData(json_data, where);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * field_value is always written; field_name is renamed only when a non-null name is given.
     */
    @JavascriptInterface
    public String updateFieldDataByID(int id, String fname, String fvalue) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject json_data = new JSONObject();
            json_data.put("field_value", fvalue);
            if (fname != null) {
                json_data.put("field_name", fname);
            }

            int affected_rows = orderInfo.modifyFieldData(json_data, "id=" + id);
            return sqliteSuccess(affected_rows);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Upserts by key_name: each item first updates rows with its key, and when nothing matched and
     * addifnotexists is true it is inserted. A single object is wrapped into a one-element array
     * so both shapes share the loop. data is the number of items processed, not the number of rows
     * changed.
     */
    @JavascriptInterface
    public String updateShopData(String info, boolean addifnotexists) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            Object jsonobj = new JSONTokener(info).nextValue();
            JSONArray jsonarr;
            if (jsonobj instanceof JSONArray) {
                jsonarr = (JSONArray) jsonobj;
            } else if (jsonobj instanceof JSONObject) {
                jsonarr = new JSONArray();
                jsonarr.put(jsonobj);
            }
            else {
                return sqliteError("数据格式不正确");
            }

            JSONObject json_info;
            String modified_ids;
            int arr_count = jsonarr.length();
            for (int i = 0; i < arr_count; i++) {
                json_info = jsonarr.getJSONObject(i);
                // A missing key_name becomes an empty string through optString, so such an item
                // matches rows whose key_name is empty.
                modified_ids = orderInfo.modifyShopData(json_info, "key_name='" + sqlEscape(json_info.optString("key_name")) + "'");
                if (modified_ids.isEmpty() && addifnotexists) {
                    orderInfo.addShopData(json_info);
                }
            }

            return sqliteSuccess(arr_count);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * The where string from JavaScript is handed to OrderInfo with a false flag, the same flag
     * every other pure query here uses.
     */
    @JavascriptInterface
    public String getOrderInfoWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getOrderInfo(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getOrderListWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getOrderList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getOrderInfoByID(int order_id) {
        return getOrderInfoWhere("id=" + order_id);
    }

    @JavascriptInterface
    public String getOrderInfoByGUID(String order_guid) {
        if (!isGUID(order_guid)) {
            return sqliteError("无效GUID");
        }

        return getOrderInfoWhere("guid='" + order_guid + "'");
    }

    @JavascriptInterface
    public String getOrderInfoBySN(String order_sn) {
        if (!isSN(order_sn)) {
            return sqliteError("无效SN");
        }

        return getOrderInfoWhere("sn='" + order_sn + "'");
    }

    @JavascriptInterface
    public String getOrderInfoByTableID(long table_id) {
        return getOrderInfoWhere("table_id=" + table_id + " and status=1");
    }

    @JavascriptInterface
    public String getOrderListByTableIDs(String table_ids) {
        if (!isIDs(table_ids)) {
            return sqliteError("无效餐桌ID集合");
        }

        return getOrderListWhere("table_id in (" + table_ids + ") and status=1");
    }

    @JavascriptInterface
    public String getOrderListByStatus(int status) {
        return getOrderListWhere("status=" + status);
    }

    @JavascriptInterface
    public String getOrderListOfDining() {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getOrderListWithCols("table_id,pax,order_color,add_time", "/*@RAW*/status=1"));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getOrderListLeAddtime(int ts) {
        return getOrderListWhere("add_time <= " + ts);
    }

    @JavascriptInterface
    public String getOrderListGeAddtime(int ts) {
        return getOrderListWhere("add_time >= " + ts);
    }

    /**
     * Normalises the paging inputs: page below 1 becomes 1, a size of 0 or less becomes 100, and
     * an empty filter becomes "1=1". For example, page 3 with size 20 appends "limit 20 offset
     * 40".
     */
    @JavascriptInterface
    public String getOrderListOfPage(int pageindex, int pagesize, String where) {
        if (pageindex <= 0) {
            pageindex = 1;
        }
        if (pagesize <= 0) {
            pagesize = 100;
        }

        if (where == null || where.isEmpty()) {
            where = "1=1";
        }

        return getOrderListWhere("/*@RAW*/ " + where + " limit " + pagesize + " offset " + (pageindex - 1) * pagesize);
    }

    @JavascriptInterface
    public String getAjaxDataInfoWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getAjaxDataInfo(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getAjaxDataListWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getAjaxDataList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getAjaxDataInfoByGUID(String ajax_guid) {
        if (!isGUID(ajax_guid)) {
            return sqliteError("无效GUID");
        }

        return getAjaxDataInfoWhere("ajax_guid='" + ajax_guid + "'");
    }

    @JavascriptInterface
    public String getAjaxDataInfoByID(int id) {
        return getAjaxDataInfoWhere("id=" + id);
    }

    @JavascriptInterface
    public String getAjaxDataListOfPage(int pageindex, int pagesize, String where) {
        if (pageindex <= 0) {
            pageindex = 1;
        }
        if (pagesize <= 0) {
            pagesize = 100;
        }

        if (where == null || where.isEmpty()) {
            where = "1=1";
        }

        // Same paging arithmetic as getOrderListOfPage. The offset is (pageindex - 1) * pagesize
        // computed in int.
        return getAjaxDataListWhere("/*@RAW*/" + where + " limit " + pagesize + " offset " + (pageindex - 1) * pagesize);
    }

    /**
     * Hands out one pending ajax record. If the unsynced count is positive, the row with
     * post_status other than 1 and the highest post_sort is read, its post_status is set to 2 and
     * post_count is incremented, and the count is attached as unsync_data_count. Status 2 still
     * satisfies post_status!=1, so the same row can be handed out again until its status becomes
     * 1. When nothing is pending, data is 0.
     */
    @JavascriptInterface
    public String getAjaxDataInfoOfUnsync() {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            int unsync_count = orderInfo.getUnsyncAjaxDataCount();
            if (unsync_count > 0) {
                JSONObject json_obj = orderInfo.getAjaxDataInfo("/*@RAW*/post_status!=1 order by post_sort desc");
                // getString throws if the fetched object has no id, which lands in the catch and
                // returns an error.
                orderInfo.execAjaxDataUpdate("post_status = 2, post_count = post_count + 1", "id=" + json_obj.getString("id"));
                json_obj.put("unsync_data_count", unsync_count);
                return sqliteSuccess(json_obj);
            }
            else {
                return sqliteSuccess(0);
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldDataListWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getFieldDataList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldDataList(String fname, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "/*@RAW*/1=1";
            if (fname != null) {
                where += " and field_name='" + sqlEscape(fname) + "'";
            }
            if (order_id != 0) {
                where += " and order_id=" + order_id;
            }

            return sqliteSuccess(orderInfo.getFieldDataList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Unlike the other paging methods, OrderInfo is opened before the inputs are normalised. The
     * defaults and the offset arithmetic are the same.
     */
    @JavascriptInterface
    public String getFieldDataListOfPage(int pageindex, int pagesize, String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            if (pageindex <= 0) {
                pageindex = 1;
            }
            if (pagesize <= 0) {
                pagesize = 100;
            }

            if (where == null || where.isEmpty()) {
                where = "1=1";
            }

            return sqliteSuccess(orderInfo.getFieldDataList("/*@RAW*/" + where + " limit " + pagesize + " offset " + (pageindex - 1) * pagesize));

        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldValueList(String fname, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "1=1";
            if (fname != null) {
                where += " and field_name='" + sqlEscape(fname) + "'";
            }
            if (order_id != 0) {
                where += " and order_id=" + order_id;
            }

            return sqliteSuccess(orderInfo.getFieldValueList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Reads the order_operation_log_info field values for the order whose guid is given; the guid
     * goes straight to getOrderIDByGUID.
     */
    @JavascriptInterface
    public String getFieldValueListOfLogsByOrderGUID(String guid) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "field_name='order_operation_log_info' and order_id=" + orderInfo.getOrderIDByGUID(guid);
            return sqliteSuccess(orderInfo.getFieldValueList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Looks up the table's order id first and then filters field rows by it. fname is not
     * null-checked here and passes through sqlEscape, which turns null into an empty string.
     */
    @JavascriptInterface
    public String getFieldDataListByTableID(String fname, int table_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            int order_id = orderInfo.getOrderIDByTableID(table_id);
            return sqliteSuccess(orderInfo.getFieldDataList("field_name='" + sqlEscape(fname) + "' and order_id=" + order_id));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Table ids are validated, turned into an order id string, and reused in an in (...) clause.
     * When no orders match, data is an empty JSON array built from String[0].
     */
    @JavascriptInterface
    public String getFieldDataListByTableIDs(String fname, String table_ids) {
        if (!isIDs(table_ids)) {
            return sqliteError("无效的餐桌ID集合");
        }

        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String order_ids = orderInfo.getOrderIDsByTableIDs(table_ids);
            if (!order_ids.isEmpty()) {
                return sqliteSuccess(orderInfo.getFieldDataList("field_name='" + sqlEscape(fname) + "' and order_id in (" + order_ids + ")"));
            }
            else {
                return sqliteSuccess(new String[0]);
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldDataInfo(String fname, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "1=1";
            if (fname != null) {
                where += " and field_name='" + sqlEscape(fname) + "'";
            }
            if (order_id != 0) {
                where += " and order_id=" + order_id;
            }

            return sqliteSuccess(orderInfo.getFieldDataInfo(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldDataInfoByID(int id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getFieldDataInfo("id=" + id));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldValueString(String fname, int order_id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "1=1";
            if (fname != null) {
                where += " and field_name='" + sqlEscape(fname) + "'";
            }
            if (order_id != 0) {
                where += " and order_id=" + order_id;
            }

            return sqliteSuccess(orderInfo.getFieldValueString(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getFieldValueStringByID(int id) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getFieldValueString("id=" + id));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getShopDataInfoWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getShopDataInfo(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getShopDataListWhere(String where) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getShopDataList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * The key is checked with isValidName instead of being escaped, so a key with characters
     * outside letters, digits, underscore and @ is rejected. A null key leaves the where string
     * empty for OrderInfo.
     */
    @JavascriptInterface
    public String getShopDataInfo(String kname) {
        String where = "";
        if (kname != null) {
            if (!isValidName(kname)) {
                return sqliteError("无效 key！");
            }

            where = "key_name='" + kname + "'";
        }

        return getShopDataInfoWhere(where);
    }

    /**
     * Unlike getShopDataInfo, this escapes the key instead of validating it, so any text is
     * accepted.
     */
    @JavascriptInterface
    public String getShopDataList(String kname) {
        String where = "";
        if (kname != null) {
            where = "key_name='" + sqlEscape(kname) + "'";
        }

        return getShopDataListWhere(where);
    }

    @JavascriptInterface
    public String getShopDataListOfPage(int pageindex, int pagesize, String where) {
        if (pageindex <= 0) {
            pageindex = 1;
        }
        if (pagesize <= 0) {
            pagesize = 100;
        }

        if (where == null || where.isEmpty()) {
            where = "1=1";
        }

        // Same paging defaults and arithmetic as the other *OfPage methods.
        return getShopDataListWhere("/*@RAW*/" + (where + " limit " + pagesize + " offset " + (pageindex - 1) * pagesize));
    }

    @JavascriptInterface
    public String getShopValueList(String kname) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "";
            if (kname != null) {
                where = "key_name='" + sqlEscape(kname) + "'";
            }
            return sqliteSuccess(orderInfo.getShopValueList(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    @JavascriptInterface
    public String getShopValueString(String kname) {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            String where = "";
            if (kname != null) {
                where = "key_name='" + sqlEscape(kname) + "'";
            }
            return sqliteSuccess(orderInfo.getShopValueString(where));
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * Returns a raw int instead of a JSON envelope; on failure it logs and returns 0, so callers
     * cannot tell an error from an id of 0.
     */
    @JavascriptInterface
    public int getPrinterLogID() {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            return orderInfo.getPrinterLogID();
        }
        catch (Exception e) {
            DemoApplication.addCashierLog("getPrinterLogID 出错：" + e.toString());
            return 0;
        }
    }

    /**
     * Opens OrderInfo read-only and returns its per-table row counts in the usual envelope.
     */
    @JavascriptInterface
    public String getAllTableRowsCount() {
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, false)) {
            return sqliteSuccess(orderInfo.getAllTableRowsCount());
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * 合并订单：更新主单，并将子单并入主单后删除子单
     */
    @JavascriptInterface
    public String mergeOrdersByInfo(String orders_info) {
        // The whole request object, including main_order_id and order_ids_to_merge, is passed to
        // modifyOrder for the main order. Field and ajax rows are moved to the main order before
        // the sub-orders are removed, so they point at an order that still exists. Nothing runs
        // unless the main id is positive and the list passes isIDs.
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject info_json = new JSONObject(orders_info);
            int main_order_id = info_json.optInt("main_order_id");
            String order_id_set = info_json.optString("order_ids_to_merge");

            if (main_order_id > 0 && isIDs(order_id_set)) {
                orderInfo.modifyOrder(info_json, "id=" + main_order_id);

                // 移动子单的附加数据、AJAX数据
                orderInfo.execFieldDataUpdate("order_id=" + main_order_id, "order_id in (" + order_id_set + ")");
                orderInfo.execAjaxDataUpdate("order_id=" + main_order_id, "order_id in (" + order_id_set + ")");

                // 删除子单
                orderInfo.removeOrder("id in (" + order_id_set + ")");

                return sqliteSuccess(0);
            } else {
                return sqliteError("无效的订单ID集合");
            }
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * 拆分订单：复制主单为子单，再分别更新主单和子单
     */
    @JavascriptInterface
    public String splitOrdersByInfo(String split_orders_info) {
        // The copy step must come first because its returned id is where sub_order_data is
        // written. If main_order_data has no order_id, optInt gives 0 and that 0 is used for both
        // the copy and the update. data is the new sub-order's id.
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            JSONObject jobj = new JSONObject(split_orders_info);
            JSONObject main_order_data = jobj.getJSONObject("main_order_data");
            JSONObject sub_order_data = jobj.getJSONObject("sub_order_data");
            int order_id = main_order_data.optInt("order_id");

            // 先将主单的订单数据复制出来，用于复制为子单的订单数据。
            int inserted_id = orderInfo.execOrderDataCopy(order_id);

            // 更新主单和子单的数据
            orderInfo.modifyOrder(main_order_data, "id=" + order_id);
            orderInfo.modifyOrder(sub_order_data, "id=" + inserted_id);

            return sqliteSuccess(inserted_id);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * 叫号次数加一
     */
    @JavascriptInterface
    public String IncreaseCallnumTimesByOrderID(int order_id) {
        // The increment happens in SQL so it uses the stored value, not one read earlier from
        // JavaScript.
        try (OrderInfo orderInfo = new OrderInfo(mContext, mShopID, true)) {
            orderInfo.execOrderInfoUpdate("callnum_times = callnum_times + 1", order_id);
            return sqliteSuccess(0);
        }
        catch (Exception e) {
            return sqliteError(e.toString());
        }
    }

    /**
     * 验证是否为 SN（只能包含数字）
     * @param sn SN
     */
    private boolean isSN(String sn) {
        // Requires at least one ASCII digit; null and empty strings fail.
        return sn != null && sn.matches("^[0-9]+$");
    }

    /**
     * 验证是否为 GUID（只能包含数字和字母）
     * @param guid GUID
     */
    private boolean isGUID(String guid) {
        // Limited to ASCII letters and digits, so a hyphenated GUID form such as "a1b2-c3" is
        // rejected.
        return guid != null && guid.matches("^[0-9a-zA-Z]+$");
    }

    /**
     * 验证是否为有效名称/键名（只能包含数字、字母、下划线、@）
     * @param name 名称/键名
     */
    private boolean isValidName(String name) {
        // Also accepts underscore and @; the explicit isEmpty check duplicates what the + in the
        // pattern already requires.
        return name != null && !name.isEmpty() && name.matches("^[0-9a-zA-Z_@]+$");
    }

    /**
     * 验证是否为 ID 集合（由英文逗号分割，每一部分只能包含数字）
     * @param ids ID集合
     */
    private boolean isIDs(String ids) {
        // Requires a comma-separated list of digit runs with no spaces or empty parts. For
        // example, "1,2" passes, while "1,,2" and "1, 2" fail.
        return ids != null && !ids.isEmpty() && ids.matches("^\\d+(,\\d+)*$");
    }

    /**
     * 对需要输入到 SQL 里的单引号文字进行转义，以免产生 SQL 注入漏洞
     * @param data 需要转义的文字
     */
    private String sqlEscape(String data) {
        // Null and empty both become "", so callers that build a where clause with a null name get
        // an empty literal.
        if (data == null || data.isEmpty()) return "";

        int first_pos = data.indexOf('\'');
        if (first_pos < 0) return data;
        else if (first_pos == 0) return data.replace("'", "''");

        // The prefix before the first quote has none, so this gives the same result as replacing
        // over the whole string. For example, O'Neil becomes O''Neil.
        return data.substring(0, first_pos) + data.substring(first_pos).replace("'", "''");
    }

    /**
     * 将字符串进行 jsonEscape
     * @param value 需要转义的文字
     */
    private String jsonEscape(String value) {
        if (value == null || value.isEmpty()) return "";

        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again. For example, a"b followed by a newline becomes a\"b\n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 判断字符串是否是有效的Json格式
     * @param data 字符串
     */
    private boolean isJsonString(String data) {
        // Returns true for null, objects, arrays, numbers and booleans. It returns false for null
        // or empty input, for anything the tokener reads as a String such as "abc" or unquoted
        // text, and when parsing throws.
        if (data != null && !data.isEmpty()) {
            try {
                Object jsonobj = new JSONTokener(data).nextValue();
                return JSONObject.NULL.equals(jsonobj) || jsonobj instanceof JSONArray || jsonobj instanceof JSONObject
                        || jsonobj instanceof Double || jsonobj instanceof Long || jsonobj instanceof Integer || jsonobj instanceof Boolean;
            }
            catch (Exception e) {
                // 此处不需要记录
            }
        }

        return false;
    }

    /**
     * 组装成功的 json 格式返回文本，给 js 端使用
     * @param data 返回的数据
     */
    private String sqliteSuccess(int data) {
        // The int is written unquoted, so data is a JSON number. Every sqliteSuccess overload
        // shares this code 0 envelope.
        return "{\"code\":0,\"msg\":\"操作成功\",\"data\":" + data + "}";
    }

    /**
     * A null array becomes [] so the envelope stays valid JSON.
     */
    private String sqliteSuccess(JSONArray data) {
        if (data == null) data = new JSONArray();
        return "{\"code\":0,\"msg\":\"操作成功\",\"data\":" + data.toString() + "}";
    }

    /**
     * A null object becomes {}, in the same way.
     */
    private String sqliteSuccess(JSONObject data) {
        if (data == null) data = new JSONObject();
        return "{\"code\":0,\"msg\":\"操作成功\",\"data\":" + data.toString() + "}";
    }

    /**
     * Unlike the other overloads, data is quoted and escaped, so an id string such as "3,5"
     * reaches JavaScript as a JSON string, not an array.
     */
    private String sqliteSuccess(String data) {
        if (data == null) data = "";
        return  "{\"code\":0,\"msg\":\"操作成功\",\"data\":\"" + jsonEscape(data) + "\"}";
    }

    /**
     * Elements are joined with commas unquoted, so each must already be valid JSON text. The only
     * caller here passes an empty array, which gives data [].
     */
    private String sqliteSuccess(String[] data) {
        if (data == null) data = new String[0];

        StringBuilder sb = new StringBuilder();
        if (data.length > 0) {
            for (String s : data) {
                sb.append(s);
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1); // 移除最后一个逗号
        }

        return "{\"code\":0,\"msg\":\"操作成功\",\"data\":[" + sb.toString() + "]}";
    }

    /**
     * 组装出错的 json 格式返回文本，给 js 端使用
     * @param msg 错误信息
     */
    private String sqliteError(String msg) {
        // Every error is logged before it is returned. The message is escaped into msg, code is -1
        // and data is null, so JavaScript can branch on code alone.
        DemoApplication.addCashierLog("SqliteError 函数收到出错信息：" + msg);
        return "{\"code\":-1,\"msg\":\"" + jsonEscape(msg) + "\",\"data\":null}";
    }
}
