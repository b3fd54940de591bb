/*
 * Draws a pointer bitmap stretched to the view's size and turned about the view's centre by the
 * current device's humidity reading. Each onDraw reloads the bitmap and resets the matrix, so
 * every redraw reflects the latest reading.
 */
package com.ixnolin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * Canvas that draws the pointer that animates the humidity level
 */
public class CustomPointer extends View {

    private Bitmap pointer;
    private Matrix matrix;

    public CustomPointer(Context context) {
        super(context);
    }

    public CustomPointer(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }
    public CustomPointer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context,attributeSet,defStyleAttr);
    }

    private void initView() {
        pointer = BitmapFactory.decodeResource(getResources(), R.drawable.pointer_0);
        matrix = new Matrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initView();
        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        matrix.reset();
        float w = getWidth();
        float h = getHeight();
        float cX = getWidth() / 2f;
        float cY = getHeight() / 2f;
        pointer = Bitmap.createScaledBitmap(pointer, (int) w,(int) h,false);

        // Centring the bitmap on the origin makes the rotation turn it about its own middle, and
        // the last translate moves that middle to the view's centre.
        matrix.postTranslate(-w/2, -h/2);

        // Humidity percentage mapped to degrees of a full turn
        float degree = (float) CurrentUser.getDevice().sensor.humidity.get() * 3.6f;

        // A reading of 65 gives 234 degrees.
        matrix.postRotate(degree);
        matrix.postTranslate(cX, cY);
        canvas.drawBitmap(pointer, matrix,null);
    }
}
