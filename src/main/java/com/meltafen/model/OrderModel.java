/*
 * Stores each purchase as a row of the OrderModel table, with a state that moves from 0 to 3.
 * create fills the row once the platform issues an OrderSN; inAppBillSuccess, inAppBillConsume and
 * finish then advance it, each matching rows by OrderSN. getAbnormalCount and getAbnormal find
 * orders left paid or consumed but unfinished, so they can be retried. The caller fills the public
 * fields before create, and row() reads them by reflection to write a full row.
 */
package com.meltafen.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.meltafen.GMInterface;
import com.meltafen.common;
import com.meltafen.utils.PlatformAPI;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A purchase order kept on this device. Its state goes from waiting (created on the platform) to
 * paid (Google Play paid), consumed and finished (the platform delivered it).
 */
public class OrderModel extends BaseModel
{
    private static final int STATE_WAIT = 0;
    private static final int STATE_PAID = 1;
    private static final int STATE_CONSUMED = 2;
    private static final int STATE_FINISHED = 3;
    /**
     * Bound as the two arguments of state IN (?, ?), as the texts "1" and "2".
     */
    private static final String[] ABNORMAL = {String.valueOf(STATE_PAID), String.valueOf(STATE_CONSUMED)};
    /** The text columns, each stored from the public field of the same name. */
    private static final String[] TEXT_COLUMNS = {"UserKey", "UserId", "ItemCode", "OrderSN", "GameOrderSN", "ServerId",
            "RoleId", "RoleName", "RoleLevel", "Extra", "PurchaseToken", "ChannelOrderSN", "VerifyJSON"};
    /** The fields of the JSON copy kept in AppData, from which the purchase callback rebuilds a lost row. */
    private static final String[] APP_DATA_KEYS = {"ItemCode", "OrderSN", "GameOrderSN", "ServerId", "RoleId", "RoleName",
            "RoleLevel", "Extra"};

    public long id;
    public String UserKey;
    public String UserId;
    public String ItemCode;
    public String OrderSN;
    public String GameOrderSN;
    public String ServerId;
    public String RoleId;
    public String RoleName;
    public String RoleLevel;
    public String Extra;
    public String PurchaseToken;
    public String ChannelOrderSN;
    public String VerifyJSON;
    /**
     * row() never writes this column, so it starts as NULL, and only addHandleCount raises it.
     */
    public int handleCount;
    public int state;
    public long create_time;

    public OrderModel(Context context)
    {
        // super opens the database before initTable creates the table if it is missing.
        super(context);
        Map<String, Object> columnDic = new LinkedHashMap<>();
        columnDic.put("id", "int");
        for (String column : TEXT_COLUMNS) {
            columnDic.put(column, "string");
        }
        columnDic.put("handleCount", "int");
        columnDic.put("state", "int");
        columnDic.put("create_time", "int");
        initTable(columnDic);
    }

    /**
     * Asks the platform for an OrderSN, then stores the order as waiting, with a JSON copy in
     * AppData under its OrderSN.
     */
    public void create(EnumDT.ENPayTypeId payType, GMInterface.onResult cb)
    {
        PlatformAPI.init().GMPay_CreateOrder(payType, new GMInterface.onResult() {
            @Override
            public void onSuccess(int code, Object data) {
                // Here data is the OrderSN text that GMPay_CreateOrder extracted from the platform
                // answer.
                OrderSN = String.valueOf(data);
                state = STATE_WAIT;
                create_time = common.getUTCTimeStamp();
                // id becomes the new row id, or -1 if the insert failed.
                id = insert(row());
                try {
                    JSONObject json = new JSONObject();
                    for (String key : APP_DATA_KEYS) {
                        Object value = field(key);
                        // Null fields are stored as empty strings, so the JSON keeps every key.
                        json.put(key, value == null ? "" : value);
                    }
                    // The AppData key is the OrderSN itself.
                    AppDataModel.init().set(OrderSN, json.toString());
                } catch (Exception e) {
                }
                // The callback gets the OrderSN rather than the raw platform data; a JSON failure
                // above still ends here with success.
                if (cb != null) cb.onSuccess(code, OrderSN);
            }

            @Override
            public void onError(int code, String msg) {
                if (cb != null) cb.onError(code, msg);
            }
        });
    }

    /**
     * Marks the order paid. An order missing from the table, as one rebuilt from AppData, is
     * stored first.
     */
    public void inAppBillSuccess(String OrderSN, String ChannelOrderSN, String VerifyJSON, String PurchaseToken)
    {
        this.OrderSN = OrderSN;
        this.ChannelOrderSN = ChannelOrderSN;
        this.VerifyJSON = VerifyJSON;
        this.PurchaseToken = PurchaseToken;
        this.state = STATE_PAID;
        // update returns the number of rows changed; zero means no row has this OrderSN, so the
        // current fields are inserted as a new paid row.
        if (update(OrderSN, row()) == 0) {
            // Keeps a create_time that was already set, and stamps the current time only when it
            // is 0.
            if (create_time == 0) create_time = common.getUTCTimeStamp();
            id = insert(row());
        }
    }

    public void inAppBillConsume(String OrderSN)
    {
        setState(OrderSN, STATE_CONSUMED);
    }

    /**
     * Finishes the order on the platform; on success it is stored as finished.
     */
    public void finish(Context context, EnumDT.ENPayTypeId payType, OrderModel order, GMInterface.onResult cb)
    {
        // Sends order's VerifyJSON and OrderSN rather than this instance's fields, with reissue
        // false; the callback arrives on the main thread through PlatformAPI.
        PlatformAPI.init().PurchaseV3Finish(order.VerifyJSON, order.OrderSN, false, (code, result) -> {
            // Any non-zero code, including 10011, leaves the stored state unchanged.
            if (code != 0) {
                if (cb != null) cb.onError(code, String.valueOf(result));
                return;
            }
            setState(order.OrderSN, STATE_FINISHED);
            if (cb != null) cb.onSuccess(code, result);
        });
    }

    /**
     * Drops the orders that were never paid.
     */
    public void clearWaitOrder()
    {
        db.delete(table, "state = ?", new String[]{String.valueOf(STATE_WAIT)});
    }

    /**
     * Orders paid or consumed but not finished.
     */
    public long getAbnormalCount()
    {
        return DatabaseUtils.queryNumEntries(db, table, "state IN (?, ?)", ABNORMAL);
    }

    public OrderModel getAbnormal()
    {
        long abnormalId = -1;
        // Sorted by id ascending, so the oldest abnormal order comes first, unlike BaseModel's
        // default of newest first.
        try (Cursor cursor = db.query(table, new String[]{"id"}, "state IN (?, ?)", ABNORMAL, null, null, "id", "1")) {
            if (cursor.moveToFirst()) abnormalId = cursor.getLong(0);
        }
        // When there is none, abnormalId stays -1, no row matches, and the returned model keeps
        // its defaults: OrderSN null and state 0.
        return (OrderModel) where("id", abnormalId).findModel();
    }

    public void addHandleCount(String OrderSN)
    {
        // IFNULL treats a NULL handleCount as 0, so the first call stores 1; every row with this
        // OrderSN is raised.
        db.execSQL("UPDATE " + table + " SET handleCount = IFNULL(handleCount, 0) + 1 WHERE OrderSN = ?", new Object[]{OrderSN});
    }

    private void setState(String OrderSN, int state)
    {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("state", state);
        // Only the state column changes; all other columns keep their values.
        update(OrderSN, values);
    }

    private int update(String OrderSN, Map<String, Object> values)
    {
        return db.update(table, toValues(values), "OrderSN = ?", new String[]{String.valueOf(OrderSN)});
    }

    private Map<String, Object> row()
    {
        // Leaves out id and handleCount, so an insert gets a fresh id and an update never resets
        // the count.
        Map<String, Object> row = new LinkedHashMap<>();
        for (String column : TEXT_COLUMNS) {
            row.put(column, field(column));
        }
        row.put("state", state);
        row.put("create_time", create_time);
        return row;
    }

    private Object field(String name)
    {
        try {
            // getField sees public fields only; every name in TEXT_COLUMNS and APP_DATA_KEYS needs
            // one, or this throws.
            return OrderModel.class.getField(name).get(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
