package com.weldeno.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldeno.moduel.login.LoginUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved accounts, most recently saved first.
 */
public class UserDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "muu_users.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "users";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_USER_NAME = "user_name";
    private static final String COL_ALIAS = "alias";
    private static final String COL_AUTO_TOKEN = "auto_token";
    private static final String COL_ACCOUNT_TYPE = "account_type";
    private static final String COL_SAVE_TIME = "save_time";
    private static final String[] COLUMNS = {COL_USER_ID, COL_USER_NAME, COL_ALIAS, COL_AUTO_TOKEN, COL_ACCOUNT_TYPE};
    // The rowid breaks ties between saves in the same millisecond (a replaced row gets a new rowid).
    private static final String ORDER = COL_SAVE_TIME + " DESC, rowid DESC";

    private UserDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** A helper per call, closed after use: the accounts are read and written a few times per session. */
    private static UserDBHelper open(Context context) {
        return new UserDBHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_USER_ID + " TEXT PRIMARY KEY, "
                + COL_USER_NAME + " TEXT, "
                + COL_ALIAS + " TEXT, "
                + COL_AUTO_TOKEN + " TEXT, "
                + COL_ACCOUNT_TYPE + " TEXT, "
                + COL_SAVE_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static synchronized List<LoginUserInfo> getUserList(Context context) {
        List<LoginUserInfo> list = new ArrayList<>();
        try (UserDBHelper helper = open(context);
             Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, ORDER)) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    /** The saved account with that user id, or null. */
    public static synchronized LoginUserInfo getUser(Context context, String userId) {
        try (UserDBHelper helper = open(context);
             Cursor cursor = helper.getReadableDatabase()
                     .query(TABLE, COLUMNS, COL_USER_ID + " = ?", new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /** Rewrites the stored fields of that user; its place in the list is kept. */
    public static synchronized void updateUser(Context context, LoginUserInfo user) {
        try (UserDBHelper helper = open(context)) {
            helper.getWritableDatabase()
                    .update(TABLE, values(user), COL_USER_ID + " = ?", new String[]{user.userId});
        }
    }

    /** Inserts the user, or replaces the row with the same user id; it becomes the first of the list. */
    public static synchronized void saveUser(Context context, LoginUserInfo user) {
        ContentValues values = values(user);
        values.put(COL_USER_ID, user.userId);
        values.put(COL_SAVE_TIME, System.currentTimeMillis());
        try (UserDBHelper helper = open(context)) {
            helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static ContentValues values(LoginUserInfo user) {
        ContentValues values = new ContentValues();
        values.put(COL_USER_NAME, user.userName);
        values.put(COL_ALIAS, user.alias);
        values.put(COL_AUTO_TOKEN, user.autoToken);
        values.put(COL_ACCOUNT_TYPE, user.accountType);
        return values;
    }

    private static LoginUserInfo read(Cursor cursor) {
        LoginUserInfo user = new LoginUserInfo();
        user.userId = cursor.getString(0);
        user.userName = cursor.getString(1);
        user.alias = cursor.getString(2);
        user.autoToken = cursor.getString(3);
        user.accountType = cursor.getString(4);
        return user;
    }
}
