/*
 * Gives each subclass a table in one shared SQLite file, named by the subclass's simple class
 * name, plus a small query builder. where and order store conditions on the instance, find runs
 * them with limit 1 and then resets them, and findModel copies the row into a fresh instance's
 * public fields by reflection. Subclasses call initTable from their constructor, after super has
 * opened the database. One SQLiteOpenHelper is kept for each application context and is rebuilt
 * only when that context changes.
 */
package com.meltafen.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One SQLite table per model, named after the model's class. where() and order() collect the
 * conditions of the next query, and each query clears them. Without order(), the newest row comes
 * first.
 */
public class BaseModel
{
    /**
     * Newest first, because id is an autoincrement key.
     */
    private static final String DEFAULT_ORDER = "id DESC";

    /**
     * Shared by every model; open's class-level lock guards it.
     */
    private static SQLiteOpenHelper mHelper;
    private static Context mHelperContext;

    protected Context mContext;
    protected SQLiteDatabase db;
    protected String table;

    private final List<String> mWhere = new ArrayList<>();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrder = DEFAULT_ORDER;

    public BaseModel(Context context)
    {
        mContext = context;
        table = getClass().getSimpleName();
        db = open(context);
    }

    private static synchronized SQLiteDatabase open(Context context)
    {
        Context app = context.getApplicationContext();
        // A different application context gets a new helper; the same context reuses the existing
        // one.
        if (mHelper == null || mHelperContext != app) {
            mHelperContext = app;
            // Version 1 with an empty onCreate and onUpgrade: initTable creates the tables on
            // demand, and the helper never does.
            mHelper = new SQLiteOpenHelper(app, "meltafen_sdk.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mHelper.getWritableDatabase();
    }

    /**
     * Creates the table when missing. Types are "int" and "string"; the column id is the key.
     */
    public void initTable(Map<String, Object> columns)
    {
        // Table and column names are concatenated into the SQL, so they must be plain identifiers.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        String split = "";
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            sql.append(split).append(column.getKey());
            // Example: {id: int, UserKey: string, create_time: int} gives CREATE TABLE IF NOT
            // EXISTS UserModel (id INTEGER PRIMARY KEY AUTOINCREMENT, UserKey TEXT, create_time
            // INTEGER); any type other than int becomes TEXT.
            if ("id".equals(column.getKey()))
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            else
                sql.append("int".equals(column.getValue()) ? " INTEGER" : " TEXT");
            split = ", ";
        }
        db.execSQL(sql.append(")").toString());
    }

    public BaseModel where(String column, Object value)
    {
        // Each call adds an equality term that is ANDed with the others, and the value is bound as
        // text, so where("id", 5) binds "5".
        mWhere.add(column + " = ?");
        mArgs.add(String.valueOf(value));
        return this;
    }

    public BaseModel order(String sql)
    {
        // Raw ORDER BY text that applies to the next find only.
        mOrder = sql;
        return this;
    }

    /**
     * The first row that matches, as column to value; empty when none.
     */
    public Map<String, Object> find()
    {
        Map<String, Object> row = new LinkedHashMap<>();
        String where = mWhere.isEmpty() ? null : TextUtils.join(" AND ", mWhere);
        String[] args = mArgs.toArray(new String[0]);
        String order = mOrder;
        // The builder state is cleared before the query runs, so even a failing query leaves none
        // of its conditions behind for the next call.
        mWhere.clear();
        mArgs.clear();
        mOrder = DEFAULT_ORDER;
        // Limit "1" returns at most one row; with no where terms, that is the newest row of the
        // table.
        try (Cursor cursor = db.query(table, null, where, args, null, null, order, "1")) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    // INTEGER columns come back as Long, other columns as String and SQL NULL as
                    // null; findModel relies on the Number type for its int and long fields.
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i));
                }
            }
        }
        return row;
    }

    /**
     * A new model of this class whose public fields hold the first matching row; with no row they
     * keep their defaults.
     */
    public BaseModel findModel()
    {
        Map<String, Object> row = find();
        try {
            // Needs a public constructor that takes a Context, and for subclasses that constructor
            // runs initTable again, which the IF NOT EXISTS clause makes harmless.
            BaseModel model = getClass().getConstructor(Context.class).newInstance(mContext);
            for (Field field : getClass().getFields()) {
                // Static fields, and columns that are null or absent, are skipped, so those fields
                // keep their defaults.
                if (Modifier.isStatic(field.getModifiers()) || row.get(field.getName()) == null)
                    continue;
                Object value = row.get(field.getName());
                // Only int, long and String fields are filled; fields of other types stay at their
                // defaults.
                if (field.getType() == int.class)
                    field.setInt(model, ((Number) value).intValue());
                else if (field.getType() == long.class)
                    field.setLong(model, ((Number) value).longValue());
                else if (field.getType() == String.class)
                    field.set(model, value.toString());
            }
            return model;
        } catch (Exception e) {
            // Reflection failures surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    public long insert(Map<String, Object> params)
    {
        // Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
        return db.insert(table, null, toValues(params));
    }

    protected static ContentValues toValues(Map<String, Object> params)
    {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Every value is stored as text or NULL; SQLite's INTEGER affinity turns numeric text
            // back into integers in INTEGER columns.
            values.put(param.getKey(), param.getValue() == null ? null : param.getValue().toString());
        }
        return values;
    }

    public int del(long id)
    {
        return db.delete(table, "id = ?", new String[]{String.valueOf(id)});
    }
}
