/*
 * Robolectric tests of FavoritesDatabase and DataMigration.migrateFavorites, each test using a
 * database opened on the application context. The first test checks that a link is stored once and
 * that async callbacks arrive on the main thread. The second checks newest-first order and the
 * result of a delete. The third moves older favorites, one file per entry, into the database.
 * ContentStub.waitFor is used to wait for async answers before asserting.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welneto.televolution.ContentStub;

@RunWith(RobolectricTestRunner.class)
public class FavoritesDatabaseTest {

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new FavoritesDatabase for each test instance, opened on the application context.
     */
    final FavoritesDatabase database = new FavoritesDatabase(app);

    @Test
    public void theSameLinkIsStoredOnceAndAsyncAnswersComeOnTheMainThread() throws Exception {
        List<Long> ids = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        FavoritesDatabase.FavoriteInsertCallback added = new FavoritesDatabase.FavoriteInsertCallback() {
            @Override
            public void onSuccess(long id) {
                // Records the row id and whether the callback ran on the main looper's thread.
                ids.add(id);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onError(Exception exception) {
                throw new AssertionError(exception);
            }
        };
        database.addFavoriteAsync("Bom Dia", "Amizade", "img", "https://files.example/a.mp3", added);
        // Same link with a different title: the second call must report the first row's id and
        // leave its title unchanged.
        database.addFavoriteAsync("Bom Dia de novo", "", "", "https://files.example/a.mp3", added);
        // Both callbacks must arrive before the checks; equal ids show no second row was added.
        ContentStub.waitFor(() -> ids.size() == 2);
        assertEquals(ids.get(0), ids.get(1));
        assertEquals(Arrays.asList(true, true), onMain);
        List<FavoriteItem> all = database.getAllFavorites();
        assertEquals(1, all.size());
        assertEquals("Bom Dia", all.get(0).getTitle());

        Boolean[] exists = new Boolean[2];
        String[] links = {"https://files.example/a.mp3", "https://files.example/b.mp3"};
        // Both checks are queued, and the wait below watches only slot 1, relying on the second
        // answer arriving after the first.
        for (int i = 0; i < links.length; i++) {
            final int slot = i;
            database.checkFavoriteExistsAsync(links[i], new FavoritesDatabase.FavoriteExistsCallback() {
                @Override
                public void onResult(boolean found) {
                    exists[slot] = found;
                }

                @Override
                public void onError(Exception exception) {
                    throw new AssertionError(exception);
                }
            });
        }
        ContentStub.waitFor(() -> exists[1] != null);
        assertEquals(Arrays.asList(true, false), Arrays.asList(exists));
    }

    @Test
    public void newestComeFirstAndDeleteByIdReportsWhetherARowWent() {
        // The synchronous add returns the new row id, which is used for the deletes below.
        long id = database.addFavorite("Bom Dia", "", "", "https://files.example/a.mp3");
        database.addFavorite("Natal", "", "", "https://files.example/b.mp3");
        // The row added last comes first.
        assertEquals("Natal", database.getAllFavorites().get(0).getTitle());
        assertTrue(database.deleteFavorite(id));
        // A second delete of the same id finds no row and returns false.
        assertFalse(database.deleteFavorite(id));
        assertEquals(1, database.getAllFavorites().size());
    }

    @Test
    public void oldFilesMoveOnceInLineOrderWithoutDuplicates() throws Exception {
        File folder = new File(app.getCacheDir(), "Telemensagens/Fav");
        folder.mkdirs();
        // Each old file holds four lines, title, subtitle, image and link, in that order, as the
        // assertion below checks.
        Files.write(new File(folder, "1").toPath(), Arrays.asList("Bom Dia", "Amizade", "https://cdn.example/a.jpg", "https://files.example/a.mp3"));
        DataMigration.migrateFavorites(app);
        FavoriteItem moved = database.getAllFavorites().get(0);
        assertEquals(Arrays.asList("Bom Dia", "Amizade", "https://cdn.example/a.jpg", "https://files.example/a.mp3"),
                Arrays.asList(moved.getTitle(), moved.getSubtitle(), moved.getImage(), moved.getLink()));
        // Files that were migrated are removed from the folder.
        assertEquals(0, folder.list().length);

        // A file with a link already stored adds nothing; a deleted entry does not come back.
        Files.write(new File(folder, "2").toPath(), Arrays.asList("Outro", "", "", "https://files.example/a.mp3"));
        DataMigration.migrateFavorites(app);
        assertEquals(1, database.getAllFavorites().size());
        // Deletes by the id that the migrated item carries, read back from getAllFavorites.
        database.deleteFavorite(moved.getId());
        DataMigration.migrateFavorites(app);
        assertTrue(database.getAllFavorites().isEmpty());
    }
}
