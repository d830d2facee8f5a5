/*
 * Defines the record store operations: insert, list, update path and JSON content, look up or test
 * by object key, delete by key, and remove records left without a local path.
 */
package com.prirara.store.database;

import com.prirara.store.bean.RecordInfo;

import java.util.List;

public interface RecordDao {
	public void insert(RecordInfo record);
	public List<RecordInfo> listRecords();
	public void updateRecord(String key, String path, String jsonContent);
	public void updateContent(String key, String jsonContent);
	public RecordInfo getRecord(String key);
	public boolean hasRecord(String key);
	public void deleteOrphans();
	public void deleteRecord(String key);
}
