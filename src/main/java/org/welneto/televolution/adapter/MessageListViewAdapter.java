/*
 * Shows Playtelemensagens entries in a list or grid row layout, with a title derived from each
 * entry's link file name and a genre line and avatar read from saved preferences. The adapter
 * keeps three lists: messageList holds all entries, filteredList holds those matching the last
 * filter call, and displayedList holds the pages loaded so far once pagination is on. getCount,
 * getItem and getView read displayedList when paginated and filteredList otherwise. filter
 * rebuilds filteredList and, when paginated, restarts at the first page, and getView requests the
 * next page as the user nears the end.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.images.ImageLoader;

import org.apache.commons.text.WordUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Playtelemensagens;

public class MessageListViewAdapter extends BaseAdapter {

    /**
     * Number of entries appended per page; hasMorePages and loadNextPage both measure offsets in
     * multiples of it.
     */
    private static final int PAGE_SIZE = 30;

    public interface OnItemClickListener {
        void onItemClick(Playtelemensagens msg, int position);
    }

    /**
     * Matches case-insensitively against each entry's link, not its shown title, and an empty
     * string restores every entry. Runs under the adapter lock so it does not interleave with
     * loadNextPage or the readers.
     */
    public void filter(String text) {
        synchronized (this) {
            String lowerText = text.toLowerCase(Locale.getDefault());
            filteredList.clear();

            if (lowerText.length() == 0) {
                filteredList.addAll(messageList);
            } else {
                for (Playtelemensagens msg : messageList) {
                    if (msg.getLink().toLowerCase(Locale.getDefault()).contains(lowerText)) {
                        filteredList.add(msg);
                    }
                }
            }

            // When paginated, the old pages belong to the previous filter, so the displayed list
            // is emptied and only the first page of the new result is loaded.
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
     * Caches a row's child views in the row's tag so getView looks them up only when a row is
     * first inflated. btnOpen and btnDelete are null-checked before use, since a layout may lack
     * them.
     */
    public static class ViewHolder {
        TextView titleTextView;
        TextView genreTextView;
        CircularNetworkImageView imageView;
        Button btnOpen;
        ImageButton btnDelete;

        private ViewHolder() {}
    }

    private Context context;
    private List<Playtelemensagens> messageList;
    private List<Playtelemensagens> filteredList;
    private List<Playtelemensagens> displayedList;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private String genero;
    private String imagem;

    private boolean isGridView = false;
    private boolean isPaginated = false;
    private int currentPage = 0;
    private boolean isLoadingPage = false;

    public MessageListViewAdapter(Context context, List<Playtelemensagens> messageList) {
        this.context = context;
        // Both lists are copies, so later changes to the caller's list do not reach the adapter.
        this.messageList = new ArrayList<>(messageList);
        this.filteredList = new ArrayList<>(messageList);
        this.displayedList = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);

        // Genre and image come from the preferences file named genero and are read only here, so
        // every row shares them and a later change needs a new adapter.
        SharedPreferences sharedPreferences = context.getSharedPreferences("genero", Context.MODE_PRIVATE);
        genero = sharedPreferences.getString("genero", "Indefinido");
        imagem = sharedPreferences.getString("imagem", null);
    }

    public void setGridView(boolean gridView) {
        isGridView = gridView;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Switches to paged display and loads the first page at once; without this call every filtered
     * entry is shown.
     */
    public void enablePagination() {
        synchronized (this) {
            isPaginated = true;
            currentPage = 0;
            displayedList.clear();
            loadNextPage();
        }
    }

    public boolean hasMorePages() {
        // currentPage counts loaded pages. With 75 filtered entries it returns true after pages
        // one and two (60 < 75) and false after the third (90 >= 75).
        return isPaginated && (currentPage * PAGE_SIZE) < filteredList.size();
    }

    /**
     * Appends filteredList entries from currentPage * PAGE_SIZE for up to PAGE_SIZE more, skipping
     * null entries. The page counter advances only when at least one entry was added, so a span
     * holding only nulls leaves currentPage where it was.
     */
    public void loadNextPage() {
        // isLoadingPage is set for the span of an append and reset in finally, so a call arriving
        // during that span returns without waiting for the lock.
        if (isLoadingPage) {
            return;
        }

        synchronized (this) {
            try {
                if (!isPaginated) {
                    return;
                }

                if (filteredList == null || filteredList.isEmpty()) {
                    return;
                }

                int startIndex = currentPage * PAGE_SIZE;

                if (startIndex >= filteredList.size()) {
                    return;
                }

                isLoadingPage = true;
                // Example: 45 filtered entries with currentPage 1 give startIndex 30 and endIndex
                // min(60, 45) = 45, so 15 entries are appended.
                int endIndex = Math.min(startIndex + PAGE_SIZE, filteredList.size());

                if (startIndex < filteredList.size()) {
                    List<Playtelemensagens> tempList = new ArrayList<>();
                    for (int i = startIndex; i < endIndex && i < filteredList.size(); i++) {
                        try {
                            Playtelemensagens item = filteredList.get(i);
                            if (item != null) {
                                tempList.add(item);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            android.util.Log.e("MessageListViewAdapter", "Erro ao acessar índice " + i + " em loadNextPage", e);
                            break;
                        }
                    }

                    if (!tempList.isEmpty()) {
                        displayedList.addAll(tempList);
                        currentPage++;
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("MessageListViewAdapter", "Erro em loadNextPage", e);
            } finally {
                isLoadingPage = false;
            }
        }
    }

    @Override
    public int getCount() {
        try {
            synchronized (this) {
                // Paginated mode counts only the pages loaded so far.
                List<Playtelemensagens> listToUse = isPaginated ? displayedList : filteredList;
                if (listToUse == null) {
                    return 0;
                }
                return listToUse.size();
            }
        } catch (Exception e) {
            android.util.Log.e("MessageListViewAdapter", "Erro em getCount", e);
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        try {
            synchronized (this) {
                List<Playtelemensagens> listToUse = isPaginated ? displayedList : filteredList;
                if (listToUse == null || position < 0 || position >= listToUse.size()) {
                    return null;
                }
                return listToUse.get(position);
            }
        } catch (Exception e) {
            android.util.Log.e("MessageListViewAdapter", "Erro em getItem posição: " + position, e);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the id for an entry changes when filtering moves it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // The layout is chosen only at inflation; a recycled view keeps the layout it was
            // inflated with, even after setGridView changes the mode.
            int layoutResource = isGridView ? R.layout.row_msg_grid : R.layout.row_msg;
            convertView = inflater.inflate(layoutResource, parent, false);

            holder = new ViewHolder();
            holder.titleTextView = convertView.findViewById(R.id.title);
            holder.genreTextView = convertView.findViewById(R.id.genre);
            holder.imageView = convertView.findViewById(R.id.imageback);
            holder.btnOpen = convertView.findViewById(R.id.btn_open);
            holder.btnDelete = convertView.findViewById(R.id.btn_delete);

            // Esconde o botão de deletar
            if (holder.btnDelete != null) {
                holder.btnDelete.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Playtelemensagens message = null;
        try {
            synchronized (this) {
                List<Playtelemensagens> listToUse = isPaginated ? displayedList : filteredList;
                if (listToUse != null && position >= 0 && position < listToUse.size()) {
                    message = listToUse.get(position);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            android.util.Log.e("MessageListViewAdapter", "IndexOutOfBoundsException em getView posição: " + position, e);
            return convertView;
        }

        // A position outside the current list returns the row unchanged, without new text or
        // listeners.
        if (message == null) {
            return convertView;
        }

        // A row whose name cannot be shown leaves this block, and still gets its click listener.
        row:
        try {
            // Example: a link ending in /Bom_Dia.mp3 decodes to the same name and lowercases to
            // bom_dia.mp3. bbcode then drops mp3 and turns the dot and underscore into spaces,
            // giving bom dia with a trailing space, which capitalize turns into Bom Dia.
            String link = message.getLink();
            String fileName = link.substring(link.lastIndexOf('/') + 1);
            // A malformed percent sequence makes decode throw, which lands in the catch below and
            // shows the fixed fallback texts.
            fileName = URLDecoder.decode(fileName, "UTF-8");

            // Verifica se contém caracteres de substituição (o quadradinho)
            if (containsReplacementCharacter(fileName)) {
                holder.titleTextView.setText("Mensagem");
                holder.genreTextView.setText(genero != null ? genero : "Indefinido");
                break row;
            }

            fileName = fileName.toLowerCase();
            fileName = fileName.replaceFirst("-", "");
            fileName = bbcode(fileName);

            // Verifica novamente após bbcode
            if (containsReplacementCharacter(fileName)) {
                holder.titleTextView.setText("Mensagem");
                holder.genreTextView.setText(genero != null ? genero : "Indefinido");
                break row;
            }

            String title;
            // For a name ending in a hyphen, that hyphen is cut off, and if only hyphens and
            // spaces remain the generic title is used. Otherwise the capitalized name keeps its
            // inner hyphens.
            if (fileName.endsWith("-")) {
                String withoutTrailingHyphen = fileName.substring(0, fileName.length() - 1);
                String withoutSeparators = WordUtils.capitalize(withoutTrailingHyphen, null);
                withoutSeparators = withoutSeparators.replaceAll("-", " ").replaceAll(" ", "");
                if (withoutSeparators.isEmpty()) {
                    title = "Mensagem";
                } else {
                    title = WordUtils.capitalize(withoutTrailingHyphen, null);
                }
            } else {
                String withoutSeparators = WordUtils.capitalize(fileName, null);
                withoutSeparators = withoutSeparators.replaceAll(" ", "");
                // A name that is empty or all spaces after bbcode falls back to the generic title.
                if (withoutSeparators.isEmpty()) {
                    title = "Mensagem";
                } else {
                    title = WordUtils.capitalize(fileName, null);
                }
            }

            // Verifica se o título resultante contém caracteres de substituição
            if (containsReplacementCharacter(title)) {
                holder.titleTextView.setText("Mensagem");
                holder.genreTextView.setText(genero != null ? genero : "Indefinido");
                break row;
            }

            holder.titleTextView.setText(title);

            // The avatar is loaded only when the preference holds an image; otherwise the view
            // keeps what it last showed.
            if (imagem != null) {
                ImageLoader.loadRoundedImage(context, imagem, "", holder.imageView);
            }

            // The genre color is set on every successful bind, so a recycled row does not keep
            // another row's color; the fallback branches above leave the color as it was.
            if (genero != null && genero.contains("Masculina")) {
                holder.genreTextView.setTextColor(context.getResources().getColor(R.color.btmasc));
            } else {
                holder.genreTextView.setTextColor(context.getResources().getColor(R.color.btfemn));
            }

            holder.genreTextView.setText(genero != null ? genero : "Indefinido");

        } catch (Exception e) {
            // Any failure while building the row, such as a null link, shows these fixed texts
            // instead.
            holder.titleTextView.setText("Mensagem");
            holder.genreTextView.setText("Linda mensagem");
            e.printStackTrace();
        }

        final Playtelemensagens finalMessage = message;
        View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The listener re-checks the position against the list in use at tap time, so a
                // tap made after the list shrank below that position is ignored.
                if (itemClickListener != null && finalMessage != null) {
                    List<Playtelemensagens> listToUse = isPaginated ? displayedList : filteredList;
                    if (listToUse != null && position >= 0 && position < listToUse.size()) {
                        itemClickListener.onItemClick(finalMessage, position);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    convertView.setOnClickListener(clickListener);
    if (holder.btnOpen != null) {
        holder.btnOpen.setOnClickListener(clickListener);
    }
    // Carrega a próxima página ao se aproximar do fim da lista exibida
    if (isPaginated && hasMorePages() && position == getCount() - 10 && !isLoadingPage) {
        loadNextPage();
    }

    return convertView;
}

/**
* Limpa o nome do arquivo aplicando substituições por expressão regular.
*/
private static String bbcode(String str) {
    // Keys are regular expressions applied in insertion order, so rules that build on each other,
    // such as "aniv" followed by "aniv ersario", run in the order written. Digits are always
    // removed, and "bom_dia" becomes "bom dia".
    Map<String, String> replacements = new LinkedHashMap<String, String>();
    replacements.put("mp3", "");
    replacements.put("ff", "");
    replacements.put("mm", "");
    replacements.put("wmv", "");
    // Keys go through replaceAll, so dots and parentheses are escaped to match literally; the dot
    // becomes a space.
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
    replacements.put("_", " ");
    replacements.put("%", " ");
    replacements.put("Wmv", " ");
    replacements.put("\\(", "");
    replacements.put("\\)", "");
    replacements.put("-f ", "- F ");
    replacements.put("-m ", "- M ");
    replacements.put("-fem", "");
    replacements.put("- -", "-");
    replacements.put("  ", " ");
    replacements.put("-", " - ");
    replacements.put("anos", "");
    replacements.put("femin", "");
    replacements.put("ina ", " ");
    replacements.put("feminino", " ");
    replacements.put("masc", "");
    replacements.put("ulino", "");
    replacements.put(" S ", "");
    replacements.put("mae", "mãe");
    replacements.put("--", "-");
    replacements.put("maes", "mães");
    replacements.put("aniv", "aniv ");
    replacements.put("artista", "");
    replacements.put("trilha", "");
    replacements.put("aniv ersario", "aniversário ");
    replacements.put("aniv ersário", "aniversário ");

    // Each replacement works on the output of the previous one, so a later pattern can match text
    // that an earlier one produced.
    for (Map.Entry<String, String> entry : replacements.entrySet()) {
        str = str.replaceAll(entry.getKey(), entry.getValue());
    }

    return str;
}

/**
 * Verifica se uma string contém caracteres de substituição Unicode (U+FFFD)
 * que aparecem como quadradinho.
 */
private static boolean containsReplacementCharacter(String str) {
    if (str == null || str.isEmpty()) {
        return false;
    }
    // U+FFFD é o caractere de substituição que aparece como quadradinho
    return str.contains("\uFFFD") || str.chars().anyMatch(c -> c == 0xFFFD);
}
}
