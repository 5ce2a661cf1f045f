/*
 * Drives MainActivity against the local content server through MainActivityTest's start, titles
 * and idle helpers. A test that needs server files to be missing copies stubs/content into a
 * folder under target and restarts the server on that copy. The @After method points the server
 * back at stubs/content, so tests do not depend on their order. The cache age is set by writing
 * MainActivity's keys straight into the "categories_cache" preferences.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welneto.televolution.MainActivityTest.idle;
import static org.welneto.televolution.MainActivityTest.start;
import static org.welneto.televolution.MainActivityTest.titles;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.images.HolidayEvents;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.welneto.televolution.model.Movie;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Stream;

/** The rules the category grid rests on: cache age, fallback URL, "Imagens" place, holidays. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * The path of the primary categories file inside the served folder; serveWithout deletes it so
     * that the primary request fails.
     */
    static final String CATEGORIES = "files.example/cloud/Telemensagens 2017/imagens das categorias/Json/Categorias.json";
    /**
     * The path of the fallback file inside the served folder; deleting it as well leaves no source
     * of categories.
     */
    static final String FALLBACK = "onedrive.live.com/download__cid_YOUR_CID_resid_YOUR_RESID_authkey_YOUR_AUTHKEY";

    /**
     * start() returns at once when stubs/content is already served, so this call restarts the
     * server only after a test served a reduced copy.
     */
    @After
    public void content() throws Exception {
        ContentStub.start();
    }

    /** Serves a copy of stubs/content without the given files. */
    static void serveWithout(String name, String... missing) throws Exception {
        Path from = Paths.get("stubs/content");
        Path to = Paths.get("target", name);
        // A copy is made only once per name. An existing target/name from an earlier run is reused
        // as it is, so a different list of missing files needs a new name.
        if (!Files.exists(to)) {
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk gives the root first and each parent before its children, so a
                // directory copy creates the empty folder before its files are copied into it.
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, to.resolve(from.relativize(f).toString()));
                }
            }
            for (String m : missing) {
                // Files.delete throws NoSuchFileException if a listed file is not in the copy.
                Files.delete(to.resolve(m));
            }
        }
        ContentStub.start(to.toString());
    }

    /**
     * Builds one category object where only the title varies; the other fields are empty and the
     * stream is "play".
     */
    static String category(String title) {
        return "{\"titulo\":\"" + title + "\",\"imagem3000\":\"\",\"link\":\"\",\"interad\":\"\","
                + "\"gênero\":\"\",\"stream\":\"play\"}";
    }

    @Test
    public void cacheIsShownForOneHourAndRefreshedFromServer() throws Exception {
        ContentStub.start();
        SharedPreferences cache = RuntimeEnvironment.getApplication()
                .getSharedPreferences("categories_cache", 0);
        String cached = "[" + category("Bom Dia") + "]";
        // The timestamp is 30 minutes old (30 × 60000 = 1,800,000 ms), which is inside the
        // one-hour window.
        cache.edit().putString(MainActivity.CACHED_CATEGORIES_KEY, cached)
                .putLong(MainActivity.CACHE_TIMESTAMP_KEY, System.currentTimeMillis() - 30 * 60000L).commit();

        MainActivity fresh = start();
        // A fresh cache is shown at once, with "Imagens" placed after "Bom Dia".
        assertEquals(List.of("Bom Dia", "Imagens"), titles(fresh));
        // The activity still fetches from the server and replaces the cached list with the
        // server's list, which contains a title starting "Reflex".
        ContentStub.waitFor(() -> cache.getString(MainActivity.CACHED_CATEGORIES_KEY, "").contains("Reflex"));
        idle(100);
        // The refresh changes only the cache; the grid already on screen keeps the cached titles.
        assertEquals(List.of("Bom Dia", "Imagens"), titles(fresh));

        // At 61 minutes the cache is stale, so the next start shows the server's list instead.
        cache.edit().putString(MainActivity.CACHED_CATEGORIES_KEY, cached)
                .putLong(MainActivity.CACHE_TIMESTAMP_KEY, System.currentTimeMillis() - 61 * 60000L).commit();
        MainActivity stale = start();
        assertTrue(titles(stale).contains("Reflexão"));
    }

    @Test
    public void fallbackUrlServesWhenPrimaryFailsAndToastWhenBothFail() throws Exception {
        // Only the fallback file is left: its categories are shown and also written to the cache.
        serveWithout("content-no-primary", CATEGORIES);
        MainActivity main = start();
        assertEquals(List.of("Amizade", "Imagens", "Parabéns"), titles(main));
        SharedPreferences cache = main.getSharedPreferences("categories_cache", 0);
        assertTrue(cache.getString(MainActivity.CACHED_CATEGORIES_KEY, "").contains("Amizade"));

        // Clearing the cache leaves the next activity nothing to fall back on.
        cache.edit().clear().commit();

        serveWithout("content-no-categories", CATEGORIES, FALLBACK);
        // With neither file served, loading ends in an error toast and categoryAdapter is never
        // created.
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentStub.waitFor(() -> "Erro ao carregar categorias".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(failed.categoryAdapter);
    }

    @Test
    public void imagensGoesBeforeFirstTitleAfterI() throws Exception {
        ContentStub.start();
        MainActivity main = start();

        // Empty titles only move the place on; the initial is compared in upper case.
        main.buildCategoryList(new JSONArray("[" + category("") + "," + category("Bom Dia") + ","
                + category("reflexão") + "]"));
        // "Imagens" goes before "reflexão", the first title whose upper-case initial comes after
        // I; the empty title and "Bom Dia" stay ahead of it.
        assertEquals(List.of("", "Bom Dia", "Imagens", "reflexão"), titles(main));

        // When no title comes after I, "Imagens" is appended at the end.
        main.buildCategoryList(new JSONArray("[" + category("Aniversário") + "," + category("Bom Dia") + "]"));
        assertEquals(List.of("Aniversário", "Bom Dia", "Imagens"), titles(main));
    }

    @Test
    public void holidaysOfTodayAndYesterdayAreFeatured() throws Exception {
        List<String> events = new ArrayList<>();
        // addDayEvents takes a 1-based month and a day of the month, and appends lower-case event
        // names: 25 December gives "natal", and 26 December gives none.
        HolidayEvents.addDayEvents(events, 12, 25);
        assertTrue(events.contains("natal"));
        events.clear();
        HolidayEvents.addDayEvents(events, 12, 26);
        assertTrue(events.isEmpty());

        // getDayEvents reads the clock: today's events, then yesterday's.
        Calendar day = Calendar.getInstance();
        List<String> expected = new ArrayList<>();
        // Calendar.MONTH is zero-based, hence the +1.
        HolidayEvents.addDayEvents(expected, day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // Calendar.add rolls across months and years, so 1 March becomes the last day of February.
        day.add(Calendar.DAY_OF_MONTH, -1);
        HolidayEvents.addDayEvents(expected, day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(expected, HolidayEvents.getDayEvents());

        // The featured header: a row above the grid with one card per featured category.
        ContentStub.start();
        MainActivity main = start();
        Movie natal = new Movie();
        natal.setTitle("Natal");
        natal.setStream("play");
        main.setupFeaturedHeader(List.of(natal));
        // Scrolling to the top and laying out puts the header at child 0.
        main.categoryRecycler.scrollToPosition(0);
        idle(0);
        ViewGroup header = (ViewGroup) main.categoryRecycler.getChildAt(0);
        TextView heading = (TextView) header.getChildAt(0);
        // The heading is the first expected event with a capitalised initial ("natal" gives
        // "Natal"), or "Em Destaque" when there is no event today or yesterday.
        String event = expected.isEmpty() ? "Em Destaque"
                : expected.get(0).substring(0, 1).toUpperCase() + expected.get(0).substring(1);
        assertEquals("🎉 " + event, heading.getText().toString());
        View card = ((ViewGroup) header.getChildAt(1)).getChildAt(0);
        assertEquals("Natal", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // Tapping a featured card opens that category, as the toolbar title shows.
        card.performClick();
        assertEquals("Natal", MainActivityTest.toolbarTitle(main));

        // An empty featured list removes the header.
        main.setupFeaturedHeader(List.of());
        assertFalse(main.categoryAdapter.hasHeader());
    }
}
