/*
 * This test inserts a Statistics record with two points, and a Recipe with a given key, through
 * the application's DaoSession. It then clears the session's identity scope, so the loads that
 * follow read rows back from the database instead of returning the cached objects, and checks the
 * fields one by one.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.Recipe;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app stores survives a save and a reload through the application's DaoSession.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void statisticsAndRecipeSurviveSaveAndReload() {
        DaoSession session = SmokerApp.getInstance().getDaosession();
        List<Statistics.Ttpoint> points = new ArrayList<>();
        points.add(new Statistics.Ttpoint(0, 20, 18, 19, 1000L, "00"));
        points.add(new Statistics.Ttpoint(1, 95, 30, 31, 61000L, "e1"));
        Statistics saved = new Statistics(null, "Brisket", "low and slow", "sub", 1, 95,
                120, 90, 110, 70, 75, 12, points);
        // Inserting sets the generated id on the object, which the later load uses.
        session.getStatisticsDao().insert(saved);
        // The Recipe is given its key, 7, explicitly, and a null photo to check that a null
        // survives.
        session.getRecipeDao().insert(new Recipe(7L, 7, "Ribs", "3-2-1", null));
        // Without clearing, load would return the same in-memory instances and test nothing about
        // storage.
        session.clear();

        Statistics loaded = session.getStatisticsDao().load(saved.getId());
        assertEquals("Brisket", loaded.getName());
        assertEquals("low and slow", loaded.getNotes());
        assertEquals(1, loaded.getTempunit());
        assertEquals(120, loaded.getSetcooktime());
        assertEquals(110, loaded.getSetcooktemp());
        assertEquals(75, loaded.getSetp2temp());
        assertEquals(12, loaded.getOutsidetemp());
        // The point list is kept in one column through a converter and comes back with both
        // points, in order.
        assertEquals(2, loaded.getTtpoints().size());
        Statistics.Ttpoint second = loaded.getTtpoints().get(1);
        assertEquals(95, second.cook_temp);
        assertEquals(31, second.p2_temp);
        assertEquals(61000L, second.real_time);
        // The state string comes back unchanged, "e1" included.
        assertEquals("e1", second.state);

        Recipe recipe = session.getRecipeDao().load(7L);
        assertEquals(7, recipe.getIndex());
        assertEquals("Ribs", recipe.getTitle());
        assertEquals("3-2-1", recipe.getContent());
        assertNull(recipe.getPhoto());
    }
}
