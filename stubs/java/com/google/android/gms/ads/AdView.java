// Stand-in for Google Mobile Ads' banner AdView: a placeholder view that draws a solid grey rectangle, 50dp high at least.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void pause() {
    }

    public void resume() {
    }

    /** After this the banner draws nothing. */
    public void destroy() {
        destroyed = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!destroyed) {
            canvas.drawColor(Color.LTGRAY);
        }
    }
}
