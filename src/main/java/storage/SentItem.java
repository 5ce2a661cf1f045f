package storage;

/**
 * Uma mensagem enviada guardada em FavoritesDatabase: a row of the "sent" table.
 */
public class SentItem extends StoredItem {

    public SentItem(long id, String title, String subtitle, String image, String link) {
        super(id, title, subtitle, image, link);
    }
}
