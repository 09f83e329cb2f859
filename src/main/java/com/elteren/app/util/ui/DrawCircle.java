/*
 * Draws a dimming overlay over its whole area with one transparent circular hole cut out.
 * setOrigin and setRadius store the circle's centre and size. The setters do not ask for a redraw,
 * so new values only show the next time onDraw runs.
 */
package com.elteren.app.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.elteren.app.R;

public class DrawCircle extends View {

    private float x = 0;
    private float y = 0;
    private float radius = 0;

    private Paint transparentPaint;
    private Paint basePaint;

    public DrawCircle(Context context) {
        super(context);
        init();
    }

    public DrawCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        //The paints
        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.WHITE);
        // CLEAR sets the pixels under the circle to fully transparent instead of painting them, so
        // the white colour has no visible effect.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        transparentPaint.setAntiAlias(true);

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(getResources().getColor(R.color.gray_8));
        // An alpha of 200 out of 255 is about 78 percent opaque, so content behind the overlay
        // shows through dimmed.
        basePaint.setAlpha(200);

        //The following line of code ensures that the canvas erase portion of this circle works as intended
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setOrigin(float _x, float _y) {
        x = _x;
        y = _y;
    }

    public void setRadius(float _radius) {
        radius = _radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //Fill the canvas
        canvas.drawPaint(basePaint);

        //Erase a circle from the canvas
        canvas.drawCircle(x, y, radius, transparentPaint);

        super.onDraw(canvas);
    }
}
