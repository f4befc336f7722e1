/*
 * Opens the app's SQLite database and defines its single table of account records, which holds
 * token, expiry and profile fields. Schema changes are applied by dropping and recreating the
 * table, so stored rows do not survive a version bump.
 */
package cn.com.galvevio.mv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EntSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sina_mv.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static int DATABASE_VERSION = 1;
	//users info
	public static String TABLE_ACCOUNT = "weibo_account";
	public static final String ACCOUNT_ROW_KEY = "id";
	public static final String ACCOUNT_ROW_UID = "account_uid";
	public static final String ACCOUNT_ROW_TOKEN = "access_token";
	public static final String ACCOUNT_ROW_EXPIRES_IN = "expires_in";
	public static final String ACCOUNT_ROW_SCREEN_NAME = "screen_name";
	public static final String ACCOUNT_ROW_NAME = "name";
	public static final String ACCOUNT_ROW_DESC = "description";
	public static final String ACCOUNT_ROW_AVATAR = "avatar_url";


	public EntSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("sqlite database", "on create tables");
		// Apart from the key, column names are written literally here instead of using the
		// ACCOUNT_ROW constants, so a renamed constant must also be changed in this string;
		// INTEGER PRIMARY KEY makes id an alias for SQLite's rowid.
		String accountSql="CREATE TABLE IF NOT EXISTS "+TABLE_ACCOUNT+" ("+ACCOUNT_ROW_KEY+" INTEGER PRIMARY KEY" +
						",access_token VARCHAR,account_uid VARCHAR,expires_in VARCHAR,screen_name VARCHAR," +
						"name VARCHAR,description VARCHAR,avatar_url VARCHAR)";
		Log.i("db_str",accountSql);
		db.execSQL(accountSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		Log.i("SQLITE UPGRADE", "ON UPGRADE");
		// Every upgrade discards all account rows, whatever the old and new versions are.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT);
		onCreate(db);
	}
}
