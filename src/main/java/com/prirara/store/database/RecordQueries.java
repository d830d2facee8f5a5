/*
 * Runs the SQL on Record_Info for SqliteRecordDao through static helpers that take the open
 * database. It keeps one soft-referenced list of records shared by all callers, filled by listing
 * the rows that have a non-null local path. Lookups by key search that list first and fall back to
 * a query. Inserts, deletes and updates then append to, trim or reload the cached list so it
 * follows the table while the garbage collector has not cleared it.
 */
package com.prirara.store.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.prirara.store.bean.RecordInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

class RecordQueries extends SqliteRecordDao {
    // In-memory copy of the records, dropped by the GC under memory pressure
    private static SoftReference<List<RecordInfo>> cache;

    protected RecordQueries() {
        super(null);
    }

    /**
     * Deletes any row with the same key first, so a repeated insert replaces rather than
     * duplicates; an empty key skips that delete. The record is appended to the cached list only
     * when the insert returned a positive row id and the list is still alive. This happens even if
     * its local path is null, which a fresh listing would leave out.
     */
    static long insertRecord(SQLiteDatabase db, RecordInfo record) {
        deleteRecordByKey(db, record.objectKey);

        ContentValues values = new ContentValues();
        values.put("object_key", record.objectKey);
        values.put("json_content", record.jsonContent);
        values.put("id", record.id);
        values.put("local_path", record.localPath);

        long result = db.insert("Record_Info", null, values);
        if (result > 0 && cache != null) {
            List<RecordInfo> list = cache.get();
            if (list != null) {
                list.add(record);
                cache = new SoftReference<>(list);
            }
        }
        return result;
    }

    /**
     * Only non-empty fields are written, so a null path or content keeps the stored column. For
     * example, updateContent passes no path, and the row keeps its local_path. After a change the
     * cache is dropped and the whole list is re-read, because the cached objects are not patched
     * in place.
     */
    static boolean updateRecord(SQLiteDatabase db, RecordInfo record) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(record.jsonContent))
            values.put("json_content", record.jsonContent);
        if (!TextUtils.isEmpty(record.localPath))
            values.put("local_path", record.localPath);
        if (!TextUtils.isEmpty(record.id))
            values.put("id", record.id);

        int result = db.update("Record_Info", values, "object_key = ? ", new String[]{record.objectKey});
        if (result > 0 && cache != null) {
            cache.clear();
            cache = null;
            queryAllRecords(db);
        }
        return result > 0;
    }

    /**
     * If the query fails, the partial list built so far is returned without being cached.
     */
    static List<RecordInfo> queryAllRecords(SQLiteDatabase db) {
        List<RecordInfo> resultList;
        if (cache != null && cache.get() != null) {
            resultList = cache.get();
        } else {
            resultList = new ArrayList<>();
            Cursor cursor = null;

            String sql = "select * from Record_Info where local_path is not null ";
            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    RecordInfo record = readRecord(cursor);
                    resultList.add(record);
                }
                cache = new SoftReference<>(resultList);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                SqliteRecordDao.closeCursor(cursor);
            }
        }

        return resultList;
    }

    /**
     * A key missing from the cached list is not conclusive, because the list holds only rows that
     * have a local path, so the table is queried as well.
     */
    static boolean existsRecord(SQLiteDatabase db, String objectKey) {
        if (cache != null) {
            List<RecordInfo> list = cache.get();
            if (list != null) {
                for (RecordInfo record : list) {
                    if (record.objectKey.equals(objectKey)) {
                        return true;
                    }
                }
            }
        }

        Cursor cursor = null;
        String sql = "select * from Record_Info where object_key = ? ";
        boolean result = false;
        try {
            cursor = db.rawQuery(sql, new String[]{objectKey});
            if (cursor.moveToNext())
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SqliteRecordDao.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Removes exactly the rows that queryAllRecords leaves out. The cached list is not touched,
     * and only the deleted count is logged.
     */
    static void deleteNullPathRecords(SQLiteDatabase db) {
        int size = db.delete("Record_Info", "local_path is null", null);
        Log.d("Record_Info", "size = " + size);
    }

    /**
     * Removes only the first cached record with this key, matching the one row per key that
     * insertRecord keeps, and then wraps the list in a new soft reference. Returns the number of
     * rows deleted, or 0 for an empty or null key.
     */
    static long deleteRecordByKey(SQLiteDatabase db, String key) {
        long result = 0;
        if (!TextUtils.isEmpty(key)) {
            result = db.delete("Record_Info", "object_key = ? ", new String[]{key});
            if (result > 0 && cache != null) {
                List<RecordInfo> list = cache.get();
                if (list != null) {
                    List<RecordInfo> removeList = new ArrayList<>();
                    for (RecordInfo record : list) {
                        if (key.equals(record.objectKey)) {
                            removeList.add(record);
                            break;
                        }
                    }
                    for (RecordInfo record : removeList) {
                        list.remove(record);
                    }

                    if (cache != null) {
                        cache.clear();
                    }
                    cache = new SoftReference<>(list);
                }
            }
        }
        return result;
    }

    /**
     * Returns the cached object itself when one is found, so changes made to it show up in later
     * cached lookups. Otherwise it returns a freshly read record, or null when no row matches.
     */
    static RecordInfo findRecord(SQLiteDatabase db, String objectKey) {
        if (cache != null) {
            List<RecordInfo> list = cache.get();
            if (list != null) {
                for (RecordInfo record : list) {
                    if (record.objectKey.equals(objectKey)) {
                        return record;
                    }
                }
            }
        }

        String sql = "select * from Record_Info where object_key = ? ";
        Cursor cursor = null;
        RecordInfo record = null;
        try {
            cursor = db.rawQuery(sql, new String[]{objectKey});
            if (cursor.moveToNext()) {
                record = readRecord(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SqliteRecordDao.closeCursor(cursor);
        }
        return record;
    }

    /**
     * Columns are looked up by name, which works because every query here selects all columns.
     */
    private static RecordInfo readRecord(Cursor cursor) {
        RecordInfo record = new RecordInfo();
        record.objectKey = cursor.getString(cursor.getColumnIndex("object_key"));
        record.jsonContent = cursor.getString(cursor.getColumnIndex("json_content"));
        record.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        record.id = cursor.getString(cursor.getColumnIndex("id"));
        return record;
    }

}
