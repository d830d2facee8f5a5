package com.prirara.basic.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unZipFolderUnpacksFilesAndFolders() throws Exception {
        File zip = tmp.newFile("pack.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("pack/"));
        out.putNextEntry(new ZipEntry("pack/config.json"));
        out.write("{}".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("pack/res/a.png"));
        out.write(new byte[]{1, 2, 3});
        out.putNextEntry(new ZipEntry("pack/empty/"));
        out.close();

        File dir = new File(tmp.getRoot(), "complete/pack");
        ZipUtil.unZipFolder(zip.getPath(), dir.getPath());

        assertEquals("{}", new String(Files.readAllBytes(new File(dir, "pack/config.json").toPath()), "UTF-8"));
        assertEquals(3, new File(dir, "pack/res/a.png").length());
        assertTrue(new File(dir, "pack/empty").isDirectory());
    }
}
