/*
 * Runs inserts, updates, deletes and queries through static synchronized methods, each given the
 * helper whose database it should use. Every call stores that helper in lastHelper, so
 * closeDatabase closes whichever helper was used most recently. The two query methods return
 * cursors that are still open when they return.
 */
package cn.com.galvevio.mv.db;

import android.content.ContentValues;
import android.database.Cursor;

public class EntDatabaseHandler {
    /**
     * Shared by all methods and overwritten on each call, so when several helpers are in use only
     * the last one is remembered.
     */
    static EntSQLiteHelper lastHelper;

    public synchronized static void insertRecords(EntSQLiteHelper helper, String tablename, ContentValues cv){
        lastHelper = helper;
        // On first use, getWritableDatabase opens the database and may create or upgrade it
        // through the helper's onCreate and onUpgrade.
        lastHelper.getWritableDatabase().insert(tablename, null, cv);
    }

    public synchronized static void updateRecords(EntSQLiteHelper helper,String tablename,ContentValues cv,String where,String[] whereArgs){
        lastHelper = helper;
        lastHelper.getWritableDatabase().update(tablename, cv, where , whereArgs);
    }

    public synchronized static void deleteRecords(EntSQLiteHelper helper, String tablename, String where, String[] whereArgs) {
        lastHelper = helper;
        lastHelper.getWritableDatabase().delete(tablename, where, whereArgs);
    }

    public synchronized static Cursor getCursor(EntSQLiteHelper helper, String tableName,
                                                boolean distinct, String[] columns, String selection,
                                                String[] selectionArgs, String groupBy, String having,
                                                String orderBy, String limit) {
        lastHelper = helper;
        return lastHelper.getReadableDatabase().query(distinct, tableName, columns, selection,selectionArgs, groupBy, having, orderBy, limit);
    }

    public synchronized static Cursor getCursorBySql(EntSQLiteHelper helper, String sql, String[] selectionArgs) {
        lastHelper = helper;
        return lastHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Does nothing until another method has run, since lastHelper starts out null.
     */
    public static void closeDatabase() {
        if(lastHelper!=null) lastHelper.close();
    }
}
