package storage;

/**
 * Um favorito guardado em FavoritesDatabase: a row of the "favorites" table.
 */
public class FavoriteItem extends StoredItem {

    public FavoriteItem(long id, String title, String subtitle, String image, String link) {
        super(id, title, subtitle, image, link);
    }
}
