/*
 * Implements RecordDao on a writable SQLite database that the constructor opens once through
 * RecordDbHelper. Each call passes that database to a static helper in RecordQueries. Open and
 * close are synchronized on the instance, but the data methods are not. If opening fails, the
 * exception is logged and the field stays null, and later calls pass that null on.
 */
package com.prirara.store.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prirara.store.bean.RecordInfo;

import java.util.List;

public class SqliteRecordDao implements RecordDao {
    private RecordDbHelper helper;
    /**
     * Null before opening, after close, or when opening failed. Nothing here reopens it after
     * close, so data calls must not follow close.
     */
    protected SQLiteDatabase database;

    public SqliteRecordDao(Context context) {
        helper = new RecordDbHelper(context);
        openDatabase();
    }

    public synchronized static void logException(Exception e) {
        e.printStackTrace();
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Closes any open handle first, so reopening never leaves the previous one open.
     */
    private synchronized void openDatabase() {
        close();
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            logException(e);
        }
    }

    synchronized static void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    @Override
    public void insert(RecordInfo record) {
        RecordQueries.insertRecord(database, record);
    }

    @Override
    public List<RecordInfo> listRecords() {
        return RecordQueries.queryAllRecords(database);
    }

    /**
     * Sets no id, so the stored id is kept; a null path or content also leaves that column
     * unchanged.
     */
    @Override
    public void updateRecord(String key, String path, String jsonContent) {
        RecordInfo record = new RecordInfo();
        record.objectKey = key;
        record.localPath = path;
        record.jsonContent = jsonContent;
        RecordQueries.updateRecord(database, record);
    }

    @Override
    public void updateContent(String key, String jsonContent) {
        RecordInfo record = new RecordInfo();
        record.objectKey = key;
        record.jsonContent = jsonContent;
        RecordQueries.updateRecord(database, record);
    }

    @Override
    public RecordInfo getRecord(String key) {
        return RecordQueries.findRecord(database, key);
    }

    @Override
    public boolean hasRecord(String key) {
        return RecordQueries.existsRecord(database, key);
    }

    @Override
    public void deleteOrphans() {
        RecordQueries.deleteNullPathRecords(database);
    }

    @Override
    public void deleteRecord(String key) {
        RecordQueries.deleteRecordByKey(database, key);
    }
}
