/*
 * Extends the touch-area hit test into a position axis: it takes the first device contact inside
 * the box and converts its position into an output value through lookup tables indexed by distance
 * from the box's left or top edge. setUp must run before the tables are built, since both the
 * center and the table lengths come from the bounds it sets. Tables are filled either by
 * setUpAxes, through a ramp generator fed a calibration derived from the box size, or by
 * setUpLinear, as an even scale. Without a contact, or when the index falls outside the table, the
 * value stored at the half-size index is returned.
 */
package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TouchGridAxis extends TouchArea {

  private static final String TAG = TouchGridAxis.class.getSimpleName();

  /**
   * Lookup from offset within the box to output value; index 0 is the left edge.
   */
  private List<Integer> xValues;

  private List<Integer> yValues;
  private int centerX;
  private int centerY;
  private int offsetX;
  private int offsetY;

  public TouchGridAxis(KernelInputDevice d, int kx, int ky) {
    super(d, kx, ky);
  }

  @Override
  public final void setUp(Rect area, Point nat, boolean in_x, boolean in_y, boolean sw, boolean so) {
    super.setUp(area, nat, in_x, in_y, sw, so);
    // Half-size is kept as the fallback table index; center is the box's midpoint in device units.
    offsetX = (right - left) / 2;
    centerX = left + offsetX;
    offsetY = (bottom - top) / 2;
    centerY = top + offsetY;

  }

  @Override
  public final int getAbsX() {
    Point po = findHitPoint();
    if (po != null) {
      try {
        return absXAt(po);
      } catch (IndexOutOfBoundsException e) {
        new StringBuilder("getInputTouchAbsValueX point=").append(po.x).append(" tl=").append(left).append(" ").append(e.getMessage());
      }
    }
    return xValues.get(offsetX);
  }

  @Override
  public final int getAbsY() {
    Point po = findHitPoint();
    if (po != null) {
      try {
        return absYAt(po);
      } catch (IndexOutOfBoundsException e) {
        new StringBuilder("getInputTouchAbsValueY point=").append(po.y).append(" tl=").append(top).append(" ").append(e.getMessage());
      }
    }

    return yValues.get(offsetY);
  }

  public final int absXAt(Point p) {
    // Index runs from 0 to right - left for points that pass contains, so the table needs that
    // many entries plus one.
    return xValues.get(p.x - left);
  }

  public final int absYAt(Point p) {
    return yValues.get(p.y - top);
  }

  @Override
  public final int getX() {
    return getAbsX();
  }

  @Override
  public final int getY() {
    return getAbsY();
  }

  @Override
  public final float getNormalizedX() {
    // Offset is divided by the full width, so the edges give about ±0.5. Example, width 200 and
    // contact at left + 150: offset 50, result 0.25. A zero-width box returns just the offset's
    // sign.
    return (right - left) == 0 ? (getOffsetX() > 0 ? 1 : (getOffsetX() < 0 ? -1 : 0)) : getOffsetX() / (float) (right - left);
  }

  @Override
  public final float getNormalizedY() {
    return (bottom - top) == 0 ? (getOffsetY() > 0 ? 1 : (getOffsetY() < 0 ? -1 : 0)) : getOffsetY() / (float) (bottom - top);
  }

  @Override
  public final int getOrientation() {
    return 0;
  }

  @Override
  public final int getOffsetX() {
    Point po = findHitPoint();
    // Signed distance from the center, 0 when no contact is inside.
    return po == null ? 0 : po.x - centerX;
  }

  @Override
  public final int getOffsetY() {
    Point po = findHitPoint();
    return po == null ? 0 : po.y - centerY;
  }

  private Point findHitPoint() {
    // Returns the first matching point in the device's list order, so with several contacts inside
    // only the first counts.
    for (Point tmp : device.points) {
      if (contains(tmp)) {
        return tmp;
      }
    }
    return null;
  }


  @Override
  public final boolean isTouched() {
    return findHitPoint() != null;
  }

  @Override
  public final void setUpAxes(int x1, int x2, final boolean x_inv, int y1, int y2, final boolean y_inv, final boolean padded, final boolean centered) {
    if (xValues == null) {
      xValues = new ArrayList<Integer>();
    }

    // The editor reads the current rectangle on every call. Its setters are empty, so fillRamp
    // cannot change the calibration. Example, length 200 and padded, not centered: low limit 40
    // (the padding), low dead 80, high dead 120, high limit 160, max 200 (the length).
    RampGenerator.fillRamp(xValues, new AxisCalibrationEditor() {
      private int length() {
        return right - left;
      }

      @Override
      public final int getMin() {
        return 0;
      }

      @Override
      public final void setLowLimit(int m) {
      }

      @Override
      public final int getHighLimit() {
        return padded ? (length() - (length() / 5)) : length();
      }

      @Override
      public final void setHighLimit(int m) {
      }

      @Override
      public final int getLowDead() {
        return centered ? 0 : (length() / 2) - (padded ? (length() / 10) : 0);
      }

      @Override
      public final int getHighDead() {
        return centered ? 0 + (padded ? (length() / 10) : 0) : (length() / 2) + (padded ? (length() / 10) : 0);
      }

      @Override
      public final void setHighDead(int m) {
      }

      @Override
      public final void setLowDead(int s) {
      }

      @Override
      public final int getMax() {
        return length();
      }

      @Override
      public final int getLowLimit() {
        return padded ? (length() / 5) : 0;
      }

      @Override
      public final void recalculate() {
      }
    }, x1, x2, x_inv);

    if (yValues == null) {
      yValues = new ArrayList<Integer>();
    }

    // The Y calibration differs from X: its high dead zone ignores centered, and centered with
    // padding moves the low dead zone to length / 10. Example, length 200, centered and padded:
    // low limit 0, low dead 20, high dead 120, high limit 160, max 200.
    RampGenerator.fillRamp(yValues, new AxisCalibrationEditor() {
      private int length() {
        return bottom - top;
      }

      @Override
      public final int getMin() {
        return 0;
      }

      @Override
      public final void setLowLimit(int m) {
      }

      @Override
      public final int getHighLimit() {
        return padded ? (length() - (length() / 5)) : length();
      }

      @Override
      public final void setHighLimit(int m) {
      }

      @Override
      public final int getLowDead() {
        return centered ? 0 + (padded ? (length() / 10) : 0) : (length() / 2) - (padded ? (length() / 10) : 0);
      }

      @Override
      public final void setLowDead(int s) {
      }

      @Override
      public final int getHighDead() {
        return (length() / 2) + (padded ? (length() / 10) : 0);
      }

      @Override
      public final void setHighDead(int m) {
      }

      @Override
      public final int getMax() {
        return length();
      }

      @Override
      public final int getLowLimit() {
        return centered || !padded ? 0 : (length() / 5);
      }

      @Override
      public final void recalculate() {
      }
    }, y1, y2, y_inv);
  }

  public final void setUpLinear(int xMaxValue, boolean x_inv, int yMaxValue, boolean y_inv) {
    if (xValues == null) {
      xValues = new ArrayList<Integer>();
    }
    // Rebuilt from scratch each call, with size + 1 entries so both edges have a value.
    xValues.clear();
    int xSize = Math.abs(right - left);
    // Example, width 200 and max 1000: factor 5, entries 0, 5, ..., 1000, reversed when inverted.
    // With width 0 the factor is infinite, and the single entry 0 times infinity is NaN, which
    // casts to 0.
    double xMaxFactor = ((double) xMaxValue / xSize);
    if (x_inv) {
      for (int i = xSize; i >= 0; i--) {
        xValues.add((int) (i * xMaxFactor));
      }
    } else {
      for (int i = 0; i <= xSize; i++) {
        xValues.add((int) (i * xMaxFactor));
      }
    }

    if (yValues == null) {
      yValues = new ArrayList<Integer>();
    }
    yValues.clear();
    int ySize = Math.abs(bottom - top);
    double yMaxFactor = ((double) yMaxValue / ySize);
    if (y_inv) {
      for (int i = ySize; i >= 0; i--) {
        yValues.add((int) (i * yMaxFactor));
      }
    } else {
      for (int i = 0; i <= ySize; i++) {
        yValues.add((int) (i * yMaxFactor));
      }
    }
  }
}
