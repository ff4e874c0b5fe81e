/*
 * Draws a "flower" keyboard. Each row of the KeyPage is a circle placed evenly around a ring, the
 * common row is a circle in the middle, and each circle shows four labels at its top, right,
 * bottom and left. The layout is computed from the whole display size rather than the view size,
 * and it is recomputed on every draw. While drawing, the view records each label's screen position
 * in petalKeysMap, which callers read back through getPetalKeysMap. keyboardFlower and
 * commonKeyboardPetal must be set before the first draw. The selection setters only change
 * colours. When the event monitor flag is false, a warning line is drawn near the top.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.torrolix.and.keymapper.Theme;
import com.torrolix.and.keymapper.domain.MappingFactory;
import com.torrolix.and.keymapper.keyboard.KeyPage;
import com.torrolix.and.keymapper.keyboard.KeyRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyMapperInputMethodView extends View {
    private static final String TAG = KeyMapperInputMethodView.class.getSimpleName();
    private Paint petalPaint;
    private Paint textPaint;
    /**
     * Label positions from the last draw, keyed by the centred text baseline point and cleared at
     * the start of each onDraw. If two labels fall on the same point, only the later one is kept.
     */
    private Map<Point, String> petalKeysMap = new HashMap<Point, String>();

    private KeyPage keyboardFlower;

    /**
     * Compared with equals against each drawn row, and the matching row gets the overlay fill
     * colour.
     */
    private KeyRow selectedFlowerPetal;
    private KeyRow commonKeyboardPetal;
    /**
     * A label equal to this string is drawn in the selected colour.
     */
    private String selectedKeyboardPetalKey;
    private float textSize;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private WindowManager windowManager;
    private boolean eventMonitorRunning;
    private int imeColor;

    public KeyMapperInputMethodView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        setFocusable(false);
        petalPaint = UiUtil.createAntiAliasedPaint();
        DecoratedButton.applyFillPaint(0, petalPaint);
        getContext();
        imeColor = MappingFactory.colorFor("ime", 0);


        textPaint = UiUtil.createAntiAliasedPaint();
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(imeColor);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) { }

    public KeyRow getCommonKeyboardPetal() { return commonKeyboardPetal; }

    public KeyPage getKeyboardFlower() { return keyboardFlower; }

    public Map<Point, String> getPetalKeysMap() { return petalKeysMap; }

    public String getSelectedKeyboardPetalKey() { return selectedKeyboardPetalKey; }

    public float getTextSize() { return textSize; }

    @Override protected void onDraw(final Canvas canvas) {

        // The whole display's metrics are read here, so the flower is centred on the screen no
        // matter where the view sits.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int centerX = displayMetrics.widthPixels/2;
        int centerY = displayMetrics.heightPixels/2;

        // Example: a 1080x1920 display gives minDimension 1080, a ring radius of 360, a petal
        // radius of 144 and a text size of 72.
        int minDimension =Math.min(displayMetrics.heightPixels,displayMetrics.widthPixels);

        int radius = (minDimension/3);
        int widthHeight=(int)(minDimension/7.5);

        final int w = widthHeight;
        final int h = widthHeight;

        // Integer division: an odd h loses its half pixel.
        setTextSize(h / 2);
        textPaint.setTextSize(getTextSize());
        // Cleared so that positions from an earlier layout or page do not remain.
        getPetalKeysMap().clear();

        double angle;

        for (int petalIndex = 0; petalIndex < getKeyboardFlower().getRowCount(); petalIndex++){
            KeyRow petal=getKeyboardFlower().getRow(petalIndex);
            // 360 is divided by the row count before multiplying, so the petals are evenly
            // spaced. Angle 0 points right, and the angle
            // grows clockwise because screen y points down.
            angle = (360.0 / getKeyboardFlower().getRowCount() * petalIndex);
            // Example: with 6 rows, row 1 sits at 60 degrees, which is below and to the right of
            // the centre.
            double radians=angle * Math.PI / 180;

            drawFlowerPetal(canvas, petal, centerX + (int)(radius * Math.cos(radians)), centerY + (int)(radius * Math.sin(radians)),w);
        }

        // The common row is drawn last, in the centre. It must be non-null because drawFlowerPetal
        // calls equals on it.
        drawFlowerPetal(canvas, getCommonKeyboardPetal(), centerX,centerY,w);

        if (!eventMonitorRunning){
            // Only the paint is shrunk, so the textSize field stays at h/2. The warning keeps the
            // colour of the last label drawn.
            textPaint.setTextSize((float)(getTextSize()*0.5));
            canvas.drawText("KeyMapper DISCONNECTED - TOUCH MODE ONLY!", centerX, getTextSize(), textPaint);
        }
        canvas.save();
    }

    /**
     * Draws one row as a filled circle of radius w, places its labels 0 to 3 at half that radius,
     * and records where each label was drawn.
     */
    private void drawFlowerPetal(final Canvas canvas, final KeyRow row, final int x, final int y,int w) {
        if (row.equals(selectedFlowerPetal)) {
            petalPaint.setColor(Theme.getOverlayColor());
        }else{
            petalPaint.setColor(Theme.getBackgroundColor());
        }

        canvas.drawCircle(x, y, w, petalPaint);
        final int degreeDelta = 360 / 4;

        for (int textIndex = 0; textIndex < 4; textIndex++){
            // textIndex 0 to 3 gives -90, 0, 90 and 180 degrees, which on screen is top, right,
            // bottom and left.
            int degree1 = degreeDelta * (textIndex-1);
            double rad1 = degree1 * Math.PI / 180;

            // Each row must return a non-null label for indexes 0 to 3, because equals is called
            // on the label.
            String label=row.getLabel(textIndex);

            if (label.equals(selectedKeyboardPetalKey)) {
                textPaint.setColor(Theme.getSelectedColor());
            }
            else {
                textPaint.setColor(Theme.getAccentColor());
            }

            int labelX=x + (int)(w*(  Math.cos(rad1))/2);
            int labelY=y + (int)(w*(  Math.sin(rad1))/2);
            // ascent is negative, so this moves the baseline down by half the text height and
            // centres the label vertically on its point.
            labelY-=((textPaint.descent()+textPaint.ascent())/2);

            // The recorded point is the centred baseline, not the centre of the circle.
            this.getPetalKeysMap().put(new Point(labelX, labelY), label);
            canvas.drawText(row.getLabel(textIndex), labelX, labelY, textPaint);

        }
    }

    public void setCommonKeyboardPetal(KeyRow commonKeyboardPetal) {
        this.commonKeyboardPetal = commonKeyboardPetal;
    }

    public void setEventMonitorRunning(boolean eventMonitorRunning) {
        this.eventMonitorRunning=eventMonitorRunning;
    }

    public void setKeyboardFlower(KeyPage keyboardFlower) {
        this.keyboardFlower = keyboardFlower;
    }
    /**
     * Replaces the map that the next draw clears and fills. A caller still holding the old map
     * stops seeing updates.
     */
    public void setPetalKeysMap(Map<Point, String> petalKeysMap) {
        this.petalKeysMap = petalKeysMap;
    }

    public void setSelectedFlowerPetal(KeyRow selectedFlowerPetal) {
        this.selectedFlowerPetal = selectedFlowerPetal;
    }
    public void setSelectedKeyboardPetalKey(String selectedKeyboardPetalKey) {
        this.selectedKeyboardPetalKey = selectedKeyboardPetalKey;
    }
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
