package com.download.core.model;

/**
 * Stand-in for the download library's task (com.download.core, not served): one url and the file
 * it is saved to.
 */
public class DownloadTask {
    public final String url;
    public String filePath;

    public DownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }
}
