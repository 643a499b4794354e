/*
 * Custom view that fills its area with one colour and gives it a curved top edge. A quadratic
 * curve runs from the left and right edges at curveHeight up towards the top centre, and a
 * rectangle fills everything below curveHeight. onMeasure stores width and height only from
 * EXACTLY specs, and onDraw draws with those stored values.
 */
package com.proxy.shadowsocks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ArcView extends View {

    private Paint paint;
    private int width;
    private int height;
    /**
     * Offset in pixels from the top where the curve meets the side edges and the rectangle begins.
     */
    private int curveHeight = 200;
    private int arcColor = Color.parseColor("#303F9F");
    private Context context;
    
    public ArcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(arcColor);
        // Curved top edge, then a filled rectangle below it
        Path path = new Path();
        path.moveTo(0, curveHeight);
        // The control point is (width/2, 0), but a quadratic curve's midpoint lies at 0.25*200 +
        // 0.5*0 + 0.25*200 = 100, so with curveHeight 200 the peak is 100 px below the top, not at
        // 0.
        path.quadTo(width / 2, 0, width, curveHeight);
        canvas.drawPath(path, paint);
        // The path is filled as if closed between its two ends at curveHeight, so this rectangle
        // meets it without a gap.
        canvas.drawRect(new Rect(0, curveHeight, width, height), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size_width = MeasureSpec.getSize(widthMeasureSpec);
        int mode_width = MeasureSpec.getMode(widthMeasureSpec);
        int size_height = MeasureSpec.getSize(heightMeasureSpec);
        int mode_height = MeasureSpec.getMode(heightMeasureSpec);

        // For AT_MOST or UNSPECIFIED specs the earlier value is kept, which is 0 on the first
        // measure, so the view then measures as zero in that dimension.
        if (mode_width == MeasureSpec.EXACTLY) {
            width = size_width;
        }
        if (mode_height == MeasureSpec.EXACTLY) {
            height = size_height;
        }
        setMeasuredDimension(width, height);
    }

}
