/*
 * Presents the positive side of a TouchAxis as a one-axis input. Touch state, X and offset pass
 * through only while the source reports the positive side, and every Y value is 0. With an
 * AxisCalibrationEditor source, setUpAxes fills a lookup list from a calibration whose low values
 * are pinned at the axis size and whose high values come from the source. getAbsX then indexes
 * that list by how far the offset lies above the size; any other source is read directly.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.AxisCalibrationEditor;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.RampGenerator;
import com.torrolix.and.keymapper.domain.input.TouchAxis;

import java.util.ArrayList;
import java.util.List;

public final class PositiveAxis implements InputSource {
	TouchAxis source;
	private List<Integer> indexList;

	public PositiveAxis(TouchAxis source) {
		super();
		this.source = source;
	}

	@Override
	public final int getTouchCount() {
		return isTouched() ? 1 : 0;
	}

	@Override
	public final boolean isTouched() {
		return source.isTouched() &&  source.isPositiveSide();
	}

	@Override
	public final boolean isEnabled() {
		return source.isEnabled();
	}

	@Override
	public final int getX() {
		return source.isPositiveSide() ? source.getX() : 0 ;
	}

	@Override
	public final float getNormalizedX() {
		return source.isPositiveSide() ? source.getNormalizedX() : 0;
	}




	@Override
	public final int getAbsX() {
		int result = 0;
		if (source.isPositiveSide()) {
			if (indexList != null) {
				// The index is offset minus size, clamped to the list: size 100 and offset 130
				// give 30, and an offset at or below the size gives 0.
				int index = Math.max(0, Math.min(source.getOffsetX() - source.getSize(), indexList.size() - 1));
				result = indexList.get(index);
			} else {
				result = source.getAbsX();
			}
		}
		return result;

	}

	@Override
	public final int getY() {
		return 0;
	}

	@Override
	public final int getAbsY() {
		return 0;
	}

	@Override
	public final float getNormalizedY() {
		return 0;
	}

	@Override
	public final int getOffsetX() {
		// Off the positive side this reports the size, which makes the index above 0.
		return (source.isPositiveSide() ? source.getOffsetX() : source.getSize());
	}

	@Override
	public final int getOffsetY() {
		return 0;
	}

	@Override
	public final int getOrientation() {
		throw new RuntimeException("getRawIndex not implemented for this");
	}


	@Override
	public final void setUpAxes(int minX, int maxX, boolean invertX, int minY, int maxY, boolean invertY, boolean normalize, boolean symmetric) {
		if (!(source instanceof AxisCalibrationEditor)) {
			// Any other source drops a list built earlier.
			indexList = null;
		} else {
			final AxisCalibrationEditor editor = (AxisCalibrationEditor) source;
			if (indexList == null) {
				indexList = new ArrayList<>();
			}

			// Only the upper half of the calibration: lower limits start at the axis size
			RampGenerator.fillSymmetricRamp(indexList, new AxisCalibrationEditor() {


				@Override public final void setMin(int value) {
				}

				@Override public final void setMax(int value) {
				}

				@Override public final void setCenter(int value) {
				}

				@Override public final void setDeadZone(int value) {
				}

				@Override public final void resetCalibration() {
				}

				// For example, size 100 with editor centre high 120, upper limit 180 and max 190
				// gives a view running 100, 100, 100, 120, 180, 190.
				@Override public final int getLowerLimit() {
					return source.getSize();
				}

				@Override public final int getMin() {
					return source.getSize();
				}

				@Override public final int getCenterLow() {
					return source.getSize();
				}

				@Override public final int getCenterHigh() {
					return editor.getCenterHigh();
				}

				@Override public final int getUpperLimit() {
					return editor.getUpperLimit();
				}

				@Override public final int getMax() {
					return editor.getMax();
				}
			}, minX, maxX, false);
		}
	}

	@Override
	public final void reset() {
		source.reset();
	}


	@Override
	public final boolean isFixed() {
		return source.isFixed();
	}

	@Override
	public final String toString() {
		return "Positive " + source;
	}
}
