/*
 * Tests the offline SQLite store that the web page reaches through the bridge object named
 * sqlitedb. It covers orders with GUIDs and daily serial numbers, merge and split, the AJAX sync
 * queue, per-order field data, shop key-value data and cleanup at startup. Each test either
 * launches the main activity and takes the bridged SqliteHelper, or calls device() and builds
 * helpers itself through helper(shop), which writes current_shop_id into the offline settings
 * before constructing one. Every answer is a JSON string with code, msg and data. The data, obj,
 * arr and err helpers unwrap it and assert the code first, while sql() edits rows directly to
 * backdate add_time or to mark orders synced.
 */
package vc.foodie.zmsoft.cashier;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import vc.foodie.zmsoft.cashier.offline.OfflineHelper;
import vc.foodie.zmsoft.cashier.offline.OrderInfo;
import vc.foodie.zmsoft.cashier.offline.SqliteHelper;

// 网页的 sqlitedb 对象：订单、合并拆分、AJAX 同步队列、附加数据、店铺数据、数据库维护
public class OrderDbTest extends CashierHost {
    /**
     * Prefix of a success answer whose data is a number, so OK + "1}" is the exact answer for one
     * affected row (the message reads "operation succeeded").
     */
    static final String OK = "{\"code\":0,\"msg\":\"操作成功\",\"data\":";
    /**
     * NOW is in seconds, the unit the tests write into add_time through sql(). DAY is one day in
     * seconds, so NOW - 5 * DAY backdates a row by five days.
     */
    static final long NOW = System.currentTimeMillis() / 1000, DAY = 86400;

    /**
     * Parses the answer and asserts code 0, using the whole answer as the failure message so a
     * refused call shows its reason. It then returns data as whatever JSON type it holds: object,
     * array, number or string.
     */
    static Object data(String answer) throws Exception {
        JSONObject j = new JSONObject(answer);
        assertEquals(answer, 0, j.getInt("code"));
        return j.get("data");
    }

    static JSONObject obj(String answer) throws Exception {
        return (JSONObject) data(answer);
    }

    static JSONArray arr(String answer) throws Exception {
        return (JSONArray) data(answer);
    }

    /**
     * Counterpart of data for refusals: asserts code -1 and returns the message text so tests can
     * compare the exact error.
     */
    static String err(String answer) throws Exception {
        JSONObject j = new JSONObject(answer);
        assertEquals(answer, -1, j.getInt("code"));
        return j.getString("msg");
    }

    /**
     * Adds an order and keeps only the id of the returned row, for tests that need no other
     * column.
     */
    static int add(SqliteHelper db, String info) throws Exception {
        return obj(db.addOrder(info)).getInt("id");
    }

    // 店铺 shop 的 sqlitedb（与网页改了设置后下一次启动一样）
    static SqliteHelper helper(int shop) {
        // The setting must be written before the constructor so the new helper picks up this shop.
        // Helpers built earlier keep their own shop, as shopScoping shows by using two side by
        // side. Constructing a helper is also the moment auto-clean runs, which autoCleanBoundary
        // triggers by calling this again.
        OfflineHelper.updateOfflineSettings("{\"current_shop_id\":" + shop + "}");
        return new SqliteHelper(RuntimeEnvironment.getApplication());
    }

    static void sql(String s) {
        // Opens the order database through OrderInfo to run raw SQL that bypasses the helper's
        // shop scoping. try-with-resources closes it after the single statement.
        try (OrderInfo oi = new OrderInfo(RuntimeEnvironment.getApplication(), 0, true)) {
            oi.getWritableDatabase().execSQL(s);
        }
    }

    static String today() {
        // Local date as yyyyMMdd, the prefix of every serial number; the day's first order is
        // today() + "9001".
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static SqliteHelper db(MainActivity main) {
        // Fetches the object the activity exposes to the page under the name sqlitedb.
        return (SqliteHelper) bridge(main, "sqlitedb");
    }

    // 11 订单：新增（GUID、当日流水号、操作日志）、按 GUID/SN/餐桌查、修改、删除
    @Test
    public void orders() throws Exception {
        SqliteHelper db = db(launchMain());
        // operation_log holds a JSON string literal (the quoted word for "open table"), so it is
        // stored as a log entry and read back as a plain string element.
        JSONObject o = obj(db.addOrder("{\"table_id\":5,\"status\":1,\"total_price\":12.34,\"operation_log\":\"\\\"开台\\\"\"}"));
        int id = o.getInt("id");
        String guid = o.getString("guid"), sn = o.getString("sn");
        // The GUID is 32 uppercase hex characters with no dashes.
        assertTrue(guid, guid.matches("[0-9A-F]{32}"));
        assertEquals(today() + "9001", sn);
        assertEquals(12.34, o.getDouble("total_price"), 0);
        assertEquals(id, obj(db.getOrderInfoByGUID(guid)).getInt("id"));
        assertEquals(id, obj(db.getOrderInfoBySN(sn)).getInt("id"));
        assertEquals(id, obj(db.getOrderInfoByTableID(5L)).getInt("id"));
        assertEquals("开台", arr(db.getFieldValueListOfLogsByOrderGUID(guid)).getString(0));
        assertEquals("r", obj(db.updateOrderByID("{\"remarks\":\"r\"}", id)).getString("remarks"));
        assertEquals(today() + "9002", obj(db.addOrder("{}")).getString("sn"));
        // Deleting answers with the number of rows removed as data.
        assertEquals(OK + "1}", db.deleteOrderByGUID(guid));
        // 删除过订单：流水号接着当日最大的，不重复
        assertEquals(today() + "9003", obj(db.addOrder("{}")).getString("sn"));
        // A missing order gives an empty object rather than an error answer.
        assertEquals(0, obj(db.getOrderInfoByID(id)).length());
    }

    // 12 合并、拆分、叫号次数
    @Test
    public void mergeSplitCallnum() throws Exception {
        SqliteHelper db = db(launchMain());
        int a = add(db, "{\"table_id\":1,\"status\":1,\"order_data\":\"d\"}");
        int b = add(db, "{\"table_id\":2,\"status\":1}");
        // Field data is attached to b so the merge below can be seen moving it to a.
        data(db.addFieldDataByOrderID(b, "x", "1"));
        // Each call adds one to callnum_times, so two calls give 2.
        data(db.IncreaseCallnumTimesByOrderID(a));
        data(db.IncreaseCallnumTimesByOrderID(a));
        assertEquals(2, obj(db.getOrderInfoByID(a)).getInt("callnum_times"));

        // order_ids_to_merge is a comma-separated string of ids, and total_price in the same info
        // is written to the main order.
        data(db.mergeOrdersByInfo("{\"main_order_id\":" + a + ",\"order_ids_to_merge\":\"" + b + "\",\"total_price\":30}"));
        assertEquals(0, obj(db.getOrderInfoByID(b)).length());
        // The field first added to b now belongs to a.
        assertEquals(a, obj(db.getFieldDataInfo("x", 0)).getInt("order_id"));
        assertEquals(30, obj(db.getOrderInfoByID(a)).getDouble("total_price"), 0);

        // Split answers with the new sub-order id as an Integer. The sub-order starts as a copy of
        // the main row (order_data, table_id) and then takes the values in sub_order_data, while
        // main_order_data updates the original.
        int c = (Integer) data(db.splitOrdersByInfo("{\"main_order_data\":{\"order_id\":" + a
                + ",\"total_price\":10},\"sub_order_data\":{\"total_price\":20}}"));
        JSONObject main = obj(db.getOrderInfoByID(a)), sub = obj(db.getOrderInfoByID(c));
        assertEquals(10, main.getDouble("total_price"), 0);
        assertEquals(20, sub.getDouble("total_price"), 0);
        assertEquals("d", sub.getString("order_data"));
        assertEquals(1, sub.getInt("table_id"));
        // The copy is given its own GUID.
        assertNotEquals(main.getString("guid"), sub.getString("guid"));
    }

    // 13 AJAX 同步队列：取下一条未同步（标为提交中、计数）、回写线上订单ID、删除
    @Test
    public void ajaxQueue() throws Exception {
        SqliteHelper db = db(launchMain());
        int o = add(db, "{}");
        // A single added row answers data 1.
        assertEquals(OK + "1}", db.addAjaxData("{\"order_id\":" + o + ",\"ajax_name\":\"low\",\"post_sort\":1}"));
        data(db.addAjaxData("{\"order_id\":" + o + ",\"ajax_name\":\"high\",\"post_sort\":5}"));
        // The row with the highest post_sort comes first. unsync_data_count counts every unsynced
        // row, including the one returned, so it is 2 here.
        JSONObject next = obj(db.getAjaxDataInfoOfUnsync());
        assertEquals("high", next.getString("ajax_name"));
        assertEquals(2, next.getInt("unsync_data_count"));
        int id = next.getInt("id");
        JSONObject row = obj(db.getAjaxDataInfoByID(id));
        // Taking a row marks it post_status 2 (submitting) and adds one to post_count.
        assertEquals(2, row.getInt("post_status"));
        assertEquals(1, row.getInt("post_count"));

        // When post_status becomes 1 with an online_oid and an order_id, the online id is copied
        // onto the order row as well.
        data(db.updateAjaxDataByID("{\"post_status\":1,\"online_oid\":9001,\"order_id\":" + o + "}", id));
        assertEquals(9001, obj(db.getOrderInfoByID(o)).getInt("online_oid"));
        JSONObject low = obj(db.getAjaxDataInfoOfUnsync());
        assertEquals("low", low.getString("ajax_name"));
        // The high row is now synced, so only low remains and the count drops to 1.
        assertEquals(1, low.getInt("unsync_data_count"));
        // Paged listing includes synced rows, so both rows appear.
        assertEquals(2, arr(db.getAjaxDataListOfPage(1, 10, "")).length());
        assertEquals(OK + "1}", db.deleteAjaxDataByGUID(low.getString("ajax_guid")));
        // getAjaxDataListWhere takes a raw SQL condition, and only low was deleted, leaving one
        // row for the order.
        assertEquals(1, arr(db.getAjaxDataListWhere("order_id=" + o)).length());
    }

    // 14 订单附加数据与操作日志：对象、数组、按订单、按餐桌；列表、值、修改、删除
    @Test
    public void fieldData() throws Exception {
        SqliteHelper db = db(launchMain());
        int o = add(db, "{\"table_id\":3,\"status\":1}");
        // An array adds each element, and data is the number of rows inserted: 2.
        assertEquals(OK + "2}", db.addFieldData("[{\"order_id\":" + o + ",\"field_name\":\"dish\",\"field_value\":\"1\"},"
                + "{\"order_id\":" + o + ",\"field_name\":\"dish\",\"field_value\":\"2\"}]"));
        assertEquals(OK + "1}", db.addFieldData("{\"order_id\":" + o + ",\"field_name\":\"pay\",\"field_value\":\"{}\"}"));
        // Attaching by table finds the order currently on table 3 and stores the field under its
        // id.
        assertEquals(OK + "1}", db.addFieldDataWithTableID("{\"table_id\":3,\"field_name\":\"memo\",\"field_value\":\"m\"}"));
        // Table 99 has no order, so the call is refused with the message "this table has no dining
        // order".
        assertEquals("此餐桌暂无用餐订单", err(db.addFieldDataWithTableID("{\"table_id\":99,\"field_name\":\"memo\"}")));

        // Values come back newest first and as numbers, not strings: dish 1 then 2 reads "[2,1]".
        assertEquals("[2,1]", arr(db.getFieldValueList("dish", o)).toString());
        assertEquals("m", data(db.getFieldValueString("memo", o)));
        assertEquals(o, arr(db.getFieldDataListByTableID("memo", 3)).getJSONObject(0).getInt("order_id"));
        // Order o has four field rows (two dish, pay, memo), so page 2 with size 2 holds two rows.
        assertEquals(2, arr(db.getFieldDataListOfPage(2, 2, "order_id=" + o)).length());
        // Both dish rows are updated, so data is 2 and both values read 3.
        assertEquals(OK + "2}", db.updateFieldData(o, "dish", "3"));
        assertEquals("[3,3]", arr(db.getFieldValueList("dish", o)).toString());
        assertEquals(OK + "2}", db.deleteFieldData(o, "dish"));
        // Deleting dish leaves pay and memo. A null field name lists every field of the order.
        assertEquals(2, arr(db.getFieldDataList(null, o)).length());
    }

    // 15 店铺键值数据与打印日志ID
    @Test
    public void shopData() throws Exception {
        SqliteHelper db = db(launchMain());
        assertEquals(OK + "1}", db.addShopDataByKeyName("k1", "v1"));
        assertEquals(OK + "2}", db.addShopData("[{\"key_name\":\"k2\",\"key_value\":\"2\"},{\"key_name\":\"k3\",\"key_value\":\"3\"}]"));
        // With false, an existing key (k1) is updated but a missing one (k4) is not inserted, as
        // the empty result below shows. With true and an array, k4 is inserted.
        data(db.updateShopData("{\"key_name\":\"k1\",\"key_value\":\"v2\"}", false));
        data(db.updateShopData("{\"key_name\":\"k4\",\"key_value\":\"4\"}", false));
        assertEquals(0, obj(db.getShopDataInfo("k4")).length());
        data(db.updateShopData("[{\"key_name\":\"k4\",\"key_value\":\"4\"}]", true));
        assertEquals("v2", obj(db.getShopDataInfo("k1")).getString("key_value"));
        assertEquals("4", data(db.getShopValueString("k4")));
        // A value containing quotes, backslashes and CRLF must read back unchanged.
        String menu = "{\"title\":\"今日\\\"特价\\\"\",\"path\":\"D:\\\\menu\"}\r\n";
        db.addShopDataByKeyName("k5", menu);
        assertEquals(menu, data(db.getShopValueString("k5")));
        // Keys k1 to k5 give five rows.
        assertEquals(5, arr(db.getShopDataList(null)).length());
        // The stored "3" is listed as a number.
        assertEquals("[3]", arr(db.getShopValueList("k3")).toString());
        assertEquals(2, arr(db.getShopDataListOfPage(2, 2, null)).length());
        assertEquals(OK + "1}", db.deleteShopData("k1", null));
        // The printer log id starts at 88 and grows by 100 with each call.
        assertEquals(88, db.getPrinterLogID());
        assertEquals(188, db.getPrinterLogID());
        assertEquals(288, db.getPrinterLogID());
    }

    // 16 启动 sqlitedb 时清理 N 天前已同步的订单；各表行数
    @Test
    public void upkeep() throws Exception {
        device();
        SqliteHelper before = helper(1);
        int old = add(before, "{\"operation_log\":\"1\"}");
        add(before, "{}");
        // Both orders are backdated five days and given a nonzero online_oid, which marks them
        // synced.
        sql("update order_info set add_time=" + (NOW - 5 * DAY) + ", online_oid=" + old);
        // auto_clean_days is set only after helper(1) was built, so that helper cleaned nothing.
        OfflineHelper.updateOfflineSettings("{\"auto_clean_days\":2}");
        data(before.addShopDataByKeyName("k", "v"));
        // The second order is unsynced again, so only the first, with its log field row, qualifies
        // for cleaning.
        sql("update order_info set online_oid=0 where id<>" + old);

        // The helper built while launching the activity runs the clean. It leaves one order, no
        // field data (the log row went with its order) and the one shop row.
        SqliteHelper db = db(launchMain());
        assertEquals("{\"order_info\":1,\"order_ajax_data\":0,\"order_field_data\":0,\"shop_data\":1}",
                obj(db.getAllTableRowsCount()).toString());
    }

    // 规则：流水号按店按天递增，第 1000 单起四位；GUID 唯一
    @Test
    public void serialNumberAndGuid() throws Exception {
        device();
        SqliteHelper db = helper(1);
        JSONObject a = obj(db.addOrder("{}")), b = obj(db.addOrder("{}"));
        assertEquals(today() + "9001", a.getString("sn"));
        assertEquals(today() + "9002", b.getString("sn"));
        assertNotEquals(a.getString("guid"), b.getString("guid"));
        // Shop 2 keeps its own sequence and also starts at 9001.
        assertEquals(today() + "9001", obj(helper(2).addOrder("{}")).getString("sn"));
        // 昨天的单不算，今天从 9001 重新开始
        sql("update order_info set add_time=" + (NOW - DAY) + " where shop_id=1");
        // Shop 1's earlier orders were moved to yesterday, so none count for today.
        assertEquals(today() + "9001", obj(db.addOrder("{}")).getString("sn"));
        sql("insert into order_info(shop_id,add_time,sn) values(1," + NOW + ",'" + today() + "9999')");
        // Today's highest serial is now 9999, and the next wraps to 1000 rather than growing to
        // five digits.
        assertEquals(today() + "1000", obj(db.addOrder("{}")).getString("sn"));
    }

    // 规则：每个查询、修改、删除都只管当前店铺（current_shop_id）
    @Test
    public void shopScoping() throws Exception {
        device();
        SqliteHelper one = helper(1);
        int id = add(one, "{\"table_id\":5,\"status\":1}");
        data(one.addAjaxData("{\"order_id\":" + id + "}"));
        data(one.addFieldDataByOrderID(id, "f", "1"));
        data(one.addShopDataByKeyName("k", "v"));
        assertEquals(88, one.getPrinterLogID());

        // Switching the setting to shop 2 does not change one, which stays on shop 1.
        SqliteHelper two = helper(2);
        assertEquals(0, obj(two.getOrderInfoByID(id)).length());
        assertEquals(0, obj(two.getOrderInfoByTableID(5L)).length());
        assertEquals(0, arr(two.getOrderListByStatus(1)).length());
        // Updating another shop's order is refused with "order no longer valid".
        assertEquals("订单已失效", err(two.updateOrderByID("{\"status\":2}", id)));
        assertEquals(OK + "0}", two.deleteOrderByID(id));
        // Shop 2 has no queued rows, so the answer is data 0.
        assertEquals(OK + "0}", two.getAjaxDataInfoOfUnsync());
        assertEquals(0, arr(two.getFieldDataList(null, 0)).length());
        assertEquals("", data(two.getShopValueString("k")));
        assertEquals(OK + "0}", two.deleteShopData("k", null));
        // Printer log ids are counted per shop: shop 2 starts at 88 while shop 1 continues at 188.
        assertEquals(88, two.getPrinterLogID());
        assertEquals(188, one.getPrinterLogID());
        assertEquals(1, obj(one.getOrderInfoByID(id)).getInt("status"));
        // Shop 1's order and queue row are intact after shop 2's calls.
        assertEquals(1, arr(one.getAjaxDataListWhere("1=1")).length());
    }

    // 规则：无效的 ID 集合、GUID、SN、键名被拒，不碰数据
    @Test
    public void invalidKeysRefused() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int a = add(db, "{\"table_id\":1,\"status\":1}"), b = add(db, "{}");
        // GUIDs, serials, id lists and keys that do not match their expected form are refused with
        // an error answer. The count of 2 orders and the successful delete at the end show that no
        // data was touched.
        assertEquals("无效GUID", err(db.getOrderInfoByGUID("x' or '1'='1")));
        assertEquals("无效GUID", err(db.deleteOrderByGUID("")));
        assertEquals("无效GUID", err(db.updateOrderByGUID("{}", null)));
        assertEquals("无效GUID", err(db.deleteAjaxDataByGUID("a-b")));
        assertEquals("无效SN", err(db.getOrderInfoBySN("1 or 1=1")));
        assertEquals("无效SN", err(db.deleteOrderBySN("")));
        assertEquals("无效SN", err(db.updateOrderBySN("{}", "12a")));
        // A trailing comma makes the id list invalid.
        assertEquals("无效订单ID集合", err(db.deleteOrderByIDs(a + ",")));
        assertEquals("无效餐桌ID集合", err(db.getOrderListByTableIDs("1) or (1=1")));
        assertEquals("无效餐桌ID集合", err(db.updateOrderByTableIDs("{}", "")));
        assertEquals("无效 key！", err(db.getShopDataInfo("k'")));
        assertEquals("无效的订单ID集合", err(db.mergeOrdersByInfo("{\"main_order_id\":" + a + ",\"order_ids_to_merge\":\"" + b + " or 1=1\"}")));
        // A missing main_order_id is refused with the same message as a bad list.
        assertEquals("无效的订单ID集合", err(db.mergeOrdersByInfo("{\"order_ids_to_merge\":\"" + b + "\"}")));
        assertEquals(2, arr(db.getOrderListWhere("1=1")).length());
        assertEquals(OK + "2}", db.deleteOrderByIDs(a + "," + b));
    }

    // 规则：按餐桌/批量/部分（DPRTL）修改，删除返回行数，分页
    @Test
    public void updatesAndDeletes() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int a = add(db, "{\"table_id\":1,\"status\":1,\"tags\":\"t1\",\"total_price\":5}");
        int b = add(db, "{\"table_id\":2,\"status\":1}"), c = add(db, "{\"table_id\":2,\"status\":2}");
        // The arguments are order_data, total_price, remarks, tags, log and id. null leaves a
        // field unchanged and -1 leaves the price. Tags are appended after a "/", and the log is
        // added as a field row of the order.
        data(db.updateOrderDPRTLByID(null, -1, "r", "t2", "\"log\"", a));
        JSONObject o = obj(db.getOrderInfoByID(a));
        assertEquals("t1/t2", o.getString("tags"));
        assertEquals(5, o.getDouble("total_price"), 0);
        assertEquals("[\"log\"]", arr(db.getFieldValueListOfLogsByOrderGUID(o.getString("guid"))).toString());
        // The second call sets data and price and leaves the tags and remarks from the first.
        data(db.updateOrderDPRTLByID("d", 12.34, null, null, null, a));
        o = obj(db.getOrderInfoByID(a));
        assertEquals("t1/t2 d r 12.34", o.getString("tags") + " " + o.getString("order_data") + " " + o.getString("remarks") + " " + o.getDouble("total_price"));

        // Each element sets pax on the order of its order_table_id. c, also on table 2 but with
        // status 2, is untouched and keeps pax 1.
        data(db.updateOrderBulklyByTableID("[{\"order_table_id\":1,\"pax\":4},{\"order_table_id\":2,\"pax\":6}]"));
        assertEquals(4, obj(db.getOrderInfoByID(a)).getInt("pax"));
        assertEquals(6, obj(db.getOrderInfoByID(b)).getInt("pax"));
        assertEquals(1, obj(db.getOrderInfoByID(c)).getInt("pax"));
        // data lists the updated order ids, comma-separated.
        assertEquals(a + "," + b, data(db.updateOrderByTableIDs("{\"order_color\":\"red\"}", "1,2")));
        assertEquals("这些餐桌无在用餐的订单", err(db.updateOrderByTableIDs("{}", "9")));
        // Only a and b, both status 1, count as dining.
        assertEquals(2, arr(db.getOrderListOfDining()).length());
        // Updating by table answers with the updated row, here b on table 2.
        assertEquals(b, obj(db.updateOrderByTableID("{\"pax\":3}", 2L)).getInt("id"));
        // With three orders and page size 2, page 2 holds only c.
        assertEquals(c, arr(db.getOrderListOfPage(2, 2, null)).getJSONObject(0).getInt("id"));
        // All three orders were added within the last minute.
        assertEquals(3, arr(db.getOrderListGeAddtime((int) NOW - 60)).length());

        // Deleting by table 2 removes b, and c remains on that table.
        assertEquals(OK + "1}", db.deleteOrderByTableID(2L));
        assertEquals(c, obj(db.getOrderInfoWhere("table_id=2")).getInt("id"));
        // Field row 1 exists (the log from the first partial update), so the first delete removes
        // 1 and the repeat removes 0.
        assertEquals(OK + "1}", db.deleteFieldDataByID(1));
        assertEquals(OK + "0}", db.deleteFieldDataByID(1));
        // a and c remain, both added before NOW + 60, so 2 rows go.
        assertEquals(OK + "2}", db.deleteOrderLeAddtime((int) NOW + 60));
        assertEquals(OK + "0}", db.deleteOrderByID(a));
    }

    // 规则：合并把各子单的附加数据、AJAX 数据移到主单并删子单；拆分复制主单（新 GUID）再分别修改
    @Test
    public void mergeAndSplit() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int a = add(db, "{\"status\":1,\"order_data\":\"d\"}"), b = add(db, "{}"), c = add(db, "{}");
        data(db.addAjaxData("{\"order_id\":" + b + "}"));
        data(db.addFieldDataByOrderID(c, "x", "1"));
        // The log value is a JSON string literal and becomes a field row of the main order.
        data(db.mergeOrdersByInfo("{\"main_order_id\":" + a + ",\"order_ids_to_merge\":\"" + b + "," + c + "\",\"total_price\":9,\"operation_log\":\"\\\"m\\\"\"}"));
        assertEquals("[" + a + "]", ids(db.getOrderListWhere("1=1")));
        // b's queue row, id 1, now points at a.
        assertEquals(a, obj(db.getAjaxDataInfoByID(1)).getInt("order_id"));
        // a's field values are the merge log "m" and c's field value 1.
        assertEquals("[\"m\",1]", arr(db.getFieldValueList(null, a)).toString());

        int d = (Integer) data(db.splitOrdersByInfo("{\"main_order_data\":{\"order_id\":" + a + ",\"pax\":3},\"sub_order_data\":{\"pax\":2}}"));
        JSONObject main = obj(db.getOrderInfoByID(a)), sub = obj(db.getOrderInfoByID(d));
        // The sub-order keeps main's sn, order_data "d" and status 1.
        assertEquals(main.getString("sn") + "d1", sub.getString("sn") + sub.getString("order_data") + sub.getInt("status"));
        assertEquals("3,2", main.getInt("pax") + "," + sub.getInt("pax"));
        // Field data is not copied to the new order.
        assertEquals(0, arr(db.getFieldDataList(null, d)).length());
        // An unknown main order splits nothing and answers data 0.
        assertEquals(OK + "0}", db.splitOrdersByInfo("{\"main_order_data\":{\"order_id\":99},\"sub_order_data\":{}}"));
    }

    // 规则：未同步队列跳过已同步，按 post_sort 从高到低；空队列 data 为 0
    @Test
    public void unsyncedQueue() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int o = add(db, "{}");
        data(db.addAjaxData("{\"ajax_name\":\"a\",\"post_sort\":3,\"order_id\":" + o + "}"));
        // b has no order_id.
        data(db.addAjaxData("{\"ajax_name\":\"b\",\"post_sort\":9}"));
        data(db.addAjaxData("{\"ajax_name\":\"c\",\"post_sort\":1}"));
        JSONObject b = obj(db.getAjaxDataInfoByID(2));
        // Updating by GUID answers with b's id as the string "2".
        assertEquals("2", data(db.updateAjaxDataByGUID("{\"post_status\":1}", b.getString("ajax_guid"))));
        JSONObject next = obj(db.getAjaxDataInfoOfUnsync());
        // b is synced, so a (post_sort 3) comes before c (1), and two remain unsynced.
        assertEquals("a", next.getString("ajax_name"));
        assertEquals(2, next.getInt("unsync_data_count"));
        // No order_id is given in this update, so the online id is not copied and the order keeps
        // online_oid 0.
        data(db.updateAjaxDataByID("{\"post_status\":1,\"online_oid\":7}", next.getInt("id")));
        assertEquals(0, obj(db.getOrderInfoByID(o)).getInt("online_oid"));
        assertEquals("c", obj(db.getAjaxDataInfoOfUnsync()).getString("ajax_name"));
        // 提交中（2）的仍算未同步，再次取出并计数
        JSONObject again = obj(db.getAjaxDataInfoOfUnsync());
        // a is synced now, so c is the only unsynced row.
        assertEquals("c1", again.getString("ajax_name") + again.getInt("unsync_data_count"));
        // c has been taken twice.
        assertEquals(2, obj(db.getAjaxDataInfoByID(3)).getInt("post_count"));
        // The raw condition marks every row synced, so the queue answers data 0.
        data(db.updateAjaxDataWhere("{\"post_status\":1}", "1=1"));
        assertEquals(OK + "0}", db.getAjaxDataInfoOfUnsync());
        // All three rows were added before NOW + 60.
        assertEquals(OK + "3}", db.deleteAjaxDataLeAddtime((int) NOW + 60));
    }

    // 规则：自动清理只删本店已同步且早于 N 天的订单（连同附加数据），每天一次，N=0 不清理
    @Test
    public void autoCleanBoundary() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int old = add(db, "{\"operation_log\":\"1\"}"), recent = add(db, "{}"), unsynced = add(db, "{}");
        int other = add(helper(2), "{}");
        // Raw SQL touches every shop: all four orders become synced and three days old.
        sql("update order_info set online_oid=1, add_time=" + (NOW - 3 * DAY));
        // recent is only one day old.
        sql("update order_info set add_time=" + (NOW - DAY) + " where id=" + recent);
        // unsynced is older still but has online_oid 0.
        sql("update order_info set online_oid=0, add_time=" + (NOW - 30 * DAY) + " where id=" + unsynced);
        // With no clean days set, building a helper removes nothing.
        helper(1);
        assertEquals(3, arr(db.getOrderListWhere("1=1")).length());
        OfflineHelper.updateOfflineSettings("{\"auto_clean_days\":2}");
        // With N = 2, old (synced, three days) is removed along with its log field row. recent
        // (one day) and unsynced (not synced) stay, and shop 2's order other is untouched.
        helper(1);
        assertEquals("[" + unsynced + "," + recent + "]", ids(db.getOrderListWhere("1=1")));
        assertEquals(0, arr(db.getFieldDataList(null, old)).length());
        assertEquals(1, obj(helper(2).getOrderInfoByID(other)).getInt("online_oid"));

        // Both remaining rows now qualify, yet a second helper on the same day deletes nothing.
        sql("update order_info set online_oid=1, add_time=" + (NOW - 3 * DAY));
        helper(1);
        assertEquals(2, arr(db.getOrderListWhere("1=1")).length());
    }

    /**
     * Collects the id of each row into a JSON array string, so tests can compare which orders
     * remain and in what order.
     */
    static String ids(String answer) throws Exception {
        JSONArray rows = arr(answer), ids = new JSONArray();
        for (int i = 0; i < rows.length(); i++) ids.put(rows.getJSONObject(i).getInt("id"));
        return ids.toString();
    }

    // 12.34：REAL 列按 double 读回（订单、列表、单值）
    @Test
    public void realReadsBackExactly() throws Exception {
        device();
        SqliteHelper db = helper(1);
        int id = add(db, "{\"total_price\":12.34,\"pay_price\":0.1}");
        JSONObject o = obj(db.getOrderInfoByID(id));
        // The REAL columns print as 12.34 and 0.1, not as longer float forms.
        assertEquals("12.34 0.1", o.get("total_price") + " " + o.get("pay_price"));
        // A list read gives a Double equal to 12.34.
        assertEquals(12.34, arr(db.getOrderListByStatus(0)).getJSONObject(0).get("total_price"));
        // An in-memory SQLite database with select 12.34 exercises the OfflineHelper cursor
        // converters directly, without any order table.
        android.database.Cursor cur = android.database.sqlite.SQLiteDatabase.create(null).rawQuery("select 12.34", null);
        assertEquals("12.34", OfflineHelper.dataField2ValueString(cur));
        assertEquals("[12.34]", java.util.Arrays.toString(OfflineHelper.dataField2ValueList(cur)));
    }
}
