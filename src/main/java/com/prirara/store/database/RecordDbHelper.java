/*
 * Opens magic_store.db at schema version 1 and creates its single Record_Info table, whose rows
 * hold an object key, JSON content, an id and a local path.
 */
package com.prirara.store.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RecordDbHelper extends SQLiteOpenHelper {
    public RecordDbHelper(Context context) {
        super(context, "magic_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder buffer = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        buffer.append("Record_Info ");
        // object_key has no unique constraint; RecordQueries keeps one row per key by deleting
        // before each insert.
        buffer.append("(AUTO_ID INTEGER PRIMARY KEY AUTOINCREMENT,");
        buffer.append("object_key Text,");
        buffer.append("json_content Text,");
        buffer.append("id Text,");
        buffer.append("local_path Text  ) ");
        db.execSQL(buffer.toString());
    }


    /**
     * Left empty, so raising the version number would upgrade without changing the table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
