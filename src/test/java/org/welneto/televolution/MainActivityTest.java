/*
 * Drives the main screen under Robolectric against the local content stub. It checks category
 * loading, the three ways a tapped category opens, the message list and its paging, search, the
 * list/grid toggle, back navigation, the drawer and menu actions, and the rotating partner banner.
 * Each test builds the activity with start(), then acts through taps, menu actions and back
 * presses. Between steps it advances the paused main looper with idle(), so posted and delayed
 * work runs in a known order. The helpers keep no state of their own and read the activity's
 * package-visible fields directly.
 */
package org.welneto.televolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import app.images.HolidayEvents;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welneto.televolution.model.Movie;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs (2-8, 16 in JOBS.md), each driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Category titles in the order the grid lists them when no header is featured. The first test
     * removes the one HolidayEvents features today.
     */
    static final List<String> CATEGORIES = List.of("Aniversário", "Bom Dia", "Datas Especiais",
            "Imagens", "Natal", "Reflexão", "Site Parceiro");

    /**
     * Starts the local content stub before any test of the class builds an activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    /**
     * Called before each test as well as once for the class, so every test starts with the stub's
     * no-argument content tree.
     */
    @Before
    public void content() throws Exception {
        ContentStub.start();
    }

    /**
     * Builds the activity through create, start and resume, then blocks until the categories,
     * loaded off the main thread, have produced an adapter. Helpers such as titles() and tap()
     * need that adapter, so tests go through here rather than through buildActivity alone.
     */
    static MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentStub.waitFor(() -> main.categoryAdapter != null);
        return main;
    }

    /**
     * Robolectric keeps the main looper paused, so posted runnables and delayed messages run only
     * when this advances its clock. idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (Movie m : main.categoryAdapter.getMovieList()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    static String toolbarTitle(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /** Taps the grid card with this title, scrolling to it first. */
    static void tap(MainActivity main, String title) {
        // titles() leaves out the featured header, so with a header the adapter position is one
        // past the list index. For example, Aniversário at index 0 becomes position 1.
        int pos = titles(main).indexOf(title) + (main.categoryAdapter.hasHeader() ? 1 : 0);
        // Scrolling and then idling makes the card bound and laid out.
        // findViewHolderForAdapterPosition finds no holder for an unbound position.
        main.categoryRecycler.scrollToPosition(pos);
        idle(0);
        main.categoryRecycler.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle(0);
    }

    /** Opens a "play" category and picks a voice; waits for the message list. */
    static void openMessages(MainActivity main, String category, boolean female) throws Exception {
        tap(main, category);
        // 600 ms lets the voice buttons appear before one is clicked. The wait then needs
        // viewState 1 and a non-empty message adapter, and the last idle lets the list lay out.
        idle(600);
        (female ? main.femaleVoiceButton : main.maleVoiceButton).performClick();
        ContentStub.waitFor(() -> main.messageListAdapter != null && main.viewState == 1
                && main.messageListAdapter.getCount() > 0);
        idle(800);
    }

    /** Robolectric draws no frames; drawing the window lets the drawer's slide run to its end. */
    static void drawFrames(MainActivity main) {
        // Pixels are never inspected, so a 10x10 bitmap is enough. Ten 50 ms steps with a draw
        // each give the drawer's slide half a second of frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            idle(50);
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    static void clearStarted(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so looping until null empties the
        // queue. After this, nextStarted sees only intents started later.
        while (nextStarted(main) != null) {
            // descarta as intents anteriores
        }
    }

    static Menu toolbarMenu(MainActivity main) {
        // Idles first, so a menu invalidated by a state change is rebuilt before it is read.
        idle(0);
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Picks the showing dialog by its yes button. It returns null when no exit dialog is open,
     * which lets the back test check that closing the drawer asked nothing.
     */
    static Dialog exitDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.btn_exit_yes) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void categoriesLoadIntoTwoColumnGridAndCache() throws Exception {
        MainActivity main = start();

        // Whether Natal is featured depends on the day the test runs. So the expected titles and
        // header flag come from HolidayEvents rather than being fixed.
        boolean natalFeatured = HolidayEvents.matchesDayEvent("Natal");
        List<String> expected = new ArrayList<>(CATEGORIES);
        if (natalFeatured) {
            expected.remove("Natal");
        }
        assertEquals(expected, titles(main));
        assertEquals(natalFeatured, main.categoryAdapter.hasHeader());
        assertEquals(2, ((GridLayoutManager) main.categoryRecycler.getLayoutManager()).getSpanCount());
        // When a header is present it is child 0, so the first category card is child 1.
        TextView first = main.categoryRecycler.getChildAt(natalFeatured ? 1 : 0).findViewById(R.id.title);
        assertEquals("Aniversário", first.getText().toString());
        assertEquals("Selecionar", toolbarTitle(main));
        // The loaded category list is also kept in shared preferences. Finding the last category's
        // name there shows the whole list reached the cache.
        String cached = main.getSharedPreferences("categories_cache", 0)
                .getString(MainActivity.CACHED_CATEGORIES_KEY, "");
        assertTrue(cached.contains("Site Parceiro"));
    }

    @Test
    public void openingCategoriesByStream() throws Exception {
        MainActivity main = start();
        // Discards intents started during startup, so each nextStarted below returns the intent
        // from the tap just made.
        clearStarted(main);

        // Both of these categories open an external link instead of changing the grid, and both
        // resolve to the same partner address in the stub content.
        tap(main, "Site Parceiro");
        assertEquals("https://partner.example", nextStarted(main).getData().toString());
        tap(main, "Imagens");
        assertEquals("https://partner.example", nextStarted(main).getData().toString());

        // "menu": the link on the legacy host is rewritten and its subcategories fill the grid.
        tap(main, "Datas Especiais");
        // The subcategories load asynchronously. A count of one means the root list has been
        // replaced.
        ContentStub.waitFor(() -> main.categoryAdapter.getItemCount() == 1);
        assertEquals(List.of("Dia das Mães"), titles(main));
        assertEquals("Datas Especiais", toolbarTitle(main));

        // "play": the voice buttons appear.
        assertEquals(View.GONE, main.buttonsLayout.getVisibility());
        tap(main, "Dia das Mães");
        // The voice buttons of a play category appear only after a delay, which the 600 ms idle
        // covers.
        idle(600);
        assertEquals(View.VISIBLE, main.buttonsLayout.getVisibility());
        assertEquals(View.VISIBLE, main.femaleVoiceButton.getVisibility());
        assertEquals(View.VISIBLE, main.maleVoiceButton.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void voiceButtonListsMessagesThirtyAtATime() throws Exception {
        // Native graphics and a fixed phone size give the rows real widths and line counts for the
        // layout checks below.
        MainActivity main = start();
        openMessages(main, "Reflexão", true);

        assertEquals("Reflexão - feminino", toolbarTitle(main));
        assertEquals(View.GONE, main.categoryRecycler.getVisibility());
        assertEquals(View.GONE, main.buttonsLayout.getVisibility());
        assertEquals(View.VISIBLE, main.messageList.getVisibility());
        // The first page shows 30 messages, even if the category has more.
        assertEquals(30, main.messageList.getAdapter().getCount());
        TextView genre = main.messageList.getChildAt(0).findViewById(R.id.genre);
        assertEquals("Voz Feminina", genre.getText().toString());
        TextView firstTitle = main.messageList.getChildAt(0).findViewById(R.id.title);
        assertTrue(firstTitle.getWidth() > 0 && firstTitle.getLineCount() <= 2);
        assertTrue(main.findViewById(R.id.fabback).getTop() >= main.findViewById(R.id.toolbar).getBottom());
        for (int i = 0; i < main.messageList.getChildCount(); i++) {
            String title = ((TextView) main.messageList.getChildAt(i).findViewById(R.id.title)).getText().toString();
            // Each visible title must be two or more capitalised words, with an optional trailing
            // space. Titles still holding underscores, digits or an extension fail.
            assertTrue(title, title.matches("[A-Z][a-z]*( [A-Z][a-z]*)+ ?"));
        }

        // Selecting row 26 brings the end of the first 30 into view. The count going from 30 to 34
        // shows the next batch was appended.
        main.messageList.setSelection(26);
        idle(0);
        assertEquals(34, main.messageList.getAdapter().getCount());
    }

    @Test
    public void toggleSwitchesListAndGridInMessageView() throws Exception {
        MainActivity main = start();
        // Outside the message view the toggle only shows a toast and stays hidden from the
        // toolbar.
        toolbarMenu(main).performIdentifierAction(R.id.action_toggle_view, 0);
        assertEquals("Alternar visualização disponível apenas na lista de mensagens",
                ShadowToast.getTextOfLatestToast());
        assertFalse(toolbarMenu(main).findItem(R.id.action_toggle_view).isVisible());

        openMessages(main, "Natal", true);
        assertTrue(toolbarMenu(main).findItem(R.id.action_toggle_view).isVisible());
        // In list mode the item offers the grid, with the grid icon and the title Grid. After one
        // toggle both switch to the list, and a second toggle restores the list view.
        assertEquals(R.drawable.ic_view_grid, iconRes(main));
        assertEquals("Grid", toolbarMenu(main).findItem(R.id.action_toggle_view).getTitle().toString());

        toolbarMenu(main).performIdentifierAction(R.id.action_toggle_view, 0);
        assertEquals(View.VISIBLE, main.messageGrid.getVisibility());
        assertEquals(View.GONE, main.messageList.getVisibility());
        assertEquals(2, main.messageGrid.getAdapter().getCount());
        assertEquals("Lista", toolbarMenu(main).findItem(R.id.action_toggle_view).getTitle().toString());
        assertEquals(R.drawable.ic_view_list, iconRes(main));

        toolbarMenu(main).performIdentifierAction(R.id.action_toggle_view, 0);
        assertEquals(View.VISIBLE, main.messageList.getVisibility());
        assertEquals(View.GONE, main.messageGrid.getVisibility());
    }

    /**
     * Reads which drawable resource the menu icon was created from, as recorded by its shadow.
     */
    private static int iconRes(MainActivity main) {
        return shadowOf(toolbarMenu(main).findItem(R.id.action_toggle_view).getIcon()).getCreatedFromResId();
    }

    @Test
    public void searchFiltersCategoriesAndMessages() throws Exception {
        MainActivity main = start();
        // Saves the full count to check that clearing the query restores every category.
        int all = main.categoryAdapter.getItemCount();
        SearchView search = (SearchView) toolbarMenu(main).findItem(R.id.action_search).getActionView();

        // Matching ignores case: BOM finds Bom Dia.
        search.setQuery("BOM", false);
        assertEquals(List.of("Bom Dia"), titles(main));
        search.setQuery("", false);
        assertEquals(all, main.categoryAdapter.getItemCount());

        openMessages(main, "Reflexão", true);
        // Looked up again from the current menu after the switch to the message view.
        search = (SearchView) toolbarMenu(main).findItem(R.id.action_search).getActionView();
        search.setQuery("paz", false);
        // paz matches 5 of the 30 loaded messages, and clearing the query brings back all 30.
        assertEquals(5, main.messageList.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(30, main.messageList.getAdapter().getCount());
    }

    @Test
    public void backWalksUpWithoutReloadingAndEndsInExitDialog() throws Exception {
        MainActivity main = start();
        // Back with the drawer open closes the drawer and does not reach the exit dialog.
        // drawFrames lets the close finish before isDrawerOpen is read.
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        drawFrames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        assertNull(exitDialog());

        tap(main, "Datas Especiais");
        ContentStub.waitFor(() -> main.categoryAdapter.getItemCount() == 1);
        // Kept so the next steps can show that back from messages reuses this adapter instead of
        // reloading.
        Object subcategories = main.categoryAdapter;
        openMessages(main, "Dia das Mães", false);

        main.onBackPressed();
        assertSame(subcategories, main.categoryRecycler.getAdapter());
        assertEquals(List.of("Dia das Mães"), titles(main));
        assertEquals(View.VISIBLE, main.categoryRecycler.getVisibility());
        assertEquals(View.GONE, main.messageList.getVisibility());
        assertEquals("Datas Especiais", toolbarTitle(main));

        main.onBackPressed();
        // Back from the subcategories loads the root list again, so the wait is for a new adapter
        // with more than one item.
        ContentStub.waitFor(() -> main.categoryAdapter != subcategories && main.categoryAdapter.getItemCount() > 1);
        assertTrue(titles(main).contains("Reflexão"));
        assertEquals("Selecionar", toolbarTitle(main));

        Object categories = main.categoryAdapter;
        openMessages(main, "Reflexão", false);
        main.onBackPressed();
        // Back from messages opened straight from the root also keeps the existing adapter.
        assertSame(categories, main.categoryRecycler.getAdapter());
        assertEquals("Selecionar", toolbarTitle(main));

        // At the root: the exit dialog, from back and from the back button.
        clearStarted(main);
        // At the root, back shows the exit dialog, and No dismisses it.
        main.onBackPressed();
        Dialog dialog = exitDialog();
        dialog.findViewById(R.id.btn_exit_no).performClick();
        assertFalse(dialog.isShowing());

        // The back button opens the same dialog. Share starts a chooser; more apps opens MaisApps
        // and also dismisses the dialog.
        main.backFab.performClick();
        dialog = exitDialog();
        dialog.findViewById(R.id.btn_exit_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());
        dialog.findViewById(R.id.btn_exit_more_apps).performClick();
        assertEquals(MaisApps.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(dialog.isShowing());

        main.backFab.performClick();
        // Yes finishes the activity.
        exitDialog().findViewById(R.id.btn_exit_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerAndOptionsMenuStartTheirScreens() throws Exception {
        MainActivity main = start();
        clearStarted(main);
        Menu drawer = main.navigationView.getMenu();

        // The drawer opens without animation. The like item opens a web link and closes the
        // drawer, which drawFrames lets complete.
        main.drawerLayout.openDrawer(Gravity.START, false);
        drawer.performIdentifierAction(R.id.nav_curtir, 0);
        assertEquals("https://www.facebook.com/example", nextStarted(main).getData().toString());
        drawFrames(main);
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
        // The remaining drawer items each start their own screen.
        drawer.performIdentifierAction(R.id.nav_fav, 0);
        assertEquals(Favoritos.class.getName(), nextStarted(main).getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_env, 0);
        assertEquals(Enviados.class.getName(), nextStarted(main).getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_apps, 0);
        assertEquals(MaisApps.class.getName(), nextStarted(main).getComponent().getClassName());

        // Share wraps a plain-text intent in a chooser. Its text carries this app's store link,
        // built from the package name.
        toolbarMenu(main).performIdentifierAction(R.id.nav_share2, 0);
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("details?id=" + main.getPackageName()));

        // Report problem wraps an email intent whose first recipient is the support address.
        toolbarMenu(main).performIdentifierAction(R.id.nav_problem2, 0);
        Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void partnerBannerRotatesStoreListedPartners() throws Exception {
        MainActivity main = start();
        clearStarted(main);
        TextView headline = main.findViewById(R.id.ad_headline);
        // Until partners arrive the banner shows the featured entry, and tapping it opens that
        // entry's store page.
        String featured = "Criador de Telemensagens";
        assertEquals(featured, headline.getText().toString());
        main.findViewById(R.id.ads_container).performClick();
        assertEquals("market://details?id=com.messagecreator.br.criadormsg",
                nextStarted(main).getData().toString());

        // Partners arrive off the main thread; the first shows 30 s later, the next 60 s after.
        ContentStub.waitFor(() -> {
            // Each check advances the clock by one second, so the wait ends when the first
            // rotation replaces the featured headline.
            idle(1000);
            return !featured.equals(headline.getText().toString());
        });
        String first = headline.getText().toString();
        // Two 60 s steps go first to second and back to first, so exactly two partners alternate.
        // Sorting the pair makes the check independent of which partner came first.
        idle(60000);
        String second = headline.getText().toString();
        idle(60000);
        assertEquals(first, headline.getText().toString());
        assertEquals(List.of("Bíblia de Estudo", "Receitas Fáceis"),
                first.compareTo(second) < 0 ? List.of(first, second) : List.of(second, first));

        main.findViewById(R.id.ad_call_to_action).performClick();
        // The call-to-action opens the partner now shown, chosen here by the title's first letter.
        assertEquals("market://details?id=" + (first.startsWith("B") ? "com.example.biblia" : "com.example.receitas"),
                nextStarted(main).getData().toString());
    }

    @Test
    public void bannerStoppedBeforeItsFirstTurnStaysOnTheFeaturedEntry() throws Exception {
        MainActivity main = start();
        // Stops after more than one entry has loaded but before the 30 s first turn. Even after
        // two minutes, running stays false and the featured headline stays.
        ContentStub.waitFor(() -> main.nativeAdHelper.movies.size() > 1);
        main.nativeAdHelper.stop();
        idle(120000);
        assertFalse(main.nativeAdHelper.running);
        assertEquals("Criador de Telemensagens", ((TextView) main.findViewById(R.id.ad_headline)).getText().toString());
    }
}
