/*
 * Maps a screen rectangle onto a touch device's raw coordinate space and reports whether any
 * current contact on that device lies inside it. The constructor reads the device's maximum
 * multitouch X and Y, setUp converts the rectangle into device bounds with margins and scaling,
 * and the hit test scans the device's point list. Until setUp runs, left is above right and top is
 * below bottom, so no point matches. In this class every position getter returns the same 0 or 1
 * hit value.
 */
package com.torrolix.and.keymapper.domain.input;

import android.graphics.Point;
import android.graphics.Rect;

import com.torrolix.and.keymapper.ui.UiUtil;

public class TouchArea implements InputSource, ComponentFactory {

  private static final String TAG = TouchArea.class.getSimpleName();

  /**
   * Starting bounds are inverted, so contains is false for any point before setUp.
   */
  protected int bottom = -10000;
  protected int deviceHeight = 0;
  protected int deviceWidth = 0;
  protected int left = 10000;
  protected int right = -10000;
  protected int top = 10000;
  public KernelInputDevice device;
  private int hit;
  private boolean active;
  private int marginX;
  private int marginY;
  private boolean swapped;

  public TouchArea(KernelInputDevice d, int kx, int ky) {
    device = d;
    marginX = kx;
    marginY = ky;
    // Only non-null entries whose isReady is false are read for the X and Y maxima; a size left at
    // 0 makes setUp use a scale of 1 on that axis.
    for (AbsAxis2 input : d.buttons) {
      if (input != null && !input.isReady()) {
        if (input.code == AbsAxis.ABS_MT_POSITION_X.code) {
          deviceWidth = input.getMaxRaw();
        } else if (input.code == AbsAxis.ABS_MT_POSITION_Y.code) {
          deviceHeight = input.getMaxRaw();
        }
      }
    }
  }

  @Override
  public final boolean isSwapped() {
    return swapped;
  }

  @Override
  public void setUp(Rect screenArea, Point naturalScreenSize, boolean invertedX, boolean invertedY, boolean usesInvertedAxis, boolean swappedScreen) {
    new StringBuilder("setUp1 area(").append(screenArea).append("), nat =(").append(naturalScreenSize).append("), dev= (").append(deviceWidth)
      .append(",").append(deviceHeight).append("), inX= ").append(invertedX).append(", inY=").append(invertedY).append(",  sw=")
      .append(usesInvertedAxis).append(", so=").append(swappedScreen).append(")");

    double translationX = 1f;
    double translationY = 1f;
    // True when device and natural screen have opposite orientations, such as a wide device range
    // of 4096 by 2048 with a tall natural screen of 1080 by 2340.
    boolean naturalInverted = ((deviceWidth > deviceHeight) && (naturalScreenSize.x < naturalScreenSize.y)) || ((deviceWidth < deviceHeight) && (naturalScreenSize.x > naturalScreenSize.y));
    if (naturalInverted) {
      if (UiUtil.isLandscape()) {
        // In landscape the screen width is the natural Y, so in the example above X scales by 4096
        // / 2340 and Y by 2048 / 1080.
        translationX = deviceWidth == 0 ? 1f : (double) deviceWidth / naturalScreenSize.y;
        translationY = deviceHeight == 0 ? 1f : (double) deviceHeight / naturalScreenSize.x;
      } else {
        translationX = deviceWidth == 0 ? 1f : (double) deviceWidth / naturalScreenSize.x;
        translationY = deviceHeight == 0 ? 1f : (double) deviceHeight / naturalScreenSize.y;
      }
    } else {
      translationX = deviceWidth == 0 ? 1f : (double) deviceWidth / naturalScreenSize.x;
      translationY = deviceHeight == 0 ? 1f : (double) deviceHeight / naturalScreenSize.y;
    }
    int naturalWidth = Math.max(naturalScreenSize.x, naturalScreenSize.y);
    int naturalHeight = Math.min(naturalScreenSize.x, naturalScreenSize.y);
    // Selects the direct mapping below; swappedScreen flips the choice.
    swapped = ((deviceWidth > deviceHeight) || naturalInverted);
    if (swappedScreen) {
      swapped = !swapped;
    }
    new StringBuilder("setUp1.0 widgetMarginscorrection  ").append(marginX).append(",").append(marginY);

    int l = 0, t = 0, r = 0, b = 0;
    if (swapped) {
      // Inversion mirrors against the natural long side for X and the short side for Y.
      l = invertedX ? (naturalWidth - screenArea.right) : screenArea.left;
      t = invertedY ? (naturalHeight - screenArea.bottom) : screenArea.top;
      r = invertedX ? (naturalWidth - screenArea.left) : screenArea.right;
      b = invertedY ? (naturalHeight - screenArea.top) : screenArea.bottom;
    } else {
      // In the rotated case the screen's vertical axis maps onto the device's X axis, mirrored unless inverted
      l = invertedX ? screenArea.top : (naturalHeight - screenArea.top);
      t = invertedY ? (naturalWidth - screenArea.right) : screenArea.left;
      r = invertedX ? screenArea.bottom : (naturalHeight - screenArea.bottom);
      b = invertedY ? (naturalWidth - screenArea.left) : screenArea.right;
    }

    // Min and max order the edges again after mirroring, then the margin widens the box before
    // scaling. Example, direct mapping, rectangle 100,200 to 300,400, margin 10, scale 2: left
    // 180, top 380, right 620, bottom 820.
    left = (int) ((Math.min(l, r) - marginX) * translationX);
    top = (int) ((Math.min(t, b) - marginY) * translationY);

    right = (int) ((Math.max(l, r) + marginX) * translationX);
    bottom = (int) ((Math.max(t, b) + marginY) * translationY);

    // Transposes the box, exchanging the X and Y bounds.
    if (usesInvertedAxis) {
      int tmp = top;
      top = left;
      left = tmp;
      tmp = bottom;
      bottom = right;
      right = tmp;
    }
    new StringBuilder("setUp 2 tl(").append(left).append(",").append(top).append("),br(").append(right).append(",")
      .append(bottom).append(")(").append(translationX).append(",").append(translationY).append(")");
  }

  @Override
  public String toString() {
    return "IDRTS [" + ", conf = (" + left + "," + top + "),(" + right + "," + bottom + ")]";
  }

  @Override
  public final void reset() {
  }

  @Override
  public int getAbsX() {
    return getOffsetX();
  }

  @Override
  public int getAbsY() {
    return getOffsetX();
  }

  @Override
  public int getX() {
    return getOffsetX();
  }


  @Override
  public int getY() {
    return getOffsetX();
  }

  @Override
  public float getNormalizedX() {
    return getOffsetX();
  }

  @Override
  public float getNormalizedY() {
    return getOffsetX();
  }

  @Override
  public int getOrientation() {
    return 0;
  }

  @Override
  public final boolean isInverted() {
    return false;
  }

  public final boolean contains(Point p) {
    // Inclusive on all four edges.
    return p.x >= left && p.x <= right && p.y >= top && p.y <= bottom;
  }

  @Override
  public int getOffsetX() {

    // Result is 1 when the first contact inside the box is found, 0 when none of the device's
    // points is inside.
    hit = 0;

    for (Point tmp : device.points) {
      if (contains(tmp)) {
        hit = 1;
        break;
      }
    }
    return hit;
  }

  @Override
  public int getOffsetY() {
    return getOffsetX();
  }

  @Override
  public boolean isTouched() {
    return getOffsetX() > 0;
  }

  @Override
  public final int touchedFlag() {
    return isTouched() ? 1 : 0;
  }

  @Override
  public void setUpAxes(int x1, int x2, boolean x_inv, int y1, int y2, boolean y_inv, boolean padded, boolean centered) {
  }

  @Override
  public final boolean isSecondary() {
    return active;
  }
}
