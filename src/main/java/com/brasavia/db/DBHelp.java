/*
 * Opens or creates a SQLite database file at a fixed path under the app's data directory and, in
 * the constructor, brings its schema to version 2 inside one transaction. onUpgrade runs two
 * steps. Step 1 creates the download, upload, backup and cloud MD5 tables. Step 2 adds a user
 * column to the three task tables, fills it with the current user name and copies old preference
 * values to their current keys. The public sqlite field serves insertSql, close and the getters,
 * while tabIsExist, checkColumnIsExit and insert take a database argument; writeToSD is a
 * standalone stream-to-file copy.
 */
package com.brasavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brasavia.utils.FileUtil;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelp{

	/**
	 * Used only by insertSql, to reach raw resources.
	 */
	private Context mContext;
	private String dbFile = "data/data/com.brasavia.clouddisk/database/rec_cloud_disk.db";
	private static final String TAG = "DBHelp";

	/**
	 * Directory that holds dbFile; the constructor creates it before opening the database.
	 */
	private File path = new File("data/data/com.brasavia.clouddisk/database/");
	private File file = new File(dbFile);
	/**
	 * Read only by getReadableDatabase.
	 */
	private boolean mIsInitializing = false;
	
	/**
	 * Stays null if the directory cannot be made or opening throws, so callers of the getters must
	 * check for null.
	 */
	public SQLiteDatabase sqlite = null;

	public DBHelp(Context context) {
		mContext = context;
		if (!path.exists())
			path.mkdirs();
		// Checked again after mkdirs so the open is attempted only when the directory really
		// exists.
		if (path.exists()) {
			try {
				sqlite = SQLiteDatabase.openOrCreateDatabase(file, null);
			} catch (Exception e) {
				// On failure sqlite stays null, which makes the version block below skip entirely.
				e.getMessage();
			}
		}
		
		if(null != sqlite){
			// getVersion reads SQLite's user_version, which is 0 for a new file, so a fresh
			// database runs both upgrade steps.
			int oldVersion = sqlite.getVersion();
			int newVersion = 2;
			// Example: a file at version 1 calls onUpgrade(db, 1, 2), and only the step-2 block
			// runs. If onUpgrade returns false, setTransactionSuccessful is never called, so the
			// schema changes roll back and the version stays 1.
			if(newVersion != oldVersion){
				try {
					sqlite.beginTransaction();
					boolean result = onUpgrade(sqlite, oldVersion, newVersion);
					if(result){
						sqlite.setVersion(newVersion);
						sqlite.setTransactionSuccessful();
					}
				
				}finally{
					// endTransaction commits only when the transaction was marked successful;
					// otherwise it rolls back.
					sqlite.endTransaction();
				}
			}
		}
		
		
	}

	/**
	 * 写入SD卡
	 * */
	public static boolean writeToSD(File target, InputStream input) throws IOException {
		// Returns false without touching target when external storage is not mounted.
		boolean state = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (state == false)
			return false;

		FileOutputStream output = null;
		// Copies in 1 KB chunks until read returns -1.
		byte buffer[] = new byte[1024];
		try {
			if (target.exists() == false) {
				target.createNewFile();
			}
			output = new FileOutputStream(target);
			int length = 0;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			output.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes the partly written file, so a false result after an exception does not leave
			// a truncated copy at target.
			if(target!=null && target.exists()){
				target.delete();
			}
			return false;
		} finally {
			// Both streams are closed here on every path, including input, so the caller must not
			// reuse it. An IOException from close propagates to the caller.
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		}
	}
	
	public boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Equal or lower target versions do nothing and report success.
		if (newVersion > oldVersion) {
			try {
				// Runs only when starting below version 1, which means a database with no
				// user_version set yet.
				if(newVersion >= 1 && oldVersion < 1){
				// 创建下载任务表
					db.execSQL("create table DownloadTask " +
							"\n(\n" +
							"   id    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
							"   fileNumber              varchar,\n" +
							"   fileName              varchar,\n" +
							"   fileExt              varchar,\n" +
							"   fileType              varchar,\n" +
							"   fileSize               INTEGER,\n" +
							"   fileUrl             varchar,\n" +
							"   downloadPath              varchar,\n" +
							"   status            \tvarchar,\n" +
							"   downloadSize              INTEGER,\n" +
							"   spendTime              INTEGER,\n" +
							"   finishDate              varchar\n" +
							");");
					// 创建上传任务表
					db.execSQL("create table UploadTask " +
							"\n(\n" +
							"   id    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
							"   fileName             varchar,\n" +
							"   filePath              varchar,\n" +
							"   fileSize               INTEGER,\n" +
							"   diskType            varchar,\n" +
							"   number              varchar,\n" +
							"   uploadToken          varchar,\n" +
							"   status               varchar,\n" +
							"   uploadSize              INTEGER,\n" +
							"   spendTime              INTEGER,\n" +
							"   storage               varchar,\n" +
							"   finishDate              varchar\n" +
							");");
					// 创建上传文件表
					db.execSQL("create table UploadFile " +
							"\n(\n" +
							"   id    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
							"   taskId              INTEGER,\n" +
							"   position             INTEGER,\n" +
							"   filePath              varchar,\n" +
							"   uploadUrl            varchar,\n" +
							"   maxFileSize              varchar,\n" +
							"   maxFileCount              varchar,\n" +
							"   expires              varchar,\n" +
							"   signature              varchar,\n" +
							"   md5              varchar,\n" +
							"   uploadSize              INTEGER,\n" +
							"   Authorization               varchar,\n" +
							"   Date               varchar,\n" +
							"   status               varchar\n" +
							");");
					//创建备份任务表
					db.execSQL("create table BackupTask " +
							"\n(\n" +
							"   id    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
							"   fileName             varchar,\n" +
							"   filePath              varchar,\n" +
							"   fileSize               INTEGER,\n" +
							"   diskType            varchar,\n" +
							"   number              varchar,\n" +
							"   uploadToken          varchar,\n" +
							"   status               varchar,\n" +
							"   uploadSize              INTEGER,\n" +
							"   spendTime              INTEGER,\n" +
							"   storage               varchar,\n" +
							"   finishDate              varchar\n" +
							");");
					//创建备份文件表
					db.execSQL("create table BackupFile " +
							"\n(\n" +
							"   id    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
							"   taskId              INTEGER,\n" +
							"   position             INTEGER,\n" +
							"   filePath              varchar,\n" +
							"   uploadUrl            varchar,\n" +
							"   maxFileSize              varchar,\n" +
							"   maxFileCount              varchar,\n" +
							"   expires              varchar,\n" +
							"   signature              varchar,\n" +
							"   md5              varchar,\n" +
							"   uploadSize              INTEGER,\n" +
							"   Authorization               varchar,\n" +
							"   Date               varchar,\n" +
							"   status               varchar\n" +
							");");
					//创建云端MD5表
					db.execSQL("create table CloudMD5 " +
							"\n(\n" +
							"   fileMD5    varchar NOT NULL PRIMARY KEY ,\n" +
							"   cloudMD5              varchar,\n" +
							"   fileName               varchar\n" +
							");");
				}
				
				if(newVersion >= 2 && oldVersion < 2){
					// The DEFAULT '' gives existing rows an empty user until the UPDATEs below
					// overwrite it.
					db.execSQL("ALTER TABLE DownloadTask ADD user varchar DEFAULT '';");
					db.execSQL("ALTER TABLE UploadTask ADD user varchar DEFAULT '';");
					db.execSQL("ALTER TABLE BackupTask ADD user varchar DEFAULT '';");
					
					// Stamps every existing row with the current user name. "User" matches the
					// column "user" because SQLite identifiers are case-insensitive.
					db.execSQL("UPDATE DownloadTask SET User = ?;", new Object[]{SharedPreferencesUtils.getUserName()});
					db.execSQL("UPDATE UploadTask SET User = ?;", new Object[]{SharedPreferencesUtils.getUserName()});
					db.execSQL("UPDATE BackupTask SET User = ?;", new Object[]{SharedPreferencesUtils.getUserName()});
					
					// Each line reads a value through an _Old getter and stores it through the
					// current setter.
					SharedPreferencesUtils.saveEnableWifi(SharedPreferencesUtils.isEnableWifi_Old());
					SharedPreferencesUtils.setSavePosition(SharedPreferencesUtils.getSavePosition_Old());
					SharedPreferencesUtils.setPicBackupEnable(SharedPreferencesUtils.getPicBackupEnable_Old());
					SharedPreferencesUtils.setVideoBackupEnable(SharedPreferencesUtils.getVideoBackupEnable_Old());
					SharedPreferencesUtils.saveVideoBackupPath(SharedPreferencesUtils.getVideoBackupPath_Old());
					SharedPreferencesUtils.saveVideoBackupDisk(SharedPreferencesUtils.getVideoBackupDisk_Old());
					SharedPreferencesUtils.savePicBackupPath(SharedPreferencesUtils.getPicBackupPath_Old());
					SharedPreferencesUtils.savePicBackupDisk(SharedPreferencesUtils.getPicBackupDisk_Old());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in either step returns false, which makes the constructor leave the
				// version unchanged and roll back.
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 插入省市县信息
	 *
	 * @param resourceId
	 *            资源ID
	 * @return true成功，false失败
	 */
	public boolean insertSql(int resourceId) {
		InputStream inputStream = null;
		try {
			inputStream = this.mContext.getResources().openRawResource(resourceId);
			String jsonStr = FileUtil.readFileStr(inputStream);

			// Expects an array of provinces, each with id, name and a child array of cities, each
			// of which has a child array of counties. Example: one province with two cities of
			// three counties each gives 1 + 2 + 6 = 9 inserts.
			JSONArray jsonArray = new JSONArray(jsonStr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// 保存省信息
				ContentValues provinceValues = new ContentValues();
				provinceValues.put("id", object.getString("id"));
				provinceValues.put("name", object.getString("name"));
				// insertOrThrow throws on a failed insert; the catch then returns false. Rows
				// already inserted remain, since no transaction wraps this loop.
				sqlite.insertOrThrow("Province", null, provinceValues);
				for (int j = 0; j < object.getJSONArray("child").length(); j++) {
					JSONObject childobject = object.getJSONArray("child").getJSONObject(j);
					// 保存市信息
					ContentValues cityValues = new ContentValues();
					cityValues.put("id", childobject.getString("id"));
					cityValues.put("name", childobject.getString("name"));
					// Each city row carries its parent province's id, and each county row carries
					// its parent city's id.
					cityValues.put("provinceId", object.getString("id"));
					sqlite.insertOrThrow("City", null, cityValues);
					for (int k = 0; k < childobject.getJSONArray("child").length(); k++) {
						JSONObject district = childobject.getJSONArray("child").getJSONObject(k);
						// 保存县信息
						ContentValues countyValues = new ContentValues();
						countyValues.put("id", district.getString("id"));
						countyValues.put("name", district.getString("name"));
						countyValues.put("cityId", childobject.getString("id"));
						sqlite.insertOrThrow("County", null, countyValues);
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Returning from finally replaces the try's result, so a failed close makes the
				// method return false even after every insert succeeded.
				return false;
			}
		}
	}

	/**
	 * 判断表是否存在
	 */
	public boolean tabIsExist(SQLiteDatabase sqlite, String tabName) {
		if (tabName == null) {
			return false;
		}
		boolean result = false;
		Cursor cursor = null;
		try {
			// Counts sqlite_master entries of type table with the given name. The name is trimmed
			// before binding.
			String cursorStr = "select count(1) as c from sqlite_master where type ='table' and name = ? ";
			cursor = sqlite.rawQuery(cursorStr, new String[]{tabName.trim()});
			// Any query exception is swallowed and leaves result false.
			if (cursor.moveToNext()) {
				int countNum = cursor.getInt(0);
				if (countNum > 0) {
					result = true;
				}
			}

		} catch (Exception ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 判断某表列是否存在
	 */
	private boolean checkColumnIsExit(SQLiteDatabase sqlite, String tableName, String columnName) {
		Cursor cursor = null;
		// Starts true, and only a successful query whose cursor lacks the column sets it false. An
		// exception, such as a missing table, leaves it true.
		boolean result = true;
		try {
			// limit 0 returns no rows, but the cursor still carries the column names.
			// getColumnIndex returns -1 for an absent column. tableName is concatenated into the
			// SQL, not bound.
			cursor = sqlite.rawQuery("select * from " + tableName + " limit 0", null);
			int checkIndex = cursor.getColumnIndex(columnName);
			if (checkIndex == -1) {
				result = false;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		
		}
		return result;
	}

	/**
	 * 插入
	 **/
	public boolean insert(ContentValues values,String tableName,SQLiteDatabase db) {
		// Wraps the single insert in its own transaction. db.insert returns -1 on failure instead
		// of throwing.
		db.beginTransaction();
		Long result = db.insert(tableName, null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		return result != -1;
	}

	/**
	 * 关闭
	 **/
	public void close() {
		if (sqlite != null) {
			sqlite.close();
		}
	}

	/**
	 * 获取SQLiteDatabase实例
	 **/
	public synchronized SQLiteDatabase getReadableDatabase() {
		// Returns the shared instance when it is open and writable.
		if (sqlite != null && sqlite.isOpen() && !sqlite.isReadOnly()) {
			return sqlite;
		}

		if (mIsInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}
		// Otherwise returns the same field unchanged, which may be null, closed or read-only.
		return sqlite;
	}

	/**
	 * 获取SQLiteDatabase实例
	 **/
	public SQLiteDatabase getWritableDatabase() {
		// No checks: returns the field as is, which is null when the constructor could not open
		// the database.
		return sqlite;
	}

}
