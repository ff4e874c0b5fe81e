package com.torrolix.and.keymapper.domain.input;

@SuppressWarnings({"UnusedDeclaration"})
public class AbsAxis2 implements Control {
    public int defaultValue;
    public int code;
    public int value;
    public int mask = -1;
    public boolean secondary;
    public boolean reversed;
    /**
     * Set by device setup: an active axis is already in use (so a hat cannot act as a d-pad), a
     * hidden one gets no control of its own.
     */
    public boolean active;
    public boolean hidden;
    protected int maxRaw;
    protected int minRaw;
    protected int resolutionCap = -1;
    protected int step;
    protected int fuzz;
    protected int flat;

    public AbsAxis2(int code, int minRaw, int maxRaw, int fuzz, int resolution, int flat, int defaultValue) {
    	this.code = code;
    	this.minRaw = minRaw;
        this.maxRaw = maxRaw;
        if (minRaw == 0 && maxRaw < 0x8000) {
            this.mask = 0xffff;
        }
        if (resolution > 1) {
            int derivedResolution = (maxRaw - minRaw) / 17;
            if (derivedResolution > resolution) {
                this.step = derivedResolution;
                resolutionCap = resolution;
            } else {
                this.step = resolution;
            }
        } else {
            this.step = resolution;
        }
        this.fuzz = fuzz;
        this.flat = flat;
        this.defaultValue = defaultValue;
    }

    public int getOrientation() {
        return code;
    }

    public final int getMaxRaw() {
        return maxRaw;
    }

    public final int getMinRaw() {
        return minRaw;
    }

    public boolean isReady() {
        return false;
    }

    public void reset() {
        value = defaultValue;
    }

    /**
     * A passive axis is one setup marked active: it gets a passive control.
     */
    public final boolean isPassive() {
        return active;
    }

    /**
     * Away from its resting value; release puts it back there.
     */
    public final boolean isPressed() {
        return value != defaultValue;
    }

    public final void release() {
        reset();
    }

    @Override
    public final boolean isSecondary() {
        return secondary;
    }

    @Override
    public String toString() {
        return AbsAxis.fromCode(code) + "[#" + code + ", (" + minRaw + "," + maxRaw + "," + fuzz + "," + step + ((resolutionCap != -1) ? "(" + resolutionCap + ")" : "") + "," + flat + "," + defaultValue + ")]";
    }
}
