/*
 * Shows a filterable list of Movie items, each row with a thumbnail, a title drawn in a font
 * loaded from the app assets, and a genre. The caller's list is displayed directly and is
 * rewritten in place by filter. A separate snapshot list serves as the unfiltered source, and
 * filter matches case-insensitively on titles before notifying the view. The snapshot is taken in
 * the constructor and once more on the first getView, so items the caller adds before the first
 * row is drawn are included.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Movie;

import app.images.ImageLoader;

public class Adapter_tele_1 extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * The caller's own list, not copied; filter clears and refills it, so the caller sees the
     * filtered contents.
     */
    private List<Movie> movieItems;
    /**
     * Unfiltered snapshot that filter reads from.
     */
    private ArrayList<Movie> arraylist;
    /**
     * Stays 0 until the first getView refreshes the snapshot.
     */
    int sourceListRefreshed = 0;

    public Adapter_tele_1(Context context, List<Movie> movieItems) {
        this.mContext = context;
        this.movieItems = movieItems;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<Movie>();
        this.arraylist.addAll(movieItems);
    }

    /**
     * Both sides are lowercased with the default locale, so "ABC" matches a title "Abcdef"; an
     * empty query restores every snapshot item.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        ArrayList<Movie> temp = new ArrayList<>();
        if (charText.length() == 0) {
            temp.addAll(arraylist);
        } else {
            for (Movie movie : arraylist) {
                if (movie.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    temp.add(movie);
                }
            }

        }

        // Uses the same lock as the synchronized getCount, so a count is never taken midway
        // through the clear and refill.
        synchronized (this) {
            movieItems.clear();
            movieItems.addAll(temp);
        }

        notifyDataSetChanged();
    }


    @Override
    public synchronized int getCount() {
        // Defensive: return 0 if movieItems is null
        return movieItems != null ? movieItems.size() : 0;
    }

    @Override
    public Object getItem(int location) {
        try {
            // Returns null instead of throwing for an out-of-range position.
            if (movieItems == null || location < 0 || location >= movieItems.size()) return null;
            return movieItems.get(location);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id refers to a different movie after filtering.
        return position;
    }


    @Override
    public View getView(final int position, View vi, ViewGroup parent) {
        ViewHolder holder;
        View v = vi;
        if (vi == null) {
            v = inflater.inflate(R.layout.row_categ, null);

            holder = new ViewHolder();
            holder.image = v.findViewById(R.id.thumb);
            holder.title = v.findViewById(R.id.title);
            holder.genre = v.findViewById(R.id.genre);
            holder.anuncio = v.findViewById(R.id.tvad);
            holder.relrow = v.findViewById(R.id.relrow);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final TextView title = holder.title;
        final TextView genre = holder.genre;
        // The sourceListRefreshed flag limits this to the first getView call per adapter.
        if (sourceListRefreshed == 0) {
            // Copies the caller's list as it stands at that moment into the snapshot.
            arraylist.clear();
            arraylist.addAll(movieItems);
            sourceListRefreshed = 1;
        }
        try {
            // Check bounds before calling get()
            if (position < 0 || position >= movieItems.size()) {
                title.setText("Categoria");
                genre.setText("");

                return v;
            }

            Movie m = movieItems.get(position);
            if (m == null) {
                title.setText("Categoria");
                genre.setText("");
                return v;
            }

            ImageLoader.loadImage( mContext, m.getImagem(), "", holder.image);
            // The font is loaded on every bind; a missing asset makes createFromAsset throw, which
            // the catch below turns into placeholder text.
            Typeface face = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/tele.ttf");
            title.setTypeface(face);
            title.setText(m.getTitle());
            genre.setText(m.getGenero());

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            title.setText("Categoria");
            genre.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            title.setText("Categoria");
            genre.setText("");
        }

        return v;
    }

    public static class ViewHolder {
        public TextView title;
        public TextView anuncio;
        public TextView genre;
        public ImageView image;
        public RelativeLayout relrow;
    }
}
