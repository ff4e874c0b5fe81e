/*
 * Holds per-controller tables that turn the button codes a device reports into a common set of
 * standard codes such as BTN_A, BTN_L1 and DPAD_UP. It also holds a keypad key set that narrows
 * which bindings are offered for mapping. mapForDevice tests the device against a chain of
 * BluetoothDevices predicates in order and returns the table of the first one that matches, or
 * null when none matches; remapKey then applies that table to a single code. The static block
 * builds the shared tables and their inverses once, when the class loads, before any method can
 * run. filterBindings works on its own, walking the device identity's bindings and keeping those
 * whose codes are mappable.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.InputSource2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static. In each table that mapForDevice returns, the key is the code the device
 * reports and the value is the standard code it stands for.
 */
public final class ControllerKeyMaps {
    /**
     * Keys allowed for the device whose id is "aml_keypad" when filterBindings runs without
     * includeAllAvailable. It is filled once in the static block, and filterBindings only tests
     * membership.
     */
    public static final Set<KeyCode> keypadKeys = new HashSet<>();
    /**
     * Maps a standard code to the joystick-range code it is paired with, e.g. BTN_A to BTN_BASE9.
     * Inside this class it is only read to build buttonRemapInverse.
     */
    public static final Map<KeyCode, KeyCode> buttonRemap;
    /**
     * Reverse of buttonRemap, e.g. BTN_BASE9 to BTN_A. mapForDevice returns this same instance
     * without copying it, both for the Dragonrise branch and for the joystick pattern fallback.
     */
    private static final Map<KeyCode, KeyCode> buttonRemapInverse;
    /**
     * A second standard-to-standard table, only read here to build altButtonRemapInverse. BTN_A
     * maps to itself, and BTN_B and BTN_X swap.
     */
    public static final Map<KeyCode, KeyCode> altButtonRemap;
    /**
     * Reverse of altButtonRemap, e.g. BTN_MODE to BTN_L2 and BTN_L2 to DPAD_UP. It is the one
     * shared instance handed out for Bluetooth keyboards.
     */
    private static final Map<KeyCode, KeyCode> altButtonRemapInverse;

    static {
        // A HashSet keeps each code once, so MEDIA_STOP and MUSIC, which are added twice below,
        // each end up as a single member.
        keypadKeys.add(KeyCode.NUMBER_0);
        keypadKeys.add(KeyCode.NUMBER_1);
        keypadKeys.add(KeyCode.NUMBER_2);
        keypadKeys.add(KeyCode.NUMBER_3);
        keypadKeys.add(KeyCode.NUMBER_4);
        keypadKeys.add(KeyCode.NUMBER_5);
        keypadKeys.add(KeyCode.NUMBER_6);
        keypadKeys.add(KeyCode.NUMBER_7);
        keypadKeys.add(KeyCode.NUMBER_8);
        keypadKeys.add(KeyCode.NUMBER_9);
        keypadKeys.add(KeyCode.BTN_MOUSE);
        keypadKeys.add(KeyCode.VOLUME_MUTE);
        keypadKeys.add(KeyCode.VOLUME_UP);
        keypadKeys.add(KeyCode.VOLUME_DOWN);
        keypadKeys.add(KeyCode.CAMERA);
        keypadKeys.add(KeyCode.MUSIC);
        keypadKeys.add(KeyCode.FORWARD);
        keypadKeys.add(KeyCode.MEDIA_PLAY);
        keypadKeys.add(KeyCode.MEDIA_PAUSE);
        keypadKeys.add(KeyCode.MEDIA_STOP);
        keypadKeys.add(KeyCode.MEDIA_RECORD);
        keypadKeys.add(KeyCode.MEDIA_REWIND);
        keypadKeys.add(KeyCode.MEDIA_FAST_FORWARD);
        keypadKeys.add(KeyCode.MEDIA_STOP);
        keypadKeys.add(KeyCode.MEDIA_CLOSE);
        keypadKeys.add(KeyCode.MEDIA_EJECT);
        keypadKeys.add(KeyCode.MEDIA_EJECT2);
        keypadKeys.add(KeyCode.MEDIA_NEXT);
        keypadKeys.add(KeyCode.MEDIA_PLAY_PAUSE);
        keypadKeys.add(KeyCode.MEDIA_PREVIOUS);
        keypadKeys.add(KeyCode.DPAD_UP);
        keypadKeys.add(KeyCode.DPAD_DOWN);
        keypadKeys.add(KeyCode.DPAD_LEFT);
        keypadKeys.add(KeyCode.DPAD_RIGHT);
        keypadKeys.add(KeyCode.PAGE_UP);
        keypadKeys.add(KeyCode.PAGE_DOWN);
        keypadKeys.add(KeyCode.SCROLL_UP);
        keypadKeys.add(KeyCode.SCROLL_DOWN);
        keypadKeys.add(KeyCode.MOVE_HOME);
        keypadKeys.add(KeyCode.MOVE_END);
        keypadKeys.add(KeyCode.POWER);
        keypadKeys.add(KeyCode.HOME);
        keypadKeys.add(KeyCode.MENU);
        keypadKeys.add(KeyCode.MENU_2);
        keypadKeys.add(KeyCode.MUSIC);
        keypadKeys.add(KeyCode.REFRESH);
        keypadKeys.add(KeyCode.HOMEPAGE);
        keypadKeys.add(KeyCode.BACK);
        keypadKeys.add(KeyCode.EXIT);
        keypadKeys.add(KeyCode.SEARCH);
        keypadKeys.add(KeyCode.ENTER);
        keypadKeys.add(KeyCode.BACKSPACE);


        // Sixteen entries cover the face buttons, shoulders, triggers, thumb buttons, Start/Select
        // and the four d-pad directions. No two of them share a value, which the inverse built
        // below relies on.
        buttonRemap = new HashMap<>();
        buttonRemap.put(KeyCode.BTN_A, KeyCode.BTN_BASE9);
        buttonRemap.put(KeyCode.BTN_B, KeyCode.BTN_BASE8);
        buttonRemap.put(KeyCode.BTN_X, KeyCode.BTN_DEAD);
        buttonRemap.put(KeyCode.BTN_Y, KeyCode.BTN_BASE7);
        buttonRemap.put(KeyCode.BTN_THUMBL, KeyCode.BTN_THUMB);
        buttonRemap.put(KeyCode.BTN_THUMBR, KeyCode.BTN_THUMB2);
        buttonRemap.put(KeyCode.BTN_L1, KeyCode.BTN_BASE5);
        buttonRemap.put(KeyCode.BTN_R1, KeyCode.BTN_BASE6);
        buttonRemap.put(KeyCode.BTN_L2, KeyCode.BTN_BASE3);
        buttonRemap.put(KeyCode.BTN_R2, KeyCode.BTN_BASE4);
        buttonRemap.put(KeyCode.BTN_START, KeyCode.BTN_TOP);
        buttonRemap.put(KeyCode.BTN_SELECT, KeyCode.BTN_TRIGGER);
        buttonRemap.put(KeyCode.DPAD_UP, KeyCode.BTN_TOP2);
        buttonRemap.put(KeyCode.DPAD_DOWN, KeyCode.BTN_BASE);
        buttonRemap.put(KeyCode.DPAD_LEFT, KeyCode.BTN_BASE2);
        buttonRemap.put(KeyCode.DPAD_RIGHT, KeyCode.BTN_PINKIE);

        // Flips each entry. If two keys ever shared a value, only one pair would survive, and
        // which one would depend on HashMap iteration order, so values here must stay unique.
        buttonRemapInverse = new HashMap<>();
        for (Map.Entry<KeyCode, KeyCode> entry : buttonRemap.entrySet()) {
            buttonRemapInverse.put(entry.getValue(), entry.getKey());
        }

        // Keys and values are drawn from the same standard codes; BTN_L1, for instance, is both a
        // key and the value for BTN_THUMBL. So this table relabels codes within that set instead
        // of moving them into a separate range the way buttonRemap does.
        altButtonRemap = new HashMap<>();
        altButtonRemap.put(KeyCode.BTN_THUMBL, KeyCode.BTN_L1);
        altButtonRemap.put(KeyCode.BTN_THUMBR, KeyCode.BTN_R1);
        altButtonRemap.put(KeyCode.BTN_L1, KeyCode.BTN_Y);
        altButtonRemap.put(KeyCode.BTN_R1, KeyCode.BTN_Z);
        altButtonRemap.put(KeyCode.BTN_L2, KeyCode.BTN_MODE);
        altButtonRemap.put(KeyCode.BTN_R2, KeyCode.BTN_THUMBL);

        altButtonRemap.put(KeyCode.BTN_A, KeyCode.BTN_A);
        altButtonRemap.put(KeyCode.BTN_B, KeyCode.BTN_X);
        altButtonRemap.put(KeyCode.BTN_X, KeyCode.BTN_B);
        altButtonRemap.put(KeyCode.BTN_Y, KeyCode.BTN_C);

        altButtonRemap.put(KeyCode.DPAD_UP, KeyCode.BTN_L2);
        altButtonRemap.put(KeyCode.DPAD_DOWN, KeyCode.BTN_R2);
        altButtonRemap.put(KeyCode.DPAD_LEFT, KeyCode.BTN_SELECT);
        altButtonRemap.put(KeyCode.DPAD_RIGHT, KeyCode.BTN_START);


        // Same flip as above. All fourteen values are distinct, so the inverse also has fourteen
        // entries, e.g. BTN_START to DPAD_RIGHT.
        altButtonRemapInverse = new HashMap<>();
        for (Map.Entry<KeyCode, KeyCode> entry : altButtonRemap.entrySet()) {
            altButtonRemapInverse.put(entry.getValue(), entry.getKey());
        }

    }

    /*
      Returns a mapping from a scancode stored in the identity in the controller -> true scancode
        A null return means no remap needed
     */
    public static Map<KeyCode, KeyCode> mapForDevice(InputSource2 device) {
        // Stays null when no branch assigns it, and remapKey treats a null table as pass-through.
        Map<KeyCode, KeyCode> retVal = null;
        // Branches are tested top to bottom and the first predicate that matches wins. A device
        // that satisfies two predicates gets the earlier table, so reordering branches changes
        // what such a device receives.
        if (BluetoothDevices.isDragonriseJoystick(device)) {
            //This will leave an inverted mapping and scancodes will be transposed
            retVal = buttonRemapInverse;
        } else if (BluetoothDevices.isIdentifiedDevice(device)) {
            // A fresh map is built on every call. BTN_C reports Y, the four shoulder and trigger
            // codes come out as d-pad directions, and BTN_Z and BTN_Y become Select and Start.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_A, KeyCode.BTN_A);
            map.put(KeyCode.BTN_B, KeyCode.BTN_B);
            map.put(KeyCode.BTN_X, KeyCode.BTN_X);
            map.put(KeyCode.BTN_C, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_START, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_THUMBL, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_MODE, KeyCode.BTN_R2);
            map.put(KeyCode.BTN_L1, KeyCode.DPAD_UP);
            map.put(KeyCode.BTN_R1, KeyCode.DPAD_DOWN);
            map.put(KeyCode.BTN_L2, KeyCode.DPAD_LEFT);
            map.put(KeyCode.BTN_R2, KeyCode.DPAD_RIGHT);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_Y, KeyCode.BTN_START);
            retVal = map;
        } else if (BluetoothDevices.isKnownBroadcomDevice(device)) {
            // The face buttons are rotated: BTN_X gives A, BTN_C gives B, BTN_B gives X and BTN_A
            // gives Y. The identity entries for the shoulders and Start/Select matter, because
            // remapKey returns null for any code missing from a non-null map.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_X, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_B, KeyCode.BTN_X);
            map.put(KeyCode.BTN_A, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_START, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.isIdroidConDevice(device)) {
            // Converts joystick-range codes to standard ones. Here BTN_BASE4 gives Select and
            // BTN_BASE3 gives Start, the reverse of the matchesIds1411_40969 table below.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);


            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_START);

            map.put(KeyCode.BTN_BASE5, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_BASE6, KeyCode.BTN_THUMBR);
            retVal = map;
        } else if (BluetoothDevices.isGametelDevice(device)) {
            // Only BTN_Z and BTN_C change, to A and B. The other six entries map to themselves so
            // that remapKey does not return null for them.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_Z, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_X, KeyCode.BTN_X);
            map.put(KeyCode.BTN_Y, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_START, KeyCode.BTN_START);

            retVal = map;


        } else if (BluetoothDevices.matchesIds1411_40969(device)) {
            // BTN_TRIGGER is A and BTN_THUMB is B. BTN_BASE5 and BTN_BASE6 supply the two thumb
            // buttons, which several of the later joystick-range tables leave out.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            map.put(KeyCode.BTN_BASE5, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_BASE6, KeyCode.BTN_THUMBR);

            retVal = map;
        } else if (BluetoothDevices.matchesIds4794_256(device)) {
            // BTN_MODE and BTN_Y become the L1/R1 shoulders, and BTN_L2/BTN_R2 become
            // Select/Start. No entry produces L2 or R2.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_X, KeyCode.BTN_X);

            map.put(KeyCode.BTN_MODE, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Y, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.isMicrontekDevice(device)) {
            // Differs from the matchesIds4607_13128 table only in the X/Y pair: here BTN_TRIGGER
            // gives X and BTN_TOP gives Y.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);

            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.matchesIds3727_4102(device)) {
            // Same as the matchesIds2064_3 table except that Start comes from BTN_BASE6 instead of
            // BTN_BASE4. BTN_BASE4 has no entry, so remapKey returns null for it.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L1);

            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R2);
            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);

            map.put(KeyCode.BTN_BASE6, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.matchesIds6748_12339(device)) {
            // Same face and Select/Start entries as the matchesIds1411_40969 table, but the
            // shoulders are split differently: BTN_BASE and BTN_BASE2 give L1 and L2, and BTN_TOP2
            // and BTN_PINKIE give R1 and R2.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.matchesIds6708_63237(device)) {
            // Eight entries with no L2 or R2. Select comes from BTN_BASE2, where the
            // isBluetoothGamepad table below uses BTN_BASE3.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.isBluetoothGamepad(device)) {
            // Reached only when every predicate above is false for this device. Its eight entries
            // match the matchesIds6708_63237 layout apart from where Select comes from.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.isIpegaGamepad(device)) {
            // All seven entries also appear in the isIdeaGamepad table below. That table adds
            // BTN_R2 to Start plus the thumb and shoulder entries; here none of those codes has an
            // entry.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);

            retVal = map;
        } else if (BluetoothDevices.isIbenJoyKp(device)) {
            // Lists only the four face buttons, so every other code comes back null from remapKey.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_X, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_C, KeyCode.BTN_Y);

            retVal = map;
        } else if (BluetoothDevices.isIbenSwKeyboard(device)) {
            // Number-row keys stand in for gamepad and system buttons, e.g. NUMBER_2 gives Select
            // and NUMBER_4 gives BACK. The volume keys map to themselves so they survive remapKey.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.NUMBER_2, KeyCode.BTN_SELECT);
            map.put(KeyCode.NUMBER_3, KeyCode.BTN_START);
            map.put(KeyCode.NUMBER_1, KeyCode.BTN_L1);
            map.put(KeyCode.NUMBER_7, KeyCode.BTN_R1);

            map.put(KeyCode.NUMBER_4, KeyCode.BACK);
            map.put(KeyCode.NUMBER_5, KeyCode.HOME);
            map.put(KeyCode.NUMBER_6, KeyCode.MENU);

            map.put(KeyCode.VOLUME_DOWN, KeyCode.VOLUME_DOWN);
            map.put(KeyCode.VOLUME_UP, KeyCode.VOLUME_UP);


            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_C, KeyCode.BTN_Y);

            retVal = map;
        } else if (BluetoothDevices.isIdeaGamepad(device)) {
            // Twelve entries. Keys and values chain (BTN_L1 gives BTN_L2 while BTN_L2 gives
            // Select), but remapKey does a single lookup, so BTN_L1 ends as BTN_L2 and not as
            // Select. The matchesIds1133_49689 table below has the same content.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R2);


            retVal = map;
        } else if (BluetoothDevices.isMuchI5Keypad(device)) {
            // Keyboard-style codes (UNK_1, MENU_2, the letters X and Y, and left and right Alt)
            // become gamepad buttons. BACK, MENU, HOME, the volume keys and POWER pass through
            // unchanged, while MOVE_HOME is turned into HOMEPAGE.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.UNK_1, KeyCode.BTN_A);
            map.put(KeyCode.MENU_2, KeyCode.BTN_B);
            map.put(KeyCode.X, KeyCode.BTN_X);
            map.put(KeyCode.Y, KeyCode.BTN_Y);

            map.put(KeyCode.LEFTALT, KeyCode.BTN_L1);
            map.put(KeyCode.RIGHTALT, KeyCode.BTN_R1);

            map.put(KeyCode.BACK, KeyCode.BACK);
            map.put(KeyCode.MENU, KeyCode.MENU);
            map.put(KeyCode.HOME, KeyCode.HOME);
            map.put(KeyCode.MOVE_HOME, KeyCode.HOMEPAGE);
            
            map.put(KeyCode.VOLUME_DOWN, KeyCode.VOLUME_DOWN);
            map.put(KeyCode.VOLUME_UP, KeyCode.VOLUME_UP);

            map.put(KeyCode.POWER, KeyCode.POWER);

            retVal = map;
        } else if (BluetoothDevices.isIpegaMedia(device)) {
            // Shares the face, Select/Start and thumb entries of the isIdeaGamepad layout, but
            // sends BTN_L1 and BTN_R1 to the keyboard codes F1 and F2. It also keeps the volume
            // and media keys as themselves.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);
            
            map.put(KeyCode.BTN_L1, KeyCode.F1);
            map.put(KeyCode.BTN_R1, KeyCode.F2);            
            
            map.put(KeyCode.VOLUME_DOWN, KeyCode.VOLUME_DOWN);
            map.put(KeyCode.VOLUME_UP, KeyCode.VOLUME_UP);
            map.put(KeyCode.MEDIA_PLAY_PAUSE, KeyCode.MEDIA_PLAY_PAUSE);
            map.put(KeyCode.MEDIA_NEXT, KeyCode.MEDIA_NEXT);
            map.put(KeyCode.MEDIA_PREVIOUS, KeyCode.MEDIA_PREVIOUS);
            
            
            retVal = map;
        } else if (BluetoothDevices.isIpegaFwSwap(device)) {
            // Like the isIpegaMedia table, except that BTN_Y and BTN_Z give L2 and R2, and BTN_L1
            // and BTN_R1 stay as L1 and R1 instead of becoming F1 and F2.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);
                        
            map.put(KeyCode.BTN_L1, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R1);            
            
            map.put(KeyCode.VOLUME_DOWN, KeyCode.VOLUME_DOWN);
            map.put(KeyCode.VOLUME_UP, KeyCode.VOLUME_UP);
            
            map.put(KeyCode.MEDIA_PLAY_PAUSE, KeyCode.MEDIA_PLAY_PAUSE);
            map.put(KeyCode.MEDIA_NEXT, KeyCode.MEDIA_NEXT);
            map.put(KeyCode.MEDIA_PREVIOUS, KeyCode.MEDIA_PREVIOUS);            
            
            retVal = map;
        } else if (BluetoothDevices.matchesIds33664_8834(device) || BluetoothDevices.matchesIds8406_51821(device)) {
            // Two predicates share this table. It is the isIdeaGamepad layout with BTN_MODE added
            // as an identity entry, so the mode button survives remapKey.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_MODE, KeyCode.BTN_MODE);

            retVal = map;
        } else if (BluetoothDevices.matchesIds1133_49689(device)) {
            // Same twelve entries as the isIdeaGamepad table, listed in a different order.
            // Insertion order has no effect on HashMap lookups.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);

            retVal = map;
        } else if (BluetoothDevices.isBluetoothKeyboard(device)) {
            //Inverse of the alternate button remap
            retVal = altButtonRemapInverse;
        } else if (BluetoothDevices.matchesIds2064_3(device) || BluetoothDevices.matchesIds4607_13121_272(device)) {
            // Shared by two predicates. Joystick-range codes cover the face buttons, shoulders,
            // triggers and Select/Start, and there are no thumb-button entries.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R2);
            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;


        } else if (BluetoothDevices.matchesIds4607_13105(device)) {
            // Here BTN_BASE3 and BTN_BASE4 give L2 and R2, while BTN_TOP2 and BTN_PINKIE give
            // Select and Start.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_A);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_X);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_R2);
            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_START);

            retVal = map;
        } else if (BluetoothDevices.matchesIds1356_616(device)) {
            // Equal to buttonRemapInverse except for Select and Start, which are crossed. Here
            // BTN_TOP gives Select and BTN_TRIGGER gives Start, whereas buttonRemapInverse sends
            // BTN_TOP to Start.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_BASE9, KeyCode.BTN_A);
            map.put(KeyCode.BTN_BASE8, KeyCode.BTN_B);
            map.put(KeyCode.BTN_DEAD, KeyCode.BTN_X);
            map.put(KeyCode.BTN_BASE7, KeyCode.BTN_Y);
            
            map.put(KeyCode.BTN_BASE5, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_BASE6, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_THUMBR);

            map.put(KeyCode.BTN_TOP, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_START);
            
            map.put(KeyCode.BTN_TOP2, KeyCode.DPAD_UP);
            map.put(KeyCode.BTN_BASE, KeyCode.DPAD_DOWN);
            map.put(KeyCode.BTN_BASE2, KeyCode.DPAD_LEFT);
            map.put(KeyCode.BTN_PINKIE, KeyCode.DPAD_RIGHT);
            
            retVal = map;
        } else if (BluetoothDevices.matchesIds4607_13128(device)) {
            // Ten joystick-range entries. BTN_TOP gives X and BTN_TRIGGER gives Y, the opposite of
            // the isMicrontekDevice table.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_THUMB2, KeyCode.BTN_A);
            map.put(KeyCode.BTN_THUMB, KeyCode.BTN_B);
            map.put(KeyCode.BTN_TOP, KeyCode.BTN_X);
            map.put(KeyCode.BTN_TRIGGER, KeyCode.BTN_Y);

            map.put(KeyCode.BTN_TOP2, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_PINKIE, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_BASE, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_BASE2, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_BASE3, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_BASE4, KeyCode.BTN_START);

            retVal = map;

        } else if (BluetoothDevices.matchesIds7085_4_or_4794_512(device)) {
            // BTN_L1 is sent to BTN_DEAD, a code outside the face and shoulder set. BTN_MODE and
            // BTN_Y supply L1 and R1 and BTN_Z supplies R2, while no entry yields L2.
            Map<KeyCode, KeyCode> map = new HashMap<>();
            map.put(KeyCode.BTN_B, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_A, KeyCode.BTN_X);

            map.put(KeyCode.BTN_Y, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_L2, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_START);
            map.put(KeyCode.BTN_MODE, KeyCode.BTN_L1);

            map.put(KeyCode.BTN_Z, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_L1, KeyCode.BTN_DEAD);

            retVal = map;

        } else if (BluetoothDevices.matchesIds1103_45845(device)) {
            // Start and Select come from BTN_L2 and BTN_R2 respectively, the reverse of the
            // BTN_L2-to-Select pairing in the isIdeaGamepad table. BTN_R1 is moved to L2.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_A, KeyCode.BTN_A);
            map.put(KeyCode.BTN_C, KeyCode.BTN_B);
            map.put(KeyCode.BTN_B, KeyCode.BTN_X);
            map.put(KeyCode.BTN_X, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_L1, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_Y, KeyCode.BTN_R1);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_START, KeyCode.BTN_THUMBR);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_START);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_SELECT);

            retVal = map;

        } else if (BluetoothDevices.isWamoProDevice(device)) {
            // Ten codes map to themselves so that remapKey keeps them. Only BTN_C and BTN_Z
            // change, becoming the two thumb buttons.
            Map<KeyCode, KeyCode> map = new HashMap<>();

            map.put(KeyCode.BTN_A, KeyCode.BTN_A);
            map.put(KeyCode.BTN_B, KeyCode.BTN_B);
            map.put(KeyCode.BTN_X, KeyCode.BTN_X);
            map.put(KeyCode.BTN_Y, KeyCode.BTN_Y);
            map.put(KeyCode.BTN_L1, KeyCode.BTN_L1);
            map.put(KeyCode.BTN_R1, KeyCode.BTN_R1);

            map.put(KeyCode.BTN_L2, KeyCode.BTN_L2);
            map.put(KeyCode.BTN_R2, KeyCode.BTN_R2);

            map.put(KeyCode.BTN_SELECT, KeyCode.BTN_SELECT);
            map.put(KeyCode.BTN_START, KeyCode.BTN_START);

            map.put(KeyCode.BTN_C, KeyCode.BTN_THUMBL);
            map.put(KeyCode.BTN_Z, KeyCode.BTN_THUMBR);

            retVal = map;

        } else if (device.isJoystick() && !BluetoothDevices.isBluetoothHid(device)) {

            //Bindings laid out like the remapped buttons, without plain A/B, get the inverse remap
            boolean matchESPattern = isBindingEnabled(KeyCode.BTN_THUMB2, device) &&
                    isBindingEnabled(KeyCode.BTN_BASE5, device) &&
                    isBindingEnabled(KeyCode.BTN_BASE9, device) &&
                    isBindingEnabled(KeyCode.BTN_PINKIE, device) &&
                    isBindingEnabled(KeyCode.BTN_DEAD, device) &&
                    isBindingEnabled(KeyCode.BTN_TOP2, device);
            // Counts only when both plain BTN_A and BTN_B are fixed bindings. A device with just
            // one of them still gets the inverse remap if the pattern matches.
            boolean matchUnemulatedES = isBindingEnabled(KeyCode.BTN_A, device) && isBindingEnabled(KeyCode.BTN_B, device);

            // Example: fixed bindings for BTN_THUMB2, BTN_BASE5, BTN_BASE9, BTN_PINKIE, BTN_DEAD
            // and BTN_TOP2 with no BTN_A give buttonRemapInverse, so BTN_BASE9 is read as BTN_A.
            // Adding fixed BTN_A and BTN_B bindings makes the result null. Because &&
            // short-circuits, the first missing binding ends the pattern check.
            if (matchESPattern && !matchUnemulatedES) {
                retVal = buttonRemapInverse;
            }
        }
        // The result is null, one of the two shared static inverse maps, or a map built for this
        // call. Changing a returned shared map would change it for every later device that
        // receives it.
        return retVal;
    }

    /**
     * True only when the device has a binding for this code's numeric value and that binding is
     * not editable. A missing binding and an editable one both count as absent in the pattern
     * checks above.
     */
    private static boolean isBindingEnabled(KeyCode code, InputSource2 device) {
        KeyBinding binding = device.getButtonMap(code.code);
        return (binding != null && !binding.editable);
    }

    /**
     * A null table means pass-through, so the code comes back unchanged. With a table, the result
     * is the lookup alone: BTN_X under the isKnownBroadcomDevice table gives BTN_A, but a code
     * with no entry gives null rather than itself.
     */
    public static KeyCode remapKey(KeyCode code, Map<KeyCode, KeyCode> remaps) {
        return remaps != null ? remaps.get(code) : code;
    }

    /**
     * Returns the device's key bindings whose scancodes are mappable keys
     */
    public static List<KeyBinding> filterBindings(InputSource2 device, boolean includeAllAvailable) {
        // Filled in the order the identity lists its bindings, and returned empty when none pass.
        List<KeyBinding> value = new ArrayList<>();

        String devId = device.getId();
        Set<KeyCode> keyFilter = null;

        // Calling equals on the literal copes with a null id; in that case no keypad filter is
        // applied.
        if ("aml_keypad".equals(devId)) {
            keyFilter = keypadKeys;
        }

        // Iterates the identity's binding list rather than the per-code getButtonMap lookup that
        // isBindingEnabled uses.
        for (KeyBinding state : device.getIdentity().getBindings()) {

            // fromCode yields null for a scancode that has no KeyCode, and the two branches below
            // treat that null differently.
            KeyCode code = KeyCode.fromCode(state.code);
            if (includeAllAvailable) {
                // In this mode only codes known to be unmappable are dropped, and the keypad
                // filter is not consulted, so an aml_keypad device can list keys outside
                // keypadKeys.
                if (code != null && !code.isMappable) {
                    continue;
                }
                //Accept unknown scancodes as well as mappable ones
                value.add(state);
            } else {

                //Only keep scancodes on our mappable list
                if (code == null || !code.isMappable) {
                    continue;
                }

                //apply a filter to exclude a set of keys
                if ((keyFilter != null) && !keyFilter.contains(code)) {
                    continue;
                }

                // Reached only by known, mappable codes that also pass the keypad filter when one
                // is set. On aml_keypad, for example, a BTN_A binding is skipped even if it is
                // mappable, because BTN_A is not in keypadKeys.
                value.add(state);
            }
        }
        // A new list each call. It holds references to the identity's own KeyBinding objects,
        // since add stores the reference it is given.
        return value;
    }
}
