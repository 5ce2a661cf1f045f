package app.images;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import crossfade.CrossFadeFactory;

import diskcache.DiskCachePolicy;

import drawabletransition.DrawableTransitions;

import requestoptions.ImageOptions;

public class ImageLoader {



    /**
     * A null, empty, blank or U+FFFD-containing url loads the fixed default image instead. The key
     * parameter is not read.
     */
    public static void loadImage(Context context, String url, String key, ImageView iv){

        // contains throws on a null url, and that exception is caught here so null reaches the
        // check below.
        try {

            if (url.contains("legacy.example")) {
                // The dot is escaped because replaceAll takes a regex.
                url = url.replaceAll("legacy\\.example", "cdn.example");
            }

        } catch (Exception ignored) {

        }

        CrossFadeFactory.Builder builder = new CrossFadeFactory.Builder();

        builder.crossFadeEnabled = true;

        CrossFadeFactory options = builder.build();

        if(url != null && url.length() > 0) {

            // The Unicode replacement character in a url sends it to the default image.
            if (!url.trim().contains("\ufffd") ) {

                // A whitespace-only url passes the length check above but is empty after trimming.
                if (url.trim().equals("")) {

                    Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).into(iv);

                }else{

                    // If building this request throws, the default image is loaded instead.
                    try {
                        Glide.with(context).load(url.trim()).G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).b1(Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")).into(iv);
                    } catch (Exception err) {
                        err.printStackTrace();

                        Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).into(iv);
                    }

                }

            }else{

                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).into(iv);

            }
        }else{

            try {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).into(iv);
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

        CrossFadeFactory.Builder builder = new CrossFadeFactory.Builder();

        builder.crossFadeEnabled = true;

        CrossFadeFactory options = builder.build();

        if (!url.trim().contains("\ufffd")) {

            if (url.trim().equals("")) {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).j(ImageOptions.roundedOptions()).into(iv);

            } else {

                try {
                    Glide.with(context).load(url.trim()).G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).j(ImageOptions.roundedOptions()).b1(Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg")).into(iv);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

        } else {

            try {
                Glide.with(context).load("https://cdn.example/cloud/Dia%20tarde%20noite%20gifs/Imagens/1024.jpg").G1(DrawableTransitions.withCrossFade(options)).r(DiskCachePolicy.STANDARD).j(ImageOptions.roundedOptions()).into(iv);
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        Log.e("imagerounded", url);

    }


    /**
     * Shows the holderID resource as placeholder, and any exception is swallowed.
     */
    public static void loadImageWithPlaceholder(Context context, int holderID, ImageView iv){


         try {

             ImageOptions requestOptions = new ImageOptions().placeholderResource(holderID);

             Glide.with(context).load("").j(requestOptions).into(iv);


        } catch (Exception ignored){
        }
    }



}
