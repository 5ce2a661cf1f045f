package org.welneto.televolution.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Playtelemensagens;

/**
 * Shows messages from allMessages in pages of PAGE_SIZE and appends a loading row while the next
 * page is pending. displayedMessages is a prefix of allMessages, except while a filter is active.
 */
public class PaginatedMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean isLoading = false;
    private static final int PAGE_SIZE = 30;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    // Listas
    private List<Playtelemensagens> allMessages;
    private List<Playtelemensagens> displayedMessages;
    private Context context;

    private boolean hasMoreData = true;

    public interface OnItemClickListener {
        /**
         * Called when an item in the adapter is clicked.
         *
         * @param message  The message data associated with the clicked item
         * @param position The position of the clicked item
         */
        void onItemClick(Playtelemensagens message, int position);
    }

    private OnItemClickListener itemClickListener;


    public PaginatedMessageAdapter(Context context) {
        this.context = context;
        this.allMessages = new ArrayList<>();
        this.displayedMessages = new ArrayList<>();
    }

    /**
     * Leaves both lists empty with pagination off. Nothing loads again until setAllMessages is
     * called.
     */
    public void clear() {
        allMessages.clear();
        displayedMessages.clear();
        hasMoreData = false;
        notifyDataSetChanged();
    }

    /**
     * Matching is a case-insensitive substring test on the link only, and messages with a null
     * link never match. All matches are shown at once, and pagination stays off until the list is
     * reset.
     */
    public void filter(String searchText) {
        if (searchText == null || searchText.isEmpty()) {
            // Se o texto pesquisado estiver vazio, restaurar a lista completa
            setAllMessages(new ArrayList<>(allMessages));
            return;
        }

        // Otherwise, filter items that contain the search text
        List<Playtelemensagens> filteredList = new ArrayList<>();

        // The query and each link are lowercased with the same default locale, so both sides fold
        // alike.
        String lowerCaseQuery = searchText.toLowerCase();

        for (Playtelemensagens message : allMessages) {
            if (message.getLink() != null && message.getLink().toLowerCase().contains(lowerCaseQuery)) {
                filteredList.add(message);
            }
        }

        // Update recycler view with filtered list
        displayedMessages.clear();
        displayedMessages.addAll(filteredList);

        // Disable pagination while filter is active
        hasMoreData = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra row is the loading indicator, counted only while a page is pending.
        return displayedMessages.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row can only be the last position, and only while isLoading is set.
        if (position == displayedMessages.size() && isLoading) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Appends up to PAGE_SIZE items after a 150 ms delay. Calls made while a load is pending, or
     * when nothing remains, are ignored.
     */
    public void loadNextPage() {
        if (isLoading || !hasMoreData) {
            return;
        }

        isLoading = true;

        // Show loading item in the list
        final int loadingPosition = displayedMessages.size();
        // The loading row goes at the current end, matching getItemCount, which now counts it.
        notifyItemInserted(loadingPosition);

        // The Handler uses the calling thread's looper, so the notifications below run on the
        // thread that called this.
        new Handler().postDelayed(() -> {
            // If the list changed in the meantime, refresh the whole list and ask for the page again
            if (displayedMessages.size() != loadingPosition) {
                isLoading = false;
                notifyDataSetChanged();
                loadNextPage();
                return;
            }

            int currentSize = displayedMessages.size();
            int remainingItems = allMessages.size() - currentSize;

            if (remainingItems > 0) {
                // Remove the loading item
                notifyItemRemoved(loadingPosition);

                int fromPosition = currentSize;
                // This equals min(currentSize + PAGE_SIZE, allMessages.size()). Example: with 100
                // messages and 60 shown, toPosition = min(90, 100) = 90, and more remain.
                int toPosition = Math.min(currentSize + PAGE_SIZE, currentSize + remainingItems);

                List<Playtelemensagens> nextPageItems = new ArrayList<>();
                for (int i = fromPosition; i < toPosition && i < allMessages.size(); i++) {
                    nextPageItems.add(allMessages.get(i));
                }

                // Add the new items
                displayedMessages.addAll(nextPageItems);

                // Update flags and notify of changes
                isLoading = false;
                // With 100 messages this turns false once toPosition reaches 100.
                hasMoreData = (toPosition < allMessages.size());

                // Notify only what has changed
                notifyItemRangeInserted(currentSize, nextPageItems.size());
            } else {
                // Reached when everything is already shown, so only the loading row is removed.
                isLoading = false;
                hasMoreData = false;

                // Just remove loading indicator, nothing else to load
                notifyItemRemoved(loadingPosition);
            }
        }, 150);
    }

    @Override
    public void onBindViewHolder(
            @NonNull
            RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            // Verify index bounds to avoid errors
            if (position < 0 || position >= displayedMessages.size()) {
                return;
            }

            Playtelemensagens message = displayedMessages.get(position);
            ((MessageViewHolder) holder).bind(message, position);

            // If we're close to the end of the list, load the next page, posted because the
            // loading row may not be inserted while the list is laid out.
            if (position == displayedMessages.size() - 10 && hasMoreData && !isLoading) {
                holder.itemView.post(this::loadNextPage);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull
            ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.row_msg, parent, false);
            return new MessageViewHolder(view);
        }
    }

    /**
     * The contents are copied into allMessages, so later changes to messages do not reach the
     * adapter. Nothing is shown until the first page arrives after the loading delay.
     */
    public void setAllMessages(List<Playtelemensagens> messages) {
        this.allMessages.clear();
        this.allMessages.addAll(messages);
        this.displayedMessages.clear();
        notifyDataSetChanged();
        this.hasMoreData = true;
        loadNextPage();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    // ViewHolder para os itens normais
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.title);
        }

        // Função para transformar primeira letra de cada palavra em uppercase
        private String capitalizeWords(String input) {
            if (input == null || input.isEmpty()) {
                return input;
            }

            // Dividir a string em palavras
            String[] words = input.split("\\s+");
            StringBuilder result = new StringBuilder();

            // Processar cada palavra
            for (String word : words) {
                if (word.length() > 0) {
                    // Primeira letra em maiúscula + resto em minúscula
                    result.append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1).toLowerCase())
                            .append(" ");
                }
            }

            return result.toString().trim();
        }

        // Extrai um título legível do seu link
        private String extractTitleFromLink(String link) {
            if (link == null || link.isEmpty()) {
                return "Mensagem";
            }

            try {
                // Tenta extrair o nome do arquivo
                String fileName = link.substring(link.lastIndexOf('/') + 1);
                // Decodifica o nome do arquivo
                String decodedName = URLDecoder.decode(fileName, "UTF-8");
                // Remove a extensão e substitui traços/sublinhados por espaços
                String title = decodedName.replaceAll("\\.(mp3|mp4|wmv|wav)$", "")
                        .replaceAll("[-_]", " ");

                // Capitaliza a primeira letra de cada palavra
                return capitalizeWords(title);
            } catch (Exception e) {
                // A malformed percent escape makes decode throw, and the generic title is used
                // instead.
                return "Mensagem";
            }
        }

        /**
         * The position captured at bind time is what the listener receives on click.
         */
        public void bind(Playtelemensagens message, int position) {
            // Use uma função personalizada para obter o título
            String title = extractTitleFromLink(message.getLink());

            // Definir os textos
            titleTextView.setText(title);

            // Adicionar um listener de clique ao item inteiro
            itemView.setOnClickListener(v -> {
                // Clicks made before a listener is set are ignored.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(message, position);
                }
            });
        }


    }

    // ViewHolder para o indicador de carregamento
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
