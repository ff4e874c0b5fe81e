/*
 * Reads and writes key-mapping profiles as properties files named tkm_<name>.properties in the
 * app's private files directory, and lists the profiles that exist there. saveProfile walks each
 * component in the service's componentsById while holding the service lock, and writes each
 * enabled mapping's fields under keys that start with its keyLabel. It scales positions to a fixed
 * 10000 by 10000 reference, which it records in 0_screen_dimensions. loadProfile reads the same
 * keys back and scales them from that reference to the current screen, then refreshes the
 * components and restores the swipe threshold and the orientation. Many integer values that equal
 * a default are dropped on save, so each such default in saveProfile must match the one
 * loadProfile falls back to. A profile name can hold an application part and a suffix joined by
 * separator.
 */
package com.torrolix.and.keymapper.domain;

import android.content.Context;
import android.graphics.Point;
import android.widget.AbsoluteLayout;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.OverlayController;
import com.torrolix.and.keymapper.domain.calibration.DeviceDiscoveryManager;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.support.SortedProperties;
import com.torrolix.and.keymapper.ui.SettingEditList;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProfileStore {
  private static final String TAG = ProfileStore.class.getSimpleName();

  /**
   * Splits a profile name into an application part and a suffix, for example "game--fast" into
   * "game" and "fast". Changing it changes how existing profile names are parsed.
   */
  public static String separator = "--";
  private boolean ready = true;

  public static String[] listProfileFiles(File filesDir) {
    // File.list returns null when the directory can't be listed, and the callers below iterate the
    // result directly.
    return filesDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
        return s.startsWith("tkm_") && s.endsWith(".properties");
      }
    });
  }

  public static boolean profileExists(String profileName, Context context) {
    return fileExists(profileFileName(profileName), context);
  }

  public static boolean fileExists(String fileName, Context context) {
    boolean result = false;
    for (String f : listProfileFiles(context.getFilesDir())) {
      if (f.equals(fileName)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static List<String> listProfileNames(Context context) {
    String[] profileFiles = listProfileFiles(context.getFilesDir());
    List<String> list = new ArrayList<>();
    for (String profileFile : profileFiles) {
      // Strips the 4-character "tkm_" prefix and the ".properties" suffix, so
      // "tkm_game.properties" becomes "game". Sorting gives a stable order, whatever order the
      // directory listing returns.
      list.add(profileFile.substring(4, profileFile.length() - ".properties".length()));
    }
    Collections.sort(list);
    return list;
  }

  public static File getProfileDir(Context ctx) {
    return ctx.getFilesDir();
  }

  public static String profileFileName(String profileName) {
    // The name is trimmed, so " game " and "game" map to the same file "tkm_game.properties".
    return "tkm_" + profileName.trim() + ".properties";
  }

  private static String getPropertyOrDefault(String key, String defaultValue, Properties properties) {
    String value = (String) properties.get(key);

    // An empty value counts as missing, so "key=" in the file yields the default.
    return (value == null || value.isEmpty()) ? defaultValue : value;
  }

  private static Integer getIntPropertyOrDefault(String key, Integer defaultValue, Properties properties) {
    String value = (String) properties.get(key);

    // A null default is allowed and gives null when the key is absent, which the calibration
    // fields rely on. A non-numeric value throws NumberFormatException.
    return (value == null || value.isEmpty()) ? defaultValue : Integer.valueOf(Integer.parseInt(value));
  }

  /**
   * Returns true once the file has been read and applied, and false if opening or reading it
   * throws IOException. Each component's keys are found by id first, and by name after that.
   */
  public static boolean loadProfile(String profileName, KeyMapperService service) throws IOException {
    try {
      FileInputStream inputStream = service.openFileInput(profileFileName(profileName));
      Properties properties = new SortedProperties();
      try {
        properties.load(inputStream);
      } finally {
        inputStream.close();
      }

      // Holds the same lock as saveProfile's component loop, so a load and a save made through
      // this class never interleave on component fields.
      synchronized (service) {
        // Groups the ".sem" entries by their template prefix
        Map<String, Map<String, String>> semStrategies = new HashMap<>();
        for (Object key : properties.keySet()) {
          if (getStrategyKey(((String) key)) != null) {
            String strategyId = (String) key;
            // Only ".sem" entries are grouped, so "event_strategy.btn.a.sem" goes into group
            // "event_strategy.btn" under key "event_strategy.btn.a", with the stored id as its
            // value.
            if (strategyId.endsWith(".sem")) {
              String strategyKey = getStrategyKey(strategyId);
              String templateKey = (strategyKey != null) ? strategyKey.substring(0, strategyKey.lastIndexOf(".")) : null;

              Map<String, String> templateGroup = semStrategies.get(templateKey);
              if (templateGroup == null) {
                templateGroup = new HashMap<>();
                semStrategies.put(templateKey, templateGroup);
              }
              templateGroup.put(getStrategyKey(strategyId), (String) properties.get(key));
            }
          }
        }

        Point storedScreenSize = UiUtil.getScreenSize(false, service);
        // Takes the longer side as x and the shorter as y, matching how saveProfile orders them,
        // so the rotation at load time doesn't matter.
        int storedScreenSizeX = Math.max(storedScreenSize.x, storedScreenSize.y);
        int storedScreenSizeY = Math.min(storedScreenSize.x, storedScreenSize.y);

        // With no stored dimensions the defaults equal the current screen, which gives a scale of
        // 1 and loads values unchanged.
        Integer prevScreenSizeX = Integer.valueOf(getPropertyOrDefault("0_screen_dimensions.x", String.valueOf(storedScreenSizeX), properties));
        Integer prevScreenSizeY = Integer.valueOf(getPropertyOrDefault("0_screen_dimensions.y", String.valueOf(storedScreenSizeY), properties));

        // Saved values use the reference size in 0_screen_dimensions. For a 2000x1000 screen and a
        // stored 10000x10000, scaleX is 0.2, so a saved x of 2500 loads as 500.
        float scaleX = (float) storedScreenSizeX / prevScreenSizeX.intValue();
        float scaleY = (float) storedScreenSizeY / prevScreenSizeY.intValue();

        for (KeyMapperComponent component : service.componentsById.values()) {
          // keyLabel must contain a dot, because substring(0, -1) throws. The part before the last
          // dot selects the ".sem" group of the same template.
          String templateKey = component.keyLabel.substring(0, component.keyLabel.lastIndexOf("."));
          Map<String, String> keyStrategyMap = (Map) semStrategies.get(templateKey);
          String keyFromSem = null;

          if (keyStrategyMap != null) {
            for (Map.Entry<String, String> entry : keyStrategyMap.entrySet()) {
              // A mapping saved under another label of the same template is reattached when its
              // stored id equals this component's id.
              if (entry.getValue().equals(component.id)) {
                keyFromSem = entry.getKey();
                break;
              }
            }
          }

          String key = keyFromSem;
          // Fallback order: an id match in the template group, then the component's own name if
          // that group holds it, then any ".sem" entry in the file whose value is this id, and
          // last the plain name.
          if (key == null) {
            String templateKeyForName = component.name.substring(0, component.name.lastIndexOf("."));
            Map<String, String> keyStrategyMapForName = semStrategies.get(templateKeyForName);
            if (keyStrategyMapForName != null && keyStrategyMapForName.containsKey(component.name)) {
              key = component.name;
            } else {
              for (Object propKeyObj : properties.keySet()) {
                String propKey = (String) propKeyObj;
                if (propKey.endsWith(".sem")) {
                  String semValue = (String) properties.get(propKey);
                  if (semValue != null && semValue.equals(component.id)) {
                    String extracted = getStrategyKey(propKey);
                    if (extracted != null) {
                      key = extracted;
                      break;
                    }
                  }
                }
              }
            }
            if (key == null) {
              key = component.name;
            }
          }

          // The same setting controls whether saveProfile writes the calibration keys, so both
          // sides agree on whether they exist.
          boolean loadAxis = AppSettings.getBoolean2("setup__profile_calibration_data_load", false);

          String active = (String) properties.get(key + ".setup_enabled");
          // Only sets active. A missing or "0" flag leaves the component's current active value in
          // place.
          if (active != null && active.equals("1")) {
            component.active = true;
          }

          // The default 100 matches the value putIntOrRemove drops on save, so a removed key
          // restores as 100 before scaling.
          component.offsetX = (int) (Integer.valueOf(getPropertyOrDefault(key + ".swipe_relative_x", "100", properties)).intValue() * scaleX);
          component.offsetY = (int) (Integer.valueOf(getPropertyOrDefault(key + ".swipe_relative_y", "0", properties)).intValue() * scaleY);

          // Bounds are stored and loaded in raw units, with no screen scaling.
          component.bounds.right = Integer.valueOf(getPropertyOrDefault(key + ".in_right", "0", properties));
          component.bounds.bottom = Integer.valueOf(getPropertyOrDefault(key + ".in_bottom", "0", properties));
          component.bounds.left = Integer.valueOf(getPropertyOrDefault(key + ".in_left", "0", properties));
          component.bounds.top = Integer.valueOf(getPropertyOrDefault(key + ".in_top", "0", properties));

          // Missing coordinates fall back to row and textColor as they stand. The result is
          // applied to posX and posY below.
          int posX = (int) (Integer.parseInt(getPropertyOrDefault(key + ".x", String.valueOf(component.row), properties)) * scaleX);
          int posY = (int) (Integer.parseInt(getPropertyOrDefault(key + ".y", String.valueOf(component.textColor), properties)) * scaleY);

          if ((component.binding != null) && ((component.binding instanceof ListItemView))) {
            ((ListItemView) component.binding).setLabel(((String) properties.get(key + ".cfg")));
          }

          if (component.stick) {
            // Without a stored width, difw equals the reference size, which gives a scale of 100.
            int displaySizeRef = UiUtil.dpToPx(component.layer, service);

            int oldw = Integer.parseInt(getPropertyOrDefault(key + ".w", "0", properties));
            int difw = oldw > 0 ? (int) (oldw * scaleX) : displaySizeRef;

            // Integer percentage of the reference size
            double scale = difw * 100 / displaySizeRef;
            service.setComponentScale(component, scale, scale);
          }

          component.posX = posX;
          component.posY = posY;

          // Each default here is the same value saveProfile treats as the default when it drops
          // the key, so an omitted key restores to what was saved.
          if (component.hasGroup()) {
            component.padding = getIntPropertyOrDefault(key + ".sensitivity", component.group, properties);
          }
          if (component.hasMinValue()) {
            component.cornerSize = getIntPropertyOrDefault(key + ".spd", component.minValue, properties);
          }
          if (component.hasMaxValue()) {
            component.setOpacity(getIntPropertyOrDefault(key + ".repeat", component.maxValue, properties).intValue());
          }
          if (component.hasRangeEnd()) {
            component.deadZone = getIntPropertyOrDefault(key + ".touch_threshold", component.rangeEnd, properties);
          }
          if (component.hasDevice()) {
            component.setKeyCode(getPropertyOrDefault(key + ".key_code", component.device.toString(), properties));
          }
          // Only up is null-checked; down, left and right are then expected to be set along with
          // it.
          if ((component.up != null) && (component.up.hasDevice())) {
            component.up.setKeyCode(getPropertyOrDefault(key + ".key_code_up", component.up.device.toString(), properties));
            component.down.setKeyCode(getPropertyOrDefault(key + ".key_code_down", component.down.device.toString(), properties));
            component.left.setKeyCode(getPropertyOrDefault(key + ".key_code_left", component.left.device.toString(), properties));
            component.right.setKeyCode(getPropertyOrDefault(key + ".key_code_right", component.right.device.toString(), properties));
          }
          component.styleName = getPropertyOrDefault(key + ".orientation_mode", "AUTO", properties);
          component.tooltip = getPropertyOrDefault(key + ".axis_x", "-1", properties);
          component.summary = getPropertyOrDefault(key + ".axis_y", "-1", properties);

          // The default "0" makes a missing flag read as false.
          component.reversedAxis = isPropertyEqual(key + ".axis_x_invert", "1", "0", properties);
          component.sticky = isPropertyEqual(key + ".axis_y_invert", "1", "0", properties);
          component.holdToRepeat = isPropertyEqual(key + ".axis_swap", "1", "0", properties);

          if (loadAxis) {
            // When calibration loading is on, absent keys set these fields to null rather than
            // keeping their old values.
            component.auxCode1 = getIntPropertyOrDefault(key + ".x_low_min", (Integer) null, properties);
            component.auxCode2 = getIntPropertyOrDefault(key + ".x_low_max", (Integer) null, properties);
            component.auxCode3 = getIntPropertyOrDefault(key + ".x_high_min", (Integer) null, properties);
            component.auxCode4 = getIntPropertyOrDefault(key + ".x_high_max", (Integer) null, properties);

            component.auxCode5 = getIntPropertyOrDefault(key + ".y_low_min", (Integer) null, properties);
            component.auxCode6 = getIntPropertyOrDefault(key + ".y_low_max", (Integer) null, properties);
            component.auxCode7 = getIntPropertyOrDefault(key + ".y_high_min", (Integer) null, properties);
            component.auxCode8 = getIntPropertyOrDefault(key + ".y_high_max", (Integer) null, properties);

            component.auxCode9 = getIntPropertyOrDefault(key + ".z_low_min", (Integer) null, properties);
            component.auxCode10 = getIntPropertyOrDefault(key + ".z_low_max", (Integer) null, properties);
            component.auxCode11 = getIntPropertyOrDefault(key + ".z_high_min", (Integer) null, properties);
            component.auxCode12 = getIntPropertyOrDefault(key + ".z_high_max", (Integer) null, properties);
          }

          String modeStr = (String) properties.get(key + ".mode");

          // valueOf throws IllegalArgumentException for a name that is not an OperationMode
          // constant, and the IOException handler below does not catch it.
          OperationMode mode = (modeStr != null) ? OperationMode.valueOf(modeStr) : null;
          if (mode == null) {
            mode = component.resolveMode();
          }

          if (component.isRoot()) {
            String value = (String) properties.get(key + ".x");
            boolean enable = (value != null) && (value.length() != 0);
            // A root is applied with its mode only when it has a non-empty ".x" entry and a mode
            // could be resolved. Otherwise it is applied as DISABLED.
            service.applyKeyState(component, enable && mode != null ? mode : OperationMode.DISABLED);
          }
        }

        // Runs once, after every component's fields are set.
        service.refreshComponents(service.componentsById.values());

        UiUtil.setSwipeThresholdValue(getPropertyOrDefault("swipe_change_state_threshold", "16", properties), service);

        String orientationInProfile = getPropertyOrDefault("0_screen_orientation_set", OverlayController.orientationUnspecified, properties);
        DeviceDiscoveryManager mapper = service.mapper;
        if (orientationInProfile != null) {
          int previousPosition = mapper.modifierList.getSelectedItemPosition();
          UiUtil.setViewValueText(mapper.modifierList, orientationInProfile);

          int finalPosition = mapper.modifierList.getSelectedItemPosition();
          // The overlay orientation is changed only when setting the text actually moved the
          // spinner selection.
          if ((previousPosition != finalPosition) && (mapper.service.overlay != null)) {
            mapper.service.overlay.setOrientationByIndex(finalPosition, false);
          }
        }
      }
      return true;
    } catch (IOException e) {
    }
    return false;
  }

  private static boolean isPropertyEqual(String propertyKey, String expectedValue, String defaultValue, Properties properties) {
    return getPropertyOrDefault(propertyKey, defaultValue, properties).equals(expectedValue);
  }

  private static String getStrategyKey(String key) {
    String keyNew = null;
    if (key.startsWith("event_strategy.")) {
      int pos = key.lastIndexOf(".");
      // Returns the key up to its last dot, provided that dot lies past the prefix plus one
      // character. "event_strategy.btn.a.sem" gives "event_strategy.btn.a", while
      // "event_strategy.b" gives null.
      if (pos > "event_strategy.".length() + 1) {
        keyNew = key.substring(0, pos);
      }
    }
    return keyNew;
  }

  private static void putOrRemoveString(String value, String key, Properties properties) {
    if (value != null) {
      properties.put(key, value);
    } else {
      properties.remove(key);
    }
  }

  private static void putBoolean(Boolean value, String key, Properties properties) {
    // A null value leaves any existing entry untouched, which matters when saving in append mode.
    if (value != null) {
      properties.put(key, value ? "1" : "0");
    }
  }

  private static void putIfNotNull(String value, String key, Properties properties) {
    // Unlike putOrRemoveString, a null value keeps an older entry from an appended file.
    if (value != null) {
      properties.put(key, value);
    }
  }

  /**
   * With append, the existing file is loaded first, so keys of components not in componentsById
   * survive. A missing or unreadable file just starts the properties empty.
   */
  public static void saveProfile(String profileName, KeyMapperService service, boolean append) {
    try {
      String fileName = profileFileName(profileName);

      boolean saveCalibration = AppSettings.getBoolean2("setup__profile_calibration_data_load", false);

      Properties properties = new SortedProperties();

      if (append) {
        try {
          FileInputStream inputStream = service.openFileInput(fileName);
          try {
            properties.load(inputStream);
          } finally {
            inputStream.close();
          }
        } catch (IOException e) {
        }
      }

      // The reference size is fixed at 10000 by 10000. Positions are stored relative to it, and
      // loadProfile scales them back to whatever screen it runs on.
      int screenWidth = Math.max(10000, 10000);
      int screenHeight = Math.min(10000, 10000);

      properties.put("0_screen_dimensions.x", String.valueOf(screenWidth));
      properties.put("0_screen_dimensions.y", String.valueOf(screenHeight));

      Point screenSize = UiUtil.getScreenSize(false, service);
      int currentRealWidth = Math.max(screenSize.x, screenSize.y);
      int currentRealHeight = Math.min(screenSize.x, screenSize.y);

      // For a 2000x1000 screen the factors are 5 and 10, so posX 500 is saved as 2500.
      float profileScaleX = (float) screenWidth / currentRealWidth;
      float profileScaleY = (float) screenHeight / currentRealHeight;

      properties.put("0_profile_name", profileName);
      String applicationName = getProfileName(profileName);
      properties.put("0_application", applicationName);
      String friendlyName = RootShell.getAppLabel(applicationName);
      // When RootShell gives no label, a "name_"-prefixed placeholder is stored.
      friendlyName = friendlyName != null ? friendlyName : ("name_" + applicationName);
      properties.put("0_application_name", friendlyName);
      properties.put("0_date_client", new Date().toString());
      properties.put("0_description", "todo;desc " + profileName);
      properties.put("0_version", String.valueOf(DeviceInfo.getVersionCode(service)));

      synchronized (service) {
        for (KeyMapperComponent component : service.componentsById.values()) {
          String baseKey = component.keyLabel;
          // A disabled mapping has its keys removed in the else branch, so an appended file no
          // longer carries it.
          boolean effectiveEnableValue = isMappingEnabled(component);

          if (effectiveEnableValue) {
            try {
              // Properties rejects a null value with NullPointerException. Catching it lets the
              // rest of this component's keys still be written.
              properties.put(baseKey + ".sem", component.id);
            } catch (Exception e) {
            }
            properties.put(baseKey + ".setup_enabled", component.active ? "1" : "0");

            properties.put(baseKey + ".x", String.valueOf((int) (component.posX * profileScaleX)));
            properties.put(baseKey + ".y", String.valueOf((int) (component.posY * profileScaleY)));

            if ((component.binding != null) && ((component.binding instanceof ListItemView))) {
              String key = ((ListItemView) component.binding).getKey();
              if (key != null) {
                properties.put(baseKey + ".cfg", key);
              }
            }

            if (component.hasCaptionButton() && (component.operationMode != null)) {
              properties.put(component.keyLabel + ".mode", component.operationMode.toString());
            }

            // A value equal to its default removes the key. loadProfile restores the same default,
            // so the file stays short without losing information.
            putIntOrRemove(baseKey + ".in_right", Integer.valueOf(component.bounds.right), Integer.valueOf(0), properties);
            putIntOrRemove(baseKey + ".in_bottom", Integer.valueOf(component.bounds.bottom), Integer.valueOf(0), properties);
            putIntOrRemove(baseKey + ".in_left", Integer.valueOf(component.bounds.left), Integer.valueOf(0), properties);
            putIntOrRemove(baseKey + ".in_top", Integer.valueOf(component.bounds.top), Integer.valueOf(0), properties);
            putIntOrRemove(baseKey + ".swipe_relative_x", Integer.valueOf((int) (component.offsetX * profileScaleX)), Integer.valueOf(100), properties);
            putIntOrRemove(baseKey + ".swipe_relative_y", Integer.valueOf((int) (component.offsetY * profileScaleY)), Integer.valueOf(0), properties);

            if (component.hasGroup()) {
              putIntOrRemove(baseKey + ".sensitivity", Integer.valueOf(component.padding), component.group, properties);
            }
            if (component.hasMinValue()) {
              putIntOrRemove(baseKey + ".spd", Integer.valueOf(component.cornerSize), component.minValue, properties);
            }
            if (component.hasMaxValue()) {
              putIntOrRemove(baseKey + ".repeat", Integer.valueOf(component.opacity), component.maxValue, properties);
            }
            if (component.hasRangeEnd()) {
              putIntOrRemove(baseKey + ".touch_threshold", Integer.valueOf(component.deadZone), component.rangeEnd, properties);
            }

            if (component.stick) {
              // The stored width is the layout width in pixels multiplied by the same factor as
              // the x positions.
              AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) component.view.getLayoutParams();
              if (params != null) {
                double value = params.width;
                UiUtil.pxToDp(value, service);
                properties.put(baseKey + ".w", String.valueOf((int) (value * profileScaleX)));
              }
            }

            putIfNotNull(component.keyCode, baseKey + ".key_code", properties);
            if (component.up != null) {
              putIfNotNull(component.up.keyCode, baseKey + ".key_code_up", properties);
              putIfNotNull(component.down.keyCode, baseKey + ".key_code_down", properties);
              putIfNotNull(component.left.keyCode, baseKey + ".key_code_left", properties);
              putIfNotNull(component.right.keyCode, baseKey + ".key_code_right", properties);
            }

            putOrRemoveString(component.styleName, baseKey + ".orientation_mode", properties);
            putOrRemoveString(component.tooltip, baseKey + ".axis_x", properties);
            putOrRemoveString(component.summary, baseKey + ".axis_y", properties);

            // Each flag is written only when its capability field is set. Otherwise an older value
            // from an appended file stays as it was.
            if (component.toggled) {
              putBoolean(Boolean.valueOf(component.reversedAxis), baseKey + ".axis_x_invert", properties);
            }
            if (component.passive) {
              putBoolean(Boolean.valueOf(component.sticky), baseKey + ".axis_y_invert", properties);
            }
            if (component.autoRepeat) {
              putBoolean(Boolean.valueOf(component.holdToRepeat), baseKey + ".axis_swap", properties);
            }

            if (saveCalibration) {
              // Both null and the sentinel -999999 remove the key, and loadProfile then reads the
              // field as null.
              putIntOrRemove(baseKey + ".x_low_min", component.auxCode1, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".x_low_max", component.auxCode2, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".x_high_min", component.auxCode3, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".x_high_max", component.auxCode4, Integer.valueOf(-999999), properties);

              putIntOrRemove(baseKey + ".y_low_min", component.auxCode5, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".y_low_max", component.auxCode6, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".y_high_min", component.auxCode7, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".y_high_max", component.auxCode8, Integer.valueOf(-999999), properties);

              putIntOrRemove(baseKey + ".z_low_min", component.auxCode9, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".z_low_max", component.auxCode10, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".z_high_min", component.auxCode11, Integer.valueOf(-999999), properties);
              putIntOrRemove(baseKey + ".z_high_max", component.auxCode12, Integer.valueOf(-999999), properties);
            }
          } else {
            // Clears this mapping's keys so that an appended file drops it.
            properties.remove(baseKey + ".sem");
            properties.remove(baseKey + ".setup_enabled");
            properties.remove(baseKey + ".x");
            properties.remove(baseKey + ".y");
            properties.remove(component.keyLabel + ".mode");
            properties.remove(baseKey + ".in_right");
            properties.remove(baseKey + ".in_bottom");
            properties.remove(baseKey + ".in_left");
            properties.remove(baseKey + ".in_top");
            properties.remove(baseKey + ".swipe_relative_x");
            properties.remove(baseKey + ".swipe_relative_y");

            properties.remove(baseKey + ".sensitivity");
            properties.remove(baseKey + ".spd");
            properties.remove(baseKey + ".touch_threshold");

            properties.remove(baseKey + ".w");
            properties.remove(baseKey + ".key_code");
            properties.remove(baseKey + ".key_code_up");
            properties.remove(baseKey + ".key_code_down");
            properties.remove(baseKey + ".key_code_left");
            properties.remove(baseKey + ".key_code_right");

            properties.remove(baseKey + ".orientation_mode");
            properties.remove(baseKey + ".axis_x");
            properties.remove(baseKey + ".axis_y");
            properties.remove(baseKey + ".axis_z");

            properties.remove(baseKey + ".axis_x_invert");
            properties.remove(baseKey + ".axis_y_invert");
            properties.remove(baseKey + ".axis_z_invert");
            properties.remove(baseKey + ".axis_swap");
          }
        }
      }

      properties.put("swipe_change_state_threshold", UiUtil.getSwipeThresholdValue(service));
      SettingEditList orientationSpinner = service.mapper.modifierList;
      // With no spinner the orientation key keeps any appended value, or stays absent.
      if (orientationSpinner != null) {
        properties.put("0_screen_orientation_set", UiUtil.getViewValue(orientationSpinner));
      }

      // Mode 0 is Context.MODE_PRIVATE, which overwrites the file with the merged properties.
      FileOutputStream outputStream = service.openFileOutput(fileName, 0);
      try {
        properties.store(outputStream, null);
      } finally {
        outputStream.close();
      }
    } catch (IOException e) {
    }
  }

  // A mapping is disabled only when its nearest root ancestor has the DISABLED mode set
  private static boolean isMappingEnabled(KeyMapperComponent component) {
    // The walk climbs parent links to the first root, which may be the component itself. With no
    // root in the chain the result stays true, and a root without a caption button never disables.
    boolean effectiveEnableValue = true;
    KeyMapperComponent keyMapper = component;
    while (keyMapper != null) {
      if (!keyMapper.isRoot()) {
        keyMapper = keyMapper.parent;
        continue;
      }
      if (keyMapper.hasCaptionButton()) {
        OperationMode mode = keyMapper.operationMode;
        if ((mode != null) && (OperationMode.DISABLED.equals(mode))) {
          effectiveEnableValue = false;
        }
      }
      break;
    }
    return effectiveEnableValue;
  }

  private static void putIntOrRemove(String key, Integer value, Integer defaultValue, Properties properties) {
    // For example, a value of 100 with default 100 removes the key, while 120 is stored as "120".
    // A null value also removes it.
    if ((value != null) && (!value.equals(defaultValue))) {
      properties.put(key, String.valueOf(value));
    } else {
      properties.remove(key);
    }
  }

  public static String getProfileSuffix(String key) {
    int index = key.indexOf(separator);
    // "game--fast" gives "fast", and a name without the separator gives "".
    return index == -1 ? "" : key.substring(index + separator.length(), key.length());
  }

  public static String getProfileName(String originalName) {
    int index = originalName.indexOf(separator);
    // "game--fast" gives "game", and a name without the separator is returned whole.
    return index == -1 ? originalName : originalName.substring(0, index);
  }
}
