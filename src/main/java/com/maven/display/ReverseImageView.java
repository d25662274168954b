/*
 * Draws the ImageView's normal content flipped top to bottom within the view's own bounds.
 */
package com.maven.display;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image upside down: the reflection under the album art.
 */
public class ReverseImageView extends ImageView
{
    public ReverseImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        // Scaling y by -1 about the view's centre swaps top and bottom, and save and restore keep
        // the flip from affecting drawing after this view.
        canvas.scale(1.0F, -1.0F, getWidth() / 2.0F, getHeight() / 2.0F);
        super.onDraw(canvas);
        canvas.restore();
    }
}
