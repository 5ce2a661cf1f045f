/*
 * Binds a list of Movie entries to RecyclerView rows that each show a title, a genre line and a
 * thumbnail, and send the user to an app store page when the row or its button is tapped.
 * onCreateViewHolder inflates a row, and AppViewHolder looks up its views once. onBindViewHolder
 * then fills those views from the entry at that position and wires both click targets to openApp.
 * Images load through Glide with a cross-fade.
 */
package org.welneto.televolution.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

import org.welneto.televolution.R;
import org.welneto.televolution.model.Movie;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ListAdapterMaisApps extends RecyclerView.Adapter<ListAdapterMaisApps.AppViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so the count and rows follow the caller's list; changes to it
     * need a notify call before they show.
     */
    private List<Movie> movieItems;

    public ListAdapterMaisApps(Context context, List<Movie> movieItems) {
        this.context = context;
        this.movieItems = movieItems;
    }

    @Override
    public int getItemCount() {
        return movieItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        Movie movie = movieItems.get(position);

        holder.title.setText(movie.getTitle());
        holder.subt.setText(movie.getGenero());

        // A new cross-fade factory is built on every bind; enabling cross-fade lets the previous
        // drawable fade out while the new one fades in.
        DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();
        builder.setCrossFadeEnabled(true);
        DrawableCrossFadeFactory options = builder.build();

        String imageUrl = movie.getImagem();
        // A null or blank URL skips the image load and clears the thumbnail. The URL is trimmed
        // before loading, so surrounding spaces do not reach the loader.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            Glide.with(context)
               .load(imageUrl.trim())
               .transition(DrawableTransitionOptions.withCrossFade(options))
               .diskCacheStrategy(DiskCacheStrategy.ALL)
               .centerCrop()
               .into(holder.thumbNail);
        } else {
            // Clearing matters for recycled rows: without it, a holder reused from another
            // position could keep showing that entry's image.
            Glide.with(context).clear(holder.thumbNail);
        }

        // Both the whole row and the install button lead to the same action for this entry.
        holder.itemView.setOnClickListener(v -> openApp(movie));
        holder.btnInstall.setOnClickListener(v -> openApp(movie));
    }

    @Override
    @NonNull
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_row_mais_apps, parent, false);
        return new AppViewHolder(view);
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbNail;
        TextView title, subt;
        MaterialButton btnInstall;

        public AppViewHolder(@NonNull View view) {
            super(view);

            thumbNail = view.findViewById(R.id.thumbs);
            title = view.findViewById(R.id.titulos);
            subt = view.findViewById(R.id.subt);
            btnInstall = view.findViewById(R.id.btn_install);
        }

    }

    /**
     * Does nothing when the entry has no link. Otherwise it shows a toast, then asks for a market:
     * URI with the link as the package id. If starting that activity throws, the same id is opened
     * as an https store page instead, and an exception there is not caught.
     */
    private void openApp(Movie app) {

        String link = app.getLink1();
        if (link != null && !link.isEmpty()) {
            Toast.makeText(context, "Instale o App " + app.getTitle(), Toast.LENGTH_LONG).show();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + link));
                context.startActivity(intent);
            } catch (Exception e) {
                // A forma acima não “abre” se o celular não tiver a loja play instalada
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + link));
                context.startActivity(intent);
            }
        }
    }
}
