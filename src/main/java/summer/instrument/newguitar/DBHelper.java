/*
 * Opens the app's SQLite database from a fixed absolute path at version 1, with empty create and
 * upgrade hooks, so the tables come only from what that file already holds.
 */
package summer.instrument.newguitar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	// the file that NewActivity.copyDB copies from assets/db at every start
	private static final String DB_PATH = "/data/data/summer.instrument.newguitar/databases/NewGuitar.db";
	private static final int DB_VERSION = 1;
	
	public DBHelper(Context ctx){
		// Because the name is an absolute path, the helper opens that exact file.
		super(ctx, DB_PATH, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
