/*
 * Binds list rows to small text files stored in the app cache, one file per entry of the name
 * array, in a folder chosen from the hosting activity's simple class name. For each row, getView
 * reads up to the first four lines of that file. It shows line one as the title and line two as a
 * genre label, which is hidden when blank. Line three is taken as an image URL and loaded through
 * Glide into the row's circular image. The Glide target is kept in that image view's tag, so a
 * recycled row can cancel its previous load before binding a new item.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welneto.televolution.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Adapter_fav extends BaseAdapter {

    /**
     * Used both as the Glide request scope and to reach the cache directory.
     */
    private Activity activity;
    /**
     * The inflater of the activity that created this adapter.
     */
    private LayoutInflater inflater = null;
    /**
     * File names, one per row; getCount is this array's length, and a name is also the fallback
     * title when its file cannot be read.
     */
    private String[] nome;
    /**
     * Ends with a slash, so a file name is appended directly to build the full path.
     */
    private String basePath;


    public Adapter_fav(Activity activity, String[] nome) {
        this.activity = activity;
        this.nome = nome;
        // Choose base path based on the activity that created this adapter.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The simple class name is compared against literals, so any other activity, including a
        // subclass of either one, falls to the Fav folder.
        String cname = activity.getClass().getSimpleName();
        if (cname.equals("Favoritos")) {
            basePath = activity.getCacheDir().getPath() + "/Telemensagens/Fav/";
        } else if (cname.equals("Enviados")) {
            basePath = activity.getCacheDir().getPath() + "/Telemensagens/Send/";
        } else {
            // fallback
            basePath = activity.getCacheDir().getPath() + "/Telemensagens/Fav/";
        }
    }

    // Reads up to 4 lines (titulo, genero, imagem, ...), padded with empty strings
    private String[] readFileData(int index) {
        // Returns null for an out-of-range index or a missing file; getView then keeps the bare
        // file name as the title.
        if (index < 0 || index >= nome.length) return null;
        String filename = nome[index];
        String path = basePath + filename;
        File f = new File(path);
        if (!f.exists()) return null;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            List<String> lines = new ArrayList<>();
            String line;
            // readLine runs before the size test, so once four lines are held a fifth is read and
            // dropped; a 6-line file yields its first 4 lines, and a 2-line file yields 2 lines
            // plus two empty strings.
            while ((line = br.readLine()) != null && lines.size() < 4) {
                lines.add(line);
            }
            // ensure at least 4 entries
            while (lines.size() < 4) lines.add("");
            // A non-null result always has exactly four entries, which satisfies the length check
            // in getView.
            return lines.toArray(new String[0]);
        } catch (IOException e) {
            // Read errors are only logged, and the row falls back to its file name.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount() {
        // Counts every name, including names whose file is missing.
        return nome.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the boxed position, not the file contents.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent) {
        ViewHolder holder;
        View v = vi;
        if (vi == null) {
            v = inflater.inflate(R.layout.row_msg, null);

            holder = new ViewHolder();
            holder.image = v.findViewById(R.id.imageback);
            holder.text = v.findViewById(R.id.title);
            holder.genre = v.findViewById(R.id.genre);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Read stored file contents and bind to views
        if (position >= 0 && position < nome.length) {
            String[] fileData = readFileData(position);
            // Default title
            String title = nome[position];
            String genero = "";
            String imagemUrl = "";
            // The fourth line is read but never shown.
            if (fileData != null && fileData.length >= 4) {
                title = fileData[0];
                genero = fileData[1];
                imagemUrl = fileData[2];
            }

            holder.text.setText(title);
            if (holder.genre != null) {
                if (genero != null && !genero.isEmpty()) {
                    holder.genre.setText(genero);
                    holder.genre.setVisibility(View.VISIBLE);
                } else {
                    holder.genre.setVisibility(View.GONE);
                }
            }

            // Load background image if present
            final CircularNetworkImageView imageView = holder.image;
            // A recycled row drops the load it started for its previous item.
            Glide.with(activity).clear((Target<?>) imageView.getTag());
            if (imagemUrl != null && !imagemUrl.trim().isEmpty()) {
                String safeImg = imagemUrl;
                try {
                    // The dot is escaped so it matches only a literal period; the contains test
                    // skips the regex when the host is absent.
                    if (safeImg.contains("legacy-host.example")) {
                        safeImg = safeImg.replaceAll("legacy-host\\.example", "current-host.example");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The launcher icon serves as placeholder, as error image, and again in
                // onLoadFailed; the returned target is stored in the tag for the next clear.
                imageView.setTag(Glide.with(activity).asBitmap().load(safeImg.trim())
                        .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.ic_launcher)
                                .placeholder(R.mipmap.ic_launcher))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                imageView.setImageResource(R.mipmap.ic_launcher);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                            }
                        }));
            } else {
                // With no URL the launcher icon still goes through Glide, so the tag always holds
                // a target that the next bind can clear; disk caching is off because the source is
                // a local resource.
                imageView.setTag(Glide.with(activity).asBitmap().load(R.mipmap.ic_launcher)
                        .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                imageView.setImageResource(R.mipmap.ic_launcher);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                            }
                        }));
            }
        } else {
            // The image view is left unchanged on this path.
            holder.text.setText("Mensagem");
            if (holder.genre != null) holder.genre.setVisibility(View.GONE);
        }

        return v;
    }


    /**
     * Cached child views of one row, stored in the row's tag so findViewById runs only when a row
     * is inflated.
     */
    public static class ViewHolder {
        public TextView text;
        public TextView genre;
        public CircularNetworkImageView image;
    }
}
