/*
 * Tests the favourites screen, and holds the helpers that EnviadosTest reuses. oldEntry writes an
 * entry in the older one-file-per-entry layout, which the screen moves into FavoritesDatabase on
 * open. answer presses a button on the latest dialog and runs whatever that posts. The tests cover
 * migration, the fade-in, passing an entry to Play_Tele through "msgs", deleting one entry or all
 * of them, and the delayed close of an empty screen.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import storage.FavoriteItem;
import storage.FavoritesDatabase;

@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

    /** An entry as the app used to keep it: one file, lines title, subtitle, image, link. */
    static void oldEntry(String folder, String name, String... lines) throws Exception {
        // The folder sits under the app's cache dir; mkdirs does no harm if it already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Telemensagens/" + folder);
        dir.mkdirs();
        // Each value is written as one line, in the order given; an empty string gives an empty
        // line, as for the missing image in the delete-all test.
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
    }

    static void answer(int button) {
        // This takes the most recently shown AlertDialog, so it must be called straight after the
        // action that opened the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs what the button's handler posts to the main looper, such as the toast and
        // the list reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void migratesListsOpensInThePlayerAndDeletesOneAfterConfirmation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        oldEntry("Fav", "1", "Bom Dia Amigo", "Amizade", "https://cdn.example/a.jpg", "https://files.example/a.mp3");
        oldEntry("Fav", "2", "Feliz Natal", "Natal", "https://cdn.example/b.jpg", "https://files.example/b.mp3");
        Favoritos screen = Robolectric.buildActivity(Favoritos.class).setup().get();
        ContentStub.waitFor(() -> screen.adapter != null && screen.adapter.getCount() == 2);

        // A set is used because the order of the rows is not asserted.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            shown.add(((TextView) screen.adapter.getView(i, null, screen.listView).findViewById(R.id.title))
                    .getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Bom Dia Amigo", "Feliz Natal")), shown);
        assertEquals(0, new File(app.getCacheDir(), "Telemensagens/Fav").list().length);
        // The screen's fade ends with the list and all that holds it visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each step moves to the parent until the root, whose parent is not a View. Alpha is
        // compared with zero tolerance, so each view must reach exactly 1.
        for (View v = screen.listView; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(1f, v.getAlpha(), 0f);
        }

        // A tap hands the entry to the player through the "msgs" preferences, 300 ms later.
        FavoriteItem first = (FavoriteItem) screen.adapter.getItem(0);
        screen.listView.performItemClick(null, 0, first.getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Play_Tele.class.getName(), player.getComponent().getClassName());
        // Nothing is passed in the Intent; the player reads only the preferences.
        assertNull(player.getExtras());
        SharedPreferences msgs = app.getSharedPreferences("msgs", 0);
        assertEquals(first.getLink(), msgs.getString("link", null));
        assertEquals(first.getTitle(), msgs.getString("titulo", null));
        // Favourites store the image under both "imagem" and "imagem2".
        assertEquals(first.getImage(), msgs.getString("imagem", null));
        assertEquals(first.getImage(), msgs.getString("imagem2", null));

        // The row's delete button asks first: "Não" keeps the entry, "Sim" removes it.
        screen.adapter.getView(0, null, screen.listView).findViewById(R.id.btn_delete).performClick();
        // The confirmation message names the entry.
        assertEquals("Deseja apagar " + first.getTitle() + " da lista?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // A new FavoritesDatabase reads the stored state, not what the screen holds in memory.
        assertEquals(2, new FavoritesDatabase(app).getAllFavorites().size());
        screen.adapter.getView(0, null, screen.listView).findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Favorito removido com sucesso", ShadowToast.getTextOfLatestToast());
        ContentStub.waitFor(() -> screen.adapter.getCount() == 1);
        assertFalse(first.getLink().equals(((FavoriteItem) screen.adapter.getItem(0)).getLink()));
        // Deleting one of two entries leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingAllClosesTheScreenAndAnEmptyListClosesItself() throws Exception {
        // The image line is empty here; the entry still migrates and is listed.
        oldEntry("Fav", "1", "Bom Dia Amigo", "Amizade", "", "https://files.example/a.mp3");
        Favoritos screen = Robolectric.buildActivity(Favoritos.class).setup().get();
        ContentStub.waitFor(() -> screen.adapter != null && screen.adapter.getCount() == 1);
        // The menu's delete action removes every entry once confirmed.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(new FavoritesDatabase(screen).getAllFavorites().isEmpty());

        Favoritos empty = Robolectric.buildActivity(Favoritos.class).setup().get();
        String none = empty.getString(R.string.voceapag);
        ContentStub.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        // The screen is not closed when the toast appears; it closes only after 1500 ms of looper
        // time.
        assertFalse(empty.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(empty.isFinishing());
    }
}
