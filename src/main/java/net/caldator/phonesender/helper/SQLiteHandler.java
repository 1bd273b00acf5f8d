/*
 * Keeps a local SQLite database with three tables: member rows, a list of groups and a settings
 * row. Each method opens the database, runs one statement or query and closes it, so no
 * transaction spans two calls. Readers address columns by position, which ties them to the column
 * order in onCreate, and most of them take only the first row. The settings updates have no WHERE
 * clause, so they change every settings row, and they change nothing until addSettings has
 * inserted one.
 */
package net.caldator.phonesender.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLiteHandler extends SQLiteOpenHelper {

    // Tag
    private static final String TAG = SQLiteHandler.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "meari";

    // Login table name
    private static final String TABLE_USER = "member";

    // Settings table name
    private static final String TABLE_SETTINGS = "settings";

    private static final String TABLE_GROUP = "mb_group";

    // Login Table Columns
    private static final String KEY_NO = "mb_no";
    private static final String KEY_UID = "mb_uid";
    private static final String KEY_ID = "mb_id";
    private static final String KEY_EMAIL = "mb_email";
    private static final String KEY_HP = "mb_hp";
    private static final String KEY_SERVICE_STATUS = "service_status";
    private static final String KEY_CREATED_AT = "created_at";

    // Group Table Columns
    private static final String GROUP_NO = "group_no";
    private static final String GROUP_ID = "group_id";
    private static final String GROUP_NAME = "group_name";
    private static final String GROUP_PRIORITY = "group_priority";

    // Settings Table Columns
    private static final String SETTINGS_NO = "set_no";
    private static final String SETTINGS_SEND_RECEIVE = "set_send_receive";
    private static final String SETTINGS_SEND_UNRECEIVE = "set_send_unreceive";
    private static final String SETTINGS_SEND_SEND = "set_send_send";
    private static final String SETTINGS_SEND_GROUP = "set_send_group";
    private static final String SETTINGS_LIMIT = "set_limit";
    private static final String SETTINGS_PUSH = "set_push";

    public SQLiteHandler(Context context) {
        // Raising DATABASE_VERSION runs onUpgrade, which drops all three tables together with
        // their data.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // mb_no is an INTEGER PRIMARY KEY and so aliases the rowid. The UNIQUE constraints make an
        // insert fail when it repeats an existing mb_id or mb_email.
        String CREATE_MEMBER_TABLE = "CREATE TABLE " + TABLE_USER + "("
                + KEY_NO + " INTEGER PRIMARY KEY,"
                + KEY_UID + " TEXT,"
                + KEY_ID + " TEXT UNIQUE,"
                + KEY_EMAIL + " TEXT UNIQUE,"
                + KEY_HP + " TEXT,"
                + KEY_SERVICE_STATUS + " TEXT,"
                + KEY_CREATED_AT + " TEXT" + ")";
        // AUTOINCREMENT keeps group_no from reusing numbers of deleted rows. Readers take group_id
        // at index 1, group_name at 2 and group_priority at 3.
        String CREATE_GROUP_TABLE = "CREATE TABLE " + TABLE_GROUP + "("
                + GROUP_NO + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GROUP_ID + " TEXT,"
                + GROUP_NAME + " TEXT,"
                + GROUP_PRIORITY + " INTEGER" + ")";
        // set_no is index 0. getSettings reads the six settings from indexes 1 to 6 in this order.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SETTINGS + "("
                + SETTINGS_NO + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SETTINGS_SEND_RECEIVE + " INTEGER,"
                + SETTINGS_SEND_UNRECEIVE + " INTEGER,"
                + SETTINGS_SEND_SEND + " INTEGER,"
                + SETTINGS_SEND_GROUP + " INTEGER,"
                + SETTINGS_LIMIT + " INTEGER,"
                + SETTINGS_PUSH + " INTEGER" + ")";
        // SQLiteOpenHelper runs onCreate once, when the database is first created, so all three
        // tables appear together.
        db.execSQL(CREATE_MEMBER_TABLE);
        db.execSQL(CREATE_GROUP_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);

        Log.d(TAG, "Database tables created");
    }

    // Upgrading Database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        // Together with the member drop above, every table is dropped whatever oldVersion is. An
        // upgrade therefore loses the member, the groups and the settings, and the settings row
        // has to be added again through addSettings.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);

        // Create again
        onCreate(db);
    }

    /**
     * UPDATE
     */
    public void updateSettingSend(int sendReceive, int sendCases){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // sendReceive picks the column: 0 receive, 1 unreceive, 2 send, 3 group. For example, (2,
        // 0) stores 0 in set_send_send. Any other code leaves values empty, and Android's update
        // rejects empty values with an IllegalArgumentException.
        if(sendReceive == 0){
            values.put(SETTINGS_SEND_RECEIVE, sendCases);
        }
        else if(sendReceive == 1){
            values.put(SETTINGS_SEND_UNRECEIVE, sendCases);
        }
        else if(sendReceive == 2){
            values.put(SETTINGS_SEND_SEND, sendCases);
        }
        else if(sendReceive == 3){
            values.put(SETTINGS_SEND_GROUP, sendCases);
        }

        // A null where clause updates every settings row. update returns the number of rows
        // changed, so id is a count, and it is 0 when no settings row exists yet.
        long id = db.update(TABLE_SETTINGS, values, null, null);
        db.close();
        Log.d(TAG, "Settings updated : " + id);
    }

    public void updateSettingLimit(int limitCases){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SETTINGS_LIMIT, limitCases);

        // Whole-table update as in updateSettingSend; the logged value is the number of changed
        // rows.
        long id = db.update(TABLE_SETTINGS, values, null, null);
        db.close();
        Log.d(TAG, "Settings updated : " + id);
    }

    public void updateSettingPush(int pushCases){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SETTINGS_PUSH, pushCases);

        // Same whole-table update; the logged value is a row count, not an ID.
        long id = db.update(TABLE_SETTINGS, values, null, null);
        db.close();
        Log.d(TAG, "Settings updated : " + id);
    }

    /**
     * CREATE
     */
    public void addUser(String uid, String id, String email, String hp, String created_at, String service_status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, uid);
        values.put(KEY_ID, id); // id
        values.put(KEY_EMAIL, email);
        values.put(KEY_HP, hp);
        values.put(KEY_SERVICE_STATUS, service_status);
        values.put(KEY_CREATED_AT, created_at); // Created At

        // Inserting Row
        long rowId = db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection

        // rowId is -1 when the insert fails, for example on a repeated mb_id or mb_email. insert
        // logs the error instead of throwing.
        Log.d(TAG, "New user inserted into sqlite: " + rowId);
    }

    public void truncateGroupTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every group row. The AUTOINCREMENT counter is not reset, so later groups get
        // numbers above the highest one used before.
        db.delete(TABLE_GROUP, null, null);
        db.close();
    }

    public void addGroups(ArrayList<HashMap<String, String>> groups){
        // Each group opens and closes the database on its own, so a failure partway through leaves
        // the earlier groups stored.
        for (int i = 0; i < groups.size(); i++){
            addGroup(groups.get(i));
        }
    }

    public void addGroup(HashMap<String, String> group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(GROUP_ID, group.get("group_id"));
        values.put(GROUP_NAME, group.get("group_name"));
        // A missing or non-numeric group_priority makes parseInt throw NumberFormatException
        // before the insert, so that group is not stored.
        values.put(GROUP_PRIORITY, Integer.parseInt(group.get("group_priority")));

        // Inserting Row
        long rowId = db.insert(TABLE_GROUP, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New group inserted into sqlite: " + rowId);
    }

    public void addSettings() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every setting starts at 1. This is the row that the update methods change and
        // getSettings reads.
        values.put(SETTINGS_SEND_RECEIVE, 1);
        values.put(SETTINGS_SEND_UNRECEIVE, 1);
        values.put(SETTINGS_SEND_SEND, 1);
        values.put(SETTINGS_SEND_GROUP, 1);
        values.put(SETTINGS_LIMIT, 1);
        values.put(SETTINGS_PUSH, 1);

        // Inserting Row
        long rowId = db.insert(TABLE_SETTINGS, null, values);
        db.close(); // Closing database connection

        Log.d(TAG, "New settings inserted into sqlite: " + rowId);
    }

    /**
     * READ
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // An empty table or a failing query yields an empty map, not null.
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_USER;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        // Index 0 is mb_no, so "uid" takes mb_uid from index 1 and "id" takes
                        // mb_id from index 2. Only the first row is read.
                        user.put("uid", cursor.getString(1));
                        user.put("id", cursor.getString(2)); // id
                        user.put("email", cursor.getString(3));
                        user.put("hp", cursor.getString(4));
                        user.put("service_status", cursor.getString(5));
                        user.put("created_at", cursor.getString(6)); // Created At
                    }
                }
                cursor.close();
            }
            db.close();

            Log.d(TAG, "Fetching user from Sqlite: " + user.toString());

        } catch (Exception e){
            e.printStackTrace();
        }
        return user;
    }

    public String getUserServiceStatus() {
        String service_status = "";
        try {
            // Selecting a single column puts it at index 0 of the cursor.
            String selectQuery = "SELECT service_status FROM " + TABLE_USER;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        service_status = cursor.getString(0);
                    }
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
        return service_status;
    }

    public String getUserID() {
        String id = "";
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_USER;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        // Index 1 is mb_uid, so this returns the uid, not mb_id. It returns ""
                        // when there is no member row.
                        id = cursor.getString(1); // uid
                    }
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }

    public ArrayList<HashMap<String, String>> getGroups(){
        ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
        try {
            // Rows come back sorted by group_priority ascending. Each map holds the priority as
            // text, such as "3", because getString converts the INTEGER value.
            String selectQuery = "SELECT  * FROM " + TABLE_GROUP + " ORDER BY " + GROUP_PRIORITY + " ASC";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> group = new HashMap<String, String>();
                        group.put("group_id", cursor.getString(1)); // id
                        group.put("group_name", cursor.getString(2));
                        group.put("group_priority", cursor.getString(3));

                        groups.add(group);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
        return groups;
    }

    public HashMap<String, String> getGroup(String group_id) {
        HashMap<String, String> group = new HashMap<String, String>();
        String query = "SELECT  * FROM " + TABLE_GROUP + " WHERE " + GROUP_ID + "=?";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // group_id is passed as a bind argument. If several rows share it, only the first is
            // returned; no match gives an empty map.
            Cursor cursor = db.rawQuery(query, new String[]{group_id});

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        group = new HashMap<String, String>();
                        group.put("group_id", cursor.getString(1)); // id
                        group.put("group_name", cursor.getString(2));
                        group.put("group_priority", cursor.getString(3));
                    }
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
        return group;
    }

    public HashMap<String, String> getSettings(){
        HashMap<String, String> settings = new HashMap<String, String>();
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_SETTINGS;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        // Only the first settings row is read, and the INTEGER values come back as
                        // text such as "1".
                        settings.put("set_send_receive", cursor.getString(1));
                        settings.put("set_send_unreceive", cursor.getString(2));
                        settings.put("set_send_send", cursor.getString(3));
                        settings.put("set_send_group", cursor.getString(4));
                        settings.put("set_limit", cursor.getString(5));
                        settings.put("set_push", cursor.getString(6));
                    }
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e){
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * UPDATE
     */
    public void updateGroup(String group_id, int group_priority){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every row with this group_id gets the new priority, which changes the order that
        // getGroups returns.
        values.put(GROUP_PRIORITY, group_priority);

        // updating row
        db.update(TABLE_GROUP, values, GROUP_ID + " = ?",
                new String[]{group_id});

        db.close();
    }

    public void updateServiceStatus(String mb_uid, String service_status){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The member row is matched by mb_uid, the value getUserID returns, not by mb_id.
        values.put(KEY_SERVICE_STATUS, service_status);

        // updating row
        db.update(TABLE_USER, values, KEY_UID + " = ?",
                new String[]{mb_uid});

        db.close();
    }

    /**
     * DELETE
     */
    public void deleteGroup(String group_id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUP, GROUP_ID + "=?", new String[]{group_id});
        db.close();
    }

    /**
     * Delete all user and group rows from SQLite, LOGOUT
     */
    public void deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_USER, null, null);
        // The settings table is left untouched, so settings survive this deletion of the user and
        // group rows.
        db.delete(TABLE_GROUP, null, null);
        db.close();

        Log.d(TAG, "Deleted all user info from sqlite");
    }

}
