/*
 * Serves one SQLite table through a content provider. Insert, query, update and delete each first
 * pass the URI to getTableName, which accepts only the table's own name as the last path segment.
 * Each then runs the matching SQLiteDatabase call through the inner helper, which creates the
 * table on first open. Insert, update and delete notify observers of the URI afterward; insert
 * notifies and returns the URI with the new row id appended.
 */
package jp.obririx.UEFAFLICK;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class IncentiveProvider extends ContentProvider {
	private DatabaseHelper dbHelper;
	private static final String AUTHORITY = "jp.obririx.UEFAFLICK.IncentiveProvider";
	private static final String TABLE_NAME = "incentive_to_pcm";
	/**
	 * Clients target the table with this URI: the authority followed by the table name as the only
	 * path segment.
	 */
	public static final String URI_INCENTIVE_TO_PCM = "content://" + AUTHORITY + "/" + TABLE_NAME;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened or created on the first
		// getWritableDatabase or getReadableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	/**
	 * ContentProviderに渡されたUriからテーブル名を取得
	 * @param uri
	 * @return
	 */
	private String getTableName(Uri uri){
		String tableName = uri.getLastPathSegment();
		// Only the last segment is compared, so the URI returned by insert, whose last segment is
		// the row id, is rejected here with IllegalArgumentException.
		if (!TABLE_NAME.equals(tableName)) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return TABLE_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String TableName = getTableName(uri);
		int rowId = (int) db.insert(TableName, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and this check turns that into an
		// SQLException.
		if (rowId <= 0) throw new SQLException("Failed to insert row into: " + uri);
		
		Uri rewardUri = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(rewardUri, null);
		return rewardUri;
	}
	
    /* (非 Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		String TableName = getTableName(uri);
        // A null where removes every row of the table.
        int changed = db.delete(TableName, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return changed;
    }

	@Override
	public Cursor query(Uri uri, String[] projections, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String TableName = getTableName(uri);
		builder.setTables(TableName);
		// No grouping or having clause is applied; the caller owns the returned cursor and must
		// close it.
		Cursor cursor = builder.query(db, projections, selection, selectionArgs,
				null, null, sortOrder);
		return cursor;
	}
	
    /* (非 Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
		String TableName = getTableName(uri);
        int changed = db.update(TableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return changed;
    }

	@Override
	public String getType(Uri uri) {
		return null;
	}

	class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "jp.obririx.UEFA.incentiveDb";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS makes a rerun harmless, and id INTEGER PRIMARY KEY aliases the rowid,
			// so the id that insert returns is this column.
			String sql_incentive_to_pcm =
					"CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME
					+ " ("
					+ "id INTEGER PRIMARY KEY, "
					+ "completed_mission INTEGER NOT NULL"
					+ ")";
			db.execSQL(sql_incentive_to_pcm);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
