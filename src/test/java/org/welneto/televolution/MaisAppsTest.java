/*
 * Checks the partner apps screen against the content stub. It lists partners from a primary JSON
 * file without this app, shuffles on every load, opens a store page when a row or its install
 * button is tapped, and falls back to a second source when the first is missing. open() builds the
 * screen and waits for its progress bar to hide, which happens whether or not the load found
 * anything. The fallback test restarts the stub on a copied content folder and switches back to
 * the default folder at its end.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welneto.televolution.adapter.ListAdapterMaisApps;
import org.welneto.televolution.model.Movie;

@RunWith(RobolectricTestRunner.class)
public class MaisAppsTest {

    /**
     * Paths of the primary and fallback partner sources inside the stub's content tree.
     */
    static final String PRIMARY = "apps.example/parceiros/Parceiros.json";
    static final String FALLBACK = "onedrive.live.com/download__cid_YOUR_CID_resid_YOUR_RESID_authkey_YOUR_AUTHKEY";

    static MaisApps open() throws Exception {
        MaisApps screen = Robolectric.buildActivity(MaisApps.class).setup().get();
        ContentStub.waitFor(() -> screen.progressBar.getVisibility() == View.GONE);
        return screen;
    }

    static Set<String> titles(MaisApps screen) {
        return screen.movies.stream().map(Movie::getTitle).collect(Collectors.toSet());
    }

    @Test
    public void listsThePartnersButThisAppInRandomOrderAndOpensTheStorePage() throws Exception {
        ContentStub.start();
        MaisApps screen = open();
        // Three titles are listed: the stub's partners without this app.
        assertEquals(new HashSet<>(Arrays.asList("Bíblia de Estudo", "Receitas Fáceis", "App Removido")), titles(screen));

        // Row 0 is created and bound by hand, so no layout pass is needed. Both the row and its
        // install button then open the store page for the shown entry and show an install toast.
        ListAdapterMaisApps.AppViewHolder row = screen.adapter.createViewHolder(screen.recyclerView, 0);
        screen.adapter.bindViewHolder(row, 0);
        Movie shown = screen.movies.get(0);
        assertEquals(shown.getTitle(), ((TextView) row.itemView.findViewById(R.id.titulos)).getText().toString());
        for (View tapped : new View[]{row.itemView, row.itemView.findViewById(R.id.btn_install)}) {
            tapped.performClick();
            Intent store = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + shown.getLink1(), store.getDataString());
            assertEquals("Instale o App " + shown.getTitle(), ShadowToast.getTextOfLatestToast());
        }

        // Each load shuffles: twenty loads of the same list do not all come in one order.
        JSONArray partners = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/content", PRIMARY)),
                StandardCharsets.UTF_8));
        // Three listed partners have six possible orders. Twenty loads all landing on one order
        // has chance (1/6)^19, so this fails only by extreme chance.
        Set<List<String>> orders = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            screen.populateList(partners);
            orders.add(screen.movies.stream().map(Movie::getLink1).collect(Collectors.toList()));
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void aFailedListLoadsTheFallbackAndAFailedFallbackLeavesTheListEmpty() throws Exception {
        // Copies the stub tree without the primary list, so the stub no longer has that path to
        // serve.
        Path content = Paths.get("target/content-without-partners");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/content"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = content.resolve(Paths.get("stubs/content").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (!from.endsWith(PRIMARY)) {
                    Files.copy(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Also deletes a copy left from an earlier run: the loop skips the file but never removes
        // it.
        Files.deleteIfExists(content.resolve(PRIMARY));
        ContentStub.start(content.toString());

        // The fallback lists this app and Bíblia de Estudo.
        assertEquals(new HashSet<>(Arrays.asList("Bíblia de Estudo")), titles(open()));

        // With both sources gone, loading still ends, with an empty adapter.
        Files.delete(content.resolve(FALLBACK));
        MaisApps none = open();
        assertEquals(0, none.adapter.getItemCount());
        // Switches the stub back to the default tree for the tests that follow.
        ContentStub.start();
    }
}
