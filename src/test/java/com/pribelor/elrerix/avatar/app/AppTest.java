/*
 * Checks the app's start under Robolectric: each test waits for the resources flag, then reads
 * what the start left behind. That covers the copied asset files, the order of the search paths,
 * the parsed config and how findResource walks those paths. All tests read the App that
 * Robolectric builds from the manifest, reached both as the runtime application and through
 * App.getInstance().
 */
package com.pribelor.elrerix.avatar.app;

import static com.pribelor.elrerix.avatar.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pribelor.elrerix.avatar.config.EffectConfig;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.entity.ThumbnailInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The application's start as the host runs it: App from the manifest, its init(), the asset
 * folders copied into the magic dir and the search paths filled.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        // The cast holds only if the manifest names App as the application class; the wait blocks
        // until isResourcesReady turns true, so no test reads the magic dir while the copy is
        // still running.
        app = (App) RuntimeEnvironment.getApplication();
        await(20000, 0, app::isResourcesReady);
    }

    @Test
    public void startCopiesAssetFoldersAndFillsSearchPaths() {
        assertSame(app, App.getInstance());
        assertTrue(app.isResourcesReady());
        String magic = app.getMagicDir();
        // The order matters to findResource, which takes the first match: the four asset
        // subfolders, then the magic dir itself, then the effect folder.
        assertEquals(Arrays.asList(magic + "shader/", magic + "frames/", magic + "filter/",
                magic + "thumbnail/", magic, EffectConfig.EFFECT_DIR), app.getSearchPaths());
        // One known file in each of three copied folders shows the copy wrote real files, not just
        // empty directories.
        assertTrue(new File(magic + "filter/origin02").isFile());
        assertTrue(new File(magic + "shader/beauty_smooth").isFile());
        assertTrue(new File(magic + "thumbnail/filter_default.png").isFile());
    }

    @Test
    public void configParsesIntoThePanelsCategories() {
        List<CategoryInfo> tops = app.getConfigRepository().getLevelOneCategories();
        assertEquals(2, tops.size());
        assertEquals("com.pribelor.elrerix.avatar.ui.main.fragment.MainBottomFragment", tops.get(0).className);
        assertEquals("com.pribelor.elrerix.avatar.ui.main.fragment.HomeMagicFragment", tops.get(1).className);
        // HomeActivity swipes through 16 filters of the magic panel's second page.
        CategoryInfo filter = tops.get(1).childNote.get(1);
        assertEquals("com.pribelor.elrerix.avatar.ui.main.fragment.MainFilterFragment", filter.className);
        assertEquals(16, filter.magicNote.size());
        // The filter page's id must parse to -8, the same id the engine calls for filters carry in
        // HomeActivityTest.
        assertEquals(-8, Integer.parseInt(filter.categoryNote.id));
        // No assertion is needed inside: Integer.parseInt throws NumberFormatException for any id
        // that is not an integer, and that fails the test.
        for (CategoryInfo top : tops) {
            Integer.parseInt(top.categoryNote.id);
            for (CategoryInfo child : top.childNote) {
                Integer.parseInt(child.categoryNote.id);
            }
        }
        assertEquals(3, app.getConfigRepository().getLoadType());
    }

    /**
     * Every effect and picture that the config and the local config name is found on the search
     * paths once the start has copied the assets.
     */
    @Test
    public void everyNamedResourceIsOnTheSearchPaths() {
        // Items from the bundled config and from the local categories are both checked, by adding
        // the local list to the list getCategories returned.
        List<CategoryInfo> all = app.getConfigRepository().getCategories();
        all.addAll(com.pribelor.elrerix.avatar.config.ConfigRepository.loadLocalCategories());
        int checked = 0;
        for (CategoryInfo category : all) {
            if (category.thumbnail != null) {
                assertTrue(category.thumbnail, new File(category.thumbnail).isFile());
            }
            for (StoreInfo info : category.magicNote) {
                assertNotNull(info.note.source, app.findResource(info.note.source));
                for (ThumbnailInfo thumb : info.thumbnailList) {
                    assertTrue(thumb.path, new File(thumb.path).isFile());
                }
                checked++;
            }
        }
        // Guards against a pass over empty lists: more than 20 items must have had their source
        // found.
        assertTrue(checked > 20);
    }

    @Test
    public void findResourceTakesTheFirstPathThatHasTheFile() throws Exception {
        String magic = app.getMagicDir();
        touch(magic + "filter/twice.bin");
        touch(magic + "thumbnail/twice.bin");
        touch(magic + "only_magic.bin");
        // twice.bin is in both filter/ and thumbnail/, and filter/ comes earlier in the search
        // paths, so it wins. The expected string keeps the doubled separator because findResource
        // joins the path, File.separator and the name, giving ".../filter//twice.bin" on a slash
        // system.
        assertEquals(magic + "filter/" + File.separator + "twice.bin", app.findResource("twice.bin"));
        // only_magic.bin is in no subfolder, so it is found on the fifth path, the magic dir
        // itself.
        assertEquals(magic + File.separator + "only_magic.bin", app.findResource("only_magic.bin"));
        assertNull(app.findResource("nowhere.bin"));
    }

    /**
     * Creates an empty file, or truncates an existing one, by opening and closing an output
     * stream.
     */
    private static void touch(String path) throws Exception {
        new FileOutputStream(path).close();
    }
}
