package com.prirara.basic.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

/** Folder entries; the store's packages here have none (their files: HomeActivityTest's stickers). */
public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderEntriesBecomeFolders() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack/"));
            out.putNextEntry(new ZipEntry("pack/empty/"));
        }
        File dir = new File(tmp.getRoot(), "complete/pack");
        ZipUtil.unZipFolder(zip.getPath(), dir.getPath());
        assertTrue(new File(dir, "pack/empty").isDirectory());
    }
}
