/*
 * Fills a ListView with stored items that are either FavoriteItem or SentItem, as chosen by the
 * constructor, and isFavorites decides which cast getItemId and getView use. getView inflates a
 * row, or reuses one through a ViewHolder kept in the row's tag. It sets the title and subtitle,
 * then loads the image as a bitmap through Glide into a circular image view. The Glide target is
 * kept in that view's tag so that a recycled row can clear its previous load. The delete and open
 * buttons report the position plus the item's id or the item itself to listeners supplied through
 * the setters. updateItems swaps the list, and the new list must hold the type chosen at
 * construction.
 */
package org.welneto.televolution.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import storage.FavoriteItem;
import storage.SentItem;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class DatabaseAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Holds only FavoriteItem or only SentItem, matching isFavorites.
     */
    private List<?> items; // Lista que pode conter FavoriteItem ou SentItem
    /**
     * Fixed at construction; every cast in this class relies on it.
     */
    private boolean isFavorites; // true para favoritos, false para enviados
    /**
     * Static, so all instances share one inflater, which each constructor reassigns.
     */
    private static LayoutInflater inflater = null;
    private OnItemClickListener onItemClickListener;
    private OnDeleteClickListener onDeleteClickListener;

    // Interface para listener de cliques nos itens
    public interface OnItemClickListener {
        /**
         * item is the FavoriteItem or SentItem behind the row.
         */
        void onItemClick(int position, Object item);
    }

    // Interface para listener de cliques no botão de apagar
    public interface OnDeleteClickListener {
        /**
         * itemId is the stored item's id, not its position.
         */
        void onDeleteClick(int position, long itemId);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    // Construtor para favoritos
    public DatabaseAdapter(Activity a, List<FavoriteItem> favoriteItems) {
        this.activity = a;
        this.items = favoriteItems;
        // Marks the list as FavoriteItem for every later cast.
        this.isFavorites = true;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Construtor para enviados
    public DatabaseAdapter(Activity a, List<SentItem> sentItems, boolean isSent) {
        this.activity = a;
        this.items = sentItems;
        // Marks the list as SentItem for every later cast.
        this.isFavorites = false;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list reports zero rows.
     */
    public synchronized int getCount() {
        return items != null ? items.size() : 0;
    }

    public synchronized Object getItem(int position) {
        // Out-of-range or negative positions return null instead of throwing.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        // Retornar o ID do item se disponível, caso contrário a posição
        if (isFavorites && position < items.size()) {
            return ((FavoriteItem) items.get(position)).getId();
        } else if (!isFavorites && position < items.size()) {
            return ((SentItem) items.get(position)).getId();
        }
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder viewHolder;

        // A new row is inflated and its child views are cached in a ViewHolder on the tag; a
        // recycled row reuses that holder.
        if (convertView == null) {
            vi = inflater.inflate(org.welneto.televolution.R.layout.row_msg, null);
            viewHolder = new ViewHolder();
            viewHolder.image = vi.findViewById(org.welneto.televolution.R.id.imageback);
            viewHolder.text = vi.findViewById(org.welneto.televolution.R.id.title);
            viewHolder.genre = vi.findViewById(org.welneto.televolution.R.id.genre);
            viewHolder.btnDelete = vi.findViewById(org.welneto.televolution.R.id.btn_delete);
            viewHolder.btnOpen = vi.findViewById(org.welneto.televolution.R.id.btn_open);

            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        // Verificar se items não é null antes de acessar - thread-safe
        synchronized (this) {
            // An invalid position shows the placeholder text "Item" and returns before the image
            // and buttons are set.
            if (items == null || position < 0 || position >= items.size()) {
                viewHolder.text.setText("Item");
                viewHolder.genre.setText("");
                return vi;
            }
        }

        String title = "";
        String genre = "";
        String image = "";
        long itemId = 0;
        Object item = null;

        // Reads the same fields from whichever item type the adapter holds.
        if (isFavorites && position < items.size()) {
            FavoriteItem favorite = (FavoriteItem) items.get(position);
            item = favorite;
            title = favorite.getTitle();
            genre = favorite.getSubtitle();
            image = favorite.getImage();
            itemId = favorite.getId();
        } else if (!isFavorites && position < items.size()) {
            SentItem sentItem = (SentItem) items.get(position);
            item = sentItem;
            title = sentItem.getTitle();
            genre = sentItem.getSubtitle();
            image = sentItem.getImage();
            itemId = sentItem.getId();
        }

        viewHolder.text.setText(title);
        // An empty subtitle is hidden with GONE, so it takes no space in the row.
        if (viewHolder.genre != null) {
            if (genre != null && !genre.isEmpty()) {
                viewHolder.genre.setText(genre);
                viewHolder.genre.setVisibility(View.VISIBLE);
            } else {
                viewHolder.genre.setVisibility(View.GONE);
            }
        }
        
        // Referência final para uso em inner classes
        final CircularNetworkImageView imageView = viewHolder.image;
        // Captured for the delete click below, which runs after this call has returned.
        final long finalItemId = itemId;
        // A recycled row drops the load it started for its previous item.
        com.bumptech.glide.Glide.with(activity).clear((Target<?>) imageView.getTag());
        
        // With no image URL, the launcher icon is loaded with no disk caching, since it is a local
        // resource.
        if (image == null || image.trim().isEmpty()) {
            // Se não houver imagem, carregar imagem padrão
            imageView.setTag(com.bumptech.glide.Glide.with(activity)
                    .asBitmap()
                    .load(org.welneto.televolution.R.mipmap.ic_launcher)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Bitmap>() {
                        // On failure the same icon load is tried once more with a fresh target,
                        // and that second request is not stored in the tag.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Em caso de erro, tentar carregar novamente a imagem padrão
                            if (imageView != null) {
                                com.bumptech.glide.Glide.with(activity)
                                        .asBitmap()
                                        .load(org.welneto.televolution.R.mipmap.ic_launcher)
                                        .apply(new RequestOptions()
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (imageView != null && resource != null) {
                                                    imageView.setImageBitmap(resource);
                                                }
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Puts the loaded icon bitmap into the row's image view.
                            if (imageView != null) {
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }));
        } else {
            // Tentar carregar imagem da URL
            String imageUrl = image.trim();
            // Substituir o host antigo pelo atual na URL
            try {
                // Replaces every occurrence of the first host name with the second before loading.
                if (imageUrl.contains("legacy.example")) {
                    imageUrl = imageUrl.replaceAll("legacy\\.example", "cdn.example");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The returned target is kept in the tag so that the next getView for this row can
            // clear it.
            imageView.setTag(com.bumptech.glide.Glide.with(activity)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(org.welneto.televolution.R.mipmap.ic_launcher)
                            .placeholder(org.welneto.televolution.R.mipmap.ic_launcher))
                    .into(new SimpleTarget<Bitmap>() {
                        // If the URL fails, the launcher icon is loaded as a bitmap through a
                        // separate request.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Em caso de erro, carregar imagem padrão
                            if (imageView != null) {
                                com.bumptech.glide.Glide.with(activity)
                                        .asBitmap()
                                        .load(org.welneto.televolution.R.mipmap.ic_launcher)
                                        .apply(new RequestOptions()
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (imageView != null && resource != null) {
                                                    imageView.setImageBitmap(resource);
                                                }
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A null bitmap falls back to the launcher icon resource.
                            if (imageView != null && resource != null) {
                                imageView.setImageBitmap(resource);
                            } else if (imageView != null) {
                                imageView.setImageResource(org.welneto.televolution.R.mipmap.ic_launcher);
                            }
                        }
                    }));
        }

        // Configurar botão de apagar
        if (viewHolder.btnDelete != null) {
            // The listener is replaced on every getView, so the captured position and id always
            // match the row's current item.
            viewHolder.btnDelete.setVisibility(View.VISIBLE);
            viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (onDeleteClickListener != null) {
                        onDeleteClickListener.onDeleteClick(position, finalItemId);
                    }
                }
            });
        }

        // Configurar botão para abrir
        if (viewHolder.btnOpen != null) {
            // item is null only when neither type branch ran, and in that case clicks are ignored.
            final Object finalItemForClick = item;
            viewHolder.btnOpen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (onItemClickListener != null && finalItemForClick != null) {
                        onItemClickListener.onItemClick(position, finalItemForClick);
                    }
                }
            });
        }

        return vi;
    }

    /**
     * Child views looked up once per inflated row and reused while it is recycled.
     */
    public static class ViewHolder {
        public CircularNetworkImageView image;
        public TextView text;
        public TextView genre;
        public ImageButton btnDelete;
        public Button btnOpen;
    }

    /**
     * newItems must hold the same item type chosen at construction, or the casts in getItemId and
     * getView fail.
     */
    public void updateItems(List<?> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

}
