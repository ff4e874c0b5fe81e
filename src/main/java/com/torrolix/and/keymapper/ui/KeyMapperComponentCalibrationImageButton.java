/*
 * Image button that draws a calibration display: a frame, a circle sized to 90% of the view, a
 * blue marker at (valueX, valueY) with both values printed as per-mille text, optional rounded
 * rectangles for rectA and rectB, and an optional arrow. Callers set the public fields and then
 * request a redraw, and onDraw reads all of them on each pass. valueX and valueY are offsets from
 * the view centre in units of the circle's radius. The rectangles are in input units and are
 * mapped to pixels around centerX and centerY with rangeWidth and rangeHeight as the spans.
 * drawing is true only while onDraw runs.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class KeyMapperComponentCalibrationImageButton extends ImageButton {

    /**
     * Set true at the start of onDraw and false at its end.
     */
    public boolean drawing;

    private Paint textPaint;
    private int textSize;

    private int blueColor;
    private int redColor;
    private int lightBlueColor;

    private Paint strokePaint;
    private Paint markerPaint;

    /**
     * Marker offset from the view centre. At 1.0 the marker moves 0.45 of the view width to the
     * right, which is the circle's edge.
     */
    public float valueX;
    public float valueY;

    public Rect rectA;
    public Rect rectB;

    /**
     * Values 1 to 4 give an arrow pointing up, down, left or right. When null, no path is drawn,
     * and any other value draws an empty path.
     */
    public Integer arrowDirection;

    /**
     * The input-unit point that maps to the middle of the view. onDraw declares locals with the
     * same names that hold pixel centres, so only the rectangle code and toScreenX/toScreenY read
     * these fields.
     */
    public int centerX=0;
    public int centerY=0;
    /**
     * The input-unit span that maps to 90% of the view width or height. It is a divisor in a
     * double expression, so a value of 0 gives an infinite result, which the int casts clamp to
     * extreme pixel values.
     */
    public int rangeWidth;
    public int rangeHeight;

    /**
     * The cast gives access to applyPattern. The per-mille sign in the pattern multiplies by 1000,
     * so 0.5 prints as 500.0 ‰ and -0.25 as -250.0 ‰.
     */
    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();


    public KeyMapperComponentCalibrationImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }


    public KeyMapperComponentCalibrationImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public KeyMapperComponentCalibrationImageButton(Context context) {
        super(context);
        initPaints(context);
    }

    /**
     * Setup shared by all three constructors. The paints are created once here, and onDraw only
     * changes their colours and stroke widths.
     */
    private void initPaints(Context context) {
        decimalFormat.applyPattern("000.0 \u2030");

        setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        strokePaint = UiUtil.createAntiAliasedPaint();
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(context.getResources().getColor(android.R.color.white));
        strokePaint.setTypeface(Typeface.DEFAULT);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        blueColor=context.getResources().getColor(android.R.color.holo_blue_bright);
        redColor=context.getResources().getColor(android.R.color.holo_red_light);
        lightBlueColor=context.getResources().getColor(android.R.color.holo_blue_light);
        markerPaint=UiUtil.createAntiAliasedPaint();
        markerPaint.setStrokeWidth(2);
        markerPaint.setStyle(Paint.Style.STROKE);

        // Size in pixels for 10dp. It is used as the font size and also as the vertical step
        // between the two value lines.
        textSize= UiUtil.dpToPx(10,getContext());
        textPaint =UiUtil.createAntiAliasedPaint();
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(2);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        // Do nothing
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawing=true;

        // The frame takes its size from the layout params, while everything else below uses the
        // view's measured width and height.
        int width=getLayoutParams().width;
        int height=getLayoutParams().height;
        // Reset to 4 because the previous draw finished with the width set to 2.
        strokePaint.setStrokeWidth(4);

        canvas.drawRect(0,0,width/1,height/1,strokePaint);

        // Draw Circle
        final int centerX = this.getWidth()/2;
        final int centerY = this.getHeight()/2;
        // Both values are 90% of the view size. In a 200 px wide view the value is 180, so the
        // circle radius is 90.
        final int drawRadius = (int)getWidthScaleMax();
        final int drawRadiusY = (int)getHeightScaleMax();

        final int externalRadius = drawRadius/2;

        canvas.drawCircle(centerX,centerY,externalRadius,strokePaint);
        canvas.drawCircle(centerX,centerY,1,strokePaint);

        markerPaint.setColor(blueColor);
        // Example: valueX 0.5 in a 200 px wide view gives 0.5*180/2+100 = 145, which is halfway
        // from the centre to the circle's right edge.
        canvas.drawCircle((float) (valueX*getWidthScaleMax()/2.0+centerX), (float)(valueY*getHeightScaleMax()/2.0+centerY), 5, markerPaint);


        String text1 = decimalFormat.format(valueX);
        String text2 = decimalFormat.format(valueY);



        // The two value lines sit 2 and 4 text sizes below the centre.
        canvas.drawText(text1, centerX, textSize*2+centerY, textPaint);
        canvas.drawText(text2, centerX, textSize*4+centerY, textPaint);

        // The arrow path below uses this thinner stroke.
        strokePaint.setStrokeWidth(2);
        if(rectB!=null) {
            markerPaint.setColor(redColor);

            // The corner radii are measured in input units from the centerX and centerY fields,
            // and they are converted to pixels with the same scale as the corners.
            float rx = (float)(Math.min(Math.abs(this.rectB.left-this.centerX),Math.abs(this.rectB.right-this.centerX))*getWidthScaleMax()/rangeWidth);
            float ry = (float)(Math.min(Math.abs(this.rectB.top-this.centerY),Math.abs(this.rectB.bottom-this.centerY))*getHeightScaleMax()/rangeHeight);
            // Example: with centerX 500, rangeWidth 1000 and a 200 px wide view, a left edge of
            // 250 maps to (int)(180*(-250)/1000)+100 = 55.
            canvas.drawRoundRect(new RectF(toScreenX(rectB.left), toScreenY(rectB.top), toScreenX(rectB.right), toScreenY(rectB.bottom)), rx, ry, markerPaint);

        }
        // rectA is drawn after rectB, so it appears on top where the two overlap.
        if(rectA!=null) {
            markerPaint.setColor(lightBlueColor);

            float rx = (float)(Math.min(Math.abs(this.rectA.left-this.centerX),Math.abs(this.rectA.right-this.centerX))*getWidthScaleMax()/rangeWidth);
            float ry = (float)(Math.min(Math.abs(this.rectA.top-this.centerY),Math.abs(this.rectA.bottom-this.centerY))*getHeightScaleMax()/rangeHeight);
            canvas.drawRoundRect(new RectF(toScreenX(rectA.left), toScreenY(rectA.top), toScreenX(rectA.right), toScreenY(rectA.bottom)), rx, ry, markerPaint);

        }

        if(arrowDirection!=null) {
            Path path = new Path();
            path.reset(); // only needed when reusing this path for a new build
            // Up: the tip is 45% of the scaled height above the centre, and the two ends are a
            // quarter of that height above it and an eighth of the scaled width to each side.
            if (arrowDirection == 1) {
                path.moveTo(centerX-drawRadius/8, centerY-drawRadiusY/4); // used for first point
                path.lineTo(centerX, (float) (centerY-drawRadiusY*0.45));
                path.lineTo(centerX+drawRadius/8, centerY-drawRadiusY/4);
            }
            else if (arrowDirection == 2) {
                path.moveTo(centerX-drawRadius/8, centerY+drawRadiusY/4); // used for first point
                path.lineTo(centerX, (float) (centerY+drawRadiusY*0.45));
                path.lineTo(centerX+drawRadius/8, centerY+drawRadiusY/4);
            }
            else if (arrowDirection == 3) {
                path.moveTo(centerX-drawRadius/4, centerY-drawRadiusY/8); // used for first point
                path.lineTo((float) (centerX-drawRadius*0.45), centerY);
                path.lineTo(centerX-drawRadius/4, centerY+drawRadiusY/8);
            }
            else if (arrowDirection == 4) {
                path.moveTo(centerX+drawRadius/4, centerY-drawRadiusY/8); // used for first point
                path.lineTo((float) (centerX+drawRadius*0.45), centerY);
                path.lineTo(centerX+drawRadius/4, centerY+drawRadiusY/8);

            }

            canvas.drawPath(path, strokePaint);
        }
        canvas.save();

        drawing=false;
    }



    /**
     * 90% of the current view height, which is the pixel span that rangeHeight maps to.
     */
    public double getHeightScaleMax() {
        return this.getHeight()*0.9D;
    }

    public double getWidthScaleMax() {
        return this.getWidth()*0.9D;
    }



    /**
     * Takes the offset from centerX, scales it by 90% of the width over rangeWidth, truncates it
     * toward zero with the int cast, and then shifts it to the view's pixel centre.
     */
    private int toScreenX(int x) {
        return  (int)(getWidthScaleMax()*(x-centerX)/rangeWidth)+getWidth()/2;
    }
    private int toScreenY(int y) {
        return (int)(getHeightScaleMax()*(y-centerY)/rangeHeight)+getHeight()/2;
    }
}
