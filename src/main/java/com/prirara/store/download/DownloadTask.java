/*
 * One file of a download job: its name, its progress and its saved path.
 */
package com.prirara.store.download;

class DownloadTask {
    String fileName;
    boolean finished;
    /**
     * Set to 1 by checkBatchProgress once this file's download has started.
     */
    int status;
    String localPath;
}
