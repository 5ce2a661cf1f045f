/*
 * Tests the sent-messages screen. Entries left as files under the cache folder Telemensagens/Send,
 * written by FavoritosTest.oldEntry, move into FavoritesDatabase's sent list when the screen
 * opens. A tap saves the entry to the "msgs" preferences and starts Play_Tele. A long press or the
 * delete menu asks first through an AlertDialog, answered with FavoritosTest.answer. An empty list
 * shows a toast and closes the screen after a delay.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import storage.FavoritesDatabase;
import storage.SentItem;

@RunWith(RobolectricTestRunner.class)
public class EnviadosTest {

    @Test
    public void migratesListsOpensInThePlayerAndDeletesOneOrAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FavoritosTest.oldEntry("Send", "1", "Bom Dia Amigo", "Amizade", "https://cdn.example/a.jpg", "https://files.example/a.mp3");
        FavoritosTest.oldEntry("Send", "2", "Feliz Natal", "Natal", "https://cdn.example/b.jpg", "https://files.example/b.mp3");
        Enviados screen = Robolectric.buildActivity(Enviados.class).setup().get();
        // The first load already sees both migrated entries: no empty-list toast.
        ContentStub.waitFor(() -> screen.adapter != null && screen.adapter.getCount() == 2);
        // No toast means the migration finished before the list was first read.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Migrated files are deleted, but the folder is left in place.
        assertEquals(0, new File(app.getCacheDir(), "Telemensagens/Send").list().length);

        SentItem first = (SentItem) screen.adapter.getItem(0);
        assertEquals(first.getTitle(), ((TextView) screen.adapter.getView(0, null, screen.listView)
                .findViewById(R.id.title)).getText().toString());
        screen.listView.performItemClick(null, 0, first.getId());
        // The player starts 300 ms after the tap; idleFor moves the paused looper's clock forward
        // to run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Play_Tele.class.getName(), player.getComponent().getClassName());
        SharedPreferences msgs = app.getSharedPreferences("msgs", 0);
        assertEquals(first.getLink(), msgs.getString("link", null));
        assertEquals(first.getTitle(), msgs.getString("titulo", null));
        // This screen hands the image to the player under "imagem2".
        assertEquals(first.getImage(), msgs.getString("imagem2", null));

        // A long press asks before deleting that one entry.
        screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, null, 0, first.getId());
        // The positive button confirms deleting the long-pressed entry only.
        FavoritosTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enviado removido com sucesso", ShadowToast.getTextOfLatestToast());
        // The list reloads asynchronously after the delete.
        ContentStub.waitFor(() -> screen.adapter.getCount() == 1);
        FavoritesDatabase database = new FavoritesDatabase(app);
        // The remaining row is the second entry, told apart from the first by its link.
        assertFalse(first.getLink().equals(database.getAllSent().get(0).getLink()));

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Answering "no" to delete-all keeps every entry.
        FavoritosTest.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, database.getAllSent().size());
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        FavoritosTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(database.getAllSent().isEmpty());
        // Deleting everything also closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyListClosesTheScreen() throws Exception {
        Enviados screen = Robolectric.buildActivity(Enviados.class).setup().get();
        String none = screen.getString(R.string.voceapag);
        ContentStub.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes after a delay following the empty-list toast; 1500 ms of looper time
        // lets the delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());
    }
}
