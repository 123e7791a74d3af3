/*
 * Keeps a UserModel table of UserKey, UserId and create_time rows, created when a model is
 * constructed, and looks up the latest row for a UserKey.
 */
package com.meltafen.model;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logins kept on this device, one row each.
 */
public class UserModel extends BaseModel
{
    public long id;
    public String UserKey;
    public String UserId;
    public long create_time;

    public UserModel(Context context)
    {
        super(context);
        Map<String, Object> columnDic = new LinkedHashMap<>();
        columnDic.put("id", "int");
        columnDic.put("UserKey", "string");
        columnDic.put("UserId", "string");
        columnDic.put("create_time", "int");
        initTable(columnDic);
    }

    /**
     * The newest login of userKey; its fields are null when there is none.
     */
    public UserModel getLastLogin(String userKey)
    {
        // create_time DESC picks the newest login, and id DESC breaks ties between rows stamped in
        // the same second.
        return (UserModel) where("UserKey", userKey).order("create_time DESC, id DESC").findModel();
    }
}
