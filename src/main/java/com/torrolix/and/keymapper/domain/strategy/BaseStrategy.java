/*
 * Shared behaviour for mapping strategies that act on the service's components. Each method walks
 * service.componentsById and changes only the components whose clickMode equals this strategy.
 * resetMappings restores position and scale, and setMappingsVisible and show switch views on or
 * off. updateMappings recomputes runtime fields such as active state, key codes and layout values
 * from each component's stored fields. Subclasses supply getCode, which both labels the
 * description and selects tagged views in the container layout.
 */
package com.torrolix.and.keymapper.domain.strategy;

import android.view.View;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.UiUtil;

/**
 * Base for mapping strategies. A component belongs to a strategy when its clickMode field equals
 * this instance.
 */
public abstract class BaseStrategy implements StrategyCode {
    private static final String TAG = BaseStrategy.class.getSimpleName();

    /**
     * Appends a newline and then the code, so code "X" turns "A" into "A\nX". Subclasses may
     * override this to add more.
     */
    public void appendDescription(StringBuilder builder) {
        builder.append("\n");
        builder.append(getCode());
    }

    /**
     * Returns each owned component to its stored layout. The scale is set with backgroundColor for
     * both arguments, posX is copied from row and posY from textColor. A button update is then
     * posted with true.
     */
    public final void resetMappings(final KeyMapperService service) {
        for (final KeyMapperComponent component : service.componentsById.values()) {
            if (component.clickMode.equals(this)) {
                service.setComponentScale(component, component.backgroundColor, component.backgroundColor);
                component.posX = component.row;
                component.posY = component.textColor;
                service.postButtonUpdate(component, true);
            }
        }
    }

    /**
     * Besides the owned components, this also hides or shows views in containerLayout tagged with
     * this strategy's code. Any view that carries a device-wrapper config tag is skipped, so those
     * views keep their own visibility.
     */
    public final void setMappingsVisible(final KeyMapperService service, final boolean visible) {
        for (final KeyMapperComponent component : service.componentsById.values()) {
            if (component.clickMode.equals(this)) {
                UiUtil.setViewVisible(component.view, visible);
                UiUtil.setViewVisible(component.hintView, visible);
                KeyMapperService.applyComponentFlag(visible, component);
            }
        }
        for (final View view : UiUtil.findViewsWithKeyedTag(service.containerLayout, R.string.tag_input_mapper_strategy_code, getCode())) {
            if (view.getTag(R.string.tag_input_device_wrapper_config) == null) {
                UiUtil.setViewVisible(view, visible);
            }
        }
    }

    public final void show(final KeyMapperService service) {
        setMappingsVisible(service, true);
    }

    /**
     * Recomputes the runtime state of owned components. Subclasses may override this.
     */
    public void updateMappings(final KeyMapperService service) {
        for (final KeyMapperComponent component : service.componentsById.values()) {
            if (component.clickMode.equals(this)) {
                // Only root components that have a caption button get an override mode, an active
                // flag and an applied key state.
                if (component.isRoot() && component.hasCaptionButton()) {
                    if (RootShell.isRootAvailable(false)) {
                        component.overrideMode = null;
                    } else {
                        // When root is available the override is cleared. Without root, buttons
                        // fall back to BUTTON_KEY and every other component falls back to
                        // STICK_KEY.
                        component.overrideMode = component.isButton() ? OperationMode.BUTTON_KEY : OperationMode.STICK_KEY;
                    }
                    final OperationMode mode;
                    final boolean applyPowerSecondaryScreensEnabled = AppSettings.getBoolean2("setup_power_device_enable", true);
                    mode = OperationMode.DISABLED;

                    // Swipe components, and components that are neither displayed nor a function
                    // binding, end up inactive. For example, a displayed non-swipe KeyBinding with
                    // a secondary code is active only when setup_power_device_enable is true,
                    // which is the default.
                    if (!component.swipeEnabled && (component.isDisplayed() || component.isFunctionBinding())) {
                        // Secondary key codes follow the power device setting
                        if ((component.binding != null) && (component.binding instanceof KeyBinding) && KeyCode.isSecondaryCode(((KeyBinding) component.binding).code)) {
                            component.active = applyPowerSecondaryScreensEnabled;
                        } else {
                            component.active = true;
                        }
                    } else {
                        component.active = false;
                    }
                    // mode is always DISABLED at this call, whatever the branches above chose for
                    // active.
                    service.applyKeyState(component, mode);
                }
                if (component.hintView != null) {
                    component.offsetX = component.maxOpacity;
                    component.offsetY = component.minOpacity;
                }
                service.deviceManager.updateComponent(component);
                if (component.hasDevice()) {
                    component.setKeyCode(component.device.toString());
                }
                // Only up is checked. down, left and right must then be non-null and have a
                // device, or their toString calls throw.
                if ((component.up != null) && component.up.hasDevice()) {
                    component.up.setKeyCode(component.up.device.toString());
                    component.down.setKeyCode(component.down.device.toString());
                    component.left.setKeyCode(component.left.device.toString());
                    component.right.setKeyCode(component.right.device.toString());
                }
                // Copies stored values into the display fields and clears the three toggles, so
                // repeated calls give the same result.
                component.tooltip = component.touchId;
                component.summary = component.extraId;
                component.reversedAxis = false;
                component.sticky = false;
                component.holdToRepeat = false;
                // Each value is copied only when its has-check passes. Otherwise the previous
                // padding, cornerSize or deadZone stays.
                if (component.hasGroup()) {
                    component.padding = component.group;
                }
                if (component.hasMinValue()) {
                    component.cornerSize = component.minValue;
                }
                if (component.hasRangeEnd()) {
                    component.deadZone = component.rangeEnd;
                }
            }
        }
        // Runs once after the loop, even when no component belongs to this strategy, and sets the
        // swipe threshold to "16".
        UiUtil.setSwipeThresholdValue("16", service);
    }

    @Override
    public String toString() {
        // Uses the simple class name, so each subclass prints its own name.
        return getClass().getSimpleName();
    }
}
