package storage;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Moves the entries the app used to keep as files (cache dir Telemensagens/Fav/ and
 * Telemensagens/Send/, one file an entry, lines title, subtitle, image, link as Adapter_fav reads
 * them) into FavoritesDatabase. Each file is deleted once its entry is in the database, so a later
 * run finds nothing to move and a deleted entry does not come back. An entry whose link is already
 * stored adds no row. Runs on the caller's thread (the screens call it off the main thread).
 */
public final class DataMigration {

    private static final String TAG = "DataMigration";

    private DataMigration() {
    }

    public static void migrateFavorites(Context context) {
        migrate(context, "Fav", true);
    }

    public static void migrateSent(Context context) {
        migrate(context, "Send", false);
    }

    private static void migrate(Context context, String folderName, boolean favorites) {
        File folder = new File(context.getCacheDir().getPath() + "/Telemensagens/" + folderName + "/");
        File[] files = folder.listFiles();
        if (files == null) return;
        FavoritesDatabase database = new FavoritesDatabase(context);
        try {
            for (File file : files) {
                String[] entry = readEntry(file);
                if (entry == null) continue;
                try {
                    if (favorites) {
                        database.addFavorite(entry[0], entry[1], entry[2], entry[3]);
                    } else {
                        database.addSent(entry[0], entry[1], entry[2], entry[3]);
                    }
                    file.delete();
                } catch (Exception e) {
                    // O arquivo fica: the next run tries it again.
                    Log.e(TAG, "Erro ao migrar " + file.getName(), e);
                }
            }
        } finally {
            database.close();
        }
    }

    /**
     * The first 4 lines (title, subtitle, image, link), missing ones as "", like Adapter_fav.
     * Null for a folder or an unreadable file.
     */
    private static String[] readEntry(File file) {
        if (!file.isFile()) return null;
        String[] entry = {"", "", "", ""};
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            for (int i = 0; i < entry.length && (line = br.readLine()) != null; i++) {
                entry[i] = line;
            }
            return entry;
        } catch (IOException e) {
            Log.e(TAG, "Erro ao ler " + file.getName(), e);
            return null;
        }
    }
}
