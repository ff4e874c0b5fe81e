/*
 * Turns stick deflection into relative axis events on two configured axes, with a counter limiting
 * the rate. While the stick is held, an event is sent only when the counter has run down to 0, and
 * then the counter is reloaded with limit. Idle updates count it back up toward limit, so after a
 * long pause the next event waits a full limit of held updates.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.RelAxis;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

public class MouseWheel extends BaseEngine {
    private static final String TAG = MouseWheel.class.getSimpleName();
    /**
     * Starting from a counter of 0, a steady push fires on its first update and then on every
     * 16th: 15 decrements, then a fire.
     */
    private int limit = 15;
    private int axisA;
    private int axisB;
    private int counter;
    
    public MouseWheel(RelAxis firstAxis, RelAxis secondAxis, int value, boolean invertLeftRight, 
    		boolean invertUpDown, boolean swapAxes, InputSource2 mapping, InputSource context) {
        super(mapping, context);
        axisA = firstAxis.code;
        axisB = secondAxis.code;
        this.swapAxes = swapAxes;

        int v = scaleSpeed(value);
        context.setUpAxes(-v, v, !invertLeftRight, -v, v, !invertUpDown, true, false);
    }


	@Override
	public final boolean isSticky() {
		return false;
	}

	@Override
    public final boolean update() {
        int dx = context.getAbsX();
        int dy = context.getAbsY();
        context.reset();
        boolean active = dx != 0 || dy != 0;
        if (!active) {
            // The counter climbs by one per idle update and stops at limit.
            if (counter != limit) {
                counter++;
            }
            resetActive();
        } else {
        	
	        if (counter <= 0) {
	            counter = limit;
	            int axisAValue;
	            int axisBValue;
                // swapAxes decides which stick axis feeds axisA and which feeds axisB.
                if (swapAxes) {
                	axisAValue = dy;
	            	axisBValue = dx;
                } else {
                	axisAValue = dx;
	            	axisBValue = dy;
                }
	            mapping.fireAxis(axisA, axisAValue, axisB, axisBValue, 'M');
	        } else {
	            counter--;
	        }
	        // Every held update sets active, including those that send no event.
	        this.active = true;
        }
        return active;
    }

    @Override
    public final void release() {
       
    }

    @Override
    public final String describe(KeyMapperComponent component) {
        return "MW " + super.describe(component);
    }

    @Override
    public final void onEnter() {
    	
    }
}
