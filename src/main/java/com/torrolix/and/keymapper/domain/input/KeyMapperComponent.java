/*
 * Models one on-screen control as a node in a tree: a root stick or button holds its views, its
 * input binding, its layout and display settings, and links to child components, which point back
 * through parent. Children come in three sets (up, down, left and right; upLeft, upRight, downLeft
 * and downRight; and the range trio topLeft, center and bottomRight), and setId and onUnregistered
 * walk all of them, so ids and view removal reach the whole tree from the root. The binding's
 * runtime type drives resolveMode, the mouse and joystick checks and the caption flags, while
 * operationMode, set through setMode or the field, drives the caption's second line. Sizes come
 * from the measured view and fall back to the setSize values until it has a size, so view must be
 * set before getWidth or getHeight is called. Many getters are second names for the same fields,
 * so a write through one is seen through all.
 */
package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.ListItemView;
import com.torrolix.and.keymapper.domain.strategy.StrategyCode;
import com.torrolix.and.keymapper.ui.DecoratedButton;
import com.torrolix.and.keymapper.ui.Decoration;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.List;

public class KeyMapperComponent {

	private static final String logTag = KeyMapperComponent.class.getSimpleName();

    /**
     * Values for wheelDirection. For a mouse-bound button, resolveMode turns 1 into
     * BUTTON_WHEEL_POSITIVE, -1 into BUTTON_WHEEL_NEGATIVE and anything else into BUTTON_MOUSE.
     */
    public static int DIRECTION_POSITIVE = 1;
    public static int DIRECTION_NEGATIVE = -1;
    public static int DIRECTION_NONE = 0;

    /**
     * Null for a root. isRoot, hasParent and getMaster read only this link, so a child built with
     * a null parent counts as a root.
     */
    public KeyMapperComponent parent;

    public String tooltip;
    public String summary;
    public boolean active;
    public int layer;

    public int row;
    public int column;
    public DecoratedButton view;
    public ComponentKind kind;
    public int index;
    public Integer group;
    public int gap;
    public int spacing;
    public boolean flag;
    public boolean invertAxis;
    /**
     * Diagonal children. setId names them only when upLeft is set, and it then expects upRight,
     * downLeft and downRight to be set as well. downRight is walked as a chain, so it may carry
     * its own diagonals, and each step down that chain adds another _dr to the id.
     */
    public KeyMapperComponent upLeft;
    public KeyMapperComponent upRight;
    public KeyMapperComponent downLeft;
    public KeyMapperComponent downRight;
    public int offsetX;
    public int offsetY;
    public int textColor;

    public Decoration panel;
    public boolean alwaysOn;
    public List<DecoratedButton> views;
    /**
     * Current position of the control.
     */
    public int posX;
    public int posY;
    public int selectedIndex;

	public boolean locked;

    // Used when the view has no measured size
	public int fallbackHeight;
    /**
     * setSize writes both. getWidth and getHeight return them only while the view reports 0 for
     * that side, e.g. a view not yet laid out with fallbackWidth 120 reports a width of 120.
     */
    public int fallbackWidth;

    public DecoratedButton labelView;
    public DecoratedButton iconView;
    public DecoratedButton hintView;
    public Button captionButton;

	public boolean swipeEnabled;

    public int deadZone;

    /**
     * Range children of a stick, returned by getRangeMin, getRangeCenter and getRangeMax. setId
     * names all three when topLeft is set, so center and bottomRight must then exist, and
     * isShownRecursive counts a stick as shown when topLeft is.
     */
    public KeyMapperComponent topLeft;
    public KeyMapperComponent bottomRight;
    public KeyMapperComponent center;
    /**
     * Direction children. setId tests only up and then names all four, so down, left and right
     * must be set with it; isShownRecursive also treats a stick as shown when left is.
     */
    public KeyMapperComponent right;
    public KeyMapperComponent left;
    public KeyMapperComponent up;
    public KeyMapperComponent down;
    public int minOpacity = 0;
    public int maxOpacity = 100;


    public int cornerSize = 25;
    public int padding = 5;
    /**
     * Default 10. setOpacity keeps later values between 1 and 100, e.g. 0 becomes 1 and 250
     * becomes 100; writing the public field directly skips that clamp.
     */
    public int opacity = 10;
    /**
     * When set, resolveMode returns it as is, ahead of every binding-based choice.
     */
    public OperationMode overrideMode;

    public int wheelDirection = DIRECTION_NONE;  // 1 positive, -1 negative, 0 none

    public int backgroundColor;
    public int keyColor;
    /**
     * updateCaptionButton names this mode on the caption's second line and shows "..." while it is
     * null. getMode, getOperationMode, setMode and isDisabled all use this same field.
     */
    public OperationMode operationMode;

    public Boolean cachedAnalog;

	/**
	 * setKeyCode rejects an empty string. The caption shows this value in parentheses after key,
	 * mouse, joystick and function modes.
	 */
	public String keyCode;
	public boolean stick;
    public boolean autoRepeat;
    public boolean toggled;
    public StrategyCode clickMode;
    public boolean holdToRepeat;
    public boolean reversedAxis;
    public boolean passive;
    public boolean sticky;

    public Integer minValue;
    public Integer maxValue;
    public Integer rangeEnd;

	public Integer auxCode1;
    public Integer auxCode2;
    public Integer auxCode3;
    public Integer auxCode4;
    public Integer auxCode5;
    public Integer auxCode6;
    public Integer auxCode7;
    public Integer auxCode8;
    public Integer auxCode9;
    public Integer auxCode10;
    public Integer auxCode11;
    public Integer auxCode12;

    public String keyLabel;
    public String labelText;
    public String hintText;
    public String styleName;
    public String description;
    public String extraId;
    public String touchId;
	public String displayName;
	public String id;
	public boolean ignoreInput;
	/**
	 * Its runtime type decides resolveMode, isMouseBinding, isJoystickBinding, isKeyboardBinding,
	 * isFunctionBinding and the caption flags. getBinding and getInput both return it, and
	 * isAxisInverted needs it to be non-null.
	 */
	public InputSource binding;
	public KeyCode device;
	public Rect bounds = new Rect();

    /**
     * Memo for isJoystickBinding: it is null until the first call, and the stored answer is
     * returned from then on. Nothing in this class clears it, so a later change of binding does
     * not change the answer.
     */
    private Boolean joystickFlag;

	public String name;
	/**
	 * getTouchState and getDeviceFilter both return this field.
	 */
	public DeviceFilter touchState;

	/**
	 * Only a KeyBinding can be toggled; a null binding or any other type gives false.
	 */
	public final boolean isToggled() {
		return binding != null && binding instanceof KeyBinding &&  ((KeyBinding) binding).toggled;
	}

	public final String getName2() {
		return name;
	}

	/**
	 * overrideMode comes first. Otherwise a stick gives STICK_MOUSE when mouse-bound and
	 * STICK_TOUCH_PAD when not, and a button without a mouse binding gives BUTTON_TOUCH. A
	 * mouse-bound button goes by wheelDirection: 1 gives BUTTON_WHEEL_POSITIVE, -1 gives
	 * BUTTON_WHEEL_NEGATIVE and 0 gives BUTTON_MOUSE.
	 */
	public final OperationMode resolveMode() {
        if (overrideMode != null) return overrideMode;
        if (stick) {
            return (isMouseBinding()) ? OperationMode.STICK_MOUSE : OperationMode.STICK_TOUCH_PAD;
        } else {
            if (!isMouseBinding()) return OperationMode.BUTTON_TOUCH;
            if (wheelDirection == DIRECTION_POSITIVE) {
                return OperationMode.BUTTON_WHEEL_POSITIVE;
            } else {
                return (wheelDirection == DIRECTION_NEGATIVE) ? OperationMode.BUTTON_WHEEL_NEGATIVE : OperationMode.BUTTON_MOUSE;
            }
        }
    }

    /**
     * Casts binding to ListItemView, so isKeyboardBinding must be true: a binding of another type
     * throws ClassCastException and a null one throws NullPointerException. A selected item gives
     * its label, otherwise its summary.
     */
    public final CharSequence getCaption() {
        ListItemView item = (ListItemView) binding;
        return item.isSelected() ? item.getLabel() : item.getSummary();
    }

    /**
     * A height of 0 means the view has not been measured yet, so fallbackHeight from setSize is
     * used instead; view itself must not be null.
     */
    public final int getHeight() {
        return view.getHeight() != 0 ? view.getHeight() : fallbackHeight;
    }

    public final InputSource getBinding() {
        return binding;
    }

    public final DeviceFilter getTouchState() {
        return touchState;
    }

    public final KeyMapperComponent getBottomRight() {
        return bottomRight;
    }

    public final KeyMapperComponent getTopLeft() {
        return topLeft;
    }

    public final OperationMode getOperationMode() {
        return operationMode;
    }

    public final int getOpacity() {
        return opacity;
    }

    public final String getId() {
        return id;
    }

    public final int getPadding() {
        return padding;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final int getCornerSize() {
        return cornerSize;
    }

    public final int getDeadZone() {
        return deadZone;
    }

    /**
     * Same rule as getHeight, using fallbackWidth.
     */
    public final int getWidth() {
        return view.getWidth() != 0 ? view.getWidth() : fallbackWidth;
    }

	public final boolean hasTouchId() {
		return touchId != null;
	}

    /**
     * The two inversions cancel: reversedAxis true together with an inverted binding gives false,
     * and either one alone gives true. binding must not be null.
     */
    public final boolean isAxisInverted() {
        return reversedAxis ^ binding.isInverted();
    }

    public final boolean hasExtraId() {
        return extraId != null;
    }

    public final boolean hasParent() {
        return !isRoot();
    }

    public final boolean isStick() {
        return stick;
    }

    public final boolean isKeyboardBinding() {
        return binding != null && binding instanceof ListItemView;
    }

    public final boolean hasDevice() {
        return device != null;
    }

    public final boolean isRoot() {
        return parent == null;
    }

    /**
     * True for an alwaysOn control or a toggled KeyBinding; the button caption adds the P flag
     * when this holds.
     */
    public final boolean isDisplayed() {
        return alwaysOn || isToggled();
    }

    /**
     * Macro and Axis2 bindings always count as mouse. A KeyBinding counts only when
     * KeyCode.fromCode finds a key for its code and that key is a mouse button. An unknown code,
     * another binding type or a null binding gives false.
     */
    public final boolean isMouseBinding() {
        if (binding != null) {
            if (binding instanceof Macro) return true;
            if (binding instanceof Axis2) return true;

            if (binding instanceof KeyBinding) {
                KeyCode key = KeyCode.fromCode( ((KeyBinding) binding).code);
                return key != null && key.isMouseButton;
            }
        }
        return false;
    }

    public final boolean hasMaxValue() {
        return maxValue != null;
    }

	public final boolean hasGroup() {
		return group != null;
	}

    /**
     * An empty string throws IllegalArgumentException naming keyLabel, and null throws
     * NullPointerException from the equals call. Any other value, blanks included, is stored.
     */
    public final void setKeyCode(String keycode) {
        if (keycode.equals("")) throw new IllegalArgumentException("Invalid keycode " + this.keyLabel);
        this.keyCode = keycode;
    }

	public final boolean hasCaptionButton() {
		return captionButton != null;
	}

    public final void setOpacity(int opacityValue) {
        opacity = Math.min(100, Math.max(1, opacityValue));  // clamped to 1-100
    }

	public final boolean isActive() {
		return active;
	}

	/**
	 * A button is shown only when its own view is shown. A stick also counts as shown when its
	 * left or topLeft child is, checked recursively, so a stick whose own view is hidden can still
	 * count as shown through those children.
	 */
	public final boolean isShownRecursive() {
        boolean shown;
        if (stick) {
            shown = (view != null && view.isShown()) || (left != null && left.isShownRecursive()) || (topLeft != null && topLeft.isShownRecursive());
        } else {
            shown = (view != null && view.isShown());
        }
		return shown;
	}

    public final boolean isButton() {
        return !stick;
    }

    public final boolean hasMinValue() {
        return minValue != null;
    }

    /**
     * True only for a KeyBinding whose code maps to a KeyCode marked isPrimary. The answer is
     * computed on the first call and then served from joystickFlag.
     */
    public final boolean isJoystickBinding() {
        boolean result;

        if (joystickFlag != null) {
            result = joystickFlag;
        } else {
            if (binding != null && binding instanceof KeyBinding) {
                KeyCode key = KeyCode.fromCode(((KeyBinding) binding).code);
                result = (key != null && key.isPrimary) ;
                joystickFlag = result;
            } else {
                result = false;
                joystickFlag = false;
            }
        }

		return result;
    }

    public final boolean isFunctionBinding() {
        return binding != null && binding instanceof ComponentFactory;
    }

    public final boolean hasRangeEnd() {
        return rangeEnd != null;
    }


    /**
     * Passing null makes a root. The child links start out null and are set by the caller.
     */
    public KeyMapperComponent(KeyMapperComponent parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }

    /**
     * Names this node and every child reachable through the three child sets, adding one suffix
     * per link. For setId("s") on a node with up and upLeft set, up gets "s_up", left gets "s_le",
     * upLeft gets "s_ul" and downLeft gets "s+dl". downRight is named "s_dr" by the next loop
     * pass, so its upLeft becomes "s_dr_ul".
     */
    public final void setId(String id) {
        KeyMapperComponent keyMapperComponent = this;
        String childId  = id;
        while (true) {
            keyMapperComponent.id = childId;

            if (keyMapperComponent.topLeft != null) {
                keyMapperComponent.topLeft.setId(childId + "_tl");
                keyMapperComponent.center.setId(childId + "_ce");
                keyMapperComponent.bottomRight.setId(childId + "_br");
            }
            if (keyMapperComponent.up != null) {
                keyMapperComponent.up.setId(childId + "_up");
                keyMapperComponent.down.setId(childId + "_do");
                keyMapperComponent.left.setId(childId + "_le");
                keyMapperComponent.right.setId(childId + "_ri");
            }

            // Loop exit: a node without upLeft has no diagonals, so its downRight chain ends here.
            if (keyMapperComponent.upLeft == null) return;

            keyMapperComponent.upLeft.setId(childId + "_ul");
            keyMapperComponent.upRight.setId(childId + "_ur");
            // downLeft keeps "+dl": saved profiles hold that id in their ".sem" entries.
            keyMapperComponent.downLeft.setId(childId + "+dl");
            // downRight is handled by the next pass of the loop rather than by a recursive call;
            // that pass also names its range and direction children.
            keyMapperComponent = keyMapperComponent.downRight;
            childId =childId + "_dr";
        }
    }

    /**
     * Rebuilds the caption button's text as two lines of HTML: a bar in keyColor followed by the
     * white caption and its flags, then the mode in small type. It does nothing when no caption
     * button is attached; refresh and updateLabel both call it.
     */
    public final void updateCaptionButton(Context context) {
        if (captionButton == null) return;

        // Formatting 0xFFFFFFFF gives "FFFFFFFF"; dropping the first two digits leaves the colour
        // digits "FFFFFF" for the font tag.
        String captionColor = String.format("%X",0xFFFFFFFF).substring(2);
        // Same trimming for keyColor, e.g. 0xFF336699 becomes "336699". %X adds no leading zeros,
        // so the cut removes exactly the alpha byte only when that byte is 0x10 or more.
        String alternateCaptionColor = String.format("%X",keyColor).substring(2);

        CharSequence caption;
        String flags = "";
        if (stick) {

            // kind must be set here, because a switch on null throws. STICK has no case of its own
            // and takes the default caption.
            switch (kind) {

                case DIGIPAD:
                    caption = context.getResources().getText(R.string.setup_component_dpad);
                    break;
                case RELATIVE:
                    caption = context.getResources().getText(R.string.setup_relative);
                    break;
				case AREA:
					caption = context.getResources().getText(R.string.setup_area);
					break;
                case IMAGE_ABS:
                    caption = context.getResources().getText(R.string.setup_image_abs);
                    break;
                case IMAGE_REL:
                    caption = context.getResources().getText(R.string.setup_image_rel);
                    break;
                case ORIENTATION:
                    caption = context.getResources().getText(R.string.setup_orientation);
                    break;
                default:
                    caption = context.getResources().getText(R.string.setup_component_stick) ;
                    break;
            }

			// The localized kind caption is followed by displayName, e.g. a RELATIVE stick shows
			// the setup_relative text and then its name.
			caption = caption + " " + displayName;
		} else {

			if (binding != null) {
				// A marks an AbsAxis2 binding. P marks a component that is displayed or whose
				// binding is secondary (the power keys).
				if (binding instanceof AbsAxis2) flags += "A";

				boolean isPersistent = isDisplayed() || binding.isSecondary();
				if (isPersistent)  flags += "P";
			}
			// A button's caption is displayName alone; flags stays empty when binding is null.
			caption = displayName;
        }

		StringBuilder label = new StringBuilder( );

		label.append(" <font color='#" +  alternateCaptionColor + "'><b>|&nbsp;</b></font>");
        label.append(" <font color='#" +  captionColor + "'>");
                     label.append(caption);
        // Flags follow in brackets, e.g. an AbsAxis2 binding on a displayed control shows " [AP]".
        if (flags.length() > 0) label.append("<small> [" + flags + "]</small>");
        label.append("</font>");

        // The second line, indented with two non-breaking spaces, holds the mode.
        label.append( "<br/>&nbsp;&nbsp;");
        label.append(" <font color='#" + captionColor + "'>");
        label.append("<small>");



        // A null mode prints "...". Key, mouse, joystick and function modes add keyCode in
        // parentheses, e.g. BUTTON_KEY with keyCode "A" gives the mode name then "(A)". Analog and
        // wheel modes add tooltip instead, and every other mode prints its name only.
        OperationMode lookupMode = operationMode;
        if (lookupMode == null) {
            label.append("...");
        } else {
            String modeName = lookupMode.getLocalizedName(context);
            label.append(modeName);
            if (lookupMode.isKeyButton() || lookupMode.isMouseButton() || lookupMode.isJoystickButton() || OperationMode.isFunction(lookupMode)) {
                label.append(" ("); label.append(keyCode); label.append(")");
            } else {
                if (lookupMode.isAnalogButton() || lookupMode.isWheelButton()) {
                    label.append(" ("); label.append(tooltip); label.append(")");
                }
            }
        }

        label.append("</small></font>");

        captionButton.setText(Html.fromHtml(label.toString()));
    }


    /*
     * The names the editor (KeyMapperService) reaches the same parts by: the main button is view,
     * the secondary button hintView, the two resize handles labelView and iconView, and the range
     * children of a stick topLeft (min), center and bottomRight (max).
     */
    public final DecoratedButton getButton() {
        return view;
    }

    public final void setButton(DecoratedButton button) {
        view = button;
    }

    public final DecoratedButton getSecondaryButton() {
        return hintView;
    }

    public final void setSecondaryButton(DecoratedButton button) {
        hintView = button;
    }

    public final DecoratedButton getTopLeftHandle() {
        return labelView;
    }

    public final void setTopLeftHandle(DecoratedButton button) {
        labelView = button;
    }

    public final DecoratedButton getBottomRightHandle() {
        return iconView;
    }

    public final void setBottomRightHandle(DecoratedButton button) {
        iconView = button;
    }

    public final KeyMapperComponent getUp() {
        return up;
    }

    public final KeyMapperComponent getDown() {
        return down;
    }

    public final KeyMapperComponent getLeft() {
        return left;
    }

    public final KeyMapperComponent getRight() {
        return right;
    }

    public final KeyMapperComponent getUpLeft() {
        return upLeft;
    }

    public final KeyMapperComponent getUpRight() {
        return upRight;
    }

    public final KeyMapperComponent getDownLeft() {
        return downLeft;
    }

    public final KeyMapperComponent getDownRight() {
        return downRight;
    }

    public final KeyMapperComponent getRangeMin() {
        return topLeft;
    }

    public final KeyMapperComponent getRangeCenter() {
        return center;
    }

    public final KeyMapperComponent getRangeMax() {
        return bottomRight;
    }

    /**
     * The root of the tree this component belongs to is its master.
     */
    public final KeyMapperComponent getMaster() {
        // Climbs from parent, so a root gets null rather than itself. For a grandchild c whose
        // parent p has the root r as its parent, it returns r.
        KeyMapperComponent master = parent;
        while (master != null && master.parent != null) master = master.parent;
        return master;
    }

    public final boolean isMaster() {
        return isRoot();
    }

    public final boolean hasMaster() {
        return hasParent();
    }

    public final String getName() {
        return name;
    }

    public final OperationMode getMode() {
        return operationMode;
    }

    public final void setMode(OperationMode mode) {
        operationMode = mode;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final int getWidthPx() {
        return getWidth();
    }

    public final int getHeightPx() {
        return getHeight();
    }

    /**
     * The size in pixels the view takes until it is measured.
     */
    public final void setSize(int width, int height) {
        fallbackWidth = width;
        fallbackHeight = height;
    }

    public final InputSource getInput() {
        return binding;
    }

    public final DeviceFilter getDeviceFilter() {
        return touchState;
    }

    public final void updateLabel(Context context) {
        updateCaptionButton(context);
    }

    /*
     * Editor state and flags under the editor's names.
     */
    /**
     * Bits of the sources holding the control pressed; the control shows pressed while any is set.
     */
    public int pressedFlags;
    /**
     * Events seen since the profile was applied.
     */
    public int eventCount;
    private boolean jammed;

    public final boolean isJammed() {
        return jammed;
    }

    public final void setJammed(boolean jammed) {
        this.jammed = jammed;
    }

    /**
     * Reads the same active field as isActive and isAvailable, so setEnabled(false) also makes
     * isAvailable false.
     */
    public final boolean isEnabled() {
        return active;
    }

    public final void setEnabled(boolean enabled) {
        active = enabled;
    }

    /**
     * Children show the label row of their stick.
     */
    public final void attachLabel(Button button) {
        captionButton = button;
    }

    /**
     * Touch areas are resized by their two corner handles, which set bounds.
     */
    public final boolean hasResizeHandles() {
        return kind == ComponentKind.AREA;
    }

    /**
     * Every button has a second target for the swipe modes.
     */
    public final boolean hasSecondaryButton() {
        return isButton();
    }

    public final boolean isScalable() {
        return stick;
    }

    public final boolean isSelectable() {
        return !ignoreInput;
    }

    public final boolean isKeyOnly() {
        return isKeyboardBinding();
    }

    public final OperationMode getDefaultMode() {
        return resolveMode();
    }

    /**
     * A stick bound to an axis pair shows where the pair points.
     */
    public final boolean showsDeflection() {
        return binding instanceof AxisPair;
    }

    public final boolean isInvertX() {
        return reversedAxis;
    }

    public final boolean isPassive() {
        return passive;
    }

    /**
     * Advanced keys are parked in a corner of the screen.
     */
    public final boolean isCornerPlaced() {
        return locked;
    }

    public final boolean getIcon() {
        return invertAxis;
    }

    /**
     * The mode changed, so the cached mouse check is made again.
     */
    public final void commit() {
        cachedAnalog = null;
    }

    /**
     * Removes the control's views, and its children's, from the screen; a root also drops its
     * label row.
     */
    public final void onUnregistered(KeyMapperService service) {
        UiUtil.removeFromParent(view);
        UiUtil.removeFromParent(hintView);
        UiUtil.removeFromParent(labelView);
        UiUtil.removeFromParent(iconView);
        if (isRoot() && captionButton != null) {
            // Only a root removes the caption button's parent view, which takes the whole row with
            // it; a child with captionButton set leaves that view in place.
            UiUtil.removeFromParent((View) captionButton.getParent());
        }
        // Every non-null child is visited in this fixed order and recurses in turn, so the views
        // of the whole subtree are removed.
        for (KeyMapperComponent child : new KeyMapperComponent[]{up, down, left, right, upLeft, upRight, downLeft, downRight, topLeft, center, bottomRight}) {
            if (child != null) {
                child.onUnregistered(service);
            }
        }
    }

    /*
     * The names the device discovery, the presets and the component dialog use. The text shown on
     * the component's buttons is label. directional marks the four direction children of a stick;
     * movable, resizable and visible are set on every stick.
     */
    public String label;
    public boolean directional;
    public boolean movable;
    public boolean resizable;
    public boolean visible;

    /**
     * Hidden components (the editor's enabled flag cleared) are left out of the presets.
     */
    public final boolean isAvailable() {
        return active;
    }

    /**
     * True only for DISABLED: DISABLED_HIDE and a null mode both give false.
     */
    public final boolean isDisabled() {
        return OperationMode.DISABLED.equals(operationMode);
    }

    /**
     * Bound to a region of a touch device.
     */
    public final boolean isTouch() {
        return isFunctionBinding();
    }

    /**
     * Relative and touch area sticks also offer the hybrid pointer and the multitouch modes.
     */
    public final boolean isExtendedStick() {
        return kind == ComponentKind.RELATIVE || kind == ComponentKind.AREA;
    }

    /**
     * Shows the edited key codes and axes in the label row.
     */
    public final void refresh(KeyMapperService service) {
        updateCaptionButton(service);
    }
}
