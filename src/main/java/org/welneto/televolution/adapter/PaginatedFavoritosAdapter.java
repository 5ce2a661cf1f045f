/*
 * Shows a list of strings in pages of 20, revealing more as the user scrolls near the end.
 * setAllItems stores every string in allItems and starts loadNextPage. That method appends a
 * loading row, then after a 100 ms delay on a Handler removes it and copies the next slice of
 * allItems onto the end of displayedItems. Binding the fifth row from the end schedules the
 * following page, and isLoading and hasMoreData stop a second load from starting while one is
 * pending or after the last string is shown. Each page is copied from allItems starting at index
 * displayedItems.size().
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.welneto.televolution.R;

public class PaginatedFavoritosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int PAGE_SIZE = 20;

    private Context context;
    private List<String> allItems;
    private List<String> displayedItems;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnLoadMoreListener loadMoreListener;
    /**
     * True from just before the loading row is inserted until the delayed step finishes. While
     * true, getItemCount counts one extra row at the end.
     */
    private boolean isLoading = false;
    /**
     * Becomes false once a page reaches the end of allItems. setAllItems sets it back to true and
     * removeItem recomputes it.
     */
    private boolean hasMoreData = true;

    public interface OnItemClickListener {
        void onItemClick(String item, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(String item, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public PaginatedFavoritosAdapter(Context context) {
        this.context = context;
        this.allItems = new ArrayList<>();
        this.displayedItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row exists only at index displayedItems.size(), one past the last string,
        // and only while isLoading is set.
        if (position == displayedItems.size() && isLoading) {
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_favorito, parent, false);
            return new FavoritoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FavoritoViewHolder) {
            // Validar posição antes de acessar
            if (position < 0 || position >= displayedItems.size()) {
                return;
            }
            String item = displayedItems.get(position);
            ((FavoritoViewHolder) holder).bind(item, position);

            // Verificar se precisa carregar mais
            // Posted, because the loading row may not be inserted while the list is laid out.
            if (position == displayedItems.size() - 5 && hasMoreData && !isLoading) {
                // With 20 rows shown, binding row 15 triggers the next page. With fewer than 5
                // rows the target index is negative and never matches, so no page is triggered
                // from here.
                holder.itemView.post(this::loadNextPage);
            }
        }
    }

    public class FavoritoViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;

        public FavoritoViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.favorito_title);
        }

        /**
         * A multi-line item shows its first two lines joined by " - ", so "A\nB\nC" is shown as "A
         * - B". A tap reports the row's current adapter position.
         */
        public void bind(String item, int position) {
            String displayText = item;
            if (item.contains("\n")) {
                String[] parts = item.split("\n");
                if (parts.length > 1) {
                    displayText = parts[0] + " - " + parts[1];
                }
            }
            titleTextView.setText(displayText);

            itemView.setOnClickListener(v -> {
                try {
                    // The item string is captured at bind time, but the position is read again at
                    // click time. A row no longer in the adapter reports NO_POSITION, which is
                    // negative, and is ignored.
                    int current = getAdapterPosition();
                    if (itemClickListener != null && item != null && current >= 0 && current < displayedItems.size()) {
                        itemClickListener.onItemClick(item, current);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            itemView.setOnLongClickListener(v -> {
                try {
                    int current = getAdapterPosition();
                    if (itemLongClickListener != null && item != null && current >= 0 && current < displayedItems.size()) {
                        return itemLongClickListener.onItemLongClick(item, current);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the long press unhandled when no listener is set or the
                // row is out of range.
                return false;
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The given list is copied, so later changes by the caller do not reach the adapter. If a load
     * is already pending, the loadNextPage call below returns at once and the pending delayed step
     * brings in the first page of the new items instead.
     */
    public void setAllItems(List<String> items) {
        allItems.clear();
        allItems.addAll(items);
        displayedItems.clear();
        notifyDataSetChanged();
        hasMoreData = true;
        loadNextPage();
    }

    /**
     * Must run on a thread with a Looper, such as the main thread, because new Handler() binds to
     * the caller's Looper and the delayed step runs there.
     */
    public void loadNextPage() {
        if (isLoading || !hasMoreData) return;

        isLoading = true;
        int currentSize = displayedItems.size();
        notifyItemInserted(currentSize); // Mostrar loading

        // Simular carregamento assíncrono
        new Handler().postDelayed(() -> {
            int newCurrentSize = displayedItems.size();
            // If the shown list changed size during the delay, no page is added. isLoading is
            // cleared, hasMoreData is left as it was, the whole list is refreshed and the next
            // page is asked for again.
            if (newCurrentSize == currentSize) {
                // Example with 45 strings and 40 shown: 5 remain, so the loading row at 40 is
                // removed and strings 40 to 44 are appended. hasMoreData becomes false because 45
                // is not below 45.
                int remainingItems = allItems.size() - newCurrentSize;
                if (remainingItems > 0) {
                    notifyItemRemoved(currentSize); // Remover loading
                    
                    int itemsToLoad = Math.min(PAGE_SIZE, remainingItems);
                    int startIndex = newCurrentSize;
                    
                    List<String> newItems = new ArrayList<>();
                    for (int i = startIndex; i < startIndex + itemsToLoad && i < allItems.size(); i++) {
                        newItems.add(allItems.get(i));
                    }
                    
                    displayedItems.addAll(newItems);
                    // isLoading is cleared before the insert is reported, so the count no longer
                    // includes the loading row when the new rows are announced.
                    isLoading = false;
                    hasMoreData = (startIndex + itemsToLoad < allItems.size());
                    
                    notifyItemRangeInserted(startIndex, newItems.size());
                } else {
                    // Nothing is left to show: the loading row goes away, and no further page
                    // starts until setAllItems or removeItem sets hasMoreData again.
                    isLoading = false;
                    hasMoreData = false;
                    notifyItemRemoved(currentSize); // Remover loading
                }
            } else {
                isLoading = false;
                notifyDataSetChanged();
                loadNextPage();
            }
        }, 100);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Removes the row at this position and the first string in allItems equal to it. When strings
     * are unique that is the same slot, so later pages still start at the right index. Example:
     * with 20 of 45 shown, one removal leaves 19 of 44, and hasMoreData stays true.
     */
    public void removeItem(int position) {
        try {
            // Validar listas
            if (displayedItems == null || allItems == null) {
                return;
            }
            
            if (position >= 0 && position < displayedItems.size()) {
                String item = displayedItems.get(position);
                displayedItems.remove(position);
                allItems.remove(item);
                notifyItemRemoved(position);
                hasMoreData = displayedItems.size() < allItems.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Se houver erro, recarregar tudo
            notifyDataSetChanged();
        }
    }
}
