/*
 * Checks which model (a URL or a resource id) reaches Glide from ImageLoader,
 * CategoryRecyclerAdapter and DatabaseAdapter. The cases are legacy hosts rewritten to the current
 * host, blank, corrupt or failing URLs replaced by a default, and a recycled row not overwritten
 * by an old load. Before each test Glide is started with a global listener that appends {model,
 * view or target} to loads for every finished request, and it is torn down after. Tests poll with
 * waitFor and then filter loads by target. ContentStub serves the cdn.example images, and one test
 * adds a server that is held back by a latch.
 */
package app.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.welneto.televolution.ContentStub;
import org.welneto.televolution.MainActivity;
import org.welneto.televolution.R;
import org.welneto.televolution.adapter.CategoryRecyclerAdapter;
import org.welneto.televolution.adapter.DatabaseAdapter;
import org.welneto.televolution.model.Movie;

import storage.FavoriteItem;

/**
 * Which URL reaches Glide: every finished Glide request (loaded or failed) reports its model and
 * target to a global RequestListener, Glide's own hook.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * DEFAULT is the image expected in place of blank, corrupt or failing URLs; BOM_DIA is the
     * current-host form of the legacy URL used below.
     */
    static final String DEFAULT = "https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg";
    static final String BOM_DIA = "https://cdn.example/cloud/categorias/bomdia.jpg";

    /** {model, the ImageView or the target} for each request that finished. */
    final List<Object[]> loads = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void server() throws Exception {
        ContentStub.start();
    }

    @Before
    public void recordGlide() {
        Glide.init(RuntimeEnvironment.getApplication(), new GlideBuilder().addGlobalRequestListener(new RequestListener<Object>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean first) {
                return record(model, target);
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource source, boolean first) {
                return record(model, target);
            }
        }));
    }

    /**
     * Unwraps view targets to their ImageView so tests can match by identity; other targets, such
     * as DatabaseAdapter's plain one, are stored as is. Returning false leaves Glide to handle the
     * result as usual.
     */
    boolean record(Object model, Target<Object> target) {
        loads.add(new Object[]{model, target instanceof ViewTarget ? ((ViewTarget<?, ?>) target).getView() : target});
        return false;
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Models of the finished requests whose target (an ImageView, or DatabaseAdapter's plain target) matches. */
    List<Object> models(Predicate<Object> target) {
        List<Object> models = new ArrayList<>();
        // The synchronized list guards only single calls, so iterating needs its lock while Glide
        // threads may still be adding entries.
        synchronized (loads) {
            for (Object[] load : loads) {
                if (target.test(load[1])) models.add(load[0]);
            }
        }
        return models;
    }

    List<Object> modelsFor(Object view) {
        return models(target -> target == view);
    }

    List<Object> models() {
        return models(target -> true);
    }

    /**
     * Allows up to 400 rounds of 20 ms (about 8 s). The sleep lets Glide's background threads
     * advance, and idleFor delivers what they post to the main looper. The final assert makes a
     * timeout fail the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(true, condition.getAsBoolean());
    }

    static ImageView view(Context context) {
        ImageView view = new ImageView(context);
        // A fixed 16x16 size lets Glide size the request from the layout params without a layout
        // pass.
        view.setLayoutParams(new ViewGroup.LayoutParams(16, 16));
        return view;
    }

    @Test
    public void theCategoryGridLoadsALegacyHostImageFromTheCurrentHost() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The grid's bom dia image must arrive as BOM_DIA, and no finished request may name the
        // legacy host.
        waitFor(() -> models().contains(BOM_DIA));
        for (Object model : models()) {
            assertFalse(String.valueOf(model).contains("legacy.example"));
        }
    }

    @Test
    public void imageLoaderRewritesLegacyHostsAndGivesBlankCorruptOrFailingUrlsTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One view per case, so modelsFor can tell their requests apart.
        ImageView legacy = view(context), blank = view(context), corrupt = view(context),
                missing = view(context), none = view(context), roundNone = view(context);
        ImageLoader.loadRoundedImage(context, "https://legacy.example/cloud/categorias/bomdia.jpg", "", legacy);
        ImageLoader.loadRoundedImage(context, "   ", "", blank);
        ImageLoader.loadRoundedImage(context, "https://cdn.example/a\ufffd.jpg", "", corrupt);
        ImageLoader.loadRoundedImage(context, "https://cdn.example/missing.jpg", "", missing);
        ImageLoader.loadImage(context, null, "", none);
        ImageLoader.loadRoundedImage(context, null, "", roundNone);
        // Seven requests are one each for legacy, blank, corrupt, none and roundNone, plus two for
        // missing: its own URL, which fails, and then DEFAULT.
        waitFor(() -> modelsFor(missing).size() == 2 && models().size() == 7);
        assertEquals(Arrays.asList(BOM_DIA), modelsFor(legacy));
        assertEquals(Arrays.asList(DEFAULT), modelsFor(blank));
        assertEquals(Arrays.asList(DEFAULT), modelsFor(corrupt));
        // Unlike blank and corrupt, the missing URL is tried first, and DEFAULT comes only after
        // it fails.
        assertEquals(Arrays.asList("https://cdn.example/missing.jpg", DEFAULT), modelsFor(missing));
        assertEquals(Arrays.asList(DEFAULT), modelsFor(none));
        assertEquals(Arrays.asList(DEFAULT), modelsFor(roundNone));
    }

    @Test
    public void theListAdaptersRewriteLegacyHostsAndFallBackToTheirDefaultImage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // Row 0 has a blank image and row 1 a URL expected to fail, so both thumbnails should end
        // on DEFAULT.
        CategoryRecyclerAdapter grid = new CategoryRecyclerAdapter(activity, Arrays.asList(
                new Movie("Sem imagem", " ", null, null, null, null, "play", 0, 0, null, null),
                new Movie("Quebrada", "https://cdn.example/quebrada.jpg", null, null, null, null, "play", 0, 0, null, null)));
        View[] thumbs = new View[2];
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = grid.createViewHolder(parent, CategoryRecyclerAdapter.TYPE_ITEM);
            // Measuring and laying out at 200x200 gives the row's thumbnail a size before it is
            // bound.
            row.itemView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            row.itemView.layout(0, 0, 200, 200);
            grid.bindViewHolder(row, i);
            thumbs[i] = row.itemView.findViewById(R.id.thumb);
        }
        waitFor(() -> modelsFor(thumbs[0]).contains(DEFAULT) && modelsFor(thumbs[1]).contains(DEFAULT));
        assertEquals(Arrays.asList(DEFAULT), modelsFor(thumbs[0]));
        // Row 1 asks for its own URL first; the waitFor above already showed that DEFAULT
        // followed.
        assertEquals("https://cdn.example/quebrada.jpg", modelsFor(thumbs[1]).get(0));

        // Favourites and sent rows: the legacy host is rewritten; blank or failing images get the launcher icon.
        DatabaseAdapter rows = new DatabaseAdapter(activity, Arrays.asList(
                new FavoriteItem(1, "a", "", "https://legacy.example/cloud/categorias/bomdia.jpg", "l1"),
                new FavoriteItem(2, "b", "", "", "l2"),
                new FavoriteItem(3, "c", "", "https://cdn.example/quebrada2.jpg", "l3")));
        // DatabaseAdapter loads into a target that is not a View, so only such targets are read
        // here.
        Predicate<Object> plain = target -> !(target instanceof View);
        for (int i = 0; i < 3; i++) {
            // Cleared on each round, so every row's requests are checked on their own.
            loads.clear();
            rows.getView(i, null, new FrameLayout(activity));
            // Row 0's legacy URL becomes BOM_DIA, while row 1 (blank) and row 2 (failing) end on
            // the launcher icon's resource id.
            Object expected = i == 0 ? BOM_DIA : R.mipmap.ic_launcher;
            waitFor(() -> models(plain).contains(expected));
            // Row 2 tries its URL and then the icon; the other rows make a single request.
            assertEquals(i == 2 ? Arrays.asList("https://cdn.example/quebrada2.jpg", expected)
                    : Arrays.asList(expected), models(plain));
        }
    }

    @Test
    public void aRecycledFavouriteRowKeepsItsNewImageWhenTheOldLoadEnds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latch holds the slow server's reply until the row has been rebound, so the old load
        // ends after the new one.
        CountDownLatch release = new CountDownLatch(1);
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/content/cdn.example/cloud/categorias/bomdia.jpg"));
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, jpg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpg);
            }
        });
        slow.start();
        try {
            String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/old.jpg";
            DatabaseAdapter rows = new DatabaseAdapter(activity, Arrays.asList(
                    new FavoriteItem(1, "a", "", slowUrl, "l1"),
                    new FavoriteItem(2, "b", "", "", "l2")));
            FrameLayout parent = new FrameLayout(activity);
            View row = rows.getView(0, null, parent);
            // Passing the row back as convertView must reuse it, so the loads for both items land
            // on the same ImageView.
            assertSame(row, rows.getView(1, row, parent));
            ImageView image = row.findViewById(R.id.imageback);
            // Row 1's image is blank, so its launcher icon load finishes while the slow load for
            // row 0 is still held back.
            waitFor(() -> models().contains(R.mipmap.ic_launcher));
            // Keeps the bitmap shown now, to compare after the old load is released.
            Bitmap launcher = ((BitmapDrawable) image.getDrawable()).getBitmap();
            release.countDown();
            // Fifty 20 ms rounds give the released old load time to finish and post its result;
            // the image must still show the launcher bitmap afterwards.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertSame(launcher, ((BitmapDrawable) image.getDrawable()).getBitmap());
        } finally {
            slow.stop(0);
        }
    }
}
