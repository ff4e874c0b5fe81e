/*
 * Draws translucent overlay markers (solid and dashed lines, rects, rings and points) over an
 * absolute layout of controls. Each marker is a Shape stored in the shapes map under a string key,
 * so adding under a key already in use replaces that marker. The add methods call invalidate so
 * that onDraw paints the whole map on the next pass. selectComponent builds markers from a
 * component's view bounds and its four direction neighbours, and updateForMapping or clearShapes
 * remove them. Both paints are built once in the constructors and shared by every shape. Key
 * events can also be consumed before the IME receives them.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyMapperAbsoluteLayout extends AbsoluteLayout {
	private static final String TAG = KeyMapperAbsoluteLayout.class.getSimpleName();

	private float pointRadius;
	private float outerRadius;
	private Paint solidPaint;
	private Paint dashedPaint;
	/**
	 * Key to marker, painted in HashMap iteration order, so where markers overlap, which one is
	 * drawn on top is not fixed.
	 */
	public Map<String, Shape> shapes = new HashMap<String, Shape>();

	/**
	 * Guards onDraw against re-entry while the map is being painted.
	 */
	private boolean drawing;
	/**
	 * When true, dispatchKeyEventPreIme consumes every key event.
	 */
	public boolean keysBlocked;
	/**
	 * Set by the editor while a control is touched or selected.
	 */
	public boolean highlighted;

	/**
	 * Each constructor calls initPaints, so the paints and radii exist before any shape can draw.
	 */
	public KeyMapperAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public KeyMapperAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public KeyMapperAbsoluteLayout(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * After the inherited dashed line and inner end dot, adds an outerRadius ring at the end,
	 * giving two concentric circles there.
	 */
	public final class DashedLineWithEndRing extends KeyMapperAbsoluteLayout.DashedLine {
		public DashedLineWithEndRing(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		public final void draw(Canvas canvas) {
			super.draw(canvas);
			canvas.drawCircle(endX, endY, outerRadius, solidPaint);
		}
	}

	/**
	 * Solid line with a pointRadius circle at both ends.
	 */
	private final class SolidCappedLine extends Shape {
		public SolidCappedLine(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		public final void draw(Canvas canvas) {
			canvas.drawLine(startX, startY, endX, endY, solidPaint);
			canvas.drawCircle((float) endX, (float) endY, pointRadius, solidPaint);
			canvas.drawCircle((float) startX, (float) startY, pointRadius, solidPaint);
		}
	}

	/**
	 * Dashed line with a solid pointRadius circle only at the end point.
	 */
	private class DashedLine extends Shape {

		public DashedLine(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawLine(startX, startY, endX, endY, dashedPaint);
			canvas.drawCircle((float) endX, (float) endY, pointRadius, solidPaint);
		}
	}

	private final class DashedLineWithStartCircle extends DashedLine {

		public DashedLineWithStartCircle(int startX, int startX2, int endY, int endX2) {
			super(startX, startX2, endY, endX2);
		}

		public final void draw(Canvas canvas) {
			super.draw(canvas);
			canvas.drawCircle((float) startX, (float) startY, pointRadius, solidPaint);
		}
	}

	public final class MidpointMarker extends KeyMapperAbsoluteLayout.Shape {
		public MidpointMarker(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		public final void draw(Canvas canvas) {
			canvas.drawLine(startX, startY, endX, endY, dashedPaint);
			// The centre uses integer division before the float cast: start 10 and end 15 give 10
			// + 5/2 = 12, not 12.5.
			canvas.drawCircle((float) (startX + ((endX - startX) / 2)), (float) (startY + ((endY - startY) / 2)), pointRadius, solidPaint);
			canvas.drawCircle((float) (startX + ((endX - startX) / 2)), (float) (startY + ((endY - startY) / 2)), outerRadius, solidPaint);
		}
	}

	public final class PointMarker extends KeyMapperAbsoluteLayout.Shape {
		public PointMarker(int startX, int startY) {
			// Only the start point is drawn, so the zero end coordinates are never read.
			super(startX, startY, 0, 0);
		}
		public final void draw(Canvas canvas) {
			canvas.drawCircle((float) this.startX, (float) this.startY, pointRadius, solidPaint);
		}
	}

	public final class DashedRect extends KeyMapperAbsoluteLayout.Shape {
		public DashedRect(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		public final void draw(Canvas canvas) {
			// min and max order the corners, so any two opposite corners give the same rectangle.
			canvas.drawRect((float) (Math.min(this.startX, this.endX)), (float) (Math.min(this.startY, this.endY)), (float) (Math.max(this.startX, this.endX)), (float) (Math.max(this.startY, this.endY)), dashedPaint);
		}
	}

	private final class SolidRect extends Shape {

		public SolidRect(int startX, int startY, int endX, int endY) {
			super(startX, startY, endX, endY);
		}

		public final void draw(Canvas canvas) {
			canvas.drawRect((float) (Math.min(this.startX, this.endX)), (float) (Math.min(this.startY, this.endY)), (float) (Math.max(this.startX, this.endX)), (float) (Math.max(this.startY, this.endY)), solidPaint);
		}
	}

	private abstract class Shape {
		int startX;
		int startY;
		int endX;
		int endY;

		public Shape(int startX, int startY, int endX, int endY) {
			super();
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
		}

		public abstract void draw(Canvas canvas);
	}

	public final void addRect(String key, int startX, int startY, int endX, int endY) {
		shapes.put(key, new SolidRect(startX, startY, endX, endY));
		invalidate();
	}

	public final void addCappedLine(String key, int startX, int startY, int endX, int endY) {
		shapes.put(key, new SolidCappedLine(startX, startY, endX, endY));
		invalidate();
	}

	public final void addDashedLine(String key, int startX, int startY, int endX, int endY) {
		shapes.put(key, new DashedLine(startX, startY, endX, endY));
		invalidate();
	}

	public final void addDashedLineWithStartCircle(String key, int startX, int startY, int endX, int endY) {
		shapes.put(key, new DashedLineWithStartCircle(startX, startY, endX, endY));
		invalidate();
	}

	private void initPaints() {
		// The inner dot and outer ring are 30 dp and 40 dp in pixels; stroke widths below are raw
		// pixels, not dp.
		pointRadius = UiUtil.dpToPx(30, getContext());
		outerRadius = UiUtil.dpToPx(40, getContext());

		solidPaint = UiUtil.createAntiAliasedPaint();
		solidPaint.setStrokeWidth(8);
		solidPaint.setStyle(Paint.Style.STROKE);
		solidPaint.setStrokeCap(Paint.Cap.ROUND);
		Resources r = ((KeyMapperApplication) AppHolder.application).getResources();
		solidPaint.setColor(AppSettings.getInt2("setup_ui_multitouch_area_color", r.getColor(R.color.multitouch_area)));
		// setAlpha runs after setColor, so any alpha in the stored colour is replaced by 75 of
		// 255.
		solidPaint.setAlpha(75);

		dashedPaint = UiUtil.createAntiAliasedPaint();
		dashedPaint.setStrokeWidth(8);
		// Dashes are 10 dp long with 20 dp gaps, starting at phase 0.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{UiUtil.dpToPx(10, getContext()), UiUtil.dpToPx(20, getContext())}, 0));
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeCap(Paint.Cap.ROUND);
		dashedPaint.setColor(AppSettings.getInt2("setup_ui_multitouch_area_color", r.getColor(R.color.multitouch_area)));
		dashedPaint.setAlpha(75);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A nested draw request arriving while the map is being painted is skipped instead of
		// recursing.
		if (!drawing) {
			drawing = true;
			try {
				// Each shape draws with the shared paints, so their stroke settings apply to all
				// markers alike.
				for (Map.Entry<String, Shape> e : shapes.entrySet()) {
					e.getValue().draw(canvas);
				}
			} catch (Exception ex) {
				// If any shape throws, every marker is dropped; clearShapes also calls invalidate,
				// so the next pass paints an empty overlay.
				clearShapes();
			}
			drawing = false;
		}
	}

	public final class QuadrantArea extends Shape {
		private int margin;
		private int gap;

		public QuadrantArea(Point screenSize, float marginFactor, float gapFactor) {
			super(0, 0, 0, 0);
			// Both sizes come from the shorter screen side: on 1080 x 1920 with marginFactor 20
			// and gapFactor 40, margin = 54 and gap = 27.
			margin = (int) (Math.min(screenSize.x, screenSize.y) / marginFactor);
			gap = (int) (Math.min(screenSize.x, screenSize.y) / gapFactor);
		}

		@Override
		public final void draw(Canvas canvas) {
			// The screen size is read again at draw time, so the halves follow the current screen
			// while margin and gap keep their constructor values.
			Point screen = UiUtil.getScreenSize(false, getContext());

			int w2 = screen.x / 2;
			int h2 = screen.y / 2;

			// Subtracting this view's top on screen turns screen y into canvas y; with the numbers
			// above and ofs 0, r0 is (54, 54, 513, 933).
			int ofs = UiUtil.getViewTopOnScreen(KeyMapperAbsoluteLayout.this);

			Rect r0 = new Rect(margin, margin - ofs, w2 - gap, h2 - gap - ofs);
			Rect r1 = new Rect(w2 + gap, margin - ofs, screen.x - margin, h2 - gap - ofs);
			Rect r2 = new Rect(margin, h2 + gap - ofs, w2 - gap, screen.y - margin - ofs);
			Rect r3 = new Rect(w2 + gap, h2 + gap - ofs, screen.x - margin, screen.y - margin - ofs);

			canvas.drawRect(r0, solidPaint);
			canvas.drawRect(r1, solidPaint);
			canvas.drawRect(r2, solidPaint);
			canvas.drawRect(r3, solidPaint);
		}
	}

	public final void updateForMapping(KeyMapperComponent keyMapperComponent) {
		if (keyMapperComponent == null) {
			clearShapes();

			return;
		}

		boolean invalidate = false;

		// Only the _in and _out removals set the flag; the later removals run only once _out has
		// already set it.
		invalidate |= removeShape(keyMapperComponent.name + "_in");

		// Further "_outN" shapes are removed only while the previous one was present
		if (removeShape(keyMapperComponent.name + "_out")) {
			invalidate = true;
			if (removeShape(keyMapperComponent.name + "_out2") && removeShape(keyMapperComponent.name + "_out3")) {
				removeShape(keyMapperComponent.name + "_out4");
			}
		}

		if (invalidate)
			invalidate();
	}

	/**
	 * A point marker at (x, y), kept under key.
	 */
	public final void addMarker(String key, int x, int y) {
		shapes.put(key, new PointMarker(x, y));
		invalidate();
	}

	/**
	 * Marks the control being worked on: a dashed rect around it under name_in, and a dashed line
	 * ending in a ring from its centre to each shown direction child (up, right, down, left) under
	 * name_out, name_out2, name_out3 and name_out4, the keys updateForMapping removes.
	 */
	public final void selectComponent(KeyMapperComponent component, OperationMode mode) {
		View view = component.view;
		if (view != null) {
			shapes.put(component.name + "_in", new DashedRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
			String[] keys = {"_out", "_out2", "_out3", "_out4"};
			KeyMapperComponent[] children = {component.up, component.right, component.down, component.left};
			// The index advances only for drawn children, so keys are packed: with just down and
			// left visible, they take _out and _out2.
			int key = 0;
			for (KeyMapperComponent child : children) {
				if (child != null && child.view != null && child.view.getVisibility() == View.VISIBLE) {
					// Both ends are view centres found by integer halving of left+right and
					// top+bottom.
					shapes.put(component.name + keys[key++], new DashedLineWithEndRing((view.getLeft() + view.getRight()) / 2, (view.getTop() + view.getBottom()) / 2,
							(child.view.getLeft() + child.view.getRight()) / 2, (child.view.getTop() + child.view.getBottom()) / 2));
				}
			}
			invalidate();
		}
	}

	public final void deselectComponent(KeyMapperComponent component) {
		// Same removal as updateForMapping, so a null component clears every marker.
		updateForMapping(component);
	}

	/**
	 * The control a settings dialog works on is the only one marked.
	 */
	public final void setRoot(KeyMapperComponent component) {
		// Clearing first leaves only this component's markers; component must not be null, since
		// its operationMode is read here.
		clearShapes();
		selectComponent(component, component.operationMode);
	}

	private boolean removeShape(String key) {
		// True only when a marker existed under the key, which drives the chained removals in
		// updateForMapping.
		return shapes.remove(key) != null;
	}

	public final void clearShapes() {
		// Skips the redraw when the map is already empty.
		if (shapes.size() > 0) {
			shapes.clear();
			invalidate();
		}
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Returning true consumes the event, so auto-repeats (repeat count above 0) never reach
		// children or the IME, whether or not keys are blocked.
		if (keysBlocked || event.getRepeatCount() > 0)
			return true;

		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public void addChildrenForAccessibility(ArrayList<View> outChildren) {
		// Intentionally empty: children are not exposed to accessibility services.
	}
}
