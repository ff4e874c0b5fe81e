/*
 * Holds one display mode (width, height, density and a label) and generates variants of it into a
 * caller-supplied set. addCandidates keeps the caller's size with this mode's density.
 * addScaledCandidates scales this mode so that its longer side, or its height when the mode is
 * square, equals the given device height. Unless the density must be exact, each method also tries
 * densities 100 lower and 100 higher, adding "-" or "+" to the label. A variant is added only if
 * DisplayResolution accepts it and no mode with the same width, height and density is already in
 * the set; equals and hashCode ignore the label.
 */
package com.torrolix.and.keymapper.ui.dialog;

import com.torrolix.and.keymapper.ui.DisplayResolution;

import java.util.Set;

final class ScreenMode implements Comparable {
	public int width;

	public int height;

	public int density;

	public String label;

	/**
	 * The cast is unchecked, so comparing with anything other than a ScreenMode throws
	 * ClassCastException. The label plays no part here, as in equals.
	 */
	public int compareTo(Object another) {
		ScreenMode inst = (ScreenMode) another;

		// Orders by width, then height, then density.
		if (width != inst.width) {
			return Integer.compare(width, inst.width);
		}
		if (height != inst.height) {
			return Integer.compare(height, inst.height);
		}
		return Integer.compare(density, inst.density);
	}

	public ScreenMode(int width, int height, int density, String label) {
		this.width = width;
		this.height = height;
		this.density = density;
		this.label = label;
	}

	/**
	 * Example: this mode at density 320, prefix "A" and an inexact density add 320 "A", 220 "A-"
	 * and 420 "A+" at the desired size. A mode already in the set keeps its existing label.
	 */
	public final void addCandidates(int desiredWidth, int desiredHeight, boolean desiredDensityExact, Set<ScreenMode> cands, String prefix) {
		ScreenMode can = new ScreenMode(desiredWidth, desiredHeight, density, prefix);

		if (can.isValid() && !cands.contains(can)) {
			cands.add(can);
		}

		if (!desiredDensityExact) {
			can = new ScreenMode(desiredWidth, desiredHeight, density - 100, prefix + "-");

			if (can.isValid() && !cands.contains(can)) {
				cands.add(can);
			}
			can = new ScreenMode(desiredWidth, desiredHeight, density + 100, prefix + "+");

			if (can.isValid() && !cands.contains(can)) {
				cands.add(can);
			}
		}
	}

	public final void addScaledCandidates(int deviceHeight, boolean desiredDensityExact, Set<ScreenMode> cands, String prefix) {
		double vratio;

		// Landscape example: 1920x1080 at 320 with deviceHeight 720 gives vratio 0.375. The width
		// becomes 720 and the height 405.
		if (width > height) {
			vratio = (double) deviceHeight / width;

			ScreenMode low;

			if (desiredDensityExact) {
				low = new ScreenMode(deviceHeight, (int) Math.round(height * vratio), density, prefix);

				if (low.isValid() && !cands.contains(low)) {
					cands.add(low);
				}
			} else {
				// Density scales by the same ratio, so 320 becomes 120. The shifted variants then
				// add or subtract 100 from that rounded value, giving 220 and 20.
				low = new ScreenMode(deviceHeight, (int) Math.round(height * vratio), (int) Math.round(density * vratio), prefix);

				if (low.isValid() && !cands.contains(low)) {
					cands.add(low);
				}

				ScreenMode dunderShift = new ScreenMode(deviceHeight, (int) Math.round(height * vratio), (int) Math.round(density * vratio) + 100, prefix + "+");

				if (dunderShift.isValid() && !cands.contains(dunderShift)) {
					cands.add(dunderShift);
				}

				ScreenMode dmaxShift = new ScreenMode(deviceHeight, (int) Math.round(height * vratio), (int) Math.round(vratio * density) - 100, prefix + "-");

				if (dmaxShift.isValid() && !cands.contains(dmaxShift)) {
					cands.add(dmaxShift);
				}
			}
		} else {
			// Portrait or square: the height becomes deviceHeight and the width scales by the same
			// ratio. For example, 1080x1920 with deviceHeight 1280 gives vratio 2/3 and a width of
			// 720.
			vratio = (double) deviceHeight / height;

			if (desiredDensityExact) {
				ScreenMode low = new ScreenMode((int) Math.round(width * vratio), deviceHeight, density, prefix);

				if (low.isValid() && !cands.contains(low)) {
					cands.add(low);
				}
			} else {
				ScreenMode low = new ScreenMode((int) Math.round(width * vratio), deviceHeight, (int) Math.round(density * vratio), prefix);

				if (low.isValid() && !cands.contains(low)) {
					cands.add(low);
				}

				ScreenMode dunderShift = new ScreenMode((int) Math.round(width * vratio), deviceHeight, (int) Math.round(density * vratio) + 100, prefix + "+");

				if (dunderShift.isValid() && !cands.contains(dunderShift)) {
					cands.add(dunderShift);
				}

				ScreenMode dmaxShift = new ScreenMode((int) Math.round(width * vratio), deviceHeight, (int) Math.round(vratio * density) - 100, prefix + "-");

				if (dmaxShift.isValid() && !cands.contains(dmaxShift)) {
					cands.add(dmaxShift);
				}
			}
		}
	}

	/**
	 * Packs the three fields equals compares, so equal modes hash equally. For example, 720x405 at
	 * 120 hashes to 720405120.
	 */
	public final int hashCode() {
		return density + width * 1000000 + height * 1000;
	}

	public final boolean equals(Object obj) {
		if (obj != null && obj instanceof ScreenMode) {
			ScreenMode inst = (ScreenMode) obj;

			return inst.width == width && inst.height == height && inst.density == density;
		} else {
			return false;
		}
	}

	/**
	 * Every candidate passes this range check before it can enter the set.
	 */
	private boolean isValid() {
		return DisplayResolution.isValidResolution(width, height, density);
	}
}
