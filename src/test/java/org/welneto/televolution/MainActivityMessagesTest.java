/*
 * Tests how messages are listed. The first test goes through MainActivity and the content server,
 * and checks the name decoding and corrupt-text rules behind extractMessageName and isCorruptText.
 * The others build MessageListViewAdapter from hand-made Playtelemensagens lists with no network,
 * covering pages of 30, filtering, and rows that are reused for another position.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.welneto.televolution.MainActivityTest.openMessages;
import static org.welneto.televolution.MainActivityTest.start;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welneto.televolution.adapter.MessageListViewAdapter;
import org.welneto.televolution.model.Playtelemensagens;

import java.util.ArrayList;
import java.util.List;

/** Message names, corrupt entries and paging of the message list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMessagesTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    @Test
    public void corruptEntriesAreDroppedAndNamesDecoded() throws Exception {
        MainActivity main = start();
        // Reflexão's male list: two objects, five entries, one whose name decodes to U+FFFD.
        openMessages(main, "Reflexão", false);
        // Of the five entries, the corrupt one is dropped, leaving four.
        assertEquals(4, main.messageList.getAdapter().getCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TextView title = main.messageList.getAdapter().getView(i, null, main.messageList).findViewById(R.id.title);
            // trim makes the comparison ignore surrounding spaces in the shown titles.
            shown.add(title.getText().toString().trim());
        }
        assertTrue(shown.toString(), shown.contains("Forca Interior"));
        // On this path a corrupt entry is left out, not shown under the fallback title "Mensagem"
        // that the adapter alone would give it.
        assertFalse(shown.contains("Mensagem"));

        // "%20" decodes to a space, and the ".mp3" extension and the path are stripped.
        assertEquals("Feliz Natal", main.extractMessageName("https://x.example/a/Feliz%20Natal.mp3"));
        // "+" decodes to a space and ".wav" is stripped.
        assertEquals("Bom dia", main.extractMessageName("Bom+dia.wav"));
        // With these inputs an upper-case extension is kept as it is.
        assertEquals("Nome.MP3", main.extractMessageName("Nome.MP3"));
        assertNull(main.extractMessageName("https://x.example/Reflex%EF%BF%BDo.mp3"));
        // A "%" that is not a valid escape gives null rather than an exception.
        assertNull(main.extractMessageName("https://x.example/100%.mp3"));
        assertNull(main.extractMessageName(""));
        assertTrue(main.isCorruptText("Reflex\uFFFDo"));
        // Null counts as not corrupt.
        assertFalse(main.isCorruptText(null));
    }

    @Test
    public void pagesHoldThirtyAndFilterStartsAgain() {
        List<Playtelemensagens> messages = new ArrayList<>();
        for (int i = 0; i < 65; i++) {
            // Letters cycle with i % 26, so "Mensagem_a" occurs at i = 0, 26 and 52, which is
            // three times.
            messages.add(new Playtelemensagens("https://x.example/Mensagem_" + (char) ('a' + i % 26) + ".mp3"));
        }
        MessageListViewAdapter adapter = new MessageListViewAdapter(RuntimeEnvironment.getApplication(), messages);
        adapter.enablePagination();
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        // Pagination shows the first 30 of the 65 messages.
        assertEquals(30, list.getCount());
        adapter.loadNextPage();
        adapter.loadNextPage();
        // Two more pages give 30 + 30 + 5 = 65, and nothing is left to load.
        assertEquals(65, list.getCount());
        assertFalse(adapter.hasMorePages());
        adapter.loadNextPage();
        // Loading past the end changes nothing.
        assertEquals(65, list.getCount());

        adapter.filter("mensagem_a");
        // The lower-case query matches the three "Mensagem_a" names.
        assertEquals(3, list.getCount());
        adapter.filter("nada");
        assertEquals(0, list.getCount());
        adapter.filter("");
        // An empty query restores the list, but paging starts again at the first 30.
        assertEquals(30, list.getCount());
        assertTrue(adapter.hasMorePages());
    }

    @Test
    public void aRecycledRowOpensTheMessageItNowShows() {
        Playtelemensagens plain = new Playtelemensagens("https://x.example/Bom_Dia.mp3");
        Playtelemensagens corrupt = new Playtelemensagens("https://x.example/Reflex%EF%BF%BDo.mp3");
        // The adapter inflates its rows in a context that carries AppTheme.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        MessageListViewAdapter adapter = new MessageListViewAdapter(themed, List.of(plain, corrupt));
        List<Playtelemensagens> opened = new ArrayList<>();
        adapter.setOnItemClickListener((msg, position) -> opened.add(msg));
        ListView list = new ListView(themed);
        View row = adapter.getView(0, null, list);
        // Passing the row back as convertView reuses the same view for position 1.
        assertSame(row, adapter.getView(1, row, list));
        // On its own the adapter shows the corrupt entry under the title "Mensagem".
        assertEquals("Mensagem", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        // The click reports the message the row was last bound to, not the one it first showed.
        assertEquals(List.of(corrupt), opened);
    }
}
