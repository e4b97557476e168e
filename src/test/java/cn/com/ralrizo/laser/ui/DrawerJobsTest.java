/*
 * Drives the main screen's drawer under Robolectric and checks three of its pages end to end.
 * Settings reads and writes the shared preferences, and an output screen's download then carves
 * against a local Engraver so the saved values can be read back from the output file's header.
 * Version queries an UpdateServer whose URL is passed through a system property. Language saves a
 * choice and restarts the main screen. await polls in real time while advancing the main looper,
 * since uploads and update checks finish only after time passes.
 */
package cn.com.ralrizo.laser.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import clwang.chunyu.me.wcl_update_app.UpdateAppUtils;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.ui.album.OutputFileActivity;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import engraver.Engraver;
import updateserver.UpdateServer;

import static cn.com.ralrizo.laser.StartTest.clickDrawerItem;
import static cn.com.ralrizo.laser.StartTest.collectTexts;
import static cn.com.ralrizo.laser.StartTest.idle;

/** The drawer's jobs from the main screen: Settings, Version and Language (Guide and Material: StartTest, StartPartsTest). */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingSharedPreference.getInstance(app);
    private final byte[] apk = new byte[3000];
    private UpdateServer updates;

    @Before
    public void setUp() {
        prefs.edit().putString("STR_IP_ADDRESS", "127.0.0.1").commit();
        // Each byte holds its index mod 256, so the downloaded copy can be compared byte for byte;
        // 3000 bytes show as 3 KB.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
    }

    @After
    public void tearDown() {
        // Clearing the property means a later test does not inherit this server's URL.
        if (updates != null) updates.stop();
        System.clearProperty(UpdateAppUtils.URL_PROPERTY);
    }

    private NavMainActivity drawerScreen(int title) {
        // idle lets posted work finish before the drawer item is clicked by its title.
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        idle();
        clickDrawerItem(main, main.getString(title));
        return main;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of a 10 ms sleep plus 10 ms of main-looper time, about 10 s, then
        // asserts the condition once more so a timeout fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void settingsAreShownSavedAndReachTheDownload() throws Exception {
        // Stored types 2 and 5 should check the right-bottom and right-middle buttons.
        prefs.edit().putInt("STR_COOR_TYPE", 2).putInt("STR_LOCATION_TYPE", 5).commit();
        NavMainActivity main = drawerScreen(R.string.nav_main_setup);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_right_bottom)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_loc_right_mid)).isChecked());
        EditText speed4 = main.findViewById(R.id.et_speed04), inter4 = main.findViewById(R.id.et_inter04);
        assertEquals("-0.02", ((EditText) main.findViewById(R.id.et_inter02)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, speed4.getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, inter4.getInputType());

        // Radio clicks are saved at once as 3 and 4. The typed speed and inter are checked after
        // the back button and idle, through the carve header.
        main.findViewById(R.id.rb_left_bottom).performClick();
        main.findViewById(R.id.rb_loc_mid_mid).performClick();
        assertEquals(3, prefs.getInt("STR_COOR_TYPE", -1));
        assertEquals(4, prefs.getInt("STR_LOCATION_TYPE", -1));
        speed4.setText("250");
        inter4.setText("-0.125");
        main.findViewById(R.id.btn_drawer_back).performClick();
        idle();

        // the output screen's download carves with the saved values (header: types at 28, 29; pairs by speed at 32)
        Engraver engraver = Engraver.start();
        engraver.reset();
        try {
            File pic = new File(app.getFilesDir(), "pic.bmp");
            // A blank 20 x 10 picture at 254 dpi is enough, since only the header is read.
            Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(254);
            BmpUtils.saveBmp(bitmap, pic.getPath());
            Bundle bundle = new Bundle();
            bundle.putString("PIC_EDIT_PIC_PATH", pic.getPath());
            bundle.putString("VAR_FILENAME", "SETTINGS");
            bundle.putInt("VAR_SPEED", 400);
            bundle.putDouble("VAR_POWER", 30);
            // The bundle travels inside the intent under the same key it uses for the picture
            // path.
            Intent intent = new Intent(app, OutputFileActivity.class).putExtra("PIC_EDIT_PIC_PATH", bundle);
            OutputFileActivity output = Robolectric.buildActivity(OutputFileActivity.class, intent).setup().get();
            output.findViewById(R.id.btn_download).performClick();
            // The download is done once the Engraver holds one file; the carve file is then read
            // from laser/ in external storage.
            await(() -> engraver.files().size() == 1);
            File carve = new File(Environment.getExternalStorageDirectory(), "laser/carve_output.out");
            ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(carve.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(3, head.get(28));
            assertEquals(4, head.get(29));
            float[] pairs = new float[8];
            for (int i = 0; i < 4; i++) {
                // Each pair is 8 bytes, an int speed and a float inter, sorted by speed so 250
                // comes first; -0.125 reads back as -0.12.
                pairs[2 * i] = head.getInt(32 + 8 * i);
                pairs[2 * i + 1] = head.getFloat(36 + 8 * i);
            }
            assertArrayEquals(new float[]{250, -0.12f, 300, 0, 400, -0.02f, 500, -0.05f}, pairs, 1e-6f);
        } finally {
            engraver.stop();
        }
    }

    private NavMainActivity versionScreen(int servedCode) throws Exception {
        // A served version code n is named 1.n, e.g. 7 as 1.7, and is compared against the
        // installed 1.0.
        updates = UpdateServer.start(0, servedCode, "1." + servedCode, "2024-05-06", apk);
        System.setProperty(UpdateAppUtils.URL_PROPERTY, updates.url());
        return drawerScreen(R.string.nav_main_version);
    }

    private static void checkUpdate(NavMainActivity main) {
        // Toasts are reset first so await waits for this click's toast, not an earlier one.
        ShadowToast.reset();
        main.findViewById(R.id.btn_sw_update).performClick();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // Code 7 is newer than the installed version, so a dialog shows the name, date and size.
        // Its download ends in a view intent for the package MIME type whose content equals apk.
        NavMainActivity main = versionScreen(7);
        assertEquals("Version: 1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        checkUpdate(main);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.7", ((TextView) dialog.findViewById(R.id.tv_version_no)).getText().toString());
        assertEquals("2024-05-06", ((TextView) dialog.findViewById(R.id.tv_version_date)).getText().toString());
        assertEquals("3 KB", ((TextView) dialog.findViewById(R.id.tv_version_size)).getText().toString());
        dialog.findViewById(R.id.btn_download).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void equalVersionIsLatestAndNoServerIsAnError() throws Exception {
        // Code 1 matches the installed version and gives the latest-version toast with no dialog.
        // With the server stopped, the same click gives the error toast.
        NavMainActivity main = versionScreen(1);
        checkUpdate(main);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        updates.stop();
        updates = null;
        checkUpdate(main);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.update_check_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLanguageIsSavedAndEveryActivitySpeaksIt() throws Exception {
        // Item 2 saves tw and restarts the main screen in a new, cleared task. The rebuilt
        // screen's texts are in Traditional Chinese.
        NavMainActivity main = drawerScreen(R.string.nav_main_language);
        TextView button = main.findViewById(R.id.btn_language);
        assertEquals("System language", button.getText().toString());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals("tw", prefs.getString("STR_LANGUAGE", null));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        NavMainActivity again = Robolectric.buildActivity(NavMainActivity.class, restart).setup().get();
        idle();
        List<String> texts = new ArrayList<>();
        collectTexts(again.getWindow().getDecorView(), texts);
        assertEquals(List.of("雷射雕刻", "相簿", "手把", "素材", "創作"), texts);

        // Every activity declared in the package is created and must resolve the language title in
        // the chosen locale, not just the main screen.
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(info.name);
            assertEquals(info.name, "語言", Robolectric.buildActivity(type).get().getString(R.string.nav_main_language));
        }
    }
}
