package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Banco SQLite dos favoritos e das mensagens enviadas (title, subtitle, image, link), one table
 * each. A link is stored at most once per table. The *Async methods run on one background thread
 * shared by every instance, so their checks and inserts run in the order they were queued, and
 * answer on the main thread. The other methods run on the caller's thread.
 */
public class FavoritesDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favorites.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_SENT = "sent";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_SUBTITLE = "subtitle";
    private static final String COLUMN_IMAGE = "image";
    private static final String COLUMN_LINK = "link";

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_TITLE, COLUMN_SUBTITLE, COLUMN_IMAGE, COLUMN_LINK};

    // Uma única thread para todas as instâncias: each screen creates its own FavoritesDatabase.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FavoriteExistsCallback {
        void onResult(boolean exists);

        void onError(Exception exception);
    }

    public interface FavoriteInsertCallback {
        void onSuccess(long id);

        void onError(Exception exception);
    }

    public interface SentExistsCallback {
        void onResult(boolean exists);

        void onError(Exception exception);
    }

    public interface SentInsertCallback {
        void onSuccess(long id);

        void onError(Exception exception);
    }

    public FavoritesDatabase(Context context) {
        // The application context, so the helper does not keep the activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on link: the same message is kept once per table.
        for (String table : new String[]{TABLE_FAVORITES, TABLE_SENT}) {
            db.execSQL("CREATE TABLE " + table + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TITLE + " TEXT, " + COLUMN_SUBTITLE + " TEXT, " + COLUMN_IMAGE + " TEXT, "
                    + COLUMN_LINK + " TEXT UNIQUE)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versão 1 é a única: nothing to upgrade.
    }

    // ---------------- Favoritos ----------------

    public boolean isFavorite(String link) {
        return findId(TABLE_FAVORITES, link) != -1;
    }

    public void checkFavoriteExistsAsync(final String link, final FavoriteExistsCallback callback) {
        runAsync(() -> findId(TABLE_FAVORITES, link) != -1, exists -> callback.onResult(exists), callback::onError);
    }

    /**
     * Answers with the row id. If the link is already stored, no row is added and the existing
     * row's id is given.
     */
    public void addFavoriteAsync(final String title, final String subtitle, final String image, final String link,
                                 final FavoriteInsertCallback callback) {
        runAsync(() -> addFavorite(title, subtitle, image, link), id -> callback.onSuccess(id), callback::onError);
    }

    /**
     * Mais recentes primeiro (newest first).
     */
    public List<FavoriteItem> getAllFavorites() {
        return readAll(TABLE_FAVORITES, FavoriteItem::new);
    }

    /**
     * Returns true when a row with that id was removed.
     */
    public boolean deleteFavorite(long id) {
        return deleteById(TABLE_FAVORITES, id);
    }

    public void deleteAllFavorites() {
        getWritableDatabase().delete(TABLE_FAVORITES, null, null);
    }

    // ---------------- Enviados ----------------

    public void checkSentExistsAsync(final String link, final SentExistsCallback callback) {
        runAsync(() -> findId(TABLE_SENT, link) != -1, exists -> callback.onResult(exists), callback::onError);
    }

    /**
     * Answers with the row id. If the link is already stored, no row is added and the existing
     * row's id is given.
     */
    public void addSentAsync(final String title, final String subtitle, final String image, final String link,
                             final SentInsertCallback callback) {
        runAsync(() -> addSent(title, subtitle, image, link), id -> callback.onSuccess(id), callback::onError);
    }

    /**
     * Mais recentes primeiro (newest first).
     */
    public List<SentItem> getAllSent() {
        return readAll(TABLE_SENT, SentItem::new);
    }

    /**
     * Returns true when a row with that id was removed.
     */
    public boolean deleteSent(long id) {
        return deleteById(TABLE_SENT, id);
    }

    public void deleteAllSent() {
        getWritableDatabase().delete(TABLE_SENT, null, null);
    }

    // ---------------- Comum (também usado por DataMigration) ----------------

    long addFavorite(String title, String subtitle, String image, String link) {
        return insertOnce(TABLE_FAVORITES, title, subtitle, image, link);
    }

    long addSent(String title, String subtitle, String image, String link) {
        return insertOnce(TABLE_SENT, title, subtitle, image, link);
    }

    /**
     * Inserts the row unless its link is already stored, and returns the id of the row holding
     * that link. Throws SQLException when neither an insert nor an existing row gives an id.
     */
    private long insertOnce(String table, String title, String subtitle, String image, String link) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUBTITLE, subtitle);
        values.put(COLUMN_IMAGE, image);
        values.put(COLUMN_LINK, link);
        long id = getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            // Ignored because the link is already there: give the existing row's id.
            id = findId(table, link);
        }
        if (id == -1) {
            throw new SQLException("Erro ao inserir em " + table);
        }
        return id;
    }

    /** Builds one item from a row's columns, in COLUMNS order. */
    private interface RowFactory<T> {
        T create(long id, String title, String subtitle, String image, String link);
    }

    /**
     * Every row of the table, newest first.
     */
    private <T> List<T> readAll(String table, RowFactory<T> factory) {
        List<T> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, COLUMNS, null, null, null, null, COLUMN_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                items.add(factory.create(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The id of the row whose link equals the given one, or -1 when there is none.
     */
    private long findId(String table, String link) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_ID}, COLUMN_LINK + " = ?",
                new String[]{link}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs work on the shared background thread and hands its result, or its exception, to the
     * main thread.
     */
    private <T> void runAsync(final Callable<T> work, final Consumer<T> onResult, final Consumer<Exception> onError) {
        executor.execute(() -> {
            try {
                final T result = work.call();
                mainHandler.post(() -> onResult.accept(result));
            } catch (final Exception e) {
                mainHandler.post(() -> onError.accept(e));
            }
        });
    }

    private boolean deleteById(String table, long id) {
        return getWritableDatabase().delete(table, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }
}
