/*
 * Turns game controller input into text for an Android input method. While the input view is
 * shown, an engine callback reads button and stick state: the left stick or D-pad picks a row of
 * the current key page, and the right stick, second stick pair, face buttons or base buttons pick
 * one of that row's four labels. Each button and axis direction keeps a latch counter in shared
 * fields, so a press acts once until it is released. Chosen labels, touch taps on drawn keys and
 * fling gestures all end in sendPetalLabel, page switching or hiding the window. onStartInputView
 * installs the listener in place of the engine controller's callback, and onFinishInputView
 * restores that callback and clears every latch, so the two must stay paired. Key events from
 * non-virtual devices are swallowed when their scan code is in a blocked list loaded from
 * preferences.
 */
package com.torrolix.and.keymapper;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.torrolix.and.keymapper.domain.engine.DelegatingEngine;
import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.keyboard.KeyLayouts;
import com.torrolix.and.keymapper.keyboard.KeyPage;
import com.torrolix.and.keymapper.keyboard.KeyRow;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.KeyMapperInputMethodView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class KeyMapperInputMethod extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                                        KeyboardView.OnKeyboardActionListener,
                                                                        View.OnTouchListener {
    private static String logTag = KeyMapperInputMethod.class.getSimpleName();
    /**
     * Set true at the end of onStartInputView and false at the end of onFinishInputView; nothing
     * in this class reads it.
     */
    public boolean inputViewShown = false;
    /**
     * Each Latch field holds a press state: 0 is released, 1 is newly pressed and not yet acted
     * on, and 2 or more is already acted on or still held. latchKey produces only 0, 1 or 2, while
     * the axis latches count events, so they can climb past 2.
     */
    private int base2Latch;
    private int base3Latch;
    private int base4Latch;
    private int baseLatch;
    private int btnALatch;
    private int btnBLatch;
    private int btnModeLatch;
    private int btnXLatch;
    private int btnYLatch;
    private int base5Latch;
    private int base6Latch;
    private int dpadDownLatch;
    private int dpadLeftLatch;
    private int dpadRightLatch;
    private int dpadUpLatch;
    /**
     * Created once in onCreate and reused across input sessions; its delegate is set and cleared
     * by onStartInputView and onFinishInputView.
     */
    private EngineListener engineListener;
    /**
     * Built in onCreateInputView; onTouch passes it every event that does not hit a drawn key.
     */
    private GestureDetector gestureDetector;
    private int homeLatch;
    private InputMethodManager imm;
    /**
     * Null until onCreateInputView runs; the engine callbacks use it without a null check, so they
     * rely on the view existing before onStartInputView installs the listener.
     */
    private KeyMapperInputMethodView inputView;
    /**
     * The ordered page list that previousKeyboardFlower and nextKeyboardFlower step through,
     * wrapping at both ends.
     */
    private KeyLayouts keyboardFlowers = new KeyLayouts();
    private int l1Latch;
    private int r1Latch;
    private int xNegativeLatch;
    private int xPositiveLatch;
    private int ryNegativeLatch;
    private int rxPositiveLatch;
    private int ryPositiveLatch;
    private int rxNegativeLatch;
    private int yNegativeLatch;
    private int yPositiveLatch;
    private int rzNegativeLatch;
    private int zPositiveLatch;
    private int rzPositiveLatch;
    private int zNegativeLatch;
    private int selectLatch;
    private int startLatch;
    private int thumb2Latch;
    private int thumbLLatch;
    private int thumbRLatch;
    private int thumbLatch;
    private int volumeDownLatch;
    private int volumeUpLatch;
    /**
     * Set true at the start of an engine event and cleared by refreshView or dismissWindow, which
     * end every path that set it. An event that arrives while it is true is ignored.
     */
    private boolean updating;
    private SharedPreferences preferences;
    /**
     * Scan codes that isKeyConsumed swallows, rebuilt by loadBlockedKeys from the key_block
     * preference.
     */
    private Set<Integer> blockedKeyCodes = new HashSet<Integer>();
    /**
     * Set by initKeyCodeMap: this service in onCreate, null in onDestroy, so sendHardwareKey does
     * nothing outside that span.
     */
    private static KeyMapperInputMethod instance;
    /**
     * Maps a KeyCode's code to its KeyCode.scanCodes entry; filled by initKeyCodeMap and read by
     * sendHardwareKey.
     */
    private static Map<Integer, Integer> keyCodeMap = new HashMap<>();
    
    /**
     * Receives the engine's events while the input view is shown and drives the on-screen keyboard
     * from them. It is built with no delegate; onStartInputView sets the delegate to the engine's
     * previous callback and onFinishInputView clears it. Key up, reset and key repeat do nothing
     * here, so only key down and axis events update the latches. Those two handlers share the same
     * steps: page and hide buttons, then axes and direction keys, then row and label selection.
     */
    private final class EngineListener extends DelegatingEngine {
        public EngineListener() {
            super(null);
        };
        
        /**
         * Releases need no handling: latchKey reads the whole button map again on the next key
         * down or axis event, and a released button then yields 0.
         */
        @Override
        public final void onKeyUp(int evtSource, int evtType, InputSource2 inputSource) {
        }
        
        @Override
        public final void onReset() {
        }
        
        /**
         * Each event rereads the full controller state from inputSource rather than the single key
         * that changed, so the latches move together on every event.
         */
        @Override
        public final void onKeyDown(int evtSource, int evtType, InputSource2 inputSource) {
            // A new event is dropped while an earlier one is being processed. Every path below
            // ends in refreshView or dismissWindow, which clear the flag again.
            if (!updating) {
                updating = true;
                    
                // HOME and BTN_MODE are checked first, so they win over every other button in the
                // same event. Their latch is left at 1, so each further event while the button is
                // held calls dismissWindow again.
                homeLatch = latchKey(inputSource, KeyCode.HOME, homeLatch);
                if (homeLatch == 1) { // 1 Latch
                    dismissWindow();
                    return;
                }
                btnModeLatch = latchKey(inputSource, KeyCode.BTN_MODE, btnModeLatch);
                if (btnModeLatch == 1) { // 1 Latch
                    dismissWindow();
                    return;
                }
                
                // Each page-switch button acts only on the event where its latch first becomes 1.
                // Setting it to 2 makes latchKey keep it at 2 while held, so holding L1 flips one
                // page, not one per event. Returning early means buttons further down the list are
                // not read on that event.
                l1Latch = latchKey(inputSource, KeyCode.BTN_L1, l1Latch);
                if (l1Latch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    l1Latch = 2;
                    refreshView();
                    return;
                }
                
                r1Latch = latchKey(inputSource, KeyCode.BTN_R1, r1Latch);
                if (r1Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    r1Latch = 2;
                    refreshView();
                    return;
                }
                
                selectLatch = latchKey(inputSource, KeyCode.BTN_SELECT, selectLatch);
                if (selectLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    selectLatch = 2;
                    refreshView();
                    return;
                }
                
                startLatch = latchKey(inputSource, KeyCode.BTN_START, startLatch);
                if (startLatch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    startLatch = 2;
                    refreshView();
                    return;
                }
                
                base5Latch = latchKey(inputSource, KeyCode.BTN_BASE5, base5Latch);
                if (base5Latch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    base5Latch = 2;
                    refreshView();
                    return;
                }
                
                base6Latch = latchKey(inputSource, KeyCode.BTN_BASE6, base6Latch);
                if (base6Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    base6Latch = 2;
                    refreshView();
                    return;
                }
                
                
                thumbLLatch = latchKey(inputSource, KeyCode.BTN_THUMBL, thumbLLatch);
                if (thumbLLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    thumbLLatch = 2;
                    refreshView();
                    return;
                }
                
                thumbRLatch = latchKey(inputSource, KeyCode.BTN_THUMBR, thumbRLatch);
                if (thumbRLatch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    thumbRLatch = 2;
                    refreshView();
                    return;
                }
                
                thumbLatch = latchKey(inputSource, KeyCode.BTN_THUMB, thumbLatch);
                if (thumbLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    thumbLatch = 2;
                    refreshView();
                    return;
                }

                thumb2Latch = latchKey(inputSource, KeyCode.BTN_THUMB2, thumb2Latch);
                if (thumb2Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    thumb2Latch = 2;
                    refreshView();
                    return;
                }
                
                {
                    // For each axis the sign of the normalized value splits it into a positive and
                    // a negative latch. Only one of the pair can be nonzero, because the other
                    // fails its sign test and resets to 0.
                    Axis y = inputSource.getAxis(AxisCode.X);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        xPositiveLatch = latchPositiveAxis(y, v, xPositiveLatch);
                        xNegativeLatch = latchNegativeAxis(y, v, xNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.Y);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        yPositiveLatch = latchPositiveAxis(y, v, yPositiveLatch);
                        yNegativeLatch = latchNegativeAxis(y, v, yNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RX);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        rxPositiveLatch = latchPositiveAxis(y, v, rxPositiveLatch);
                        rxNegativeLatch = latchNegativeAxis(y, v, rxNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RY);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        ryPositiveLatch = latchPositiveAxis(y, v, ryPositiveLatch);
                        ryNegativeLatch = latchNegativeAxis(y, v, ryNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.Z);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        zPositiveLatch = latchPositiveAxis(y, v, zPositiveLatch);
                        zNegativeLatch = latchNegativeAxis(y, v, zNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RZ);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        rzPositiveLatch = latchPositiveAxis(y, v, rzPositiveLatch);
                        rzNegativeLatch = latchNegativeAxis(y, v, rzNegativeLatch);
                    }
                }
                // Direction and face buttons are latched after the axes so that row and label
                // selection below see this event's state.
                dpadUpLatch = latchKey(inputSource, KeyCode.DPAD_UP, dpadUpLatch);
                dpadDownLatch = latchKey(inputSource, KeyCode.DPAD_DOWN, dpadDownLatch);
                dpadLeftLatch = latchKey(inputSource, KeyCode.DPAD_LEFT, dpadLeftLatch);
                dpadRightLatch = latchKey(inputSource, KeyCode.DPAD_RIGHT, dpadRightLatch);
                volumeUpLatch = latchKey(inputSource, KeyCode.VOLUME_UP, volumeUpLatch);
                volumeDownLatch = latchKey(inputSource, KeyCode.VOLUME_DOWN, volumeDownLatch);
                btnALatch = latchKey(inputSource, KeyCode.BTN_A, btnALatch);
                btnBLatch = latchKey(inputSource, KeyCode.BTN_B, btnBLatch);
                btnXLatch = latchKey(inputSource, KeyCode.BTN_X, btnXLatch);
                btnYLatch = latchKey(inputSource, KeyCode.BTN_Y, btnYLatch);
                base2Latch = latchKey(inputSource, KeyCode.BTN_BASE2, base2Latch);
                base4Latch = latchKey(inputSource, KeyCode.BTN_BASE4, base4Latch);
                baseLatch = latchKey(inputSource, KeyCode.BTN_BASE, baseLatch);
                base3Latch = latchKey(inputSource, KeyCode.BTN_BASE3, base3Latch);
                
                // The selected row and label come from the page the view is currently showing,
                // which the page-switch buttons may already have changed on an earlier event.
                KeyPage keyboardFlower = inputView.getKeyboardFlower();
                
                // Directions use > 0 rather than == 1, so a held stick or D-pad keeps its row
                // selected on every event. The stick and D-pad are ORed, so either one can select.
                boolean up = yNegativeLatch > 0 || dpadUpLatch > 0;
                boolean left = xNegativeLatch > 0 || dpadLeftLatch > 0;
                boolean down = yPositiveLatch > 0 || dpadDownLatch > 0;
                boolean right = xPositiveLatch > 0 || dpadRightLatch > 0;
                
                
                KeyRow row = null;
                // An 8-row page is read like a compass: 0 right, 1 down-right, 2 down, 3
                // down-left, 4 left, 5 up-left, 6 up, 7 up-right. For example, stick up plus right
                // gives right and up, so row 7. With no direction pressed the row stays null.
                if (keyboardFlower.getRowCount() == 8) {
                    if (right) {
                        if (up) {
                            row = keyboardFlower.getRow(7);
                        } else if (down) {
                            row = keyboardFlower.getRow(1);
                        } else {
                            row = keyboardFlower.getRow(0);
                        }
                    } else {
                        // Only reached with right false, so a down press picks row 3 with left or
                        // row 2 without it.
                        if (down) {
                            if (right) {
                                row = keyboardFlower.getRow(1);
                            } else if (left) {
                                row = keyboardFlower.getRow(3);
                            } else {
                                row = keyboardFlower.getRow(2);
                            }
                        } else {
                            // Here both right and down are false, so left picks row 5 with up or
                            // row 4 alone.
                            if (left) {
                                if (up) {
                                    row = keyboardFlower.getRow(5);
                                } else if (down) {
                                    row = keyboardFlower.getRow(3);
                                } else {
                                    row = keyboardFlower.getRow(4);
                                }
                            } else {
                                // Neither right, down nor left is set here, so up alone picks row
                                // 6.
                                if (up) {
                                    if (right) {
                                        row = keyboardFlower.getRow(7);
                                    } else if (left) {
                                        row = keyboardFlower.getRow(5);
                                    } else {
                                        row = keyboardFlower.getRow(6);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Pages of any other size use four rows with priority right, down, left, up.
                    // For example, right and up together give row 0, not row 3.
                    if (right) {
                        row = keyboardFlower.getRow(0);
                    } else if (down) {
                        row = keyboardFlower.getRow(1);
                    } else if (left) {
                        row = keyboardFlower.getRow(2);
                    } else if (up) {
                        row = keyboardFlower.getRow(3);
                    }
                }
                // A null row is passed as is; the fallback to the common petal below only affects
                // which key is highlighted and sent.
                inputView.setSelectedFlowerPetal(row);

                String k;
                // pickPetalKey must run before takeSelectedPetalLabel, because the latter moves
                // the latch it uses from 1 to 2.
                if (row != null) {
                    inputView.setSelectedKeyboardPetalKey(pickPetalKey(row));
                    k = takeSelectedPetalLabel(row);
                } else {
                    // With no direction held, the labels come from the common row set in
                    // onCreateInputView, so the same buttons then mean OK, space, enter or delete.
                    row = inputView.getCommonKeyboardPetal();
                    inputView.setSelectedKeyboardPetalKey(pickPetalKey(row));
                    k = takeSelectedPetalLabel(row);
                }
                
                // sendPetalLabel returns at once on null, which is what an event with no fresh
                // label button yields.
                sendPetalLabel(k);
                refreshView();
            }
        }
        
        public final void onKeyRepeat(int evtSource, int evtType, InputSource2 inputSource) {
        }
    
        /**
         * Repeats the steps of onKeyDown, so stick movement with no key change also switches
         * pages, selects rows and sends labels. A change to one handler has to be made in the
         * other as well.
         */
        @Override
        public final void onAxis(int requestId, final InputSource2 inputSource) {
            // Shares the updating flag with onKeyDown, so a key event and an axis event are never
            // processed at the same time by this listener.
            if (!updating) {
                updating = true;
                    
                homeLatch = latchKey(inputSource, KeyCode.HOME, homeLatch);
                if (homeLatch == 1) { // 1 Latch
                    dismissWindow();
                    return;
                }
                btnModeLatch = latchKey(inputSource, KeyCode.BTN_MODE, btnModeLatch);
                if (btnModeLatch == 1) { // 1 Latch
                    dismissWindow();
                    return;
                }
                
                l1Latch = latchKey(inputSource, KeyCode.BTN_L1, l1Latch);
                if (l1Latch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    l1Latch = 2;
                    refreshView();
                    return;
                }
                
                r1Latch = latchKey(inputSource, KeyCode.BTN_R1, r1Latch);
                if (r1Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    r1Latch = 2;
                    refreshView();
                    return;
                }
                
                selectLatch = latchKey(inputSource, KeyCode.BTN_SELECT, selectLatch);
                if (selectLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    selectLatch = 2;
                    refreshView();
                    return;
                }
                
                startLatch = latchKey(inputSource, KeyCode.BTN_START, startLatch);
                if (startLatch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    startLatch = 2;
                    refreshView();
                    return;
                }
                
                base5Latch = latchKey(inputSource, KeyCode.BTN_BASE5, base5Latch);
                if (base5Latch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    base5Latch = 2;
                    refreshView();
                    return;
                }
                
                base6Latch = latchKey(inputSource, KeyCode.BTN_BASE6, base6Latch);
                if (base6Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    base6Latch = 2;
                    refreshView();
                    return;
                }
                
                
                thumbLLatch = latchKey(inputSource, KeyCode.BTN_THUMBL, thumbLLatch);
                if (thumbLLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    thumbLLatch = 2;
                    refreshView();
                    return;
                }
                
                thumbRLatch = latchKey(inputSource, KeyCode.BTN_THUMBR, thumbRLatch);
                if (thumbRLatch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    thumbRLatch = 2;
                    refreshView();
                    return;
                }
                
                thumbLatch = latchKey(inputSource, KeyCode.BTN_THUMB, thumbLatch);
                if (thumbLatch == 1) { // 1 Latch
                    previousKeyboardFlower();
                    thumbLatch = 2;
                    refreshView();
                    return;
                }

                thumb2Latch = latchKey(inputSource, KeyCode.BTN_THUMB2, thumb2Latch);
                if (thumb2Latch == 1) { // 1 Latch
                    nextKeyboardFlower();
                    thumb2Latch = 2;
                    refreshView();
                    return;
                }
                
                {
                    // The axis latches are advanced on every axis event. A stick held over many
                    // events therefore counts up past 2, and takeSelectedPetalLabel, which only
                    // acts on 1, fires just once per deflection.
                    Axis y = inputSource.getAxis(AxisCode.X);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        xPositiveLatch = latchPositiveAxis(y, v, xPositiveLatch);
                        xNegativeLatch = latchNegativeAxis(y, v, xNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.Y);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        yPositiveLatch = latchPositiveAxis(y, v, yPositiveLatch);
                        yNegativeLatch = latchNegativeAxis(y, v, yNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RX);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        rxPositiveLatch = latchPositiveAxis(y, v, rxPositiveLatch);
                        rxNegativeLatch = latchNegativeAxis(y, v, rxNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RY);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        ryPositiveLatch = latchPositiveAxis(y, v, ryPositiveLatch);
                        ryNegativeLatch = latchNegativeAxis(y, v, ryNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.Z);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        zPositiveLatch = latchPositiveAxis(y, v, zPositiveLatch);
                        zNegativeLatch = latchNegativeAxis(y, v, zNegativeLatch);
                    }
                    
                    y = inputSource.getAxis(AxisCode.RZ);
                    if (y != null) {
                        float v = y.getNormalizedValue();
                        rzPositiveLatch = latchPositiveAxis(y, v, rzPositiveLatch);
                        rzNegativeLatch = latchNegativeAxis(y, v, rzNegativeLatch);
                    }
                }
                dpadUpLatch = latchKey(inputSource, KeyCode.DPAD_UP, dpadUpLatch);
                dpadDownLatch = latchKey(inputSource, KeyCode.DPAD_DOWN, dpadDownLatch);
                dpadLeftLatch = latchKey(inputSource, KeyCode.DPAD_LEFT, dpadLeftLatch);
                dpadRightLatch = latchKey(inputSource, KeyCode.DPAD_RIGHT, dpadRightLatch);
                volumeUpLatch = latchKey(inputSource, KeyCode.VOLUME_UP, volumeUpLatch);
                volumeDownLatch = latchKey(inputSource, KeyCode.VOLUME_DOWN, volumeDownLatch);
                btnALatch = latchKey(inputSource, KeyCode.BTN_A, btnALatch);
                btnBLatch = latchKey(inputSource, KeyCode.BTN_B, btnBLatch);
                btnXLatch = latchKey(inputSource, KeyCode.BTN_X, btnXLatch);
                btnYLatch = latchKey(inputSource, KeyCode.BTN_Y, btnYLatch);
                base2Latch = latchKey(inputSource, KeyCode.BTN_BASE2, base2Latch);
                base4Latch = latchKey(inputSource, KeyCode.BTN_BASE4, base4Latch);
                baseLatch = latchKey(inputSource, KeyCode.BTN_BASE, baseLatch);
                base3Latch = latchKey(inputSource, KeyCode.BTN_BASE3, base3Latch);
                
                KeyPage keyboardFlower = inputView.getKeyboardFlower();
                
                // These flags use the same stick or D-pad rule as in onKeyDown.
                boolean up = yNegativeLatch > 0 || dpadUpLatch > 0;
                boolean left = xNegativeLatch > 0 || dpadLeftLatch > 0;
                boolean down = yPositiveLatch > 0 || dpadDownLatch > 0;
                boolean right = xPositiveLatch > 0 || dpadRightLatch > 0;
                
                
                KeyRow row = null;
                // This page lookup must match the compass layout in onKeyDown.
                if (keyboardFlower.getRowCount() == 8) {
                    if (right) {
                        if (up) {
                            row = keyboardFlower.getRow(7);
                        } else if (down) {
                            row = keyboardFlower.getRow(1);
                        } else {
                            row = keyboardFlower.getRow(0);
                        }
                    } else {
                        if (down) {
                            if (right) {
                                row = keyboardFlower.getRow(1);
                            } else if (left) {
                                row = keyboardFlower.getRow(3);
                            } else {
                                row = keyboardFlower.getRow(2);
                            }
                        } else {
                            if (left) {
                                if (up) {
                                    row = keyboardFlower.getRow(5);
                                } else if (down) {
                                    row = keyboardFlower.getRow(3);
                                } else {
                                    row = keyboardFlower.getRow(4);
                                }
                            } else {
                                if (up) {
                                    if (right) {
                                        row = keyboardFlower.getRow(7);
                                    } else if (left) {
                                        row = keyboardFlower.getRow(5);
                                    } else {
                                        row = keyboardFlower.getRow(6);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (right) {
                        row = keyboardFlower.getRow(0);
                    } else if (down) {
                        row = keyboardFlower.getRow(1);
                    } else if (left) {
                        row = keyboardFlower.getRow(2);
                    } else if (up) {
                        row = keyboardFlower.getRow(3);
                    }
                }
                inputView.setSelectedFlowerPetal(row);

                String k;
                // Uses the same highlight-then-take order as onKeyDown.
                if (row != null) {
                    inputView.setSelectedKeyboardPetalKey(pickPetalKey(row));
                    k = takeSelectedPetalLabel(row);
                } else {
                    row = inputView.getCommonKeyboardPetal();
                    inputView.setSelectedKeyboardPetalKey(pickPetalKey(row));
                    k = takeSelectedPetalLabel(row);
                }
                
                // The label is sent before the redraw is queued, so the text reaches the editor
                // even if the view update lags.
                sendPetalLabel(k);
                refreshView();
            }
        }
    }
    
    /**
     * Closes the keyboard and ends any composing text. It is used by HOME, BTN_MODE, the OK label
     * and vertical flings.
     */
    private void dismissWindow() {
        // Cleared at once, not inside the posted task, so the next engine event is accepted
        // without waiting for the main thread.
        updating = false;
        // Posted to the main looper, so it runs after the current event returns. An exception
        // there, for example from a null input connection, is swallowed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideWindow();
                    getCurrentInputConnection().finishComposingText();
                } catch (Exception e) {
                    // Ignored
                }
            }
        });
    }
    
    /**
     * Requests a redraw of the input view on the main looper after latches, the page or the
     * selection change.
     */
    private void refreshView() {
        updating = false;
        // updating is already false when this runs, so a later event may change the view state
        // before the redraw happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                inputView.invalidate();
            }
        });
    }
    
    /**
     * Returns the latch for the negative side of an axis: one more than before while the axis is
     * touched with a value below 0, else 0. A negative latch value is kept unchanged. For example,
     * 0 becomes 1, then 2 and 3 as the deflection persists, and 0 again once the stick returns
     * past centre.
     */
    private static int latchNegativeAxis(Axis axis, float v, int next) {
        if (next < 0) {
            return next;
        }
        
        return axis.isTouched() && v < 0 ? next + 1 : 0;
    }
    
    /**
     * Mirrors latchNegativeAxis for values above 0. A value of exactly 0 resets both sides.
     */
    private static int latchPositiveAxis(Axis axis, float v, int next) {
        if (next < 0) {
            return next;
        }
        
        return axis.isTouched() && v > 0 ? next + 1 : 0;
    }
    
    /**
     * Reads the button's binding and returns the new latch. A missing binding or a value of 0 or
     * less (other than -1) releases it to 0. A positive value gives 1 for a fresh press, or keeps
     * 2 once an action has marked it handled.
     */
    private static int latchKey(InputSource2 src, KeyCode k, int next) {
        KeyBinding binding = src.getButtonMap(k.code);
        // A button the source does not report counts as released.
        if (binding == null) {
            next = 0;
        } else if (binding.value == -1) {
            // Keep the current latch state
            return next;
        } else if (binding.value > 0) {
            // Moves 0 or 1 to 1 and keeps 2 at 2. For example, press gives 1, the handler sets 2,
            // holding stays 2, and releasing gives 0.
            next = next == 2 ? 2 : 1;
        } else {
            next = 0;
        }
        return next;
    }
    
    /**
     * Returns the label of the first input whose latch is exactly 1 and marks that latch 2, so
     * each press sends one label. The order is right stick, second stick pair, X/A/B/Y, then base
     * buttons. Within each group up, right, down, left map to first, second, third, fourth.
     * Returns null when no latch is fresh.
     */
    private String takeSelectedPetalLabel(KeyRow row) {
        String k = null;
        
        if (ryNegativeLatch == 1) {
            ryNegativeLatch = 2;
            k = row.first;
        } else if (rxPositiveLatch == 1) {
            rxPositiveLatch = 2;
            k = row.second;
        } else if (ryPositiveLatch == 1) {
            ryPositiveLatch = 2;
            k = row.third;
        } else if (rxNegativeLatch == 1) {
            rxNegativeLatch = 2;
            k = row.fourth;
        // Alternative binds
        } else if (rzNegativeLatch == 1) {
            rzNegativeLatch = 2;
            k = row.first;
        } else if (zPositiveLatch == 1) {
            zPositiveLatch = 2;
            k = row.second;
        } else if (rzPositiveLatch == 1) {
            rzPositiveLatch = 2;
            k = row.third;
        } else if (zNegativeLatch == 1) {
            zNegativeLatch = 2;
            k = row.fourth;
        } else if (btnXLatch == 1) {
            btnXLatch = 2;
            k = row.first;
        } else if (btnALatch == 1) {
            btnALatch = 2;
            k = row.second;
        } else if (btnBLatch == 1) {
            btnBLatch = 2;
            k = row.third;
        } else if (btnYLatch == 1) {
            btnYLatch = 2;
            k = row.fourth;
        } else if (baseLatch == 1) {
            baseLatch = 2;
            k = row.first;
        } else if (base2Latch == 1) {
            base2Latch = 2;
            k = row.second;
        } else if (base4Latch == 1) {
            base4Latch = 2;
            k = row.third;
        } else if (base3Latch == 1) {
            base3Latch = 2;
            k = row.fourth;
        }
        // Only one latch changes per call, so when two fresh presses arrive together the second
        // label waits for a later event.
        return k;
    }
    
    /**
     * Called before takeSelectedPetalLabel, so this sees the newly pressed latches still at 1.
     * When several are 1, first wins over second, third, then
     * fourth.
     */
    private String pickPetalKey(KeyRow row) {
        // Each flag groups the four inputs that takeSelectedPetalLabel maps to the same label: a
        // right-stick direction, a second-stick direction, a face button and a base button.
        boolean first = ryNegativeLatch == 1 || rzNegativeLatch == 1 || btnXLatch == 1 || baseLatch == 1;
        boolean third = ryPositiveLatch == 1 || rzPositiveLatch == 1 || btnBLatch == 1 || base4Latch == 1;
        boolean fourth = rxNegativeLatch == 1 || zNegativeLatch == 1 || btnYLatch == 1 || base3Latch == 1;
        boolean second = rxPositiveLatch == 1 || zPositiveLatch == 1 || btnALatch == 1 || base2Latch == 1;
        
        // Returns null when no latch is at 1, which clears the highlighted key on this event.
        return first ? row.first : (second ? row.second : (third ? row.third
                        : (fourth ? row.fourth : null)));
    }
    
    /**
     * Maps the four special labels of the common row to actions and commits any other label as
     * text, with the cursor placed after it.
     */
    private void sendPetalLabel(String k) {
        if (k == null) {
            return;
        }
        
        // OK hides the keyboard and sends no text.
        if (k.equals("OK")) {
            dismissWindow();
        } else if (k.equals(">")) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_SPACE);
        } else if (k.equals("ENT")) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        } else if (k.equals("<")) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        } else {
            // getCurrentInputConnection is not checked here, so a null connection throws from this
            // call.
            getCurrentInputConnection().commitText(k, 1);
        }
    }
    
    /**
     * The order matters: initKeyCodeMap publishes this instance for sendHardwareKey, and the
     * listener and preferences must exist before onCreateInputView and onStartInputView use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Fills keyCodeMap and sets the static instance to this service.
        initKeyCodeMap(this);
    
        engineListener = new EngineListener();
        preferences = AppSettings.getPreferences();
        // Lets key_block edits and shutdown_timestamp writes reach onSharedPreferenceChanged while
        // the service lives.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // imm is used by onDestroy and onSharedPreferenceChanged to list and switch input methods.
        imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
    }
    
    @Override
    public View onCreateCandidatesView() {
        return null;
    }
    
    @Override
    public View onCreateInputView() {
        // The blocked list is reloaded each time the view is built, not only when the preference
        // changes. A non-numeric entry is skipped.
        loadBlockedKeys(preferences.getString("key_block", ""));
        
        inputView = (KeyMapperInputMethodView) getLayoutInflater().inflate(R.layout.main_input_method, null);
        // Each new view starts on the lowerCase page, whatever page the previous view showed.
        inputView.setKeyboardFlower(KeyLayouts.lowerCase);
        // Its four labels are exactly the special cases in sendPetalLabel, so with no direction
        // held the label buttons act as OK, space, enter and delete.
        inputView.setCommonKeyboardPetal(new KeyRow("OK", ">", "ENT", "<"));
        
        // Created with each new view, so onTouch always has a detector before the view can receive
        // touches.
        gestureDetector = new GestureDetector(new FlingListener());
        inputView.setOnTouchListener(this);
        
        return inputView;
    }
    
    /**
     * Clears the static instance and shows the input method picker if this service is still the
     * system default input method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Passing null clears the static instance, so later sendHardwareKey calls do nothing.
        initKeyCodeMap(null);

        List<InputMethodInfo> imeList = imm.getEnabledInputMethodList();
        for (InputMethodInfo ime : imeList) {
            // An entry counts only when its id equals the DEFAULT_INPUT_METHOD secure setting and
            // it has no default resource id (0).
            boolean isActive = ime.getId().equals(Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD)) && ime.getIsDefaultResourceId() == 0;
            if (isActive) {
                imm.showInputMethodPicker();
            }
        }
    
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }
    
    @Override
    public boolean onEvaluateInputViewShown() {
        return super.onEvaluateInputViewShown();
    }
    
    @Override
    public void onFinishInput() {
        super.onFinishInput();
    }
    
    /**
     * Undoes onStartInputView and returns all latches to released, so the next session does not
     * start with a press already seen as held.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        try {
            // Restore engine callback
            EngineController engineController = ((KeyMapperApplication) AppHolder.application).serviceHolder.service.engineController;
            // The callback that onStartInputView saved in pendingCallback is put back and
            // pendingCallback is set to null, which lets the next onStartInputView save the
            // callback again. A null along the application, holder or service chain skips this
            // step through the caught exception.
            engineListener.delegate = null;
            engineController.setCallback(engineController.pendingCallback);
            engineController.pendingCallback = null;
        } catch (NullPointerException npe) {
        }
        
        // The reset covers every latch field, so no page switch, row or label survives into the
        // next session.
        updating = false;
        dpadUpLatch = 0;
        dpadDownLatch = 0;
        dpadLeftLatch = 0;
        dpadRightLatch = 0;
        yPositiveLatch = 0;
        yNegativeLatch = 0;
        xNegativeLatch = 0;
        xPositiveLatch = 0;
        
        ryPositiveLatch = 0;
        rxNegativeLatch = 0;
        rxPositiveLatch = 0;
        ryNegativeLatch = 0;
        
        rzPositiveLatch = 0;
        zNegativeLatch = 0;
        zPositiveLatch = 0;
        rzNegativeLatch = 0;
        
        btnALatch = 0;
        btnBLatch = 0;
        btnXLatch = 0;
        btnYLatch = 0;
        
        base2Latch = 0;
        base4Latch = 0;
        baseLatch = 0;
        base3Latch = 0;
        
        l1Latch = 0;
        r1Latch = 0;
        thumbLLatch = 0;
        thumbRLatch = 0;
        thumbLatch = 0;
        thumb2Latch = 0;
        
        base5Latch = 0;
        base6Latch = 0;
        selectLatch = 0;
        startLatch = 0;
        
        homeLatch = 0;
        btnModeLatch = 0;
        volumeUpLatch = 0;
        volumeDownLatch = 0;
        
        super.onFinishInputView(finishingInput);
        inputViewShown = false;
    }
    
    @Override
    public void onInitializeInterface() {
    }
    

    @Override
    public void onKey(int arg0, int[] arg1) {
    }
    
    /**
     * Returning true stops the framework from handling the key further; false passes it on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return isKeyConsumed(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isKeyConsumed(keyCode, event);
    }
    
    @Override
    public void onPress(int arg0) {
    }
    
    @Override
    public void onRelease(int arg0) {
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("key_block".equals(key)) {
                loadBlockedKeys(sharedPreferences.getString("key_block", ""));
            } else if ("shutdown_timestamp".equals(key)) {
                List<InputMethodInfo> imeList = imm.getEnabledInputMethodList();
                for (InputMethodInfo ime : imeList) {
                    // The loop breaks after its first pass, so only the first entry is tried; an
                    // empty list changes nothing. Any exception, such as from a missing window, is
                    // swallowed.
                    imm.setInputMethod(getWindow().getWindow().getAttributes().token, ime.getId());
                    break;
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Always returns true, so every show request goes ahead, including implicit ones.
     */
    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        super.onShowInputRequested(flags, configChange);
        return true;
    }
    
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
    }
    
    /**
     * Installs the listener as the engine controller's callback and wraps the previous one as its
     * delegate, so it is asked first.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        
        try {
            // Replace engine callback
            EngineController engineController = ((KeyMapperApplication) AppHolder.application).serviceHolder.service.engineController;
            EngineListener nextEngineListener = engineListener;
            // The guard keeps the first saved callback. If this runs twice without
            // onFinishInputView between, it does not save the listener itself as the callback to
            // restore.
            if (engineController.pendingCallback == null) {
                engineController.pendingCallback = engineController.callback;
                nextEngineListener.delegate = engineController.pendingCallback;
                engineController.setCallback(nextEngineListener);
            }
        } catch (NullPointerException npe) {
        }
        // The input view can still be null if it has not been created yet, so it is only updated
        // when it exists.
        if (inputView != null) {
            inputView.setEventMonitorRunning(((KeyMapperApplication) AppHolder.application).isReady());
            inputView.setVisibility(View.VISIBLE);
        }
        // Set true even when the engine swap above was skipped.
        inputViewShown = true;
    }
    
    @Override
    public void onText(CharSequence arg0) {
        new StringBuilder("onText ").append(arg0);
    }
    
    @Override
    public void swipeDown() {
    }
    
    @Override
    public void swipeLeft() {
    }
    
    @Override
    public void swipeRight() {
    }
    
    @Override
    public void swipeUp() {
    }
    
    /**
     * A press within the text size of a drawn key's centre sends that key's label. For example,
     * text size 40, key at (100,200) and touch at (120,230) give 400+900=1300 < 1600, a hit. The
     * entries are iterated in map order and the first hit wins.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used, so the points in getPetalKeysMap must be in screen
            // coordinates too.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            
            for (Map.Entry<Point, String> e: inputView.getPetalKeysMap().entrySet()) {
                if ((Math.pow(x - e.getKey().x, 2) + Math.pow(y - e.getKey().y, 2)) < Math.pow(inputView.getTextSize(), 2)) {
                    sendPetalLabel(e.getValue());
                    
                    return true;
                }
            }
            // Misses and every other touch action go to the gesture detector so flings are seen.
            // The result is inverted from the detector's return value.
            return !gestureDetector.onTouchEvent(event);
            
        } else {
            return !gestureDetector.onTouchEvent(event);
        }
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }
    
    @Override
    public void onUpdateExtractingVisibility(EditorInfo ei) {
        // The flag is set before calling super, so full-screen extract mode is always turned off
        // for this editor.
        ei.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        super.onUpdateExtractingVisibility(ei);
    }
    
    /**
     * Manages swiping
     */
    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels and velocities in pixels per second. A fling must travel at
         * least 120 px along one axis, faster than 200 px/s on that axis.
         */
        private final static int SWIPE_MIN_DISTANCE = 120;
        private final static int SWIPE_THRESHOLD_VELOCITY = 200;
        private final static int SWIPE_MAX_OFF_PATH = 250;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            
            // A fling that moves more than 250 px vertically is rejected before any direction
            // check, so mostly vertical flings longer than that do nothing.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //Left
                nextKeyboardFlower();
                // Horizontal checks come first: a fling meeting both the horizontal and the
                // vertical rule switches the page rather than hiding the window.
                refreshView();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //Right
                previousKeyboardFlower();
                refreshView();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                //Bottom
                dismissWindow();
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                //Top
                dismissWindow();
            }
            
            // The direction actions above run whatever the parent returns, and that result is
            // passed through.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
    
    /**
     * Sends a matching key down and key up through the current input connection. It does nothing
     * when there is none.
     */
    @Override
    public void sendDownUpKeyEvents(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            // Both events share this down time, so the editor sees them as one press.
            long eventTime = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyEventCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }
    
    /**
     * Shows the page before the current one, wrapping to the last. A current page not in the list
     * gives indexOf -1, so index -2, so the last page is shown.
     */
    private void previousKeyboardFlower() {
        KeyMapperInputMethodView view = inputView;
        KeyLayouts tmplKeyLayouts = keyboardFlowers;
        KeyPage keyboardFlower = inputView.getKeyboardFlower();
        int index = tmplKeyLayouts.pages.indexOf(keyboardFlower) - 1;
        // Wrap around to the last page
        view.setKeyboardFlower(index >= 0 ? tmplKeyLayouts.pages.get(index) : tmplKeyLayouts.pages.get(tmplKeyLayouts.pages.size() - 1));
    }
    
    /**
     * Shows the page after the current one, wrapping to the first. A current page not in the list
     * gives index 0, so the first page is shown.
     */
    private void nextKeyboardFlower() {
        KeyMapperInputMethodView view = inputView;
        KeyLayouts tmplKeyLayouts = keyboardFlowers;
        KeyPage keyboardFlower = inputView.getKeyboardFlower();
        int index = tmplKeyLayouts.pages.indexOf(keyboardFlower) + 1;
        // Wrap around to the first page
        view.setKeyboardFlower(index >= tmplKeyLayouts.pages.size() ? tmplKeyLayouts.pages.get(0) : tmplKeyLayouts.pages.get(index));
    }
    
    /**
     * @return Whether the key is consumed or not e.g. returns false to pass to the OS
     */
    private boolean isKeyConsumed(int keyCode, KeyEvent event) {
        
        // Events from the on-screen virtual keyboard device skip all checks and return false.
        int deviceId = event.getDeviceId();
        if (deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD) {
            // While the view is visible, BUTTON_X, DPAD_CENTER and BACK from hardware are
            // swallowed, so BACK does not close the keyboard.
            if (inputView != null && inputView.isShown()) {
                if (KeyEvent.KEYCODE_BUTTON_X == keyCode) {
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                    return true;
                } else if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                }
            }
            
            int scanCode = event.getScanCode();
            // A scan code of 0 is always swallowed, as is any scan code in the blocked set.
            if (blockedKeyCodes.contains(scanCode) || scanCode == 0) {
                return true;
            }
        }
    
        return false;
    }

    /**
     * Sends a key down or up to the current editor for a KeyCode code. Nothing happens when no
     * service instance is set or the key has no entry in keyCodeMap.
     */
    public static void sendHardwareKey(int key, boolean down) {
        if (instance != null) {
            // The value sent is the KeyCode.scanCodes entry stored by initKeyCodeMap, used here as
            // a key event code.
            Integer kc = keyCodeMap.get(key);
            
            if (kc != null) {
                if (down) {
                    instance.sendDownKeyEvent(kc);
                } else {
                    instance.sendUpKeyEvent(kc);
                }
            }
        }
        
    }

    /**
     * Sends only an up event, leaving pairing with sendDownKeyEvent to the caller.
     */
    private void sendUpKeyEvent(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long eventTime = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyEventCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    /**
     * Sends only a down event, so a matching sendUpKeyEvent must follow through sendHardwareKey.
     */
    private void sendDownKeyEvent(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long eventTime = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    public static KeyMapperInputMethod getInstance() {
        return instance;
    }
    
    /**
     * Rebuilds keyCodeMap from KeyCode.scanCodes and sets the static instance. onCreate passes the
     * service, onDestroy passes null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static void initKeyCodeMap(KeyMapperInputMethod ime) {
        // Clearing first means codes no longer present in scanCodes do not linger from an earlier
        // call.
        keyCodeMap.clear();
        
        for (KeyCode kc: KeyCode.values()) {
            try {
                // KeyCodes with no scanCodes entry are left out, so sendHardwareKey ignores them.
                // An exception while reading one entry skips only that KeyCode.
                Integer hk = KeyCode.scanCodes.get(kc);
                if (hk != null) {
                    keyCodeMap.put(kc.code, hk);
                }
            } catch (Exception e) {
                new StringBuilder("unsupported keycode ").append(kc);
            }
        }
        
        // Set last, so sendHardwareKey never sees a new instance with a half-built map.
        instance = ime;
    }
    
    /**
     * Replaces the blocked set with the comma-separated numbers in the string. For example, "30,
     * 48,,x,57" gives {30, 48, 57}, and an empty string gives an empty set.
     */
    private void loadBlockedKeys(String blockKeyCodes) {
        blockedKeyCodes.clear();
        
        // Only commas separate entries, so spaces around numbers are removed by trim rather than
        // by the tokenizer.
        StringTokenizer tk = new StringTokenizer(blockKeyCodes, ",");
        while (tk.hasMoreElements()) {
            String k = tk.nextToken().trim();
            if (k.length() > 0) {
                // A non-numeric entry is skipped, so the codes around it are still loaded.
                try {
                    blockedKeyCodes.add(Integer.parseInt(k));
                } catch (NumberFormatException e) {
                    // Skipped
                }
            }
        }
    }

}
