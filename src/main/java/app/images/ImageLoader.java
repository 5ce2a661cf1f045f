/*
 * Loads a URL into an ImageView through Glide with a cross-fade and full disk caching, first
 * swapping one host name for another. It falls back to a fixed default image when the URL is null,
 * blank, holds the Unicode replacement character or fails to load. loadRoundedImage does the same
 * with a circular crop, and loadImageWithPlaceholder only shows a resource placeholder.
 */
package app.images;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {



    public static void loadImage(Context context, String url, String key, ImageView iv){

        // A null url makes contains throw, and this catch absorbs it, so url stays null and the
        // later checks route to the default image.
        try {

            if (url.contains("legacy.example")) {
                // replaceAll takes a regex, which is why the dot is escaped; every occurrence in
                // the URL is rewritten.
                url = url.replaceAll("legacy\\.example", "cdn.example");
            }

        } catch (Exception ignored) {

        }

        // With cross-fade enabled, the new drawable fades in over whatever the view showed before.
        DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();

        builder.setCrossFadeEnabled(true);

        DrawableCrossFadeFactory options = builder.build();

        if(url != null && url.length() > 0) {

            if (!url.trim().contains("\ufffd") ) {

                // A string of only spaces passes the length check above but trims to empty, so it
                // ends up here and gets the default image.
                if (url.trim().equals("")) {

                    Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);

                }else{

                    try {
                        // error() covers loads that fail later, and the catch covers exceptions
                        // thrown while the request is built; both paths end on the default image.
                        Glide.with(context).load(url.trim()).transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).error(Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")).into(iv);
                    } catch (Exception err) {
                        err.printStackTrace();

                        Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
                    }

                }

            }else{

                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);

            }
        }else{

            try {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
            }catch (Exception err){
                err.printStackTrace();
            }


        }

    }

    /**
     * loadRoundedImage
     * -- Load image in a Rounded ImageView
     */
    public static void loadRoundedImage(Context context, String url , String key, ImageView iv){

        try {

            if (url.contains("legacy.example")) {
                url = url.replaceAll("legacy\\.example", "cdn.example");
            }

        } catch (Exception ignored) {

        }

        DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();

        builder.setCrossFadeEnabled(true);

        DrawableCrossFadeFactory options = builder.build();

        // Unlike loadImage, an empty string passes this check and is handled by the trimmed-empty
        // test below, while null or a replacement character goes straight to the default.
        if (url != null && !url.trim().contains("\ufffd")) {

            if (url.trim().equals("")) {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).apply(RequestOptions.circleCropTransform()).into(iv);

            } else {

                try {
                    Glide.with(context).load(url.trim()).transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).apply(RequestOptions.circleCropTransform()).error(Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")).into(iv);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

        } else {

            try {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").transition(DrawableTransitionOptions.withCrossFade(options)).diskCacheStrategy(DiskCacheStrategy.ALL).apply(RequestOptions.circleCropTransform()).into(iv);
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        // Logs the URL after the host rewrite at error level, printing null when no URL was given.
        Log.e("imagerounded", String.valueOf(url));

    }


    /**
     * Requests an empty string with only a placeholder set, so the holderID drawable is what the
     * view shows; any exception is dropped.
     */
    public static void loadImageWithPlaceholder(Context context, int holderID, ImageView iv){


         try {

             RequestOptions requestOptions = new RequestOptions().placeholder(holderID);

             Glide.with(context).load("").apply(requestOptions).into(iv);


        } catch (Exception ignored){
        }
    }



}
