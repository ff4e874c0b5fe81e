/*
 * Identifies input controllers through static predicates. They test a KernelInputDevice's label
 * prefix, its exact id, its vendor, product and version numbers, and its key tests, and some also
 * test the phone's Build.MODEL. assignDeviceName chains these into a naming pass for Bluetooth HID
 * devices. It runs fixed identity checks first, then takes the one bonded Bluetooth device with a
 * detectable driver name, then applies key-test fingerprints, and finally builds a generated "GEN"
 * name from the kernel IDs. Many predicates read back the uniqueId this pass writes, so a device
 * named once keeps matching them later.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BigBenGamephoneDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.BluetoothGamepadMatcher;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.GametelGamepadDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.IdeaHid;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.IdroidHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9017SHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.Ipega9025HidDriver;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.MogaHidDevice;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.NykoPlaypadHid;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.OuyaHid;
import com.torrolix.and.keymapper.domain.engine.device.bluetooth2.WamoProHidDevice;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.KeyCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BluetoothDevices {
    private static final String TAG = BluetoothDeviceManager.class.getSimpleName();

    /**
     * Null until the first getAttachedDevices call, after which every caller gets this same set.
     */
    static Set<String> attachedDevices;

    /**
     * The first call reads the input_device_attached string array through the given context. Later
     * calls return the cached set and ignore their context argument.
     */
    public static Set<String> getAttachedDevices(Context context) {
        if (attachedDevices == null) {
            attachedDevices = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.input_device_attached)));
        }
        return attachedDevices;
    }
    @SuppressLint("NewApi")
    public static void assignDeviceName(KernelInputDevice inputDevice, boolean automaticDetectionEnabled) {
        if (!isBluetoothHid(inputDevice)) {
            return;
        }
        if (!AppSettings.getBoolean2("setup_bluetooth_broadcom_identify_enable", true)) {
            return;
        }

        // The fixed checks run in order, and each runs only while uniqueId is still null, so the
        // first match wins; reordering them changes the name a device matching several checks
        // receives. Because uniqueId is null at each check, the predicates' uniqueId branches
        // cannot match here; only their label and ID branches decide.
        if (automaticDetectionEnabled) {
            if (inputDevice.uniqueId == null && isOuyaDevice(inputDevice)) {
                inputDevice.uniqueId = OuyaHid.deviceName;
            }
            if (inputDevice.uniqueId == null && isBluetoothGamepad(inputDevice)) {
                inputDevice.uniqueId = BluetoothGamepadMatcher.deviceName;
            }
            if (inputDevice.uniqueId == null && isIpegaGamepad(inputDevice)) {
                inputDevice.uniqueId = Ipega9017SHidDevice.deviceName;
            }
            if (inputDevice.uniqueId == null && isGametelDevice(inputDevice)) {
                inputDevice.uniqueId = GametelGamepadDevice.deviceName;
            }
            if (inputDevice.uniqueId == null && (hasExactName("GameStick Controller", inputDevice) || matchesVendorProductVersion(3853, 4113, 1799, inputDevice) || (isBluetoothHid(inputDevice) && "Gamestick HID".equals(inputDevice.uniqueId)))) {
                inputDevice.uniqueId = "Gamestick HID";
            }
            if (inputDevice.uniqueId == null && matchesVendorProduct(7545, 9, inputDevice)) {
                inputDevice.uniqueId = NykoPlaypadHid.deviceName;
            }
            if (inputDevice.uniqueId == null && isMogaPro(inputDevice)) {
                inputDevice.uniqueId = MogaHidDevice.DEVICE_NAME;
            }
            if (inputDevice.uniqueId == null && isMadcatzCtrlr(inputDevice)) {
                inputDevice.uniqueId = "Madcatz CTRLR HID";
            }
            if (inputDevice.uniqueId == null && isMadcatzCtrlrSmart(inputDevice)) {
                inputDevice.uniqueId = "Madcatz CTRLR HID (Smart)";
            }
            if (inputDevice.uniqueId == null && isKnownBroadcomDevice(inputDevice)) {
                inputDevice.uniqueId = BigBenGamephoneDevice.deviceName;
            }
        }
        if (inputDevice.uniqueId == null) {
            BluetoothDevice attachedDevice = null;
            if (inputDevice.uniqueId == null) {
                // Collects bonded devices for which BluetoothDeviceManager.detectDriverName
                // returns a name. Only when exactly one such device exists, and automatic
                // detection is on, is that name taken; with zero or several candidates nothing is
                // chosen. Any exception is swallowed and leaves uniqueId unchanged, for example
                // getDefaultAdapter returning null on hardware without Bluetooth.
                try {
                    Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    Map<BluetoothDevice, String> cached = new HashMap<BluetoothDevice, String>();
                    for (BluetoothDevice device : bondedDevices) {
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            String name = BluetoothDeviceManager.detectDriverName(device);
                            if (name != null) {
                                cached.put(device, name);
                            }
                        }
                    }
                    if (cached.size() == 1) {
                        if (automaticDetectionEnabled) {
                            attachedDevice = cached.keySet().iterator().next();
                            inputDevice.uniqueId = cached.values().iterator().next();
                        }
                    } else {
                        cached.size();
                    }
                } catch (Exception e) {
                }
            }
            // Each block acts when uniqueId is null or equals its own driver name. When
            // allKeysReleased holds for the first list and allKeysPressed for the second, the
            // block sets its driver name. Otherwise an existing name gets a trailing "*". Example:
            // an OuyaHid.deviceName from the bonded lookup that fails the Ouya key test becomes
            // OuyaHid.deviceName + "*", and isOuyaDevice's uniqueId branch stops matching it. A
            // null uniqueId that fails every block stays null for the generic name below.
            if (automaticDetectionEnabled) {
                if (inputDevice.uniqueId == null || inputDevice.uniqueId.equals(BluetoothGamepadMatcher.deviceName)) {
                    if (inputDevice.allKeysReleased(KeyCode.UNK_3, KeyCode.BTN_TRIGGER, KeyCode.BTN_THUMB, KeyCode.BTN_THUMB2, KeyCode.BTN_TOP, KeyCode.BTN_TOP2, KeyCode.BTN_PINKIE, KeyCode.BTN_BASE, KeyCode.BTN_BASE2, KeyCode.BTN_BASE3, KeyCode.BTN_BASE4, KeyCode.BTN_BASE5, KeyCode.BTN_BASE6, KeyCode.UNK_3) && inputDevice.allKeysPressed(KeyCode.BTN_BASE7, KeyCode.BTN_A, KeyCode.BTN_C, KeyCode.UNK_4, KeyCode.UNK_5)) {
                        inputDevice.uniqueId = BluetoothGamepadMatcher.deviceName;
                    } else if (inputDevice.uniqueId != null) {
                        inputDevice.uniqueId += "*";
                    }
                }
                if (inputDevice.uniqueId == null || inputDevice.uniqueId.equals(IdroidHidDevice.deviceName)) {
                    if (inputDevice.allKeysReleased(KeyCode.BTN_TRIGGER, KeyCode.BTN_THUMB, KeyCode.BTN_THUMB2, KeyCode.BTN_TOP, KeyCode.BTN_TOP2, KeyCode.BTN_PINKIE, KeyCode.BTN_BASE, KeyCode.BTN_BASE2, KeyCode.BTN_BASE3, KeyCode.BTN_BASE4, KeyCode.BTN_BASE5, KeyCode.BTN_BASE6) && inputDevice.allKeysPressed(KeyCode.BTN_BASE7, KeyCode.BTN_A, KeyCode.A, KeyCode.UNK_3, KeyCode.UNK_4, KeyCode.UNK_5)) {
                        inputDevice.uniqueId = IdroidHidDevice.deviceName;
                    } else if (inputDevice.uniqueId != null) {
                        inputDevice.uniqueId += "*";
                    }
                }
                if (inputDevice.uniqueId == null || inputDevice.uniqueId.equals(OuyaHid.deviceName)) {
                    if (inputDevice.allKeysReleased(KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_C, KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.BTN_Z, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_MODE, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, KeyCode.UNK_4) && inputDevice.allKeysPressed(KeyCode.BTN_BASE7, KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_C, KeyCode.UNK_3, KeyCode.UNK_5)) {
                        inputDevice.uniqueId = OuyaHid.deviceName;
                    } else if (inputDevice.uniqueId != null) {
                        inputDevice.uniqueId += "*";
                    }
                }
                if (inputDevice.uniqueId == null || inputDevice.uniqueId.equals(GametelGamepadDevice.deviceName)) {
                    if (inputDevice.allKeysReleased(KeyCode.DPAD_UP, KeyCode.DPAD_LEFT, KeyCode.DPAD_RIGHT, KeyCode.DPAD_DOWN, KeyCode.BTN_C, KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.BTN_Z, KeyCode.BTN_SELECT, KeyCode.BTN_START) && inputDevice.allKeysPressed(KeyCode.BTN_TRIGGER, KeyCode.BTN_BASE7, KeyCode.A, KeyCode.BTN_A, KeyCode.UNK_3, KeyCode.UNK_5)) {
                        inputDevice.uniqueId = GametelGamepadDevice.deviceName;
                    } else if (inputDevice.uniqueId != null) {
                        inputDevice.uniqueId += "*";
                    }
                }
                if (inputDevice.uniqueId == null || inputDevice.uniqueId.equals(NykoPlaypadHid.deviceName)) {
                    if (inputDevice.allKeysReleased(KeyCode.BTN_A, KeyCode.BTN_B, KeyCode.BTN_C, KeyCode.BTN_X, KeyCode.BTN_Y, KeyCode.BTN_Z, KeyCode.BTN_L1, KeyCode.BTN_R1, KeyCode.BTN_L2, KeyCode.BTN_R2, KeyCode.BTN_SELECT, KeyCode.BTN_START, KeyCode.BTN_MODE, KeyCode.BTN_THUMBL, KeyCode.BTN_THUMBR, KeyCode.UNK_3, KeyCode.UNK_4, KeyCode.UNK_5) && inputDevice.allKeysPressed(KeyCode.BTN_BASE7, KeyCode.BTN_TRIGGER)) {
                        inputDevice.uniqueId = NykoPlaypadHid.deviceName;
                    } else if (inputDevice.uniqueId != null) {
                        inputDevice.uniqueId += "*";
                    }
                }
            }
            // Last resort for a device that is still unnamed, which covers every device left
            // unnamed when automatic detection is off.
            if (inputDevice.uniqueId == null) {
                StringBuilder vendorProduct = new StringBuilder();
                // Vendor and product are written in lower-case hex without padding, and version in
                // decimal. For example, vendor 4660, product 22136 and version 256 give "GEN
                // 1234:5678:256".
                vendorProduct.append("GEN ").append(Integer.toHexString(inputDevice.vendor)).append(":").append(Integer.toHexString(inputDevice.product)).append(":").append(inputDevice.version);
                String vendorProductVersion = vendorProduct.toString();
                if (attachedDevice != null) {
                    inputDevice.uniqueId = new StringBuilder(vendorProductVersion).append(" ").append(attachedDevice.getName() != null ? attachedDevice.getName() : "").append(" ").append(attachedDevice.getAddress()).toString();
                } else {
                    inputDevice.uniqueId = vendorProductVersion;
                }
            }
        }
    }

    public static boolean isIdentifiedDevice(InputSource2 d) {
        if (matchesVendorProduct(5227, 513, d)) {
            return true;
        }
        return false;
    }

    /**
     * As in the other driver predicates, the first branch matches a device that assignDeviceName
     * already named with this driver, and the second recognises it from raw kernel IDs.
     * isBluetoothHid is tested first, so the cast only runs on a KernelInputDevice.
     */
    public static boolean isKnownBroadcomDevice(InputSource2 inputDevice) {
        if (isBluetoothHid(inputDevice) && BigBenGamephoneDevice.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) {
            return true;
        }
        if (matchesVendorProductVersion(3695, 513, 283, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isBluetoothHid(InputSource2 inputDevice) {
        // Recognised only by label, case-insensitively, through either of two prefixes.
        return hasNamePrefix("broadcom_bluetooth_hid", inputDevice) || hasNamePrefix("mtk_bt_hid", inputDevice);
    }

    public static boolean isBluetoothKeyboard(InputSource2 inputDevice) {
        // Accepts either the label prefix alone, or a Bluetooth HID device whose hasAbsAxis
        // reports all four MISC absolute axes.
        return (hasNamePrefix("mobile_bluetooth_keyboard_for_ipad", inputDevice)) || (isBluetoothHid(inputDevice) && ((KernelInputDevice) inputDevice).hasAbsAxis(AxisCode.MISC) && ((KernelInputDevice) inputDevice).hasAbsAxis(AxisCode.MISC2) && ((KernelInputDevice) inputDevice).hasAbsAxis(AxisCode.MISC3) && ((KernelInputDevice) inputDevice).hasAbsAxis(AxisCode.MISC4));
    }

    public static boolean isDragonriseJoystick(InputSource2 inputDevice) {
        // Shares vendor 121 and product 6 with isMicrontekDevice; only the label prefix tells the
        // two apart.
        if (hasNamePrefix("dragonrise_inc.___generic___usb__joystick", inputDevice) && matchesVendorProduct(121, 6, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isGametelDevice(InputSource2 inputDevice) {
        return (isBluetoothHid(inputDevice) && GametelGamepadDevice.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) || (hasNamePrefix("gametel", inputDevice) && matchesVendorProduct(9654, 1, inputDevice));
    }

    /**
     * This and the other matchesIds methods test only the vendor and product numbers in their
     * names, plus the version where a third number appears. They go through helpers that return
     * false for null or for sources that are not a KernelInputDevice.
     */
    public static boolean matchesIds1411_40969(InputSource2 inputDevice) {
        if (matchesVendorProduct(1411, 40969, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds3727_4102(InputSource2 inputDevice) {
        if (matchesVendorProduct(3727, 4102, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds4607_13121_272(InputSource2 inputDevice) {
        if (matchesVendorProductVersion(4607, 13121, 272, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds4794_256(InputSource2 d) {
        if (matchesVendorProduct(4794, 256, d)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds6708_63237(InputSource2 d) {
        if (matchesVendorProduct(6708, 63237, d)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds8406_51821(InputSource2 inputDevice2) {
        if (matchesVendorProduct(8406, 51821, inputDevice2)) {
            return true;
        }
        return false;
    }

    public static boolean isIbenL1Model() {
        // Substring test on Build.MODEL upper-cased with Locale.US, so any case of IBEN-L1 inside
        // the model matches. Locale.US keeps the upper-casing independent of the phone's language,
        // where a Turkish dotless i could otherwise break the comparison. isS7800Model and
        // isMuchI5Model work the same way.
        return Build.MODEL.toUpperCase(Locale.US).contains("IBEN-L1");
    }

    public static boolean isIbenJoyKp(InputSource2 inputDevice) {
        // All three conditions must hold: the model, the joy_kp label prefix, and allKeysReleased
        // for BTN_C. The cast is reached only after hasNamePrefix has confirmed a
        // KernelInputDevice.
        if (isIbenL1Model() && hasNamePrefix("joy_kp", inputDevice) && ((KernelInputDevice) inputDevice).allKeysReleased(KeyCode.BTN_C)) {
            return true;
        }
        return false;
    }

    public static boolean isIbenSwKeyboard(InputSource2 inputDevice) {
        if (isIbenL1Model() && hasNamePrefix("sw-keyboard", inputDevice) && ((KernelInputDevice) inputDevice).allKeysReleased(KeyCode.NUMBER_1, KeyCode.NUMBER_7)) {
            return true;
        }
        return false;
    }

    public static boolean isIdroidConDevice(InputSource2 d) {
        // The type and the BTN_THUMB key test come before the name tests. A device is then
        // accepted by the exact id "idroid:con", or by an IdroidHidDevice name already assigned to
        // a Bluetooth HID device.
        if (d instanceof KernelInputDevice && ((KernelInputDevice) d).allKeysReleased(KeyCode.BTN_THUMB)) {
            if (hasExactName("idroid:con", d) || (isBluetoothHid(d) && IdroidHidDevice.deviceName.equals(((KernelInputDevice) d).uniqueId))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeviceInstance(InputSource2 d) {
        // Guard for every helper below: false for null or for any source that is not a
        // KernelInputDevice.
        return d != null && d instanceof KernelInputDevice;
    }

    private static boolean matchesVendorProductVersion(int vendor, int product, int version, InputSource2 d) {
        return isDeviceInstance(d) && ((KernelInputDevice) d).vendor == vendor && ((KernelInputDevice) d).product == product && ((KernelInputDevice) d).version == version;
    }

    private static boolean matchesVendorProduct(int vendor, int product, InputSource2 d) {
        return isDeviceInstance(d) && ((KernelInputDevice) d).vendor == vendor && ((KernelInputDevice) d).product == product;
    }

    static boolean hasNamePrefix(String prefix, InputSource2 d) {
        // Case-insensitive prefix match on getLabel(), so the prefixes "Gamepad" and "gamepad"
        // behave the same.
        return isDeviceInstance(d) && ((KernelInputDevice) d).getLabel().toLowerCase().startsWith(prefix.toLowerCase());
    }

    private static boolean hasExactName(String prefix, InputSource2 d) {
        // The text must equal the whole getId(), ignoring case; unlike hasNamePrefix, this reads
        // getId() rather than getLabel().
        return isDeviceInstance(d) && ((KernelInputDevice) d).getId().equalsIgnoreCase(prefix);
    }

    public static boolean isBluetoothGamepad(InputSource2 inputDevice) {
        // Once the fingerprint step in assignDeviceName appends "*" to
        // BluetoothGamepadMatcher.deviceName, the first branch no longer matches. Only the label
        // prefix plus vendor 1452 and product 34050 can then recognise the device.
        return (isBluetoothHid(inputDevice) && BluetoothGamepadMatcher.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) || (hasNamePrefix("bluetooth_gamepad", inputDevice) && matchesVendorProduct(1452, 34050, inputDevice));
    }

    public static boolean isIdeaGamepad(InputSource2 inputDevice) {
        // isIdeaGamepad, isIpegaGamepad, isIpegaMedia and isWamoProDevice share vendor 1452,
        // product 556 and version 283 in their ID branch, so only the label prefix separates them.
        // isBluetoothGamepad uses the same bluetooth_gamepad prefix, but with product 34050.
        return (isBluetoothHid(inputDevice) && IdeaHid.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) || (hasNamePrefix("bluetooth_gamepad", inputDevice) && matchesVendorProductVersion(1452, 556, 283, inputDevice));
    }

    public static boolean isIpegaGamepad(InputSource2 d) {
        return (isBluetoothHid(d) && Ipega9017SHidDevice.deviceName.equals(((KernelInputDevice) d).uniqueId)) || (hasNamePrefix("ipega_gamepad_controller", d) && matchesVendorProductVersion(1452, 556, 283, d));
    }

    public static boolean isPg9028Device(InputSource2 d) {
        return hasNamePrefix("pg-9028", d);
    }

    public static boolean isIpegaMedia(InputSource2 inputDevice) {
        return (isBluetoothHid(inputDevice) && Ipega9025HidDriver.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) || (hasNamePrefix("ipega_media_", inputDevice) && matchesVendorProductVersion(1452, 556, 283, inputDevice));
    }

    public static boolean isIpegaFwSwap(InputSource2 inputDevice) {
        // There is no vendor or product branch here, so only a uniqueId set earlier can match,
        // such as one produced by the bonded-device lookup.
        if (isBluetoothHid(inputDevice) && Ipega9025HidDriver.fwswapDeviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) {
            return true;
        }
        return false;
    }

    public static boolean isS7800Model() {
        return Build.MODEL.toUpperCase(Locale.US).contains("S7800");
    }

    public static boolean matchesIds2522_1359(KernelInputDevice d) {
        if (matchesVendorProduct(2522, 1359, d)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds1133_49689(InputSource2 inputDevice) {
        if (matchesVendorProduct(1133, 49689, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds33664_8834(InputSource2 inputDevice) {
        if (matchesVendorProduct(33664, 8834, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isMadcatzCtrlr(InputSource2 inputDevice) {
        if (!(inputDevice instanceof KernelInputDevice)) {
            return false;
        }
        if ((isBluetoothHid(inputDevice) && "Madcatz CTRLR HID".equals(((KernelInputDevice) inputDevice).uniqueId)) || matchesVendorProduct(1848, 21094, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isMadcatzCtrlrSmart(InputSource2 inputDevice) {
        return (inputDevice instanceof KernelInputDevice) && isBluetoothHid(inputDevice) && "Madcatz CTRLR HID (Smart)".equals(((KernelInputDevice) inputDevice).uniqueId);
    }

    public static boolean isMicrontekDevice(InputSource2 inputDevice) {
        if (hasNamePrefix("microntek", inputDevice) && matchesVendorProduct(121, 6, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean is8BitdoNes30(InputSource2 inputDevice) {
        return hasNamePrefix("8bitdo_nes30_gamepad", inputDevice);
    }

    public static boolean isMogaPro(InputSource2 inputDevice) {
        // Either the label prefix or the vendor and product pair is enough on its own; the ID
        // branch needs no label.
        return hasNamePrefix("moga_pro_hid", inputDevice) || matchesVendorProduct(8406, 3501, inputDevice);
    }

    public static boolean isMuchI5Model() {
        return Build.MODEL.toUpperCase(Locale.US).contains("MUCH I5");
    }

    public static boolean isMuchI5Joystick(InputSource2 inputDevice) {
        // The model check plus a plain joystick label prefix, so on that model any device whose
        // label starts with joystick matches.
        if (isMuchI5Model() && hasNamePrefix("joystick", inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isMuchI5Keypad(InputSource2 inputDevice) {
        // Exact, case-insensitive getId() match on mtk-kpd, combined with the model check.
        if (isMuchI5Model() && hasExactName("mtk-kpd", inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds6748_12339(InputSource2 inputDevice) {
        if (matchesVendorProduct(6748, 12339, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isOuyaDevice(InputSource2 inputDevice) {
        if ((isBluetoothHid(inputDevice) && OuyaHid.deviceName.equals(((KernelInputDevice) inputDevice).uniqueId)) || matchesVendorProduct(10294, 1, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds1356_616(InputSource2 inputDevice) {
        if (matchesVendorProduct(1356, 616, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds4607_13128(InputSource2 inputDevice) {
        if (matchesVendorProduct(4607, 13128, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds7085_4_or_4794_512(InputSource2 inputDevice) {
        if (matchesVendorProduct(7085, 4, inputDevice) || matchesVendorProduct(4794, 512, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds4607_13105(InputSource2 inputDevice) {
        if (matchesVendorProduct(4607, 13105, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds1103_45845(InputSource2 inputDevice) {
        if (matchesVendorProduct(1103, 45845, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean matchesIds2064_3(InputSource2 inputDevice) {
        if (matchesVendorProduct(2064, 3, inputDevice)) {
            return true;
        }
        return false;
    }

    public static boolean isWamoProDevice(InputSource2 inputDevice) {
        // hasNamePrefix lowers the "Gamepad" prefix, so a label starting with gamepad in any case
        // qualifies when the vendor, product and version also match.
        return (isBluetoothHid(inputDevice) && WamoProHidDevice.NAME.equals(((KernelInputDevice) inputDevice).uniqueId)) || (hasNamePrefix("Gamepad", inputDevice) && matchesVendorProductVersion(1452, 556, 283, inputDevice));
    }
}
