/*
 * Builds the key bindings of an input source from the kernel key list, then adjusts flags on
 * selected bindings depending on the device. setupKeys must run first: it adds bindings to the
 * profile, fills the source's buttons array so every slot holds a binding, and reports whether any
 * key was added. setupButtonGroups and setupMediaKeys then look bindings up by code and change
 * their held, editable or repeat flags, doing nothing where a lookup returns null.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import com.torrolix.and.keymapper.domain.input.KeyBinding;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.Profile;
import com.torrolix.and.keymapper.support.DeviceInfo;

public final class KeySetup {

    /**
     * Codes at or below zero are skipped, and each code must lie within the buttons array. A
     * recognised code gets a non-editable binding on the profile and in its buttons slot, unless
     * the profile already has a binding with that code. On a non-virtual source, an unrecognised
     * code below 512 gets a binding named with & plus the code, so 300 becomes "&300", editable
     * only when main is false.
     */
    public static boolean setupKeys(InputSource2 inputSource, int[] keyData, boolean main) {
        boolean hasNewKeys = false;
        if (keyData != null) {
            for (int keyCode : keyData) {
                if (keyCode > 0) {
                    KeyCode defaultKey = KeyCode.fromCode(keyCode);
                    if (defaultKey != null) {
                        Profile profile = inputSource.getIdentity();
                        boolean hasControl = false;
                        if (profile.bindings != null) {
                            for (KeyBinding control : profile.getBindings()) {
                                if (control.code == keyCode) {
                                    hasControl = true;
                                    break;
                                }
                            }
                        }
                        if (!hasControl) {
                            KeyBinding free = new KeyBinding(defaultKey);
                            free.editable = false;
                            inputSource.getIdentity().getBindings().add(free);
                            inputSource.getButtons()[keyCode] = free;//Register binding with identifiable key
                            hasNewKeys = true;
                            // Adding any toggle-type key enables the whole input source.
                            if (defaultKey.isToggle) {
                                inputSource.setEnabled(true);//Switches get enabled by default
                            }
                        }
                        continue;
                    } else if (!inputSource.isVirtual() && keyCode < 512) {
                        KeyBinding inputIdentity = new KeyBinding(keyCode, "&" + keyCode);
                        inputIdentity.editable = !main;
                        inputSource.getIdentity().getBindings().add(inputIdentity);
                        inputSource.getButtons()[keyCode] = inputIdentity;//Register binding with identifiable key

                        hasNewKeys = true;
                    }
                }
            }
        }

        // Fill every key slot that has no binding yet with an editable one
        for (int code = 0; code < inputSource.getButtons().length; code++) {
            // This loop also reaches recognised keys whose profile binding already existed, so
            // their slot gets a fresh editable binding. Names use the KeyCode name or # plus the
            // code, for example "#600". These fill-ins are not added to the profile and do not
            // count toward the return value.
            if (inputSource.getButtons()[code] == null) {
                KeyCode keyCode = KeyCode.fromCode(code);
                String name = keyCode != null ? keyCode.name() : "#" + code;
                KeyBinding binding = new KeyBinding(code, name);
                binding.editable = true;
                inputSource.getButtons()[code] = binding;
            }
        }
        return hasNewKeys;
    }

    /**
     * Only the first matching device check applies. enableKey marks bindings held and editable,
     * which undoes the non-editable state that setupKeys gave recognised keys, so this must run
     * after setupKeys.
     */
    public static void setupButtonGroups(InputSource2 inputSource) {
        if (BluetoothDevices.isBluetoothGamepad(inputSource)) {
            enableKey(KeyCode.BTN_BASE7, inputSource);
            enableKey(KeyCode.BTN_BASE8, inputSource);
            enableKey(KeyCode.BTN_BASE9, inputSource);
            enableKey(KeyCode.BTN_DEAD, inputSource);
        } else if (BluetoothDevices.matchesIds1356_616(inputSource)) {
            enableKey(KeyCode.BTN_BASE3, inputSource);
            enableKey(KeyCode.BTN_BASE4, inputSource);
        } else if (BluetoothDevices.matchesIds7085_4_or_4794_512(inputSource)) {
            enableKey(KeyCode.BTN_L1, inputSource);
        } else if (BluetoothDevices.isIpegaMedia(inputSource)) {
            enableKey(KeyCode.BTN_L1, inputSource);
            enableKey(KeyCode.BTN_R1, inputSource);
        } else if (!BluetoothDevices.isIpegaFwSwap(inputSource)) {
            // The name prefix tests are reached only when no earlier check matched and the check
            // just before them failed. The gpio-keys case also requires the device-info hardware
            // check to pass.
            if (BluetoothDevices.hasNamePrefix("gpio-keys", inputSource) && DeviceInfo.isNvidiaShield()) {
                enableKey(KeyCode.POWER_WAKEUP, inputSource);
            } else if (BluetoothDevices.hasNamePrefix("rk29-keypad", inputSource)) {
                enableKey(KeyCode.BTN_SELECT, inputSource);
                enableKey(KeyCode.BTN_START, inputSource);
            }
        }
    }

    /**
     * Sets repeat on the two media keys only for the two matched devices, and leaves other sources
     * untouched.
     */
    public static void setupMediaKeys(InputSource2 inputSource) {
        if (BluetoothDevices.isMadcatzCtrlr(inputSource) || BluetoothDevices.isMadcatzCtrlrSmart(inputSource)) {
            setKeyFlag(KeyCode.MEDIA_FAST_FORWARD, inputSource);
            setKeyFlag(KeyCode.MEDIA_REWIND, inputSource);
        }
    }

    //-------------------
    private static KeyBinding enableKey(KeyCode keyCode, InputSource2 inputSource) {
        // Returns null when no binding is mapped for the code, and in that case changes nothing.
        KeyBinding binding = inputSource.getButtonMap(keyCode.code);
        if (binding != null) {
            binding.held = true;
            binding.editable = true;
        }
        return binding;
    }

    private static KeyBinding setKeyFlag(KeyCode code, InputSource2 inputSource) {
        KeyBinding keyBinding = inputSource.getButtonMap(code.code);
        if (keyBinding != null) {
            keyBinding.repeat = true;
        }
        return keyBinding;
    }

}
