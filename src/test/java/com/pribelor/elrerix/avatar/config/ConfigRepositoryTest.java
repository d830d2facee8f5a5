/*
 * Calls ConfigRepository's private parseCategories by reflection on a small JSON document. It
 * shows that an entry lacking a name ends the list: the first entry survives with its two values,
 * and the second and third are dropped. The wait on categoryCache comes first, so the start's own
 * parse cannot finish afterwards and overwrite loadType.
 */
package com.pribelor.elrerix.avatar.config;

import static com.pribelor.elrerix.avatar.TestHost.await;
import static org.junit.Assert.assertEquals;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigRepositoryTest {

    @Test
    public void entryWithoutNameOrIdDropsItselfAndThoseAfterIt() throws Exception {
        ConfigRepository repository = App.getInstance().getConfigRepository();
        // The start's own parse of magic_cfg.json runs in the background: let it end first.
        Field cache = ConfigRepository.class.getDeclaredField("categoryCache");
        cache.setAccessible(true);
        await(() -> cache.get(repository) != null);
        List<CategoryInfo> noName = parse(repository, "{\"loadType\":1,\"cfg\":["
                + "{\"name\":\"a\",\"id\":\"1\",\"value\":[\"x\",\"y\"]},"
                + "{\"id\":\"2\"},"
                + "{\"name\":\"c\",\"id\":\"3\"}]}");
        assertEquals(1, noName.size());
        assertEquals("a", noName.get(0).categoryNote.name);
        // Each string in the entry's "value" array becomes one item, and each item's note carries
        // the entry's id as its category.
        assertEquals(2, noName.get(0).magicNote.size());
        assertEquals("1", noName.get(0).magicNote.get(1).note.categoryID);
        // Parsing also sets the repository's loadType from the document, here 1.
        assertEquals(1, repository.getLoadType());
    }

    @SuppressWarnings("unchecked")
    private static List<CategoryInfo> parse(ConfigRepository repository, String data) throws Exception {
        Method parse = ConfigRepository.class.getDeclaredMethod("parseCategories", String.class);
        parse.setAccessible(true);
        // Method.invoke wraps anything parseCategories throws in an InvocationTargetException.
        return (List<CategoryInfo>) parse.invoke(repository, data);
    }
}
