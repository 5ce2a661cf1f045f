package storage;

/**
 * A row of FavoritesDatabase (title, subtitle, image, link and its id), shared by FavoriteItem
 * and SentItem.
 */
public abstract class StoredItem {

    private final long id;
    private final String title;
    private final String subtitle;
    private final String image;
    private final String link;

    protected StoredItem(long id, String title, String subtitle, String image, String link) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.link = link;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
