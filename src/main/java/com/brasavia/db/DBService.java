/*
 * Keeps the app's download, upload and backup task queues, the per-file upload and backup slices
 * and a local-to-cloud MD5 map in a SQLite database reached through DBHelp. Each public method
 * takes the class-wide lock on DBService.class, opens the writable database, runs one statement or
 * query, turns rows into DownloadTask, UploadTask or UploadFileParams objects, and closes the
 * helper in a finally block. Task rows are scoped to the user name read from
 * SharedPreferencesUtils. Status strings drive the lifecycle: "3" ends a download, "4" ends an
 * upload or backup, and reaching those states stamps finishDate. Because the helper is released
 * after every call, one instance serves one database operation.
 */
package com.brasavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasavia.entity.DownloadTask;
import com.brasavia.entity.FileInfoEntity;
import com.brasavia.entity.HistoryFileEntity;
import com.brasavia.entity.UploadFileParams;
import com.brasavia.entity.UploadTask;
import com.brasavia.okhttp.MyLog;
import com.brasavia.utils.SharedPreferencesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Errors are never thrown to callers. Booleans report false, lists and single objects report null,
 * and counts and sizes report -1, so each caller has to check the sentinel that fits the return
 * type.
 */
public class DBService {
    private static final String TAG = "ExpandedViewDBService";

    /**
     * Holds a value only from construction until the first public method finishes, because
     * closeDBHelp clears it. A new DBService is needed for each operation.
     */
    private DBHelp dbHelper;
    private Context context;

    public DBService(Context context) {
        // Uses the same class lock as the data methods, so building a helper waits while a
        // statement runs on another instance and cannot interleave with it.
        synchronized (DBService.class) {
            this.dbHelper = new DBHelp(context);
            this.context = context;
        }
    }

    /**
     * Every public method calls this from its finally block. Java runs finally even after a return
     * inside try, so the helper is closed and dropped whether the statement succeeded, failed or
     * returned early. The null check makes a repeated call a no-op.
     */
    private void closeDBHelp() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }


    /**
     * 删除已完成的下载任务
     *
     * @return result
     */
    public boolean deleteAllDownloadTask() {
        // Removes only the current user's finished downloads (status 3) and leaves queued and
        // running rows in place. execSQL returns nothing, so true means the statement ran, not
        // that a row matched; an empty history still gives true.
        synchronized (DBService.class) {
            String sql = "delete from DownloadTask WHERE user=? and status=3";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // String.valueOf turns a null user name into the four-letter text "null", so the
                // bound value is never SQL NULL.
                db.execSQL(sql, new Object[]{String.valueOf(SharedPreferencesUtils.getUserName())});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 删除下载任务
     *
     * @param id id
     * @return result
     */
    public boolean deleteDownloadTask(String id) {
        // Deletes one row by id alone, with no user or status filter, so an unfinished task is
        // removed as well. Nothing on disk is touched here, and an id that matches no row still
        // returns true.
        synchronized (DBService.class) {
            String sql = "delete from DownloadTask WHERE id = ?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(id)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新下载任务的下载状态
     *
     * @param id     id
     * @param status status
     * @return result
     */
    public boolean updateDownloadStatus(String id, String status) {
        synchronized (DBService.class) {
            String sql;
            // Only the change to "3" stamps finishDate; any other status change keeps the
            // finishDate already stored, which is the empty string written at insert. The pattern
            // yyyy-MM-dd HH:mm is fixed width, so text order equals time order, and the finishDate
            // desc queries below depend on that. Two tasks that finish at 09:05 and 10:00 on one
            // day sort with 10:00 first.
            if (status.equals("3")) {//已完成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = sdf.format(new Date());
                // The timestamp goes into the SQL text as a quoted literal, while status and id
                // stay bound. Both branches therefore take the same two arguments, status first
                // and then id.
                sql = "UPDATE DownloadTask SET status = ?, finishDate = '" + date + "' WHERE id = ?;";
            } else {
                sql = "UPDATE DownloadTask SET status = ? WHERE id = ?;";
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(status), String.valueOf(id)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新下载地址
     *
     * @param id  id
     * @param url url
     * @return result
     */
    public boolean updateDownloadUrl(String id, String url) {
        synchronized (DBService.class) {
            // Rewrites only fileUrl for the given id. Status, downloadSize and every other column
            // keep their values, and a missing id still returns true.
            String sql = "UPDATE DownloadTask SET fileUrl = ? WHERE id=?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(url), String.valueOf(id)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新下载任务的已下载大小
     *
     * @param id             id
     * @param downloadedSize downloadedSize
     * @return result
     */
    public boolean updateDownloadSize(String id, long downloadedSize) {
        synchronized (DBService.class) {
            // Every progress write also sets status to '2'. Calling this on a finished row (3)
            // moves it back to '2' and takes it out of the status=3 queries. The size is an
            // absolute total, not an increment, and it is written into the SQL as a long literal;
            // only the id is bound.
            String sql = "UPDATE DownloadTask SET status = '2', downloadSize = " + downloadedSize + " WHERE id = ?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(id)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 新增下载任务
     *
     * @param info    info
     * @param fileUrl fileUrl
     * @return result
     */
    public boolean addDownloadTask(FileInfoEntity info, String fileUrl) {
        // First picks a name that does not collide with a file already in the save folder, then
        // inserts a row with status 0, zero progress, zero spend time and an empty finishDate. The
        // collision check looks only at files on disk, not at rows already queued in DownloadTask.
        synchronized (DBService.class) {
            //检查文件路径是否存在，如果存在则设置文件名加（1）
            String fileName = getName(0, info.getName(), info.getFile_ext());

            // fileName holds the name without its extension and fileExt is stored beside it. This
            // matches the saveFolder/name.ext form that getName probes.
            ContentValues values = new ContentValues();
            values.put("fileNumber", info.getNumber());
            values.put("fileName", fileName);
            values.put("fileExt", info.getFile_ext());
            values.put("fileType", info.getFile_type());
            values.put("fileSize", info.getBytes());
            values.put("fileUrl", fileUrl);
            // Records the save folder as it is at queue time, the same folder getName just
            // searched, so a later change to the setting does not alter this row.
            values.put("downloadPath", SharedPreferencesUtils.getSavePosition());
            values.put("status", 0);
            values.put("downloadSize", 0);
            values.put("spendTime", 0);
            values.put("finishDate", "");
            values.put("user", SharedPreferencesUtils.getUserName());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // SQLiteDatabase.insert returns the new row id, or -1 when it fails without
                // throwing. Both failure routes report false, and the finally block still closes
                // the helper.
                long id = db.insert("DownloadTask", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 判断文件路径是否存在，如果存在则设置文件名加（1）
     *
     * @param i i 序号
     * @param name name
     * @param ext ext 扩展名
     * @return 文件名
     */
    private String getName(int i, String name, String ext) {
        // Probes saveFolder/name.ext, then name(1).ext, name(2).ext and so on by recursion, and
        // returns the first free candidate without its extension. With a.pdf and a(1).pdf present:
        // i=0 finds a.pdf, i=1 finds a(1).pdf, i=2 finds nothing and "a(2)" is returned. Each
        // taken name adds one stack frame, and the save position is read again at every step.
        String path = null;
        if (i != 0) {
            path = SharedPreferencesUtils.getSavePosition() + "/" + name + "(" + i + ")." + ext;
        } else {
            path = SharedPreferencesUtils.getSavePosition() + "/" + name + "." + ext;
        }
        MyLog.show("DBService","路径："+path);
        File file = new File(path);
        if (file.exists()) {//文件存在
            MyLog.show("DBService","获取路径文件名1");
            return getName(i + 1, name, ext);
        } else {//文件不存在
            // i == 0 means the first probe was already free, so the plain name comes back. Any
            // other i adds the counter in parentheses, matching the path form probed above.
            if (i == 0) {
                MyLog.show("DBService","获取路径文件名2");
                return name;
            }
            MyLog.show("DBService","获取路径文件名3");
            return name + "(" + i + ")";
        }
    }

    /**
     * 新增下载任务
     *
     * @param info  info
     * @param fileUrl  fileUrl
     * @return result
     */
    public boolean addDownloadTask(HistoryFileEntity info, String fileUrl) {
        // Builds the same row as the FileInfoEntity overload, but stores the entity's name exactly
        // as given, with no check for an existing file on disk.
        synchronized (DBService.class) {
            ContentValues values = new ContentValues();
            values.put("fileNumber", info.getNumber());
            values.put("fileName", info.getName());
            values.put("fileExt", info.getFile_ext());
            values.put("fileType", info.getFile_type());
            values.put("fileSize", info.getBytes());
            values.put("fileUrl", fileUrl);
            values.put("downloadPath", SharedPreferencesUtils.getSavePosition());
            values.put("status", 0);
            values.put("downloadSize", 0);
            values.put("spendTime", 0);
            values.put("finishDate", "");
            values.put("user", SharedPreferencesUtils.getUserName());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("DownloadTask", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 获取下载任务
     *
     * @return result
     */
    public ArrayList<DownloadTask> getDownloadTask(boolean downloadedTask) {
        synchronized (DBService.class) {
            // true returns the user's finished downloads (status 3), newest finishDate first.
            // false returns every other status in no fixed order, since that query has no ORDER
            // BY.
            ArrayList<DownloadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String sql;
            if (downloadedTask) {
                sql = "SELECT * FROM  DownloadTask WHERE user=? and status=3 order by finishDate desc;";
            } else {
                sql = "SELECT * FROM  DownloadTask WHERE user=? and status<>3;";
            }
            // A writable handle serves the reads here too, so every method opens the database the
            // same way.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                // No matching rows give an empty list, while null is kept for an exception.
                // Callers must tell the two apart.
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask();
                    // getColumnIndex gives -1 for a column the table lacks, and reading index -1
                    // throws. The catch then discards the whole list and returns null, so every
                    // column named here must exist in DownloadTask.
                    task.setId(cursor.getString(cursor.getColumnIndex("id")));
                    task.setFileNumber(cursor.getString(cursor.getColumnIndex("fileNumber")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
                    task.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
                    task.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
                    // status is read as a string, so the integer 0 written by addDownloadTask
                    // comes back as "0", comparable with string checks such as "3" in
                    // updateDownloadStatus.
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downloadSize")));
                    task.setSpendTime(cursor.getLong(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                MyLog.show("DBService", "getBackupTask:" + e.getMessage());
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }

    }

    /**
     * 根据分页显示已经完成的下载任务
     *
     * @param pageSize pageSize
     * @param page     page
     * @return result
     */
    public ArrayList<DownloadTask> getDownloadedTask(int page, int pageSize) {
        synchronized (DBService.class) {
            ArrayList<DownloadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // page starts at zero and offset = page * pageSize, worked out in int arithmetic
            // before it is concatenated. Page 2 with pageSize 20 gives limit 20 offset 40, which
            // is rows 41 to 60 in finishDate order. Rows that finish in the same minute have no
            // tie-breaker, so their order across pages is not fixed.
            String sql = "SELECT * FROM  DownloadTask WHERE user=?"
                    + " and status=3 order by finishDate desc limit "
                    + pageSize
                    + " offset "
                    + page * pageSize
                    + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // Only the user is bound. The limit and offset are already part of the SQL text.
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask();
                    task.setId(cursor.getString(cursor.getColumnIndex("id")));
                    task.setFileNumber(cursor.getString(cursor.getColumnIndex("fileNumber")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
                    task.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
                    task.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downloadSize")));
                    task.setSpendTime(cursor.getLong(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 获取已经完成的下载任务个数
     *
     * @return result
     */
    public int getDownloadedTaskCount() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // COUNT(*) always yields one row, so the value comes from getInt(0). The trailing 0 is
            // reached only if the cursor is empty, and -1 signals an exception. With
            // getDownloadedTask it gives the page count: 45 rows at pageSize 20 span pages 0, 1
            // and 2.
            String sql = "SELECT COUNT(*) FROM  DownloadTask WHERE user=? and status=3;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                if (cursor.moveToNext()) {
                    // The count is read before finally closes the cursor, so closing does not
                    // affect the returned value.
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return 0;
        }
    }

    /**
     * 根据Id获取下载任务
     *
     * @param id id
     * @return result
     */
    public DownloadTask getDownloadTaskById(String id) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Looks up by id without the user filter used by the list queries. It returns null
            // both when no row matches and when the query fails.
            String sql = "SELECT * FROM  DownloadTask WHERE id=?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
                // The body returns on its first pass, so at most one row is read even though this
                // is written as a loop.
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask();
                    task.setId(cursor.getString(cursor.getColumnIndex("id")));
                    task.setFileNumber(cursor.getString(cursor.getColumnIndex("fileNumber")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
                    task.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
                    task.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downloadSize")));
                    task.setSpendTime(cursor.getLong(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    return task;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 获取最新的下载任务
     *
     * @return result
     */
    public DownloadTask getLastDownloadTask() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Picks the current user's row with the highest id, whatever its status, so the result
            // may be finished or still pending. null means the user has no downloads or the query
            // failed.
            String sql = "SELECT * FROM  DownloadTask WHERE "
                    + " user=?"
                    + " order by id desc "
                    + " limit 1;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask();
                    task.setId(cursor.getString(cursor.getColumnIndex("id")));
                    task.setFileNumber(cursor.getString(cursor.getColumnIndex("fileNumber")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
                    task.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
                    task.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadPath")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setDownloadSize(cursor.getLong(cursor.getColumnIndex("downloadSize")));
                    task.setSpendTime(cursor.getLong(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    return task;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 新增上传任务
     *
     * @param file     file
     * @param diskType diskType
     * @param number   number
     * @return result
     */
    public boolean addUploadTask(File file, String diskType, String number) {
        // Captures the file's name, path and current length at queue time. File.length() is 0 for
        // a path that does not exist, so such a task is still inserted, with fileSize 0. The row
        // starts at status 0 with no uploadToken; updateUploadStatus fills the token when the
        // status becomes "1".
        synchronized (DBService.class) {
            ContentValues values = new ContentValues();
            values.put("fileName", file.getName());
            values.put("filePath", file.getPath());
            values.put("fileSize", file.length());
            values.put("diskType", diskType);
            values.put("number", number);
            values.put("status", 0);
            values.put("uploadSize", 0);
            // The storage setting in force now is saved with each task, so a later change to the
            // preference leaves existing tasks unchanged.
            values.put("storage", SharedPreferencesUtils.getStorage());
            values.put("spendTime", 0);
            values.put("user", SharedPreferencesUtils.getUserName());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("UploadTask", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 获取最新的上传任务
     *
     * @return result
     */
    public UploadTask getLastUploadTask() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // The upload counterpart of getLastDownloadTask: the highest id for the current user,
            // of any status.
            String sql = "SELECT * FROM  UploadTask WHERE user=? order by id desc  limit 1;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    // Upload ids are read as int, unlike the string ids of DownloadTask, and they
                    // match the int ids taken by the upload update and delete methods.
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    // addUploadTask writes neither uploadToken nor finishDate. Until
                    // updateUploadStatus sets them, they hold whatever default the table defines.
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    // spendTime is read with getInt here, whereas downloads read it as long. A
                    // stored value above Integer.MAX_VALUE would not survive this read intact.
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    return task;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 获取上传任务
     *
     * @return result
     */
    public ArrayList<UploadTask> getUploadTask(boolean uploadedTask) {
        synchronized (DBService.class) {
            ArrayList<UploadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String sql;
            // Uploads use 4 as the finished status, not 3. true returns status 4 rows, newest
            // first; false returns all other rows unordered. null means an exception, and an empty
            // list means no match.
            if (uploadedTask) {
                sql = "SELECT * FROM  UploadTask WHERE user=? and status=4 order by finishDate desc;";
            } else {
                sql = "SELECT * FROM  UploadTask WHERE user=? and status<>4;";
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                MyLog.show("DBService", "getBackupTask:" + e.getMessage());
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }

    }

    /**
     * 根据分页显示已经完成的上传任务
     *
     * @param page     page
     * @param pageSize pageSize
     * @return result
     */
    public ArrayList<UploadTask> getUploadedTask(int page, int pageSize) {
        synchronized (DBService.class) {
            ArrayList<UploadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // Same zero-based paging as getDownloadedTask, over finished uploads. Page 1 with
            // pageSize 10 gives limit 10 offset 10, which is rows 11 to 20.
            String sql = "SELECT * FROM  UploadTask WHERE user=?"
                    + " and status=4 order by finishDate desc limit "
                    + pageSize
                    + " offset "
                    + page * pageSize
                    + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 获取已经完成的上传任务个数
     *
     * @return result
     */
    public int getUploadedTaskCount() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // Counts finished uploads (status 4) for the user. It returns -1 on error and is meant
            // for working out pages of getUploadedTask.
            String sql = "SELECT COUNT(*) FROM UploadTask WHERE user=? and status=4;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return 0;
        }
    }

    /**
     * 删除已完成的上传任务
     *
     * @return result
     */
    public boolean deleteAllUploadTask() {
        synchronized (DBService.class) {
            // Deletes only finished task rows. Their UploadFile rows keyed by taskId stay in
            // place, unlike deleteUploadTask, which clears both.
            String sql = "delete from UploadTask WHERE user=? and status=4;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(SharedPreferencesUtils.getUserName())});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 删除上传任务及其上传文件
     *
     * @param id id
     * @return result
     */
    public boolean deleteUploadTask(int id) {
        synchronized (DBService.class) {
            // Two statements run one after the other with no transaction: the task row first, then
            // every UploadFile row whose taskId equals id. If the second fails, the method returns
            // false even though the task row is already gone.
            String sql1 = "delete from UploadTask WHERE id = " + id + ";";
            String sql2 = "delete from UploadFile WHERE taskId = " + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql1);
                db.execSQL(sql2);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 删除上传文件
     *
     * @param taskId taskId
     * @return result
     */
    public boolean deleteUploadFiles(int taskId) {
        synchronized (DBService.class) {
            // Clears every slice of the task, whatever its status, and keeps the task row. The
            // next addUploadFile calls for that taskId then start from no rows.
            String sql = "delete from UploadFile WHERE taskId = " + taskId + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据Id获取上传任务的已上传大小
     *
     * @param id id
     * @return result
     */
    public long getUploadSize(int id) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Returns the stored byte count of one task. 0 comes back both when the row stores 0
            // and when no row has that id, and -1 on exception, so 0 alone cannot tell a missing
            // task from an unstarted one.
            String sql = "SELECT uploadSize FROM  UploadTask WHERE id=" + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndex("uploadSize"));
                }
            } catch (Exception e) {
                e.getStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return 0;
        }
    }

    /**
     * 更新上传任务的上传状态
     *
     * @param id          id
     * @param uploadState uploadState
     * @param uploadToken uploadToken
     * @return result
     */
    public boolean updateUploadStatus(int id, String uploadState, String uploadToken) {
        synchronized (DBService.class) {
            String sql;
            // This empty array is always replaced by one of the branches below before use.
            Object[] args = new Object[0];
            // Three cases by status string. "4" stamps finishDate with the current minute, "1"
            // also stores uploadToken, and anything else changes status only, ignoring the token.
            // For example, (7, "1", tok) binds ["1", tok] to status and uploadToken of row 7. The
            // id goes into the SQL text, so args must list exactly the placeholders of the chosen
            // statement.
            if (uploadState.equals("4")) {//已完成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = sdf.format(new Date());
                sql = "UPDATE UploadTask SET status = ?, finishDate = '" + date + "' WHERE id = " + id + ";";
                args = new Object[]{uploadState};
            } else if (uploadState.equals("1")) {
                sql = "UPDATE UploadTask SET status = ?, uploadToken = ? WHERE id = " + id + ";";
                // String.valueOf turns a null token into the text "null" rather than SQL NULL.
                args = new Object[]{uploadState, String.valueOf(uploadToken)};
            } else {
                sql = "UPDATE UploadTask SET status = ? WHERE id = " + id + ";";
                args = new Object[]{uploadState};
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, args);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新上传任务的已上传大小
     *
     * @param id id
     * @param uploadedSize uploadedSize
     * @return result
     */
    public boolean updateUploadTaskUploadSize(int id, long uploadedSize) {
        synchronized (DBService.class) {
            // Stores an absolute byte count and, unlike updateDownloadSize, leaves status alone.
            // Status changes go through updateUploadStatus.
            String sql = "UPDATE UploadTask SET uploadSize = " + uploadedSize + " WHERE id = " + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新上传文件的状态
     *
     * @param taskId taskId
     * @param position position
     * @return result
     */
    public boolean updateUploadFile(int taskId, int position) {
        synchronized (DBService.class) {
            // Marks the slice at this position as status '1'. addUploadFile inserts slices with
            // status 0, so afterwards getUploadFile(taskId, "0") returns only the slices not yet
            // marked. taskId and position together pick the rows, and any duplicates sharing them
            // are all updated.
            String sql = "UPDATE UploadFile SET status = '1' WHERE taskId = " + taskId
                    + " and position = " + position + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新上传文件的状态
     *
     * @param taskId taskId
     * @param position position
     * @param status status
     * @return result
     */
    public boolean updateUploadFile(int taskId, int position, String status) {
        synchronized (DBService.class) {
            // General form of the method above. The status is bound, while taskId and position are
            // written into the SQL as integers.
            String sql = "UPDATE UploadFile SET status = ? WHERE taskId = " + taskId
                    + " and position = " + position + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(status)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据上传任务Id、文件上传状态获取文件
     *
     * @param status status
     * @return result
     */
    public ArrayList<UploadFileParams> getUploadFile(int taskId, String status) {
        synchronized (DBService.class) {
            ArrayList<UploadFileParams> list = new ArrayList<>();
            Cursor cursor = null;
            // Lists a task's slices that have the given status, in no fixed order. Only position,
            // path, URL and the signing fields are filled; id, taskId and uploadSize stay unset on
            // the returned objects, unlike getUploadFileFirst.
            String sql = "SELECT * FROM  UploadFile WHERE taskId=" + taskId + " and status=?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    list.add(file);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 根据上传任务Id获取文件
     *
     * @param taskId taskId
     * @return result
     */
    public ArrayList<UploadFileParams> getUploadFile(int taskId) {
        synchronized (DBService.class) {
            ArrayList<UploadFileParams> list = new ArrayList<>();
            Cursor cursor = null;
            // Returns every slice of the task, whatever its status, with the same reduced field
            // set as the status-filtered overload.
            String sql = "SELECT * FROM  UploadFile WHERE taskId=" + taskId + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    list.add(file);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 根据上传任务Id、上传状态按位置获取第一条记录
     *
     * @param status status
     * @return result
     */
    public UploadFileParams getUploadFileFirst(int taskId, String status) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Returns the lowest-position slice that has the given status, so marking each slice
            // done and calling again walks a task in position order. With positions 0, 1 and 2 at
            // status 0, the first call gives 0; after updateUploadFile(task, 0) it gives 1. taskId
            // is written here as a quoted literal, while the other UploadFile queries write it as
            // a bare number.
            String sql = "select * from UploadFile where taskId='" + taskId +
                    "' and status=? order by position limit 1;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    // This is the only upload-slice read that also fills id, taskId and
                    // uploadSize. null means no slice has that status or the query failed.
                    file.setId(cursor.getString(cursor.getColumnIndex("id")));
                    file.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    return file;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 添加上传文件
     *
     * @param taskId taskId
     * @param uploadFile 上传文件
     * @return result
     */
    public boolean addUploadFile(int taskId, UploadFileParams uploadFile) {
        synchronized (DBService.class) {
            // Inserts one slice of a task with status 0. Position is supplied by the caller, and
            // the First and update methods use it to order and address slices, so positions need
            // to be distinct within a task. uploadSize is not written and keeps the column
            // default.
            ContentValues values = new ContentValues();
            values.put("taskId", taskId);
            values.put("position", uploadFile.getPosition());
            values.put("filePath", uploadFile.getFile0());
            values.put("uploadUrl", uploadFile.getUrl());
            values.put("maxFileSize", uploadFile.getMax_file_size());
            values.put("maxFileCount", uploadFile.getMax_file_count());
            values.put("expires", uploadFile.getExpires());
            values.put("signature", uploadFile.getSignature());
            values.put("Authorization", uploadFile.getAuthorization());
            values.put("Date", uploadFile.getDate());
            values.put("status", 0);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("UploadFile", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 添加备份任务
     *
     * @param file     file
     * @param diskType diskType
     * @param number   number
     * @return result
     */
    public boolean addBackupTask(File file, String diskType, String number) {
        // Writes the same column set as addUploadTask, but into BackupTask. Backups therefore keep
        // their own queue, counters and finished state 4, separate from uploads.
        synchronized (DBService.class) {
            ContentValues values = new ContentValues();
            values.put("fileName", file.getName());
            values.put("filePath", file.getPath());
            values.put("fileSize", file.length());
            values.put("diskType", diskType);
            values.put("number", number);
            values.put("status", 0);
            values.put("uploadSize", 0);
            values.put("spendTime", 0);
            values.put("storage", SharedPreferencesUtils.getStorage());
            values.put("user", SharedPreferencesUtils.getUserName());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("BackupTask", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 获取最新的备份任务
     *
     * @return result
     */
    public UploadTask getLastBackupTask() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Backup rows are returned as UploadTask objects, because the columns read here are
            // the same as in UploadTask. It gives the current user's highest id, of any status.
            String sql = "SELECT * FROM  BackupTask WHERE user=? order by id desc  limit 1;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    return task;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 获取备份任务
     *
     * @param backupedTask backupedTask
     * @return result
     */
    public ArrayList<UploadTask> getBackupTask(boolean backupedTask) {
        synchronized (DBService.class) {
            ArrayList<UploadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String sql;
            // Mirrors getUploadTask over BackupTask. true returns status 4 newest first, false
            // returns the rest unordered, and null means an exception.
            if (backupedTask) {
                sql = "SELECT * FROM  BackupTask WHERE user=? and status=4 order by finishDate desc;";
            } else {
                sql = "SELECT * FROM  BackupTask WHERE user=? and status<>4;";
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(SharedPreferencesUtils.getUserName())});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                MyLog.show("DBService", "getBackupTask:" + e.getMessage());
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }

    }

    /**
     * 根据分页显示已经完成的备份任务
     *
     * @param pageSize pageSize
     * @param page     page
     * @return result
     */
    public ArrayList<UploadTask> getBackupedTask(int page, int pageSize) {
        synchronized (DBService.class) {
            ArrayList<UploadTask> list = new ArrayList<>();
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // Zero-based paging over finished backups. Page 0 with pageSize 15 returns the 15 most
            // recent by finishDate.
            String sql = "SELECT * FROM  BackupTask WHERE user=?"
                    + " and status=4 order by finishDate desc limit "
                    + pageSize
                    + " offset "
                    + page * pageSize
                    + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                while (cursor.moveToNext()) {
                    UploadTask task = new UploadTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                    task.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                    task.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
                    task.setDiskType(cursor.getString(cursor.getColumnIndex("diskType")));
                    task.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    task.setUploadToken(cursor.getString(cursor.getColumnIndex("uploadToken")));
                    task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    task.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    task.setSpendTime(cursor.getInt(cursor.getColumnIndex("spendTime")));
                    task.setFinishDate(cursor.getString(cursor.getColumnIndex("finishDate")));
                    task.setStorage(cursor.getString(cursor.getColumnIndex("storage")));
                    list.add(task);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 获取已经完成的备份任务个数
     *
     * @return result
     */
    public int getBackupedTaskCount() {
        synchronized (DBService.class) {
            Cursor cursor = null;
            String user = SharedPreferencesUtils.getUserName();
            // Counts finished backups (status 4) for the user: -1 on error, and the row count
            // otherwise.
            String sql = "SELECT COUNT(*) FROM BackupTask WHERE user=? and status=4;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(user)});
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return 0;
        }
    }

    /**
     * 删除已完成的备份任务
     *
     * @return result
     */
    public boolean deleteAllBackupedTask() {
        synchronized (DBService.class) {
            // Removes the user's finished backup tasks. On failure it also logs the exception
            // message through MyLog before returning false, and BackupFile rows of the deleted
            // tasks remain.
            String sql = "delete from BackupTask WHERE user=? and status=4;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(SharedPreferencesUtils.getUserName())});
            } catch (Exception e) {
                e.getStackTrace();
                MyLog.show("DBService", e.getMessage());
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 删除备份任务及其备份文件
     *
     * @param id id
     * @return result
     */
    public boolean deleteBackupTask(int id) {
        synchronized (DBService.class) {
            // Deletes the task row and then its BackupFile rows as two separate statements with no
            // transaction. A failure in the second returns false after the first has already taken
            // effect.
            String sql1 = "delete from BackupTask WHERE id = " + id + ";";
            String sql2 = "delete from BackupFile WHERE taskId = " + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql1);
                db.execSQL(sql2);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 删除备份文件
     *
     * @param taskId taskId
     * @return result
     */
    public boolean deleteBackupFiles(int taskId) {
        synchronized (DBService.class) {
            // Clears every backup slice for taskId, whatever its status, and keeps the BackupTask
            // row.
            String sql = "delete from BackupFile WHERE taskId = " + taskId + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据Id获取备份任务的已备份大小
     *
     * @param id id
     * @return result
     */
    public long getBackupSize(int id) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Reads the BackupTask counter that updateBackupTaskUploadSize writes. 0 means either
            // no row or nothing sent yet, and -1 means an exception.
            String sql = "SELECT uploadSize FROM  BackupTask WHERE id=" + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    return cursor.getLong(cursor.getColumnIndex("uploadSize"));
                }
            } catch (Exception e) {
                e.getStackTrace();
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return 0;
        }
    }

    /**
     * 更新备份任务的状态
     *
     * @param id          id
     * @param uploadState uploadState
     * @param uploadToken uploadToken
     * @return result
     */
    public boolean updateBackupStatus(int id, String uploadState, String uploadToken) {
        synchronized (DBService.class) {
            String sql;
            Object[] args = new Object[0];
            // Same three-way split as updateUploadStatus: "4" stamps finishDate, "1" stores
            // uploadToken, and any other value sets status only. The id is written into the SQL
            // text, and the args array matches the placeholders of the chosen branch.
            if (uploadState.equals("4")) {//已完成
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = sdf.format(new Date());
                sql = "UPDATE BackupTask SET status = ?, finishDate = '" + date + "' WHERE id = " + id + ";";
                args = new Object[]{uploadState};
            } else if (uploadState.equals("1")) {
                sql = "UPDATE BackupTask SET status = ?, uploadToken = ? WHERE id = " + id + ";";
                args = new Object[]{uploadState, String.valueOf(uploadToken)};
            } else {
                sql = "UPDATE BackupTask SET status = ? WHERE id = " + id + ";";
                args = new Object[]{uploadState};
            }
            // The logged text includes the id and any finish timestamp, but shows the bound status
            // and token only as question marks.
            MyLog.show("BackupService", sql);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, args);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新备份任务的已备份大小
     *
     * @param id id
     * @param uploadedSize uploadedSize
     * @return result
     */
    public boolean updateBackupTaskUploadSize(int id, long uploadedSize) {
        synchronized (DBService.class) {
            // Overwrites the task's total with an absolute byte count and leaves status unchanged.
            String sql = "UPDATE BackupTask SET uploadSize = " + uploadedSize + " WHERE id = " + id + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新备份文件的状态
     *
     * @param taskId taskId
     * @param position position
     * @param status status
     * @return result
     */
    public boolean updateBackupFile(int taskId, int position, String status) {
        synchronized (DBService.class) {
            // Sets any status on the slice picked by taskId and position. The status is bound, and
            // the two integers are written into the SQL.
            String sql = "UPDATE BackupFile SET status = ? WHERE taskId = " + taskId
                    + " and position = " + position + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(status)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 更新备份文件的已上传大小
     *
     * @param taskId taskId
     * @param position position
     * @param uploadSize uploadSize
     * @return result
     */
    public boolean updateBackupFileSize(String taskId, int position, long uploadSize) {
        synchronized (DBService.class) {
            // Here taskId arrives as a String and is bound, while size and position are written
            // into the SQL. It matches the String taskId that getBackupFileFirst and the
            // status-filtered getBackupFile set on each UploadFileParams. The value is absolute,
            // so each call replaces the slice's previous progress.
            String sql = "UPDATE BackupFile SET uploadSize = " + uploadSize + " WHERE taskId = ?"
                    + " and position = " + position + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(taskId)});
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据备份任务Id、文件备份状态获取文件
     *
     * @param status status
     * @return result
     */
    public ArrayList<UploadFileParams> getBackupFile(int taskId, String status) {
        synchronized (DBService.class) {
            ArrayList<UploadFileParams> list = new ArrayList<>();
            Cursor cursor = null;
            // Unlike the status-filtered upload query, this also fills id, taskId and uploadSize.
            // Each returned slice can therefore be passed back to updateBackupFileSize or
            // updateBackupFile.
            String sql = "SELECT * FROM  BackupFile WHERE taskId=" + taskId + " and status=?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    file.setId(cursor.getString(cursor.getColumnIndex("id")));
                    file.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    list.add(file);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 根据备份任务Id、备份状态按位置获取第一条记录
     *
     * @param status status
     * @return result
     */
    public UploadFileParams getBackupFileFirst(int taskId, String status) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Returns the lowest-position backup slice that has the given status, with full
            // fields, or null when none remain or the query fails. taskId is written as a quoted
            // literal, unlike the other BackupFile queries.
            String sql = "select * from BackupFile where taskId='" + taskId +
                    "' and status=? order by position limit 1;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    file.setId(cursor.getString(cursor.getColumnIndex("id")));
                    file.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setUploadSize(cursor.getLong(cursor.getColumnIndex("uploadSize")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    return file;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }

    /**
     * 添加备份文件
     *
     * @param taskId taskId
     * @param backupFile backupFile
     * @return result
     */
    public boolean addBackupFile(int taskId, UploadFileParams backupFile) {
        synchronized (DBService.class) {
            // Inserts one backup slice with status 0. uploadSize is left to the column default
            // until updateBackupFileSize writes it.
            ContentValues values = new ContentValues();
            values.put("taskId", taskId);
            values.put("position", backupFile.getPosition());
            values.put("filePath", backupFile.getFile0());
            values.put("uploadUrl", backupFile.getUrl());
            values.put("maxFileSize", backupFile.getMax_file_size());
            values.put("maxFileCount", backupFile.getMax_file_count());
            values.put("expires", backupFile.getExpires());
            values.put("signature", backupFile.getSignature());
            values.put("Authorization", backupFile.getAuthorization());
            values.put("Date", backupFile.getDate());
            values.put("status", 0);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("BackupFile", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据备份任务Id获取文件
     *
     * @param taskId taskId
     * @return result
     */
    public ArrayList<UploadFileParams> getBackupFile(int taskId) {
        synchronized (DBService.class) {
            ArrayList<UploadFileParams> list = new ArrayList<>();
            Cursor cursor = null;
            // Returns all backup slices for the task without id, taskId or uploadSize. When those
            // fields are needed, use the status-filtered overload.
            String sql = "SELECT * FROM  BackupFile WHERE taskId=" + taskId + ";";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    UploadFileParams file = new UploadFileParams();
                    file.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    file.setFile0(cursor.getString(cursor.getColumnIndex("filePath")));
                    file.setUrl(cursor.getString(cursor.getColumnIndex("uploadUrl")));
                    file.setMax_file_size(cursor.getString(cursor.getColumnIndex("maxFileSize")));
                    file.setMax_file_count(cursor.getString(cursor.getColumnIndex("maxFileCount")));
                    file.setExpires(cursor.getString(cursor.getColumnIndex("expires")));
                    file.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
                    file.setAuthorization(cursor.getString(cursor.getColumnIndex("Authorization")));
                    file.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                    list.add(file);
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return list;
        }
    }

    /**
     * 添加云端MD5
     *
     * @param fileMD5 fileMD5
     * @param cloudMd5 cloudMd5
     * @param fileName fileName
     * @return result
     */
    public boolean addCloudFileMD5(String fileMD5, String cloudMd5, String fileName) {
        synchronized (DBService.class) {
            // Maps a local file's MD5 to its cloud MD5 and stores the file name with it. No lookup
            // comes before the insert, so whether a repeated fileMD5 adds a second row depends on
            // the table's own constraints.
            ContentValues values = new ContentValues();
            values.put("fileMD5", fileMD5);
            values.put("cloudMD5", cloudMd5);
            values.put("fileName", fileName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                long id = db.insert("CloudMD5", null, values);
                if (id == -1) {
                    return false;
                }
            } catch (Exception e) {
                e.getStackTrace();
                return false;
            } finally {
                closeDBHelp();
            }
            return true;
        }
    }

    /**
     * 根据fileMd5获取cloudMd5
     *
     * @param fileMd5 fileMd5
     * @return result
     */
    public String getCloudMD5(String fileMd5) {
        synchronized (DBService.class) {
            Cursor cursor = null;
            // Returns cloudMD5 from the first row whose fileMD5 matches. There is no ORDER BY, so
            // which duplicate wins is not fixed, and null covers both no match and a failed query.
            String sql = "SELECT cloudMD5 FROM CloudMD5  WHERE fileMD5=?;";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                cursor = db.rawQuery(sql, new String[]{String.valueOf(fileMd5)});
                while (cursor.moveToNext()) {
                    return cursor.getString(cursor.getColumnIndex("cloudMD5"));
                }
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDBHelp();
            }
            return null;
        }
    }
}
