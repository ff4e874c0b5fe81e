package com.torrolix.and.keymapper.ui.dialog;

import static com.torrolix.and.keymapper.KeyMapperActivityTest.paidStart;
import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.latest;
import static com.torrolix.and.keymapper.ui.dialog.DialogSteps.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperActivityTest;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.Theme;
import com.torrolix.and.keymapper.domain.TestService;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.input.OperationMode;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

/** The toolbox after the paid start: its entries reach the root helper and the tools behind su (the stand-ins' state is read back). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolboxDialogTest.ShadowWallpaper.class)
public class ToolboxDialogTest {
    /**
     * The device's wallpaper service, holding one static wallpaper. Robolectric 4.18.1's own shadow can't load at SDK 35
     * (it names WallpaperDescription, an API 36 class), so WallpaperManager would not even initialize.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaper {
        static Bitmap image;
        static int sets;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null; // a still image, no live wallpaper
        }

        @Implementation
        protected Drawable getDrawable() {
            return image == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image);
        }

        @Implementation
        protected void setStream(InputStream data) {
            image = BitmapFactory.decodeStream(data);
            sets++;
        }
    }

    private final File state = new File(System.getenv("ANDROID_STAND_IN_STATE"));

    @After
    public void tearDown() {
        KeyMapperActivityTest.stop();
        InputDeviceNativeDelegate.unplugAll(); // the pad a test plugged
    }

    /** Opens the toolbox as the service does and taps an entry. */
    private static void toolbox(KeyMapperService service, int entry) {
        ToolboxDialog.show(service);
        tapItem(latest().getListView(), service.getString(entry));
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void systemBarsAreHiddenThenShownByTheRootHelperAndTheWallpaperIsRestored() throws Exception {
        File bar = new File(state, "app_process/systembar");
        bar.delete();
        Context app = RuntimeEnvironment.getApplication();
        ShadowWallpaper.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888); // a device always has a wallpaper
        ShadowWallpaper.image.eraseColor(Color.BLUE);
        ShadowWallpaper.sets = 0;
        KeyMapperService service = paidStart();

        toolbox(service, R.string.setup_screen_bars);
        assertTrue(TestService.await(() -> "hidden".equals(read(bar)) && ShadowWallpaper.sets == 1)); // the helper ended: restored
        assertTrue(AppSettings.getBoolean2("setup_systembar_hidden", false));
        assertTrue(new File(app.getCacheDir(), "wallpaper").exists()); // the backup it was restored from
        assertEquals(Color.BLUE, ShadowWallpaper.image.getPixel(0, 0));

        toolbox(service, R.string.setup_screen_bars);
        assertTrue(TestService.await(() -> "shown".equals(read(bar)) && ShadowWallpaper.sets == 2));
        assertFalse(AppSettings.getBoolean2("setup_systembar_hidden", false));
    }

    @Test
    public void powerRebootStartsTheRebootIntent() throws Exception {
        File started = new File(state, "am/started");
        started.delete();
        KeyMapperService service = paidStart();
        toolbox(service, R.string.setup_power);
        tapItem(latest().getListView(), service.getString(R.string.power_reboot));
        assertEquals("android.intent.action.REBOOT", read(started));
    }

    @Test
    public void screenshotButtonWritesTheScreenToTheFileThatTheToastNames() throws Exception {
        int pad = TestService.plugPad();
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
        game.topActivity = new ComponentName("com.example.game", "com.example.game.Play");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(game)); // the app in front
        KeyMapperService service = paidStart();
        assertTrue(TestService.await(() -> TestService.component(service, "single,button:BTN_A") != null));

        // the pad's A button set to the screenshot function in its dialog
        TestService.component(service, "single,button:BTN_A").captionButton.performClick();
        AlertDialog dialog = latest();
        tapItem(dialog.findViewById(R.id.keymapper_component_operation_mode), OperationMode.BUTTON_FUNCTION.getLocalizedName(service));
        dialog.findViewById(R.id.keymapper_component_key_code).performClick();
        tapItem(latest().getListView(), "FUNCTION_SCREENSHOT");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        service.onActionOrViewPressed(110); // the editor's accept: the profile is named, saved and played
        AlertDialog name = latest();
        ((EditText) name.findViewById(R.id.profile_name_name)).setText("shots");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogSteps.idle();

        InputDeviceNativeDelegate.feed(pad, InputDeviceNativeDelegate.EV_KEY, 304, 1); // A pressed
        InputDeviceNativeDelegate.feed(pad, InputDeviceNativeDelegate.EV_SYN, 0, 0);
        assertTrue(TestService.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("TKM Screenshot ")));
        File shot = new File(ShadowToast.getTextOfLatestToast().substring("TKM Screenshot ".length()));
        assertEquals(new File(Theme.appDir), shot.getParentFile());
        assertTrue(shot.getName(), shot.getName().startsWith("com.example.game__"));
        byte[] png = Files.readAllBytes(shot.toPath());
        assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
        assertEquals(1, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }
}
