/*
 * Draws an on-screen button as a vector shape chosen by a Decoration, with a centred text label,
 * an optional mark and an optional offset marker. Static helpers each trace one shape into a w by
 * h box at the origin. onDraw picks the shape and paints it twice with the shared outlinePaint: a
 * fill, then a stroke, in ThemeColors colours keyed by the pressed state. It then draws the label.
 * Before drawing, directional decorations are swapped for their counterparts according to the
 * display rotation. The press, release, show and decoration setters store one field and call
 * invalidate, so each visual change arrives through the next onDraw.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.ThemeColors;

import java.util.ArrayList;

public final class DecoratedButton extends ImageButton  {
  /**
   * Shared by every button: true traces the joystick as a plus-shaped cross, false cuts straight
   * between the arm ends for an octagon.
   */
  public static boolean detailed = false;
  private WindowManager wm;
  /**
   * Visual state read by the paint helpers: 0 released, 1 pressed, 2 active, 3 jammed; any other
   * value falls back to the normal colours.
   */
  public int pressed;
  private String label;
  private Decoration decoration;
  private int fontSize;
  private int color;
  private boolean marked;
  /**
   * Offset marker position on each axis, scaled by about half the button size; both zero hides the
   * marker.
   */
  public double offsetX;
  public double offsetY;
  /**
   * Reused by every onDraw and changed by each apply helper, so every branch must set colour,
   * style and width before drawing rather than rely on the previous frame.
   */
  Paint outlinePaint = UiUtil.createAntiAliasedPaint();
  /**
   * Last value from setAlpha, applied to the label paint only in translucent mode on API 11 or
   * later.
   */
  private int alpha = 255;
  /**
   * Text size for the OUT and IN captions on the corner shapes.
   */
  private float textSize = 10;
  /**
   * When true, the offset marker follows the display rotation, as it does for COMBI, MOUSE and
   * HYBRID_POINTER buttons.
   */
  private boolean rotatable;

  /**
   * Traces an L-shaped band one fifth of the box thick along the left and bottom edges; with w = h
   * = 50 each arm is 10 px thick.
   */
  private static void drawBottomLeftCorner(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(0, 0);
    t.lineTo(0, h);
    t.lineTo(w, h);
    t.lineTo(w, h * 4 / 5);
    t.lineTo(w / 5, h * 4 / 5);
    t.lineTo(w / 5, 0);
    t.lineTo(0, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Mirror of the bottom-left band: the arms run along the right and bottom edges, starting at
   * four fifths of the box.
   */
  private static void drawBottomRightCorner(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(w, 0);
    t.lineTo(w, h);
    t.lineTo(0, h);
    t.lineTo(0, h * 4 / 5);
    t.lineTo(w * 4 / 5, h * 4 / 5);
    t.lineTo(w * 4 / 5, 0);
    t.lineTo(w, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Rhombus whose corners touch the midpoints of the four box edges.
   */
  private static void drawDiamond(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(w / 2, 0);
    t.lineTo(w, h / 2);
    t.lineTo(w / 2, h);
    t.lineTo(0, h / 2);
    t.lineTo(w / 2, 0);
    canvas.drawPath(t, p);
  }

  private static void drawCircle(int cx, int cy, int radius, final Paint paint, final Canvas canvas) {
    canvas.drawCircle(cx, cy, radius, paint);
  }

  /**
   * Outlines the whole box.
   */
  private static void drawSquare(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(0, 0);
    t.lineTo(w, 0);
    t.lineTo(w, h);
    t.lineTo(0, h);
    t.lineTo(0, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Both variants share the eight arm-end points at the thirds. detailed adds the four inner
   * corners, so with w = h = 60 the extra points are (40,20), (40,40), (20,40) and (20,20).
   */
  private static void drawJoystick(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(w / 3, 0);
    t.lineTo(w * 2 / 3, 0);
    if(detailed){
    	t.lineTo(w * 2 / 3, h / 3);
    }
    t.lineTo(w, h / 3);
    t.lineTo(w, h * 2 / 3);
    if(detailed){
    	t.lineTo(w * 2 / 3, h * 2 / 3);
    }
    t.lineTo(w * 2 / 3, h);
    t.lineTo(w / 3, h);
    if(detailed){
    	t.lineTo(w / 3, h * 2 / 3);
    }	
    t.lineTo(0, h * 2 / 3);
    t.lineTo(0, h / 3);
    if(detailed){
    	t.lineTo(w / 3, h / 3);
    }
    t.lineTo(w / 3, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Square with a V notch cut into each side, each notch reaching a quarter of the box deep, for
   * example to (w/2, h/4) on the top side.
   */
  private static void drawKey(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(0, 0);
    t.lineTo(w / 4, 0);
    t.lineTo(w / 2, h / 4);
    t.lineTo(w * 3 / 4, 0);
    t.lineTo(w, 0);
    t.lineTo(w, h / 4);
    t.lineTo(w * 3 / 4, h / 2);
    t.lineTo(w, h * 3 / 4);
    t.lineTo(w, h);
    t.lineTo(w * 3 / 4, h);
    t.lineTo(w / 2, h * 3 / 4);
    t.lineTo(w / 4, h);
    t.lineTo(0, h);
    t.lineTo(0, h * 3 / 4);
    t.lineTo(w / 4, h / 2);
    t.lineTo(0, h / 4);
    t.lineTo(0, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Triangle with its apex at the top centre and its base along the bottom edge.
   */
  private static void drawMouse(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(w / 2, 0);
    t.lineTo(w, h);
    t.lineTo(0, h);
    t.lineTo(w / 2, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Band one fifth thick along the top and left edges.
   */
  private static void drawTopLeftCorner(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(0, 0);
    t.lineTo(w, 0);
    t.lineTo(w, h / 5);
    t.lineTo(w / 5, h / 5);
    t.lineTo(w / 5, h);
    t.lineTo(0, h);
    t.lineTo(0, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Band one fifth thick along the top and right edges.
   */
  private static void drawTopRightCorner(int w, int h, final Canvas canvas, Paint p) {
    Path t = new Path();

    t.reset();
    t.moveTo(0, 0);
    t.lineTo(w, 0);
    t.lineTo(w, h);
    t.lineTo(w * 4 / 5, h);
    t.lineTo(w * 4 / 5, h / 5);
    t.lineTo(0, h / 5);
    t.lineTo(0, 0);
    canvas.drawPath(t, p);
  }

  /**
   * Sets a filled style and a colour for the state. States 2 and 3 share the secondary fill, so
   * only the stroke tells active from jammed.
   */
  public static void applyFillPaint(int pressed, Paint p) {
    if (pressed == 1) {
      p.setColor(ThemeColors.getPressedFillColor());
    } else if (pressed == 2) {
      p.setColor(ThemeColors.getSecondaryFillColor());
    } else if (pressed == 3) {
      p.setColor(ThemeColors.getSecondaryFillColor());
    } else {
      p.setColor(ThemeColors.getFillColor());
    }
    p.setStyle(Style.FILL);
  }

  /**
   * Colours the border by state, with the tertiary colour for jammed. setColor replaces the alpha
   * too, so the translucent alpha of 32 has to be applied after it.
   */
  private static void applyStrokePaint(int pressed, Paint p) {
    if (pressed == 1) {
      p.setColor(ThemeColors.getPressedStrokeColor());
    } else if (pressed == 2) {
      p.setColor(ThemeColors.getSecondaryStrokeColor());
    } else if (pressed == 3) {
      p.setColor(ThemeColors.getTertiaryStrokeColor());
    } else {
      p.setColor(ThemeColors.getStrokeColor());
    }
    if (KeyMapperService.translucentMode) {
      p.setAlpha(32);
      p.setStrokeWidth(2);
    } else {
      p.setStrokeWidth(3);
    }
    p.setStyle(Style.STROKE);
  }

  /**
   * Strokes in the button's own colour, for the arrow and chevron glyphs drawn over the stroked
   * border.
   */
  private static void applyOutline(Paint p, int c) {
    p.setColor(c);
    p.setStyle(Style.STROKE);
    p.setStrokeWidth(2);
  }

  public DecoratedButton(String label, int fontSize, Decoration decoration, boolean marked, int color, boolean rotatable, Context context) {
    super(context);

    // Kept so each draw can read the display rotation.
    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    this.rotatable = rotatable;
    this.label = label;
    this.fontSize = fontSize;
    this.decoration = decoration;
    this.marked = marked;
    this.color = color;
  }

  /**
   * Draws a chevron that points up at angle 0 and is rotated clockwise by angle degrees about the
   * centre: 90 is right, 180 down, 315 up-left. The tips sit 30 degrees below the horizontal. With
   * radius 28, r = 26, a is about 22.5 and b = 13, giving the points (-22.5, 13), (0, -26) and
   * (22.5, 13).
   */
  private static void drawArrow(int cx, int cy, int radius, int angle, Paint p, Canvas c) {
    // save and restore confine the translate and rotate to this arrow, so later drawing uses the
    // plain canvas.
    c.save();
    c.translate(cx, cy);
    c.rotate(angle);
    float r = radius - 2;
    float a = (float) (Math.cos((float) (Math.PI / 6)) * r);
    float b = (float) (Math.sin((float) (Math.PI / 6)) * r);
    Path t = new Path();

    t.reset();
    t.moveTo(0 - a, 0 + b);
    t.lineTo(0, 0 - r);
    t.lineTo(0 + a, 0 + b);
    c.drawPath(t, p);
    c.restore();
  }

  /**
   * Reports no child views to accessibility services.
   */
  @Override
  public final void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
  }

  private int getAlphaInt() {
    return 0;
  }

  @Override
  protected final void onDraw(final Canvas canvas) {
    // Size comes from the layout params rather than the measured size, so they must be set with
    // explicit pixel values before the first draw.
    int w = getLayoutParams().width;
    int h = getLayoutParams().height;
    int rotation = wm.getDefaultDisplay().getRotation();
    // The remap below changes only this per-frame copy; the stored decoration stays as set.
    Decoration rotatedTmp = decoration;
    int rotated = UiUtil.nextRotation(rotation);

    // Remap directional decorations to match the current screen rotation
    if (rotated != 1) {
      switch (rotatedTmp) {
      case UP:
        rotatedTmp = (rotated == 0) ? Decoration.RIGHT : (rotated == 2) ? Decoration.LEFT : Decoration.DOWN;
        break;
      case UPLEFT:
        rotatedTmp = (rotated == 0) ? Decoration.UPRIGHT : (rotated == 2) ? Decoration.DOWNLEFT : Decoration.DOWNRIGHT;
        break;
      case UPRIGHT:
        rotatedTmp = (rotated == 0) ? Decoration.DOWNRIGHT : (rotated == 2) ? Decoration.UPLEFT : Decoration.DOWNLEFT;
        break;
      case DOWNLEFT:
        rotatedTmp = (rotated == 0) ? Decoration.UPLEFT : (rotated == 2) ? Decoration.DOWNRIGHT : Decoration.UPRIGHT;
        break;
      case DOWNRIGHT:
        rotatedTmp = (rotated == 0) ? Decoration.DOWNLEFT : (rotated == 2) ? Decoration.UPRIGHT : Decoration.UPLEFT;
        break;
      case DOWN:
        rotatedTmp = (rotated == 0) ? Decoration.LEFT : (rotated == 2) ? Decoration.RIGHT : Decoration.UP;
        break;
      case LEFT:
        rotatedTmp = (rotated == 0) ? Decoration.UP : (rotated == 2) ? Decoration.DOWN : Decoration.RIGHT;
        break;
      case RIGHT:
        rotatedTmp = (rotated == 0) ? Decoration.DOWN : (rotated == 2) ? Decoration.UP : Decoration.LEFT;
        break;
      case TOPLEFT:
        rotatedTmp = (rotated == 0) ? Decoration.TOPRIGHT : (rotated == 2) ? Decoration.BOTTOMLEFT : Decoration.BOTTOMRIGHT;
        break;
      case BOTTOMRIGHT:
        rotatedTmp = (rotated == 0) ? Decoration.BOTTOMLEFT : (rotated == 2) ? Decoration.TOPRIGHT : Decoration.TOPLEFT;
        break;
      case TOPLEFT_TOUCH:
        rotatedTmp = (rotated == 0) ? Decoration.TOPRIGHT_TOUCH : (rotated == 2) ? Decoration.BOTTOMLEFT_TOUCH : Decoration.BOTTOMRIGHT_TOUCH;
        break;
      case BOTTOMRIGHT_TOUCH:
        rotatedTmp = (rotated == 0) ? Decoration.BOTTOMLEFT_TOUCH : (rotated == 2) ? Decoration.TOPRIGHT_TOUCH : Decoration.TOPLEFT_TOUCH;
        break;
      }
    }

    int fs = fontSize;
    int dy = 0;
    int xx = 0;
    int yy = 0;
    int cx = w / 2;
    int cy = h / 2;
    // Radius uses the width only and leaves a 2 px margin: with w = 60, cx = 30 and radius 28, so
    // a 3 px stroke ends at 29.5, inside the view.
    int radius = cx - 2;
    boolean mark = marked;
    int c = color;
    int pp = pressed;
    final boolean mobile = KeyMapperService.translucentMode && Build.VERSION.SDK_INT >= 11;

    if (mobile) {
      outlinePaint.setAlpha(alpha);
    }

    // Separate paint for the label and captions, set to the button colour; the shapes use
    // outlinePaint.
    Paint p = UiUtil.createAntiAliasedPaint();

    p.setColor(c);
    if (mobile) {
      p.setAlpha(alpha);
    }
    p.setStrokeWidth(1);
    p.setStyle(Style.FILL_AND_STROKE);
    p.setTextSize(fs);
    p.setTypeface(Typeface.DEFAULT);
    p.setTextAlign(Align.CENTER);

    // Each shape is drawn twice with the same geometry, first filled and then stroked, so the
    // border lies over the fill.
    switch (rotatedTmp) {
    case KEY:
      applyFillPaint(pp, outlinePaint);
      // Shapes traced to the box edge get w - 1 and h - 1, so the right and bottom borders stay on
      // the last pixel inside the view.
      drawKey(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawKey(w - 1, h - 1, canvas, outlinePaint);
      // xx and dy nudge the label; -1 moves it one pixel left and up.
      xx = -1;
      dy = -1;
      break;
    case PLAIN:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      break;
    case CENTER:
      applyFillPaint(pp, outlinePaint);
      drawDiamond(w, h, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawDiamond(w, h, canvas, outlinePaint);
      break;
    case COMBI:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      // Four chevrons point out to the edges. Each tip is 5 px from its edge, and each arm reaches
      // a quarter of the way in and an eighth to either side.
      applyOutline(outlinePaint, c);
      Path t = new Path();

      t.reset();
      t.moveTo(cx - w / 8, h / 4);
      t.lineTo(cx, 5);
      t.lineTo(cx + w / 8, h / 4);
      t.moveTo(cx - w / 8, h - h / 4);
      t.lineTo(cx, h - 5);
      t.lineTo(cx + w / 8, h - h / 4);
      t.moveTo(w / 4, cy - h / 8);
      t.lineTo(5, cy);
      t.lineTo(w / 4, cy + h / 8);
      t.moveTo(w - w / 4, cy - h / 8);
      t.lineTo(w - 5, cy);
      t.lineTo(w - w / 4, cy + h / 8);
      canvas.drawPath(t, outlinePaint);
      break;
    case UPLEFT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 360 - 45, outlinePaint, canvas);
      break;
    case UPRIGHT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 45, outlinePaint, canvas);
      break;
    case DOWNLEFT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 180 + 45, outlinePaint, canvas);
      break;
    case DOWNRIGHT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 90 + 45, outlinePaint, canvas);
      break;
    case UP:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 0, outlinePaint, canvas);
      break;
    case RIGHT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 90, outlinePaint, canvas);
      break;
    case BOTTOMRIGHT:
      applyFillPaint(pp, outlinePaint);
      drawBottomRightCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawBottomRightCorner(w - 1, h - 1, canvas, outlinePaint);
      // Bottom corners put the caption along the top, with its baseline at textSize minus the
      // descent so the text clears the top edge. Top corners put it at the bottom edge.
      p.setTextSize((int) textSize);
      canvas.drawText("OUT", cx, (int)textSize - p.descent(), p);
      break;
    case BOTTOMLEFT:
      applyFillPaint(pp, outlinePaint);
      drawBottomLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawBottomLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("OUT", cx, (int)textSize - p.descent(), p);
      break;
    case TOPRIGHT:
      applyFillPaint(pp, outlinePaint);
      drawTopRightCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawTopRightCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("OUT", cx, h - p.descent(), p);
      break;
    case TOPLEFT:
      applyFillPaint(pp, outlinePaint);
      drawTopLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawTopLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("OUT", cx, h - p.descent(), p);
      break;
    // The _TOUCH corners use the same bands as the plain corners and differ only in the IN caption
    // instead of OUT.
    case BOTTOMLEFT_TOUCH:
      applyFillPaint(pp, outlinePaint);
      drawBottomLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawBottomLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("IN", cx, (int)textSize - p.descent(), p);
      break;
    case BOTTOMRIGHT_TOUCH:
      applyFillPaint(pp, outlinePaint);
      drawBottomRightCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawBottomRightCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("IN", cx, (int)textSize - p.descent(), p);
      break;
    case TOPRIGHT_TOUCH:
      applyFillPaint(pp, outlinePaint);
      drawTopRightCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawTopRightCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("IN", cx, h - p.descent(), p);
      break;
    case TOPLEFT_TOUCH:
      applyFillPaint(pp, outlinePaint);
      drawTopLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawTopLeftCorner(w - 1, h - 1, canvas, outlinePaint);
      p.setTextSize((int) textSize);
      canvas.drawText("IN", cx, h - p.descent(), p);
      break;
    case DOWN:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 180, outlinePaint, canvas);
      break;
    case LEFT:
      applyFillPaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);
      applyStrokePaint(pp, outlinePaint);
      drawCircle(cx, cy, radius, outlinePaint, canvas);

      applyOutline(outlinePaint, c);
      drawArrow(cx, cy, radius, 180 + 90, outlinePaint, canvas);
      break;
    case MOUSE:
      applyFillPaint(pp, outlinePaint);
      drawMouse(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawMouse(w - 1, h - 1, canvas, outlinePaint);
      xx = -1;
      // Moves the label down by a fifth of the height, into the wider lower part of the triangle;
      // with h = 60 that is 12 px.
      dy = h / 5;
      break;
    case JOYSTICK:
      applyFillPaint(pp, outlinePaint);
      drawJoystick(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawJoystick(w - 1, h - 1, canvas, outlinePaint);
      xx = -1;
      dy = -1;
      break;
    case FUNCTION:
      applyFillPaint(pp, outlinePaint);
      drawSquare(w - 1, h - 1, canvas, outlinePaint);
      applyStrokePaint(pp, outlinePaint);
      drawSquare(w - 1, h - 1, canvas, outlinePaint);
      xx = -1;
      dy = -1;
      break;
    case HYBRID_POINTER:
      applyFillPaint(pp, outlinePaint);
      // Keeps the fill colour but strokes one thick ring. With w = 60 the width is 10 and the
      // radius 24, so the ring covers 19 to 29 px from the centre.
      if (KeyMapperService.translucentMode) {
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(w / 6);
        canvas.drawCircle(cx, cy, cx - w / 12 - 1, outlinePaint);
      } else {
        // Otherwise draws two thin stroked circles, the inner one smaller by a sixth of the width.
        applyStrokePaint(pp, outlinePaint);
        drawCircle(cx, cy, radius, outlinePaint, canvas);
        drawCircle(cx, cy, radius - w / 6, outlinePaint, canvas);
      }
      dy = -1;
      break;
    }

    // Restores the label size after any corner caption changed it.
    p.setTextSize(fs * 1f);
    // Centres the text vertically. Ascent is negative, so with ascent -20, descent 5 and cy = 30
    // the baseline is 30 + 7.5, cast to 37, then moved by dy.
    yy = dy + (int) (cy - ((p.descent() + p.ascent()) / 2));
    canvas.drawText(label, cx + xx, yy, p);
    // The mark is a 24 px apostrophe, right-aligned a tenth of the width in from the right edge
    // and a tenth of the width above the label baseline.
    if (mark) {
      p.setTextSize(24);
      p.setTextAlign(Align.RIGHT);
      canvas.drawText("'", (w) - (w / 10), (yy) - (w / 10), p);
    }

    {
      // Uses the stored decoration, not the rotated one, to decide whether the marker follows the
      // rotation.
      Decoration d = decoration;
      double x = this.offsetX;
      double y = this.offsetY;

      // Draw the offset marker, following the screen rotation where applicable
      if (!(x == 0 && y == 0)) {
        // Marker radius grows with the width: 60 px gives 2, and 100 px gives 6.
        int size = w / 10 - 4;
        int japplyRotation;
        int ax, ay;

        if (d == Decoration.COMBI || d == Decoration.HYBRID_POINTER || d == Decoration.MOUSE || rotatable) {
          japplyRotation = (UiUtil.nextRotation(rotation));
        } else {
          // Case 1 places the marker straight from the offsets, with no axis swap or sign flip.
          japplyRotation = 1;
        }
        // Offsets within -1..1 keep the marker inside the button. With w = h = 60, size is 2 and x
        // = 1 gives ax = 30 + 27 = 57, so the circle reaches 59. Cases 0 and 2 swap the axes, and
        // cases 0 and 2 each flip one sign, while the last branch flips both.
        if (japplyRotation == 0) {
          ax = (int) (cy - ((cy - size - 1) * y));
          ay = (int) (w / 2 + (x * (w / 2 - size - 1)));
        } else if (japplyRotation == 1) {
          ax = (int) (w / 2 + (x * (w / 2 - size - 1)));
          ay = (int) (cy + (y * (cy - size - 1)));
        } else if (japplyRotation == 2) {
          ax = (int) (cy + ((cy - size - 1) * y));
          ay = (int) (w / 2 - (x * (w / 2 - size - 1)));
        } else {
          ax = (int) (w / 2 - (x * (w / 2 - size - 1)));
          ay = (int) (cy - (y * (cy - size - 1)));
        }
        // Overwrites colour, style and width on the shared paint; the apply helpers set them again
        // on the next frame.
        outlinePaint.setColor(ThemeColors.getOffsetMarkerColor());
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(3);
        drawCircle(ax, ay, size, outlinePaint, canvas);
      }
    }

    canvas.save();
  }

  @Override
  public final void setAlpha(int alpha) {
    super.setAlpha(alpha);
    this.alpha = alpha;
  }

  /**
   * Callers pass the unrotated decoration, because onDraw applies the rotation remap itself.
   */
  public final void setDecoration(Decoration decoration) {
    this.decoration = decoration;
    invalidate();
  }

  /**
   * Each state change only sets pressed and invalidates; the colours are picked in onDraw.
   */
  public final void press() {
    pressed = 1;
    invalidate();
  }

  public final void release() {
    pressed = 0;
    invalidate();
  }

  /*
   * The names the editor (KeyMapperService) draws the button's states by. Active and jammed use
   * the secondary and tertiary colours.
   */
  public final void setStyle(Decoration decoration) {
    setDecoration(decoration);
  }

  public final void showPressed() {
    press();
  }

  public final void showReleased() {
    release();
  }

  /**
   * showActive and showJammed set pressed directly, so calling release is what returns them to 0.
   */
  public final void showActive() {
    pressed = 2;
    invalidate();
  }

  public final void showJammed() {
    pressed = 3;
    invalidate();
  }

}
