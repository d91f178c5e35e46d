/*
 * Stores a cashier's offline data in one local SQLite database: orders, queued request records
 * (name, URL, payload, result, post status), per-order name/value fields and per-shop key/value
 * settings. Every instance is bound to one shop id, and getIDs, getSQL and getSQLWithCols put that
 * shop filter in front of each caller-supplied WHERE fragment. The remove and modify methods first
 * turn the fragment into a comma-separated id list through getIDs and then act on "id in (...)".
 * The same list drives the delete from an order to its request and field rows. List and single-row
 * reads run raw SQL on the reader handle and hand the cursor to OfflineHelper, closing it
 * afterwards. Writes go through the writer handle, which exists only when the constructor's write
 * flag was true.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo extends SQLiteOpenHelper
{
    /**
     * Table names used by the data methods; they must match the names spelled out literally in the
     * CREATE statements in onCreate.
     */
    private final String ORDER_INFO_TABLE = "order_info";
    private final String AJAX_DATA_TABLE = "order_ajax_data";
    private final String FIELD_DATA_TABLE = "order_field_data";
    private final String SHOP_DATA_TABLE = "shop_data";
    /**
     * Shop every filtered query is restricted to and every insert is tagged with, except that
     * addShopData(JSONObject) takes a shop_id from its input when present; rows of other shops
     * stay invisible to the filtered reads.
     */
    private int mShopID = 0;
    /**
     * Null unless the constructor got write=true; every add, remove, modify and exec method writes
     * through it, so those calls need an instance built that way.
     */
    private SQLiteDatabase mSqliteDbWriter = null;
    /**
     * Used for all queries, including the id lookups that each remove and modify call runs before
     * writing.
     */
    private SQLiteDatabase mSqliteDbReader = null;

    /**
     * Opening the handles here makes SQLiteOpenHelper create or upgrade the schema at once,
     * running onCreate or onUpgrade before any query.
     */
    public OrderInfo(Context context, int shop_id, boolean write)
    {
        super(context, Constants.CASHIER_DB_NAME, null, Constants.CASHIER_DB_VERSION);
        if (write) this.mSqliteDbWriter = getWritableDatabase();
        this.mSqliteDbReader = getReadableDatabase();
        this.mShopID = shop_id;
    }

    /**
     * Runs when the database has no schema yet, or from onUpgrade after the drops; in both cases
     * the plain "create index" statements cannot meet existing indexes, because dropping a table
     * also drops its indexes.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // id is declared integer primary key, so it is SQLite's rowid and is the value insert()
        // returns in addOrder and execOrderDataCopy.
        db.execSQL(  "create table if not exists order_info(" +
                     "id          integer primary key," +  // ID编号
                     "guid        varchar(255)," +   // GUID标识
                     "sn          varchar(255)," +   // 订单编号
                     "shop_id     interger default 0," +  // 企业ID
                     "table_id    bigint default 0," +  // 餐台ID
                     "add_time    interger default 0," +  // 添加时间
                     "end_time    interger default 0," +  // 结束时间
                     "edit_time   interger default 0," +  // 修改时间
                     "order_type  tinyint default 0," +  // 订单类型
                     "status      tinyint default 0," +  // 订单状态
                     "total_price real default 0," +  // 总价
                     "order_data  text," + // 订单数据
                     "pay_data    text," + // 支付数据
                     "pay_time    interger default 0," +  // 支付时间
                     "pay_price   real default 0," +  // 支付金额
                     "pay_type    interger default 0," +  // 支付方式
                     "pax         interger default 0," +  // 用餐人数
                     "order_color varchar(50)," +  // 订单颜色
                     "is_pack     tinyint default 0," +  // 是否打包
                     "is_callnum  tinyint default 0," +  // 是否叫号
                     "callnum_times   interger default 0," +  // 叫号次数
                     "clerk_id    interger default 0," +  // 收银员ID
                     "online_oid  interger default 0," +  // 线上ID
                     "operator    varchar(255)," +  // 操作员
                     "tags        varchar(500)," +  // 标签
                     "remarks     text);"); // 备注
        // One row per queued request; order_id links it to order_info.id so removeOrder deletes it
        // with its order. post_time, post_count and post_status start at 0 and change only via
        // modifyAjaxData or execAjaxDataUpdate.
        db.execSQL(  "create table if not exists order_ajax_data(" +
                     "id              integer primary key," +  // ID编号
                     "order_id        interger default 0," +  // 订单ID
                     "shop_id         interger default 0," +  // 企业ID
                     "ajax_guid       varchar(255)," +   // GUID标识
                     "ajax_name       varchar(255)," +   // 请求名称
                     "ajax_url        text," + // 请求URL
                     "ajax_data       text," + // 请求数据
                     "ajax_result     text," + // 结果数据
                     "extra_data      text," + // 额外数据
                     "add_time        interger default 0," +  // 添加时间
                     "post_time       interger default 0," +  // 请求时间
                     "post_count      interger default 0," +  // 请求次数
                     "post_sort       interger default 0," +  // 请求排序
                     "post_status     tinyint default 0," +  // 请求状态
                     "operator        varchar(255));");  // 操作员
        // Free-form name/value rows attached to an order, including the operation log rows written
        // by addOrderOperationLog.
        db.execSQL(  "create table if not exists order_field_data(" +
                     "id              integer primary key," +  // ID编号
                     "order_id        interger default 0," +  // 订单ID
                     "shop_id         interger default 0," +  // 企业ID
                     "add_time        interger default 0," +  // 添加时间
                     "field_name      varchar(255)," +  // 字段名称
                     "field_value     text);"); // 字段值
        // Per-shop key/value store; getPrinterLogID keeps its counter here under one key_name.
        db.execSQL(  "create table if not exists shop_data(" +
                     "id              integer primary key," +  // ID编号
                     "shop_id         interger default 0," +  // 企业ID
                     "add_time        interger default 0," +  // 添加时间
                     "key_name        varchar(255)," +  // 键名
                     "key_value       text);"); // 键值
        // Index names come from createTableIndex, e.g. ORDER_INFOguid here; the composite index on
        // table_id,status matches getOrderIDByTableID's lookup.
        db.execSQL(createTableIndex("order_info", "guid"));
        db.execSQL(createTableIndex("order_info", "sn"));
        db.execSQL(createTableIndex("order_info", "shop_id"));
        db.execSQL(createTableIndex("order_info", "table_id,status"));
        db.execSQL(createTableIndex("order_ajax_data", "order_id"));
        db.execSQL(createTableIndex("order_ajax_data", "shop_id"));
        db.execSQL(createTableIndex("order_ajax_data", "post_status"));
        db.execSQL(createTableIndex("order_field_data", "order_id"));
        db.execSQL(createTableIndex("order_field_data", "shop_id"));
        db.execSQL(createTableIndex("order_field_data", "field_name"));
        db.execSQL(createTableIndex("shop_data", "shop_id"));
        db.execSQL(createTableIndex("shop_data", "key_name"));
    }

    /**
     * Any version increase discards every stored order, queued request, field row and shop
     * setting, then rebuilds empty tables; nothing is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS order_info");
        db.execSQL("DROP TABLE IF EXISTS order_ajax_data");
        db.execSQL("DROP TABLE IF EXISTS order_field_data");
        db.execSQL("DROP TABLE IF EXISTS shop_data");
        onCreate(db);
    }

    /**
     * super.close() closes the helper's own database; each cached handle is then closed only if
     * still open, and its reference is set to null.
     */
    @Override
    public void close()
    {
        super.close();
        if (this.mSqliteDbWriter != null && this.mSqliteDbWriter.isOpen())
        {
            this.mSqliteDbWriter.close();
            this.mSqliteDbWriter = null;
        }
        if (this.mSqliteDbReader != null && this.mSqliteDbReader.isOpen())
        {
            this.mSqliteDbReader.close();
            this.mSqliteDbReader = null;
        }
    }

    /**
     * Inserts one order and returns its id as an int. guid and sn are generated here. Every other
     * column comes from pObj: absent numbers are stored as 0 and absent strings as "", except that
     * order_type and pax default to 1. online_oid is not set on insert.
     */
    public int addOrder(JSONObject  pObj)
    {
        ContentValues cv = new ContentValues();
        Calendar c = Calendar.getInstance();
        String guid = getGUID();
        // Computed before the insert, from the orders this shop has already stored today.
        String sn = getSN();
        cv.put("guid", guid);
        cv.put("sn", sn);
        cv.put("shop_id", this.mShopID);
        // Seconds, not milliseconds; getSN compares add_time against midnight in the same unit.
        cv.put("add_time", c.getTimeInMillis() / 1000);
        cv.put("edit_time", 0);
        cv.put("end_time",    pObj.optInt("end_time"));
        cv.put("pay_time",    pObj.optInt("pay_time"));
        cv.put("pay_price",   pObj.optDouble("pay_price", 0));
        cv.put("pay_data",    pObj.optString("pay_data"));
        cv.put("pay_type",    pObj.optInt("pay_type"));
        cv.put("status",      pObj.optInt("status"));
        cv.put("table_id",    pObj.optLong("table_id"));
        cv.put("total_price", pObj.optDouble("total_price", 0));
        cv.put("order_data",  pObj.optString("order_data"));
        cv.put("order_type",  pObj.optInt("order_type", 1));
        cv.put("pax",         pObj.optInt("pax", 1));
        cv.put("order_color", pObj.optString("order_color"));
        cv.put("is_pack",     pObj.optInt("is_pack"));
        cv.put("is_callnum",  pObj.optInt("is_callnum"));
        cv.put("callnum_times", pObj.optInt("callnum_times"));
        cv.put("clerk_id",      pObj.optInt("clerk_id"));
        cv.put("remarks",     pObj.optString("remarks"));
        cv.put("operator",    pObj.optString("operator"));
        cv.put("tags",        pObj.optString("tags"));
        // insert() yields -1 on failure, and that value is what the method then returns.
        int id = (int)this.mSqliteDbWriter.insert(ORDER_INFO_TABLE, null, cv);
        // operation_log is optional; when present and non-empty it is stored as a field row under
        // the new order's id.
        String ol = pObj.optString("operation_log");
        if (!ol.isEmpty()) addOrderOperationLog(id, ol);
        return id;
    }

    /**
     * Appends one order_field_data row named order_operation_log_info, so an order's log entries
     * can be read back with getFieldValueList by that field_name and order_id; the insert result
     * is ignored.
     */
    private void addOrderOperationLog(int order_id, String log)
    {
        long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("order_id", order_id);
        cv.put("shop_id",  this.mShopID);
        cv.put("add_time", add_time);
        cv.put("field_name", "order_operation_log_info");
        cv.put("field_value", log);
        this.mSqliteDbWriter.insert(FIELD_DATA_TABLE, null, cv);
    }

    /**
     * Queues one request row for this shop with an empty ajax_result and post_time, post_count and
     * post_status all 0, so it counts in getUnsyncAjaxDataCount until post_status becomes 1.
     * Returns 1 on success and 0 on failure, not the new row id; the generated ajax_guid is not
     * returned either.
     */
    public int addAjaxData(JSONObject  pObj)
    {
        Calendar c = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        String guid = getGUID();
        cv.put("order_id", pObj.optInt("order_id"));
        cv.put("ajax_guid", guid);
        cv.put("shop_id", this.mShopID);
        cv.put("ajax_name", pObj.optString("ajax_name"));
        cv.put("ajax_url",  pObj.optString("ajax_url"));
        cv.put("ajax_data", pObj.optString("ajax_data"));
        cv.put("ajax_result", "");
        cv.put("extra_data",  pObj.optString("extra_data"));
        cv.put("add_time", c.getTimeInMillis() / 1000);
        cv.put("post_time",   0);
        cv.put("post_count",  0);
        cv.put("post_status", 0);
        cv.put("post_sort",   pObj.optInt("post_sort"));
        cv.put("operator",    pObj.optString("operator"));
        long id = this.mSqliteDbWriter.insert(AJAX_DATA_TABLE, null, cv);
        if (id > 0)
            return 1;
        else
            return 0;
    }

    /**
     * Inserts one field row per array element, all stamped with the same add_time, and returns how
     * many inserts succeeded; e.g. 3 elements with one failing give 2. Elements are expected to be
     * JSON objects, since optJSONObject gives null for anything else.
     */
    public int addFieldData(JSONArray  pArr)
    {
        long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
        // One ContentValues is reused across iterations; every iteration puts the same five keys,
        // so each element's values overwrite the previous ones.
        ContentValues  cv = new ContentValues();
        JSONObject     o  = null;
        int   s = 0;
        int   l = pArr.length();
        for (int i = 0; i < l; i++)
        {
            o = pArr.optJSONObject(i);
            cv.put("order_id", o.optInt("order_id"));
            cv.put("shop_id", this.mShopID);
            cv.put("add_time", add_time);
            cv.put("field_name", o.optString("field_name"));
            cv.put("field_value", o.optString("field_value"));
            long ret = this.mSqliteDbWriter.insert(FIELD_DATA_TABLE, null, cv);
            if (ret > 0) s += 1;
        }
        return s;
    }

    /**
     * Single-row form; returns 1 when the insert succeeded, else 0.
     */
    public int addFieldData(JSONObject pObj)
    {
        long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
        ContentValues cv = new ContentValues();
        cv.put("order_id", pObj.optInt("order_id"));
        cv.put("shop_id", this.mShopID);
        cv.put("add_time", add_time);
        cv.put("field_name", pObj.optString("field_name"));
        cv.put("field_value", pObj.optString("field_value"));
        long ret = this.mSqliteDbWriter.insert(FIELD_DATA_TABLE, null, cv);
        return (ret > 0) ? 1 : 0;
    }

    /**
     * Same pattern as addFieldData(JSONArray), but for shop_data; shop_id here is always this
     * instance's shop.
     */
    public int addShopData(JSONArray  pArr)
    {
        long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
        ContentValues  cv = new ContentValues();
        JSONObject     o  = null;
        int   s = 0;
        int   l = pArr.length();
        for (int i = 0; i < l; i++)
        {
            o = pArr.optJSONObject(i);
            cv.put("shop_id", this.mShopID);
            cv.put("add_time", add_time);
            cv.put("key_name", o.optString("key_name"));
            cv.put("key_value", o.optString("key_value"));
            long ret = this.mSqliteDbWriter.insert(SHOP_DATA_TABLE, null, cv);
            if (ret > 0) s += 1;
        }
        return s;
    }

    public int addShopData(JSONObject pObj)
    {
        long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
        ContentValues cv = new ContentValues();
        // Unlike the array form, an explicit shop_id in pObj wins over mShopID, so the row may
        // belong to another shop and then stays outside this instance's filtered reads.
        cv.put("shop_id", pObj.optInt("shop_id", this.mShopID));
        cv.put("add_time", add_time);
        cv.put("key_name", pObj.optString("key_name"));
        cv.put("key_value", pObj.optString("key_value"));
        long ret = this.mSqliteDbWriter.insert(SHOP_DATA_TABLE, null, cv);
        return (ret > 0) ? 1 : 0;
    }

    /**
     * Deletes the matching orders together with their queued request rows and field rows, all
     * keyed by the same id list, and returns how many orders matched. sql_where is a raw SQL
     * condition ANDed with the shop filter, e.g. "status=2". With no match nothing is deleted and
     * 0 is returned.
     */
    public int removeOrder(String  sql_where)
    {
        String ids = getIDs(ORDER_INFO_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            this.mSqliteDbWriter.delete(ORDER_INFO_TABLE,
                    "id in (" + ids + ")", null);
            this.mSqliteDbWriter.delete(AJAX_DATA_TABLE,
                    "order_id in (" + ids + ")", null);
            this.mSqliteDbWriter.delete(FIELD_DATA_TABLE,
                    "order_id in (" + ids + ")", null);
        }
        return countIDs(ids);
    }

    /**
     * Deletes this shop's matching request rows and returns how many matched.
     */
    public int removeAjaxData(String sql_where)
    {
        String ids = getIDs(AJAX_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            this.mSqliteDbWriter.delete(AJAX_DATA_TABLE,
                    "id in (" + ids + ")", null);
        }
        return countIDs(ids);
    }

    /**
     * Deletes this shop's matching field rows and returns how many matched.
     */
    public int removeFieldData(String sql_where)
    {
        String ids = getIDs(FIELD_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            this.mSqliteDbWriter.delete(FIELD_DATA_TABLE,
                    "id in (" + ids + ")", null);
        }
        return countIDs(ids);
    }

    /**
     * Deletes this shop's matching shop_data rows and returns how many matched.
     */
    public int removeShopData(String sql_where)
    {
        String ids = getIDs(SHOP_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            this.mSqliteDbWriter.delete(SHOP_DATA_TABLE,
                    "id in (" + ids + ")", null);
        }
        return countIDs(ids);
    }

    /**
     * Updates only the columns whose keys pObj contains, on every matching order, and returns the
     * matched id list, or "" when none matched. edit_time is written only when pObj supplies it.
     */
    public String modifyOrder(JSONObject  pObj, String sql_where)
    {
        String ids = getIDs(ORDER_INFO_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            ContentValues cv = new ContentValues();
            if (pObj.has("end_time"))    cv.put("end_time",    pObj.optInt("end_time"));
            if (pObj.has("pay_time"))    cv.put("pay_time",    pObj.optInt("pay_time"));
            if (pObj.has("pay_price"))   cv.put("pay_price",   pObj.optDouble("pay_price", 0));
            if (pObj.has("pay_type"))    cv.put("pay_type",    pObj.optInt("pay_type"));
            if (pObj.has("status"))      cv.put("status",      pObj.optInt("status"));
            if (pObj.has("table_id"))    cv.put("table_id",    pObj.optLong("table_id"));
            if (pObj.has("total_price")) cv.put("total_price", pObj.optDouble("total_price", 0));
            if (pObj.has("order_data"))  cv.put("order_data",  pObj.optString("order_data"));
            if (pObj.has("pay_data"))    cv.put("pay_data",    pObj.optString("pay_data"));
            if (pObj.has("order_type"))  cv.put("order_type",  pObj.optInt("order_type"));
            if (pObj.has("pax"))         cv.put("pax",         pObj.optInt("pax"));
            if (pObj.has("order_color")) cv.put("order_color", pObj.optString("order_color"));
            if (pObj.has("is_pack"))     cv.put("is_pack",     pObj.optInt("is_pack"));
            if (pObj.has("is_callnum"))  cv.put("is_callnum",  pObj.optInt("is_callnum"));
            if (pObj.has("callnum_times")) cv.put("callnum_times", pObj.optInt("callnum_times"));
            if (pObj.has("edit_time"))  cv.put("edit_time",  pObj.optInt("edit_time"));
            if (pObj.has("clerk_id"))   cv.put("clerk_id",   pObj.optInt("clerk_id"));
            if (pObj.has("online_oid")) cv.put("online_oid", pObj.optInt("online_oid"));
            if (pObj.has("remarks"))    cv.put("remarks",    pObj.optString("remarks"));
            if (pObj.has("operator"))   cv.put("operator",   pObj.optString("operator"));
            if (pObj.has("tags"))       cv.put("tags",       pObj.optString("tags"));
            this.mSqliteDbWriter.update(ORDER_INFO_TABLE, cv,
                    "id in (" + ids + ")", null);
            // The operation log is attached only when exactly one order matched: a list without a
            // comma is a single id, so parseInt never sees something like "3,7". With several
            // matches the log is not stored.
            if (ids.indexOf(',') < 0)
            {
                String ol = pObj.optString("operation_log");
                if (!ol.isEmpty()) addOrderOperationLog(Integer.parseInt(ids), ol);
            }
        }
        return ids;
    }

    /**
     * Same partial-update scheme for request rows; setting post_status here is one way a row
     * leaves the unsynced count. Returns the matched id list.
     */
    public String modifyAjaxData(JSONObject  pObj, String sql_where)
    {
        String ids = getIDs(AJAX_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            ContentValues cv = new ContentValues();
            if (pObj.has("ajax_name"))   cv.put("ajax_name",   pObj.optString("ajax_name"));
            if (pObj.has("ajax_url"))    cv.put("ajax_url",    pObj.optString("ajax_url"));
            if (pObj.has("ajax_data"))   cv.put("ajax_data",   pObj.optString("ajax_data"));
            if (pObj.has("ajax_result")) cv.put("ajax_result", pObj.optString("ajax_result"));
            if (pObj.has("extra_data"))  cv.put("extra_data",  pObj.optString("extra_data"));
            if (pObj.has("post_time"))   cv.put("post_time",   pObj.optInt("post_time"));
            if (pObj.has("post_count"))  cv.put("post_count",  pObj.optInt("post_count"));
            if (pObj.has("post_status")) cv.put("post_status", pObj.optInt("post_status"));
            if (pObj.has("post_sort"))   cv.put("post_sort",   pObj.optInt("post_sort"));
            this.mSqliteDbWriter.update(AJAX_DATA_TABLE, cv,
                    "id in (" + ids + ")", null);
        }
        return ids;
    }

    /**
     * Partial update of name and/or value; unlike the other modify methods it returns the number
     * of matched rows, via countIDs, instead of the id list.
     */
    public int modifyFieldData(JSONObject  pObj, String sql_where)
    {
        String ids = getIDs(FIELD_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            ContentValues cv = new ContentValues();
            if (pObj.has("field_name"))  cv.put("field_name",  pObj.optString("field_name"));
            if (pObj.has("field_value")) cv.put("field_value", pObj.optString("field_value"));
            this.mSqliteDbWriter.update(FIELD_DATA_TABLE, cv,
                    "id in (" + ids + ")", null);
        }
        return countIDs(ids);
    }

    /**
     * Partial update of key_name and/or key_value; returns the id list of the matched shop_data
     * rows.
     */
    public String modifyShopData(JSONObject  pObj, String sql_where)
    {
        String ids = getIDs(SHOP_DATA_TABLE, sql_where);
        if (!ids.isEmpty())
        {
            ContentValues cv = new ContentValues();
            if (pObj.has("key_name"))  cv.put("key_name",  pObj.optString("key_name"));
            if (pObj.has("key_value")) cv.put("key_value", pObj.optString("key_value"));
            this.mSqliteDbWriter.update(SHOP_DATA_TABLE, cv,
                    "id in (" + ids + ")", null);
        }
        return ids;
    }

    /**
     * Runs sql exactly as given, with no shop filter added. The cursor is closed only after
     * OfflineHelper returns, so the conversion must read everything it needs within that call.
     */
    public JSONArray getDatas(String sql) throws JSONException
    {
        Cursor        cursor = this.mSqliteDbReader.rawQuery(sql, null);
        JSONArray     datas  = OfflineHelper.dataTable2JsonArray(cursor);
        if (cursor != null) cursor.close();
        return datas;
    }

    /**
     * Same as getDatas, but OfflineHelper turns the cursor into one JSONObject; the callers below
     * pass queries that getSQL limited to one row.
     */
    public JSONObject getInfos(String sql) throws JSONException
    {
        Cursor        cursor = this.mSqliteDbReader.rawQuery(sql, null);
        JSONObject    datas  = OfflineHelper.dataRow2JsonObject(cursor);
        if (cursor != null) cursor.close();
        return datas;
    }

    /**
     * Rows of this shop matching sql_where, highest id first unless the clause starts with the raw
     * marker handled in getSQL.
     */
    public JSONArray getOrderList(String sql_where) throws JSONException
    {
        return getDatas(getSQL(ORDER_INFO_TABLE, sql_where, false));
    }

    /**
     * cols is placed verbatim in the select list, e.g. "id,sn,status".
     */
    public JSONArray getOrderListWithCols(String cols, String sql_where) throws JSONException
    {
        return getDatas(getSQLWithCols(cols, ORDER_INFO_TABLE, sql_where, false));
    }

    /**
     * First matching order only; getSQL adds limit 1 and no ordering in this case.
     */
    public JSONObject getOrderInfo(String sql_where) throws JSONException
    {
        return getInfos(getSQL(ORDER_INFO_TABLE, sql_where, true));
    }

    public JSONArray getAjaxDataList(String sql_where) throws JSONException
    {
        return getDatas(getSQL(AJAX_DATA_TABLE, sql_where, false));
    }

    public JSONObject getAjaxDataInfo(String sql_where) throws JSONException
    {
        return getInfos(getSQL(AJAX_DATA_TABLE, sql_where, true));
    }

    public JSONArray getFieldDataList(String sql_where) throws JSONException
    {
        return getDatas(getSQL(FIELD_DATA_TABLE, sql_where, false));
    }

    public JSONObject getFieldDataInfo(String sql_where) throws JSONException
    {
        return getInfos(getSQL(FIELD_DATA_TABLE, sql_where, true));
    }

    /**
     * Reads only the field_value column of every matching field row, highest id first, as a string
     * array.
     */
    public String[] getFieldValueList(String sql_where)
    {
        String  sql = getSQLWithCols("field_value", FIELD_DATA_TABLE, sql_where, false);
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, null);
        String[] ret   = OfflineHelper.dataField2ValueList(cursor);
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * field_value of the first matching field row as a string.
     */
    public String getFieldValueString(String sql_where)
    {
        String  sql = getSQLWithCols("field_value", FIELD_DATA_TABLE, sql_where, true);
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, null);
        String  ret = OfflineHelper.dataField2ValueString(cursor);
        if (cursor != null) cursor.close();
        return ret;
    }

    public JSONArray getShopDataList(String sql_where) throws JSONException
    {
        return getDatas(getSQL(SHOP_DATA_TABLE, sql_where, false));
    }

    public JSONObject getShopDataInfo(String sql_where) throws JSONException
    {
        return getInfos(getSQL(SHOP_DATA_TABLE, sql_where, true));
    }

    /**
     * key_value of every matching shop_data row, highest id first.
     */
    public String[] getShopValueList(String sql_where)
    {
        String  sql = getSQLWithCols("key_value", SHOP_DATA_TABLE, sql_where, false);
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, null);
        String[] ret   = OfflineHelper.dataField2ValueList(cursor);
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * key_value of the first matching shop_data row.
     */
    public String getShopValueString(String sql_where)
    {
        String  sql = getSQLWithCols("key_value", SHOP_DATA_TABLE, sql_where, true);
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, null);
        String  ret = OfflineHelper.dataField2ValueString(cursor);
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * Returns the id of one order on this table whose status is 1, or 0 when there is none;
     * table_id is bound as a parameter. The query has no shop filter and no ordering, so with
     * several matches SQLite decides which row comes back.
     */
    public int getOrderIDByTableID(long table_id)
    {
        int     ret = 0;
        String  sql = "select id from order_info where table_id=? and status=1 limit 1 offset 0";
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, new String[]{String.valueOf(table_id)});
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * table_ids is a comma-separated list placed inside in(...), e.g. "4,9". The result is the
     * comma-separated ids of this shop's status-1 orders on those tables, or "".
     */
    public String getOrderIDsByTableIDs(String table_ids)
    {
        String sql_where = "table_id in (" + table_ids + ") and status=1";
        return getIDs(ORDER_INFO_TABLE, sql_where);
    }

    /**
     * Looks an order up by its generated guid across all shops, returning 0 when none matches.
     */
    public int getOrderIDByGUID(String guid)
    {
        int     ret = 0;
        String  sql = "select id from order_info where guid=? limit 1 offset 0";
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, new String[]{guid});
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * Hands out the next value of a per-shop counter kept in shop_data under shop_printer_log_id
     * and raises the stored value by 100. Trace: with no row yet it inserts 188 and returns 88;
     * with "188" stored it returns 188 and stores 288; a non-numeric value or one above 888888888
     * returns 88 and stores 188.
     */
    public int getPrinterLogID()
    {
        int cur_id = 88;
        String sql = "select id,key_value from shop_data where shop_id=? and key_name=? limit 1 offset 0";
        Cursor cursor = this.mSqliteDbReader.rawQuery(sql, new String[]{
                String.valueOf(this.mShopID), "shop_printer_log_id"});
        ContentValues cv = new ContentValues();
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            String  log_id = cursor.getString(1);
            // Only a digit-only string is parsed; anything else leaves cur_id at its start value.
            if (log_id != null && log_id.matches("^[0-9]+$"))
            {
                int old_id = Integer.parseInt(log_id);
                // Values above the cap restart the counter at 88, which also keeps cur_id + 100
                // inside int range.
                if (old_id <= 888888888) cur_id = old_id;
            }
            cv.put("key_value", cur_id + 100);
            // The existing row is updated by its id, read from column 0 of the same cursor, which
            // is closed only afterwards.
            this.mSqliteDbWriter.update(SHOP_DATA_TABLE, cv, "id=?", new String[]{
                    cursor.getString(0)});
        }
        else
        {
            long add_time = Calendar.getInstance().getTimeInMillis() / 1000;
            cv.put("key_name", "shop_printer_log_id");
            cv.put("key_value", cur_id + 100);
            cv.put("shop_id", this.mShopID);
            cv.put("add_time", add_time);
            this.mSqliteDbWriter.insert(SHOP_DATA_TABLE, null, cv);
        }
        if (cursor != null) cursor.close();
        return cur_id;
    }

    /**
     * Counts this shop's request rows whose post_status is anything but 1, which includes every
     * row just queued by addAjaxData with status 0.
     */
    public int getUnsyncAjaxDataCount()
    {
        int     ret = 0;
        String  sql = "select count(1) from order_ajax_data where shop_id=? and post_status!=1";
        Cursor  cursor = this.mSqliteDbReader.rawQuery(sql, new String[]{String.valueOf(this.mShopID)});
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * Returns the total row counts of the four tables over all shops. union all keeps four rows
     * even when two counts are equal, where plain union would merge them, and the rows are read in
     * the order the selects are written.
     */
    public JSONObject getAllTableRowsCount() throws JSONException
    {
        JSONObject obj = new JSONObject();
        String sql = "select count(1) as T0 from order_info union "
                   + "all select count(1) as T0 from order_ajax_data union "
                   + "all select count(1) as T0 from order_field_data union "
                   + "all select count(1) as T0 from shop_data";
        Cursor cursor = this.mSqliteDbReader.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            obj.put("order_info", cursor.getInt(0));
            cursor.moveToNext();
            obj.put("order_ajax_data", cursor.getInt(0));
            cursor.moveToNext();
            obj.put("order_field_data", cursor.getInt(0));
            cursor.moveToNext();
            obj.put("shop_data", cursor.getInt(0));
        }
        if (cursor != null) cursor.close();
        return obj;
    }

    /**
     * update_sql is the text that follows "set", e.g. "status=3, edit_time=0", applied to one
     * order by id. An empty fragment or a non-positive id throws android.database.SQLException
     * instead of running anything.
     */
    public void execOrderInfoUpdate(String update_sql, int order_id) throws SQLException
    {
        if (update_sql != null && !update_sql.isEmpty() && order_id > 0)
        {
            this.mSqliteDbWriter.execSQL("update order_info set " + update_sql + " where id = " + order_id);
        }
        else
        {
            throw new SQLException();
        }
    }

    /**
     * Like execOrderInfoUpdate, but the target rows are picked by sql_where ANDed with this shop's
     * filter; both fragments must be non-empty or SQLException is thrown.
     */
    public void execAjaxDataUpdate(String update_sql, String sql_where) throws SQLException
    {
        if (update_sql != null && !update_sql.isEmpty() && sql_where != null && !sql_where.isEmpty())
        {
            this.mSqliteDbWriter.execSQL("update order_ajax_data set " + update_sql + " where shop_id = " + this.mShopID + " and " + sql_where);
        }
        else
        {
            throw new SQLException();
        }
    }

    /**
     * Same contract as execAjaxDataUpdate, applied to order_field_data.
     */
    public void execFieldDataUpdate(String update_sql, String sql_where) throws SQLException
    {
        if (update_sql != null && !update_sql.isEmpty() && sql_where != null && !sql_where.isEmpty())
        {
            this.mSqliteDbWriter.execSQL("update order_field_data set " + update_sql + " where shop_id = " + this.mShopID + " and " + sql_where);
        }
        else
        {
            throw new SQLException();
        }
    }

    /**
     * Duplicates one order row of this shop and returns the new id, or 0 when this shop has no
     * order with that id. Each column is copied with the getter that matches its stored SQLite
     * type, so integers, reals, blobs and NULLs keep their type.
     */
    public int execOrderDataCopy(int order_id)
    {
        int    new_id = 0;
        String sql    = getSQL(ORDER_INFO_TABLE, "id=" + order_id, true);
        Cursor cursor = this.mSqliteDbReader.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            ContentValues cv = new ContentValues();
            String[]   fields = cursor.getColumnNames();
            String     new_guid = getGUID();
            cursor.moveToFirst();
            for (int i = 0; i < fields.length; i++)
            {
                int col_type = cursor.getType(i);
                switch (col_type)
                {
                    case Cursor.FIELD_TYPE_NULL:
                        cv.putNull(fields[i]);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(fields[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(fields[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(fields[i], cursor.getBlob(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                    default:
                        cv.put(fields[i], cursor.getString(i));
                        break;
                }
            }
            // Removing id lets SQLite assign a fresh rowid. Only guid is regenerated, so sn,
            // add_time and every other column carry over unchanged, and the copy gets no field or
            // request rows.
            cv.remove("id");
            cv.put("guid", new_guid);
            new_id = (int)this.mSqliteDbWriter.insert(ORDER_INFO_TABLE, null, cv);
        }
        if (cursor != null) cursor.close();
        return new_id;
    }

    /**
     * Random UUID as 32 uppercase hex digits: the 36-character canonical form minus its four
     * hyphens.
     */
    private String getGUID()
    {
        String guid = UUID.randomUUID().toString();
        return guid.toUpperCase().replace("-", "");
    }

    /**
     * Builds the order number as the local date YYYYMMDD followed by a day sequence. Sequences 1
     * to 999 become "9" plus three digits and 1000 onward use four digits, so the first eight
     * characters are always the date. Trace: no orders today gives max 0, then 1, then
     * date+"9001". A highest stored "...9042" gives 42, then 43, then date+"9043".
     */
    private String getSN()
    {
        Calendar c = Calendar.getInstance();
        // Midnight today in the device's time zone; its value in seconds bounds add_time so that
        // only today's orders count.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int max_sn = 0;
        // 当日已用的最大流水号（删除过订单时行数会小于它）：9001 → 1，1000 → 1000
        String sql = "select max(cast(substr(sn, 9) as integer) % 9000) as T from order_info"
                   + " where shop_id = ? and add_time >= ?";
        // substr(sn, 9) is 1-based, so it skips exactly the eight date characters.
        Cursor cursor = this.mSqliteDbReader.rawQuery(sql, new String[]{String.valueOf(this.mShopID),
                String.valueOf(c.getTimeInMillis() / 1000)});
        if (cursor != null)
        {
            // An aggregate query returns one row even with no matches; max is then NULL, which
            // reads as 0, so the day starts at 1.
            cursor.moveToFirst();
            if (cursor.getCount() != 0 && cursor.getColumnCount() != 0)
                max_sn = cursor.getInt(0);
            cursor.close();
        }
        max_sn++;
        // Below 1000 the day's sequence gets a '9' before its three digits
        if (max_sn < 1000)
        {
            return String.format(Locale.CHINA, "%tY%tm%td9%03d", c, c, c, max_sn);
        }
        else
        {
            return String.format(Locale.CHINA, "%tY%tm%td%04d", c, c, c, max_sn);
        }
    }

    /**
     * Resolves a raw WHERE fragment to this shop's matching ids as a comma-separated string, e.g.
     * rows 3 and 7 give "3,7", or "" when nothing matches. sql_where follows "and", so it must be
     * a non-empty condition. Callers splice the result into "id in (...)".
     */
    private String getIDs(String table_name, String sql_where)
    {
        String sql = "select id from " + table_name + " where shop_id = "
                   + this.mShopID + " and " + sql_where;
        Cursor cursor = this.mSqliteDbReader.rawQuery(sql, null);
        StringBuilder ids = new StringBuilder();
        if (cursor != null && cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                ids.append(cursor.getString(0));
                ids.append(',');
                cursor.moveToNext();
            }
            // Drops the comma appended after the last id.
            ids.deleteCharAt(ids.length() - 1);
        }
        if (cursor != null) cursor.close();
        return ids.toString();
    }

    //getIDs 结果中的ID个数，即受影响的行数
    private static int countIDs(String ids)
    {
        // The empty check is needed because "".split(",") yields one empty element; "3,7" gives 2.
        return ids.isEmpty() ? 0 : ids.split(",").length;
    }

    private String getSQL(String table_name, String sql_where, boolean unique)
    {
        String sql = "select * from " + table_name + " where shop_id = " + this.mShopID;
        if (sql_where == null)
        {
            sql_where = "";
        }
        else if (!sql_where.isEmpty())
        {
            sql = sql + " and " + sql_where;
        }
        if (unique)
        {
            sql = sql + " limit 1 offset 0 ";
        }
        else if (!sql_where.startsWith("/*@RAW*/"))
        {
            sql = sql + " order by id desc ";
        }
        return sql;
    }

    /**
     * Same rules as getSQL, with col_list as the select list.
     */
    private String getSQLWithCols(String col_list, String table_name, String sql_where, boolean unique)
    {
        String sql = "select " + col_list + " from " + table_name + " where shop_id = " + this.mShopID;
        if (sql_where == null)
        {
            sql_where = "";
        }
        else if (!sql_where.isEmpty())
        {
            sql = sql + " and " + sql_where;
        }
        if (unique)
        {
            sql = sql + " limit 1 offset 0 ";
        }
        else if (!sql_where.startsWith("/*@RAW*/"))
        {
            sql = sql + " order by id desc ";
        }
        return sql;
    }

    private String createTableIndex(String table_name, String index_fields)
    {
        // The index name is the upper-cased table name plus the field list, with each run of other
        // characters turned into X; e.g. order_info with "table_id,status" gives
        // ORDER_INFOtable_idXstatus.
        String index_name = table_name.toUpperCase() + index_fields.replaceAll("[^A-Za-z0-9_]+", "X");
        return "create index " + index_name + " on " + table_name + " (" + index_fields + ") ";
    }

}
