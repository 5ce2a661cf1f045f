/*
 * Shows a list of Movie rows in a RecyclerView, with an optional header view at adapter position 0
 * and a text filter over titles. movieList holds the full set, and filteredList is a separate copy
 * that drives the count, view types and binding. filter rebuilds filteredList from movieList, and
 * updateList replaces both lists. Whenever a header is set, adapter positions are one ahead of
 * filteredList indexes. Each row gets its title in a typeface loaded once and shared statically by
 * every instance, an image loaded through Glide that falls back to DEFAULT_IMAGE, and a click that
 * is forwarded to the registered listener.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Movie;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class CategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full source list, kept by reference; filter reads from it but never changes it.
     */
    private List<Movie> movieList;
    /**
     * List actually displayed; always its own ArrayList, so filter can clear and refill it without
     * touching movieList.
     */
    private List<Movie> filteredList;
    private Context context;
    private OnItemClickListener itemClickListener;
    /**
     * Kept in step with hasHeader by setHeaderView.
     */
    private View headerView;
    private boolean hasHeader = false;

    // Tipos de view
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    // Imagem padrão quando não há imagem disponível
    private static final String DEFAULT_IMAGE = "https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg";

    // Cache da fonte para evitar recarregar múltiplas vezes
    private static Typeface cachedTypeface = null;

    // Interface para o clique
    public interface OnItemClickListener {
        void onItemClick(Movie movie, int position);
    }

    // Construtor
    public CategoryRecyclerAdapter(Context context, List<Movie> movieList) {
        this.context = context;
        this.movieList = movieList;
        // Copied so that clearing it in filter leaves the caller's list intact.
        this.filteredList = new ArrayList<>(movieList);
    }

    // Carregar fonte em cache
    private static Typeface getCachedTypeface(Context context) {
        // Loaded on the first call only; if createFromAsset throws, the field stays null, the next
        // call tries again, and callers keep the default font.
        if (cachedTypeface == null) {
            try {
                cachedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/tele.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedTypeface;
    }

    // Atualizar lista
    public void updateList(List<Movie> newList) {
        this.movieList = newList;
        // Any active filter text is dropped here, so every movie shows until filter is called
        // again.
        filteredList = new ArrayList<>(newList);
        notifyDataSetChanged();
    }

    // Métodos para header
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Passing null removes the header, and item positions shift back by one.
        this.hasHeader = (headerView != null);
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    // Contagem de itens
    @Override
    public int getItemCount() {
        try {
            int count;
            synchronized (this) {
                // A null list counts as zero rows.
                count = filteredList != null ? filteredList.size() : 0;
            }
            count = count >= 0 ? count : 0;
            // The header takes one extra slot, e.g. 5 filtered movies plus a header gives 6.
            return hasHeader ? count + 1 : count;
        } catch (Exception e) {
            return hasHeader ? 1 : 0;
        }
    }

    // Determinar tipo de view
    @Override
    public int getItemViewType(int position) {
        // Negative positions are treated as plain items rather than failing.
        if (position < 0) {
            // Verificar se position é negativo
            return TYPE_ITEM;
        }
        
        try {
            int listSize;
            int headerCount;
            synchronized (this) {
                listSize = filteredList != null ? filteredList.size() : 0;
            }
            headerCount = hasHeader ? 1 : 0;
            
            // Verificar se position está fora do intervalo válido
            if (position >= listSize + headerCount) {
                return TYPE_ITEM;
            }
            
            // Only position 0 with a header set is a header; e.g. with a header, positions 0,1,2
            // give HEADER, ITEM, ITEM.
            return (hasHeader && position == 0) ? TYPE_HEADER : TYPE_ITEM;
        } catch (Exception e) {
            // Em caso de erro, retornar TYPE_ITEM como padrão
            return TYPE_ITEM;
        }
    }

    // Criar ViewHolder
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // A header type can still be requested after the header is removed, so an empty View
            // stands in and a holder is still returned.
            if (headerView == null) {
                View emptyHeader = new View(context);
                return new HeaderViewHolder(emptyHeader);
            }
            // The same headerView instance backs every header holder.
            return new HeaderViewHolder(headerView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.row_categ_optimized, parent, false);
            return new CategoryViewHolder(view);
        }
    }

    // OnBind simplificado com tratamento de erro
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof HeaderViewHolder) {
                // Header não precisa fazer nada
                return;
            }
            
            if (holder instanceof CategoryViewHolder) {
                // Converts the adapter position to a filteredList index, e.g. position 3 with a
                // header reads index 2.
                int adjustedPosition = hasHeader ? position - 1 : position;
                
                Movie movie = null;
                synchronized (this) {
                    // An out-of-range index leaves movie null, so the holder is not bound and
                    // keeps whatever it showed before.
                    if (filteredList != null && adjustedPosition >= 0 && adjustedPosition < filteredList.size()) {
                        movie = filteredList.get(adjustedPosition);
                    }
                }
                
                if (movie != null) {
                    ((CategoryViewHolder) holder).bind(movie, adjustedPosition);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("CategoryRecyclerAdapter", "IndexOutOfBoundsException em onBindViewHolder posição: " + position, e);
        } catch (Exception e) {
            Log.e("CategoryRecyclerAdapter", "Erro em onBindViewHolder posição: " + position, e);
        }
    }

    // HeaderViewHolder simples
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    // ViewHolder otimizado
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private View itemView;

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Cache das views
            imageView = itemView.findViewById(R.id.thumb);
            titleTextView = itemView.findViewById(R.id.title);

            // Aplicar fonte em cache
            Typeface typeface = getCachedTypeface(context);
            if (typeface != null) {
                titleTextView.setTypeface(typeface);
            }
        }

        public void bind(final Movie movie, final int position) {
            if (movie == null) {
                return;
            }
            // Definir título
            titleTextView.setText(movie.getTitle());

            // Carregar imagem com tratamento de erro
            // Aplicar substituição na URL da imagem, se necessário
            String imagemUrl = movie.getImagem();
            // Replaces every occurrence of the first host name with the second before loading.
            if (imagemUrl != null) {
                try {
                    if (imagemUrl.contains("legacy.example")) {
                        imagemUrl = imagemUrl.replaceAll("legacy\\.example", "cdn.example");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // One cross-fade factory with cross-fade enabled is reused by every load branch below.
            DrawableCrossFadeFactory.Builder optionsBuilder = new DrawableCrossFadeFactory.Builder();
            optionsBuilder.setCrossFadeEnabled(true);
            DrawableCrossFadeFactory options = optionsBuilder.build();
            
            // A null or empty URL loads DEFAULT_IMAGE instead.
            if (imagemUrl == null || imagemUrl.length() <= 0) {
                try {
                    Glide.with(context)
                       .load(DEFAULT_IMAGE)
                       .transition(DrawableTransitionOptions.withCrossFade(options))
                       .diskCacheStrategy(DiskCacheStrategy.ALL)
                       .centerCrop()
                       .into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A URL made only of whitespace becomes empty after trim and also falls back to
                // DEFAULT_IMAGE.
                String imageUrlFinal = imagemUrl.trim();
                if (imageUrlFinal.isEmpty()) {
                    Glide.with(context)
                       .load(DEFAULT_IMAGE)
                       .transition(DrawableTransitionOptions.withCrossFade(options))
                       .diskCacheStrategy(DiskCacheStrategy.ALL)
                       .centerCrop()
                       .into(imageView);
                } else {
                    try {
                        // thumbnail(0.3f) shows a copy at 30% size first; the error request loads
                        // DEFAULT_IMAGE if the main URL fails.
                        Glide.with(context)
                           .load(imageUrlFinal)
                           .transition(DrawableTransitionOptions.withCrossFade(options))
                           .diskCacheStrategy(DiskCacheStrategy.ALL)
                           .centerCrop()
                           .thumbnail(0.3f)
                           .error(Glide.with(context).load(DEFAULT_IMAGE).transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                           .into(imageView);
                    } catch (Exception e) {
                        // If building the request throws, DEFAULT_IMAGE is loaded instead.
                        e.printStackTrace();
                        Glide.with(context)
                           .load(DEFAULT_IMAGE)
                           .transition(DrawableTransitionOptions.withCrossFade(options))
                           .diskCacheStrategy(DiskCacheStrategy.ALL)
                           .centerCrop()
                           .into(imageView);
                    }
                }
            }

            // Registrar clique
            itemView.setOnClickListener(v -> {
                // The listener is read at click time, so one set after binding still applies;
                // position is the filteredList index, not the adapter position.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(movie, position);
                }
            });
        }
    }

    // Filtro de busca
    public void filter(String text) {
        // Matching ignores case using the default locale; e.g. "mat" keeps a title such as "The
        // Matrix".
        String filterPattern = text.toLowerCase(Locale.getDefault());
        // filteredList is rebuilt in place, so getMovieList callers see the new contents.
        filteredList.clear();
        // Empty text restores the full movieList.
        if (filterPattern.length() == 0) {
            filteredList.addAll(movieList);
        } else {
            for (Movie movie : movieList) {
                if (movie.getTitle().toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                    filteredList.add(movie);
                }
            }
        }
        // The whole list is refreshed, since rows may appear or vanish anywhere.
        notifyDataSetChanged();
    }

    // Acesso à lista
    public List<Movie> getMovieList() {
        // Returns the displayed, filtered list itself; movieList is returned only when
        // filteredList is null.
        return filteredList != null ? filteredList : movieList;
    }

    // Definir listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
