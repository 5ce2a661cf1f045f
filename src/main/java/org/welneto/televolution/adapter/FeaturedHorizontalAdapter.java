/*
 * Shows a horizontal row of featured Movie items in a RecyclerView, binding the caller's list
 * directly, with no copy, filter or header. Each holder applies a typeface loaded from assets when
 * it is created. Each bind sets the title, loads the image through Glide with fallbacks to
 * DEFAULT_IMAGE, and forwards clicks to the registered listener.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Movie;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class FeaturedHorizontalAdapter extends RecyclerView.Adapter<FeaturedHorizontalAdapter.FeaturedViewHolder> {
    /**
     * Caller's list kept by reference; later changes to it show only after the caller triggers a
     * notify.
     */
    private List<Movie> movieList;
    private Context context;
    private OnItemClickListener itemClickListener;
    
    // Imagem padrão quando não há imagem disponível
    private static final String DEFAULT_IMAGE = "https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg";
    
    // Interface para o clique
    public interface OnItemClickListener {
        void onItemClick(Movie movie, int position);
    }
    
    // Construtor
    public FeaturedHorizontalAdapter(Context context, List<Movie> movieList) {
        this.context = context;
        this.movieList = movieList;
    }
    
    @NonNull
    @Override
    public FeaturedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_categ_featured, parent, false);
        return new FeaturedViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FeaturedViewHolder holder, int position) {
        try {
            // Out-of-range positions and null movies leave the holder unbound.
            if (movieList != null && position >= 0 && position < movieList.size()) {
                Movie movie = movieList.get(position);
                if (movie != null) {
                    holder.bind(movie, position);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return movieList != null ? movieList.size() : 0;
    }
    
    // Definir listener de clique
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    // ViewHolder
    public class FeaturedViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private View itemView;
        
        public FeaturedViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.thumb);
            titleTextView = itemView.findViewById(R.id.title);
            
            // Definir fonte tele
            try {
                // The font file is loaded again for every new holder; on failure the title keeps
                // the layout's font.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/tele.ttf");
                titleTextView.setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void bind(final Movie movie, final int position) {
            if (movie == null) {
                return;
            }
            
            titleTextView.setText(movie.getTitle());
            
            // Carregar imagem com tratamento de erro
            // Aplicar substituição na URL da imagem, se necessário
            String imagemUrl = movie.getImagem();
            // Replaces every occurrence of the first host name with the second before loading.
            if (imagemUrl != null && imagemUrl.contains("legacy.example")) {
                try {
                    imagemUrl = imagemUrl.replaceAll("legacy\\.example", "cdn.example");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // One cross-fade factory with cross-fade enabled is reused by every load branch below.
            DrawableCrossFadeFactory.Builder optionsBuilder = new DrawableCrossFadeFactory.Builder();
            optionsBuilder.setCrossFadeEnabled(true);
            DrawableCrossFadeFactory options = optionsBuilder.build();
            
            // A null or empty URL loads DEFAULT_IMAGE.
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
                // A URL made only of whitespace becomes empty after trim and also loads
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
                // The listener is read at click time, and position is the adapter position the
                // holder was bound at.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(movie, position);
                }
            });
        }
    }
}
