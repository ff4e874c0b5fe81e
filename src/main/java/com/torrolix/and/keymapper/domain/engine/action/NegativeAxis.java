/*
 * Presents the negative side of a TouchAxis as a one-axis input. Touch state, X and offset pass
 * through only while the source reports the negative side, and every Y value is 0. When the source
 * is an AxisCalibrationEditor, setUpAxes fills a lookup list from a mirrored calibration, and
 * getAbsX then indexes that list by how far the offset lies below the axis size. With any other
 * source, getAbsX reads the source directly.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.AxisCalibrationEditor;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.RampGenerator;
import com.torrolix.and.keymapper.domain.input.TouchAxis;

import java.util.ArrayList;
import java.util.List;

public final class NegativeAxis implements InputSource {
	TouchAxis source;
	/**
	 * Null until setUpAxes sees a calibration editor, and set back to null when it sees any other
	 * source.
	 */
	private List<Integer> indexList;

	public NegativeAxis(TouchAxis source) {
		super();
		this.source = source;
	}

	@Override
	public final int getTouchCount() {
		return isTouched() ? 1 : 0;
	}

	@Override
	public final boolean isTouched() {
		return source.isTouched() &&  source.isNegativeSide();
	}

	@Override
	public final boolean isEnabled() {
		return source.isEnabled();
	}

	@Override
	public final int getX() {
		return source.isNegativeSide() ? source.getX() : 0;
	}

	@Override
	public final float getNormalizedX() {
		return source.isNegativeSide() ? source.getNormalizedX() : 0;
	}



	@Override
	public final int getAbsX() {
		int result = 0;
		if (source.isNegativeSide()) {
			if (indexList != null) {
				// The index is size minus offset, clamped to the list. For example, size 100 and
				// offset 30 give 70, or 49 if the list has 50 entries; an offset past the size
				// clamps to 0.
				int index = Math.max(0, Math.min(source.getSize() - source.getOffsetX(), indexList.size() - 1));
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
		// Off the negative side this reports the size, which is the offset that makes the index
		// above 0.
		return (source.isNegativeSide() ? source.getOffsetX() : source.getSize());
	}

	@Override
	public final int getOffsetY() {
		return 0;
	}

	@Override
	public final boolean isFixed() {
		return source.isFixed();
	}
	/**
	 * Always throws, so this wrapper cannot be used where an orientation is needed.
	 */
	@Override
	public final int getOrientation() {
		throw new RuntimeException("getRawIndex not implemented for this");
	}


	@Override
	public final void setUpAxes(int minX, int maxX, boolean invertX, int minY, int maxY, boolean invertY, boolean normalize, boolean symmetric) {
		if (!(source instanceof AxisCalibrationEditor)) {
			indexList = null;
		} else {
			final AxisCalibrationEditor editor = (AxisCalibrationEditor) source;
			if (indexList == null) {
				indexList = new ArrayList<>();
			}
			// Mirrored view of the calibration: every limit is measured from the far end of the axis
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

				@Override public final int getLowerLimit() {
					return 0;
				}

				@Override public final int getMin() {
					return 0;
				}

				@Override public final int getCenterLow() {
					return 0;
				}

				// For example, size 100 with editor min 5, lower limit 10 and centre low 45 gives
				// max 95, upper limit 90 and centre high 55, while the low values stay fixed at 0.
				@Override public final int getCenterHigh() {
					return source.getSize() - editor.getCenterLow();
				}

				@Override public final int getUpperLimit() {
					return source.getSize() - editor.getLowerLimit();
				}

				@Override public final int getMax() {
					return source.getSize() - editor.getMin();
				}
			}, minX, maxX, false);
		}
	}

	@Override
	public final void reset() {
		source.reset();
	}
}
