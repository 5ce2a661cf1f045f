/*
 * Lists message entries in a RecyclerView, either all at once or in pages of 30. Each row gets a
 * title built from the entry's link, plus a gender label and an image taken from shared
 * preferences. Three lists are shared: messageList is the source, filter and updateList rebuild
 * filteredList from it, and when pagination is on, loadNextPage copies consecutive slices of
 * filteredList into displayedList. The count, view-type, id and bind methods all read
 * displayedList when paginated and filteredList otherwise, through calculateItemCounts. Each bind
 * URL-decodes the link's last path segment, runs the bbcode replacements and capitalizes the
 * words, and falls back to a fixed title on replacement characters or errors.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.text.WordUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Playtelemensagens;

import app.images.ImageLoader;

/**
 * The methods that read or change the lists lock on the adapter instance, so a filter, list update
 * or page load cannot interleave with a count or bind. The lock is reentrant, which lets
 * loadNextPage call calculateItemCounts while it already holds it.
 */
public class MessageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source list as handed in: the constructor and updateList keep the caller's reference, not a
     * copy, and filter only reads it.
     */
    private List<Playtelemensagens> messageList;
    /**
     * Working copy that filter clears and refills. In unpaginated mode it is exactly what the rows
     * show.
     */
    private List<Playtelemensagens> filteredList;
    private Context context;
    /**
     * Read once from preferences in the constructor and shared by every row, so a later preference
     * change is not seen by this adapter.
     */
    private String genero, imagem;
    private boolean isGridView = false;
    private OnItemClickListener itemClickListener;

    
    private static final int VIEW_TYPE_LIST = 0;
    private static final int VIEW_TYPE_GRID = 1;
    
    // Paginação
    private boolean isPaginated = false;
    /**
     * Number of pages already copied into displayedList. The next page starts at index currentPage
     * * PAGE_SIZE in filteredList.
     */
    private int currentPage = 0;
    private static final int PAGE_SIZE = 30;
    /**
     * Set while loadNextPage copies a page, so a call arriving during that copy returns at once.
     * It is cleared in the finally block on every exit.
     */
    private boolean isLoadingPage = false;
    /**
     * Page-by-page prefix of filteredList. It is read for display only after enablePagination, and
     * isPaginated is never set back to false.
     */
    private List<Playtelemensagens> displayedList;

    public MessageRecyclerAdapter(Context context, List<Playtelemensagens> messageList) {
        this.context = context;
        this.messageList = messageList;
        this.filteredList = new ArrayList<>(messageList);
        this.displayedList = new ArrayList<>();

        // Recupera dados do usuário
        SharedPreferences prefs = context.getSharedPreferences("genero", Context.MODE_PRIVATE);
        // Defaults to "Indefinido" when nothing was stored, which bind then shows with the
        // non-masculine colour.
        genero = prefs.getString("genero", "Indefinido");
        // Null means rows get no image loaded.
        imagem = prefs.getString("imagem", null);
        
        // Stable ids come from getItemId, which returns the row position, so an id follows the
        // slot rather than the message.
        setHasStableIds(true);
    }

    /**
     * Returns {messages, native ads, total}. Ads are counted as zero here, so the first and last
     * values match; a null or empty list gives {0, 0, 0}.
     */
    private int[] calculateItemCounts() {
        synchronized (this) {
        List<Playtelemensagens> targetList = isPaginated ? displayedList : filteredList;
        if (targetList == null || targetList.isEmpty()) {
            return new int[]{0, 0, 0};
        }
        
        int messageCount = targetList.size();
        int nativeAdCount = 0;
        int totalCount = messageCount; // Sem anúncios
        
        return new int[]{messageCount, nativeAdCount, totalCount};
        }
    }
    
    private boolean shouldShowNativeAd(int position) {
        // Anúncios nativos desabilitados
        return false;
    }
    
    /**
     * Maps an adapter position to an index in the shown list. With no ad rows in between this is
     * the identity, and a negative position is clamped to 0.
     */
    private int getMessagePosition(int adapterPosition) {
        // Sem anúncios nativos - posição do adapter é a posição da mensagem
        // Garantir que nunca retorne um valor negativo
        if (adapterPosition < 0) {
            return 0;
        }
        return adapterPosition;
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types use MessageViewHolder; only the inflated layout differs.
        int layoutId = viewType == VIEW_TYPE_GRID ? R.layout.row_msg_grid : R.layout.row_msg;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Every branch returns the same value, the type picked by isGridView, so the bounds checks
     * here only decide whether a warning is logged.
     */
    @Override
    public int getItemViewType(int position) {
        synchronized (this) {
        // Validar posição antes de qualquer operação
        if (position < 0) {
            return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
        }
        
        try {
                int totalCount = calculateItemCounts()[2];
            if (position >= totalCount) {
                    Log.w("MessageRecyclerAdapter", 
                        "getItemViewType: posição " + position + " >= totalCount " + totalCount);
                return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
            }
            
            // Sem anúncios nativos no RecyclerView, sempre retornar o tipo de mensagem
        return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
        } catch (Exception e) {
            Log.e("MessageRecyclerAdapter", "Erro em getItemViewType posição: " + position, e);
        return isGridView ? VIEW_TYPE_GRID : VIEW_TYPE_LIST;
        }
        }
    }
    
    /**
     * A row's id is its position: the third row always has id 2, whatever message it shows.
     */
    @Override
    public long getItemId(int position) {
        synchronized (this) {
        // Validar posição antes de qualquer operação
        if (position < 0) {
            // NO_ID is used for any position outside the shown list.
            return RecyclerView.NO_ID;
        }
        
        try {
                int totalCount = calculateItemCounts()[2];
            if (position >= totalCount) {
                return RecyclerView.NO_ID;
            }
            
            // Para anúncios nativos, retornar um ID único baseado na posição
            if (shouldShowNativeAd(position)) {
                return -(position + 1); // IDs negativos únicos para anúncios
            }
            
            // Para mensagens, retornar o ID baseado na posição da mensagem
            int messagePosition = getMessagePosition(position);
            return messagePosition;
        } catch (Exception e) {
            Log.e("MessageRecyclerAdapter", "Erro em getItemId posição: " + position, e);
            return RecyclerView.NO_ID;
        }
        }
    }

    /**
     * Looks up the message in the same list that calculateItemCounts measured and binds it.
     * Out-of-range positions, null messages and exceptions leave the holder's views as they were,
     * logging only range problems and exceptions.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        synchronized (this) {
        // Validar posição antes de qualquer operação
        if (position < 0) {
            return;
        }
        
        try {
                int[] counts = calculateItemCounts();
                int messageCount = counts[0];
                int totalCount = counts[2];
            if (position >= totalCount) {
                    Log.w("MessageRecyclerAdapter", 
                        "onBindViewHolder: posição " + position + " >= totalCount " + totalCount);
                return;
            }
            
            if (holder instanceof MessageViewHolder) {
                int messagePosition = getMessagePosition(position);
                
                // Verificar se messagePosition é válido antes de acessar a lista
                if (messagePosition < 0 || messagePosition >= messageCount) {
                        Log.w("MessageRecyclerAdapter", 
                            "messagePosition inválido: " + messagePosition + " para posição: " + position + " (messageCount: " + messageCount + ")");
                    return;
                }
                
                // Acessar lista de forma segura
                List<Playtelemensagens> targetList = isPaginated ? displayedList : filteredList;
                if (targetList != null && messagePosition < targetList.size()) {
                        Playtelemensagens playmsg = targetList.get(messagePosition);
                    if (playmsg != null) {
                        ((MessageViewHolder) holder).bind(playmsg, messagePosition);
                    }
                } else {
                        Log.w("MessageRecyclerAdapter", 
                            "Lista nula ou índice inválido: " + messagePosition);
                }
            }
        } catch (IndexOutOfBoundsException e) {
                Log.e("MessageRecyclerAdapter", "IndexOutOfBoundsException em onBindViewHolder posição: " + position, e);
        } catch (Exception e) {
                Log.e("MessageRecyclerAdapter", "Erro em onBindViewHolder posição: " + position, e);
            }
        }
    }

    /**
     * Total rows equal the size of displayedList when paginated, otherwise of filteredList. Any
     * exception reports 0 rows.
     */
    @Override
    public int getItemCount() {
        try {
            synchronized (this) {
                return calculateItemCounts()[2];
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerAdapter", "Erro em getItemCount", e);
            return 0;
        }
    }

    public void destroyNativeAds() {
        // Anúncios nativos desabilitados
    }

    /**
     *  Filtra a lista de mensagens com base no texto de busca informado.
     */
    public void filter(String query) {
        // The query must not be null. Matching is a case-insensitive substring test on each
        // message's link only, in the default locale; for example "bom" keeps a link ending in
        // "Bom_Dia.mp3". An empty query copies every message back.
        synchronized (this) {
        query = query.toLowerCase(Locale.getDefault());
        filteredList.clear();
        if (query.length() == 0) {
            filteredList.addAll(messageList);
        } else {
            for (Playtelemensagens msg : messageList) {
                if (msg.getLink().toLowerCase(Locale.getDefault()).contains(query)) {
                    filteredList.add(msg);
                }
            }
        }
        
        // Se paginado, resetar paginação e recarregar
        if (isPaginated) {
            // In paginated mode the result is shown again from its first page: the cleared list is
            // reported first, then loadNextPage inserts up to 30 rows from position 0.
            currentPage = 0;
            displayedList.clear();
            notifyDataSetChanged();
            loadNextPage();
        } else {
        notifyDataSetChanged();
    }
        }
    }

    /**
     * Atualiza toda a lista de mensagens.
     */
    public void updateList(List<Playtelemensagens> newList) {
        synchronized (this) {
        // Any earlier filter is dropped, because filteredList becomes a full copy of the new list.
        messageList = newList;
        filteredList = new ArrayList<>(messageList);
            
            // Se paginado, resetar paginação
            if (isPaginated) {
                currentPage = 0;
                displayedList.clear();
                notifyDataSetChanged();
                loadNextPage();
            } else {
        notifyDataSetChanged();
    }
        }
    }

    /**
     * Define se a visualização deve ser grid ou lista.
     */
    public void setGridView(boolean gridView) {
        // Only stores the flag and notifies nothing; the new type applies the next time
        // getItemViewType is asked.
        isGridView = gridView;
    }
    
    /**
     * Habilita paginação
     */
    public void enablePagination() {
        synchronized (this) {
        // Turns paging on for good. The list is reset so that the first loadNextPage inserts rows
        // 0 to 29.
        isPaginated = true;
        currentPage = 0;
        displayedList.clear();
        notifyDataSetChanged();
        loadNextPage();
        }
    }
    
    /**
     * Carrega a próxima página de mensagens
     */
    public void loadNextPage() {
        // Evitar múltiplas chamadas simultâneas
        if (isLoadingPage) {
            return;
        }
        
        // The flag is read before the lock is taken. Java locks are reentrant, so calls from
        // filter, updateList and enablePagination, which already hold the lock, still get in.
        synchronized (this) {
        try {
            if (!isPaginated || filteredList == null || filteredList.isEmpty()) {
                isLoadingPage = false;
                return;
            }
            
            // Example with 75 filtered messages: pages 0, 1 and 2 copy indices 0 to 29, 30 to 59
            // and 60 to 74. On the fourth call startIndex is 90, past the end, so nothing changes.
            int startIndex = currentPage * PAGE_SIZE;
            
            if (startIndex >= filteredList.size()) {
                isLoadingPage = false;
                return;
            }
            
            isLoadingPage = true;
            
            int endIndex = Math.min(startIndex + PAGE_SIZE, filteredList.size());
            
            // Carregar página de forma segura
            if (startIndex < filteredList.size()) {
                List<Playtelemensagens> pageItems = new ArrayList<>();
                for (int i = startIndex; i < endIndex && i < filteredList.size(); i++) {
                    try {
                        Playtelemensagens item = filteredList.get(i);
                        // Null entries are skipped, so displayedList can be shorter than
                        // currentPage * PAGE_SIZE while the next page still starts at the same
                        // filteredList index.
                        if (item != null) {
                            pageItems.add(item);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("MessageRecyclerAdapter", "Erro ao acessar índice " + i + " em loadNextPage", e);
                        break;
                    }
                }
                
                if (!pageItems.isEmpty()) {
                    int previousCount = displayedList.size();
                    
                    // Calcular contagens antes de atualizar
                    int[] oldCounts = calculateItemCounts();
                    
                    displayedList.addAll(pageItems);
                    currentPage++;
                    
                    // Notificar apenas os itens inseridos
                    int[] newCounts = calculateItemCounts();
                    // Counts are taken before and after the add, so the insert notification covers
                    // exactly the new rows, starting at the old end of displayedList.
                    int itemsAdded = newCounts[2] - oldCounts[2];
                    if (itemsAdded > 0) {
                        notifyItemRangeInserted(previousCount, itemsAdded);
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MessageRecyclerAdapter", "Erro em loadNextPage", e);
        } finally {
            isLoadingPage = false;
        }
        }
    }
    
    /**
     * Verifica se há mais páginas para carregar
     */
    public boolean hasMorePages() {
        // True while filteredList reaches past the pages already copied. With 75 messages it is
        // true after two pages (60 < 75) and false after three (90); it is always false when
        // unpaginated.
        return isPaginated && (currentPage * PAGE_SIZE) < filteredList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Receives the message and the position it was bound at.
     */
    public interface OnItemClickListener {
        void onItemClick(Playtelemensagens playmsg, int position);
    }

    /**
     *  ViewHolder interno de cada item da RecyclerView.
     *  Carrega o título, gênero, botão de ação e imagem (se houver).
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView, genreTextView;
        private CircularNetworkImageView imageView;
        private Button btnOpen;
        private ImageButton btnDelete;
        private View itemView;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleTextView = itemView.findViewById(R.id.title);
            genreTextView = itemView.findViewById(R.id.genre);
            imageView     = itemView.findViewById(R.id.imageback);
            btnOpen       = itemView.findViewById(R.id.btn_open);
            btnDelete     = itemView.findViewById(R.id.btn_delete);
            
            // Esconder botão de deletar se existir
            if (btnDelete != null) {
                // Layouts without a delete button are accepted; when the button is present, it is
                // always hidden.
                btnDelete.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the title from the link's last path segment. Example: a link ending in
         * "01-Bom_Dia.mp3" decodes unchanged and becomes "01bom_dia.mp3" after lowercasing and
         * removing the first hyphen. bbcode then drops "mp3" and the digits and turns "." and "_"
         * into spaces, giving "bom dia ", and capitalizing gives "Bom Dia ".
         */
        public void bind(Playtelemensagens playmsg, int position) {
            // Validação de segurança
            if (playmsg == null) {
                return;
            }
            
            // Garantir que o item esteja visível
            if (itemView.getVisibility() != View.VISIBLE) {
                itemView.setVisibility(View.VISIBLE);
            }
            
            try {
                String link = playmsg.getLink();
                String encodedName = link.substring(link.lastIndexOf('/') + 1);
                // Percent escapes are decoded as UTF-8 and '+' becomes a space. A malformed escape
                // throws and lands in the catch fallback.
                String decodedName = URLDecoder.decode(encodedName, "UTF-8");

                // Verificar se a string decodificada contém caracteres de substituição (QUADRADO)
                if (containsReplacementCharacter(decodedName)) {
                    // These early returns leave bind before the image, the gender colour and the
                    // click listeners below are set, so the row keeps whatever an earlier binding
                    // gave them.
                    titleTextView.setText("Mensagem");
                    genreTextView.setText(genero != null ? genero : "Indefinido");
                    return;
                }

                String cleanedName = decodedName.toLowerCase().replaceFirst("-", "");
                String finalTitle;

                String processedText = bbcode(cleanedName);
                
                // Verificar novamente após processamento BBCode
                if (containsReplacementCharacter(processedText)) {
                    titleTextView.setText("Mensagem");
                    genreTextView.setText(genero != null ? genero : "Indefinido");
                    return;
                }

                // A trailing hyphen is cut off before capitalizing. In both branches, a title that
                // would be blank once spaces (and, here, hyphens) are removed becomes "Mensagem".
                if (processedText.endsWith("-")) {
                    String withoutTrailingHyphen = processedText.substring(0, processedText.length() - 1);
                    if (!WordUtils.capitalize(withoutTrailingHyphen, null).replaceAll("-", " ").replaceAll(" ", "").isEmpty()) {
                        finalTitle = WordUtils.capitalize(withoutTrailingHyphen, null);
                    } else {
                        finalTitle = "Mensagem";
                    }
                } else {
                    if (!WordUtils.capitalize(processedText, null).replaceAll(" ", "").isEmpty()) {
                        finalTitle = WordUtils.capitalize(processedText, null);
                    } else {
                        finalTitle = "Mensagem";
                    }
                }

                // Verificar se o título final é válido (não contém quadrados)
                if (containsReplacementCharacter(finalTitle)) {
                    titleTextView.setText("Mensagem");
                    genreTextView.setText(genero != null ? genero : "Indefinido");
                    return;
                }

                titleTextView.setText(finalTitle);

                // With no stored image, the image view is left as it was.
                if (imagem != null) {
                    ImageLoader.loadRoundedImage(context, imagem, "", imageView);
                }

                // Ajusta a cor do gênero conforme o valor do pref
                if (genero != null && genero.contains("Masculina")) {
                    genreTextView.setTextColor(context.getResources().getColor(R.color.btmasc));
                } else {
                    genreTextView.setTextColor(context.getResources().getColor(R.color.btfemn));
                }

                genreTextView.setText(genero != null ? genero : "Indefinido");

            } catch (Exception e) {
                // Fallback em caso de erro
                titleTextView.setText("Mensagem");
                // Any exception, such as a null link or a bad percent escape, ends here. Unlike
                // the early returns, execution then continues, so the click listeners are still
                // attached.
                genreTextView.setText("Linda mensagem");
                e.printStackTrace();
            }

            // Clique no item ou no botão "Abrir"
            View.OnClickListener clickListener = v -> {
                // Reports the position captured at bind time. It is checked against the current
                // size of the shown list only at click time, so a click is dropped if the list has
                // since shrunk to that position or below.
                try {
                    if (itemClickListener != null && playmsg != null) {
                        List<Playtelemensagens> targetList = isPaginated ? displayedList : filteredList;
                        if (targetList != null && position >= 0 && position < targetList.size()) {
                itemClickListener.onItemClick(playmsg, position);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            itemView.setOnClickListener(clickListener);
            if (btnOpen != null) { btnOpen.setOnClickListener(clickListener); }
        }
    }

    /**
     *  Aplica substituições de texto (estilo "BBCode") para "limpar" o título antes de exibir.
     */
    private static String bbcode(String s) {
        // Keys are regular expressions, which is why '.', '(' and ')' are escaped. They apply in
        // insertion order, so overlapping entries such as "aniv" and "aniv ersario", or "-" and
        // "--", run in the order written.
        Map<String, String> replacements = new LinkedHashMap<>();
        
        replacements.put("mp3", "");
        replacements.put("ff", "");
        replacements.put("mm", "");
        replacements.put("wmv", "");
        replacements.put("\\.", " ");
        replacements.put("1", "");
        replacements.put("2", "");
        replacements.put("3", "");
        replacements.put("4", "");
        replacements.put("5", "");
        replacements.put("6", "");
        replacements.put("7", "");
        replacements.put("8", "");
        replacements.put("9", "");
        replacements.put("0", "");
        replacements.put("Mp", " ");
        replacements.put("&", "");
        replacements.put("_",    " ");
        replacements.put("%",    " ");
        replacements.put("Wmv", " ");
        replacements.put("\\(",        "");
        replacements.put("\\)",        "");
        replacements.put("-f ",  "- F ");
        replacements.put("-m ",  "- M ");
        replacements.put("-fem", "");
        replacements.put("- -", "-");
        replacements.put("  ",   " ");
        replacements.put("-", " - ");
        replacements.put("anos",   "");
        replacements.put("femin", "");
        replacements.put("ina ", " ");
        replacements.put("feminino", " ");
        replacements.put("masc", "");
        replacements.put("ulino", "");
        replacements.put(" S ", "");
        replacements.put("mae",  "mãe");
        replacements.put("--",   "-");
        replacements.put("maes",  "mães");
        // Example of overlapping entries: "aniversario" first becomes "aniv ersario" through this
        // entry, then "aniversário " through the later "aniv ersario" entry.
        replacements.put("aniv",  "aniv ");
        replacements.put("artista",   "");
        replacements.put("trilha",   "");
        replacements.put("aniv ersario",  "aniversário ");
        replacements.put("aniv ersário",  "aniversário ");

        // Each key is applied with String.replaceAll to the result of the previous one, so an
        // earlier replacement can create or remove matches for later keys.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            s = s.replaceAll(entry.getKey(), entry.getValue());
        }

        return s;
    }

    /**
     * Método utilitário para verificar se uma string contém caracteres de substituição (QUADRADO)
     * que indicam problemas de codificação de caracteres.
     * 
     * @param text A string a ser verificada
     * @return true se a string contém caracteres de substituição, false caso contrário
     */
    private static boolean containsReplacementCharacter(String text) {
        // Null and empty strings count as having no replacement character.
        if (text == null || text.isEmpty()) {
            return false;
        }
        
        // U+FFFD é o caractere de substituição Unicode (REPLACEMENT CHARACTER)
        if (text.contains("\uFFFD")) {
            return true;
        }
        
        // Verificar caractere a caractere
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFFFD') {
                return true;
            }
        }
        
        return false;
    }
}
