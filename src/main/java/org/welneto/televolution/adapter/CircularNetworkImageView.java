package org.welneto.televolution.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The rows' image: a Volley NetworkImageView whose image is drawn clipped to the largest circle
 * centred in the view.
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Path clipPath = new Path();

    public CircularNetworkImageView(Context context) {
        this(context, null);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        clipPath.reset();
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * The adapters set the image themselves (Glide, setImageBitmap, setImageResource) and never
     * give a URL. With no URL, NetworkImageView's layout pass replaces the image with its default
     * (none), so it runs only once a URL was set. ImageView itself does nothing in onLayout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getImageURL() != null) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
