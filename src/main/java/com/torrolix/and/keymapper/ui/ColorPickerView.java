package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker used by ColorPickerDialog: a saturation/value square, a hue bar on its right and,
 * when visible, an alpha bar below. Every change is reported to the listener (a.a(color)).
 */
public class ColorPickerView extends View {

    /**
     * Receives the picked colour (ARGB) on every change.
     */
    public interface a {
        void a(int color);
    }

    private final float[] hsv = new float[]{0f, 0f, 1f};
    private int alpha = 0xFF;
    private boolean alphaSliderVisible;
    private String alphaSliderText = "";
    private a listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float gap;
    private int tracking = -1;

    public ColorPickerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 30 * density;
        gap = 10 * density;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    public void setAlphaSliderText(String text) {
        alphaSliderText = text;
        invalidate();
    }

    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setOnColorChangedListener(a listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width == 0) width = (int) (300 * getResources().getDisplayMetrics().density);
        int height = (int) (width - barWidth - gap + (alphaSliderVisible ? barWidth + gap : 0));
        setMeasuredDimension(width, height);
    }

    private RectF squareRect() {
        float side = getWidth() - barWidth - gap;
        return new RectF(0, 0, side, side);
    }

    private RectF hueRect() {
        RectF square = squareRect();
        return new RectF(square.right + gap, 0, getWidth(), square.bottom);
    }

    private RectF alphaRect() {
        RectF square = squareRect();
        return new RectF(0, square.bottom + gap, getWidth(), square.bottom + gap + barWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF square = squareRect();
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setShader(new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
        canvas.drawRect(square, paint);
        paint.setShader(new LinearGradient(0, square.top, 0, square.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(square, paint);
        RectF hue = hueRect();
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hue.top, 0, hue.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hue, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(square.left + hsv[1] * square.width(), square.top + (1f - hsv[2]) * square.height(), gap / 2, paint);
        float hueY = hue.top + (1f - hsv[0] / 360f) * hue.height();
        canvas.drawLine(hue.left, hueY, hue.right, hueY, paint);
        if (alphaSliderVisible) {
            RectF bar = alphaRect();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, Color.HSVToColor(0, hsv), Color.HSVToColor(0xFF, hsv), Shader.TileMode.CLAMP));
            canvas.drawRect(bar, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            float alphaX = bar.left + alpha / 255f * bar.width();
            canvas.drawLine(alphaX, bar.top, alphaX, bar.bottom, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(bar.height() / 2);
            canvas.drawText(alphaSliderText, bar.centerX() - paint.measureText(alphaSliderText) / 2, bar.centerY() + bar.height() / 6, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (squareRect().contains(x, y)) tracking = 0;
            else if (hueRect().contains(x, y)) tracking = 1;
            else if (alphaSliderVisible && alphaRect().contains(x, y)) tracking = 2;
            else tracking = -1;
        }
        if (tracking < 0) return false;
        if (tracking == 0) {
            RectF square = squareRect();
            hsv[1] = clamp((x - square.left) / square.width());
            hsv[2] = 1f - clamp((y - square.top) / square.height());
        } else if (tracking == 1) {
            RectF hue = hueRect();
            hsv[0] = 360f * (1f - clamp((y - hue.top) / hue.height()));
        } else {
            RectF bar = alphaRect();
            alpha = Math.round(255 * clamp((x - bar.left) / bar.width()));
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) tracking = -1;
        invalidate();
        if (listener != null) listener.a(getColor());
        return true;
    }
}
