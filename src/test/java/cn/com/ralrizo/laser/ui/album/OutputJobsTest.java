/*
 * Drives the output setup screen, the time estimate and the download against an Engraver run in
 * the test process, under Robolectric. Each test writes a black BMP at the modes screen's gray
 * output path with picture() and opens OutputFileSetupActivity with that path, as setupScreen()
 * does. Results are read from the screen's fields, the intent Next starts, the preferences, the
 * Engraver's file list and the .out file the download writes. setUp starts and resets the
 * Engraver, clears the native helper's state and sets the stored IP preference to the loopback
 * address. Waiting goes through until(), which stops on a condition, or settle(), which runs for a
 * fixed time.
 */
package cn.com.ralrizo.laser.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.helper.JniBmpHelper;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;

import engraver.Engraver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The output jobs from the modes screen's result: setup and resample, time estimate, download. */
@RunWith(RobolectricTestRunner.class)
public class OutputJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to read a picture's width in millimetres and to clear native state between tests.
     */
    private final JniBmpHelper jni = new JniBmpHelper();
    /**
     * The picture the setup screen is given; it is both the input and the file Next resamples.
     */
    private final String pic = PicModeFragment.GRAY_OUTPUT_PATH;
    private Engraver engraver;

    @Before
    public void setUp() throws Exception {
        // The Engraver's file list is reset, so each test sees only the files it sends.
        engraver = Engraver.start();
        engraver.reset();
        jni.destroyEnv();
        MyApplication.jingdu = 0.1;
        // The screens read the engraver's address from this preference, so they link to the
        // Engraver in this process.
        SettingSharedPreference.getInstance(app).edit().putString("STR_IP_ADDRESS", "127.0.0.1").commit();
    }

    @After
    public void tearDown() throws Exception {
        jni.destroyEnv();
        Engraver.start();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms real time and 50 ms of main-looper clock; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the link and the screens' timers run on: 1.5 s of real time, 7.5 s of the clock. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** the modes screen's result: a w x h gray BMP at 254 dpi (0.1 mm a pixel), black */
    private void picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        // Density 254 gives 0.1 mm a pixel, so 400 x 120 pixels show as 40.00 x 12.00 mm.
        b.setDensity(254);
        new File(pic).getParentFile().mkdirs();
        BmpUtils.saveBmp(b, pic);
    }

    /** the setup screen as the modes screen's Next opens it */
    private OutputFileSetupActivity setupScreen() {
        return setupController().get();
    }

    private ActivityController<OutputFileSetupActivity> setupController() {
        Intent next = new Intent(app, OutputFileSetupActivity.class).putExtra("PIC_EDIT_PIC_PATH", pic);
        return Robolectric.buildActivity(OutputFileSetupActivity.class, next).setup();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(OutputFileSetupActivity setup) throws InterruptedException {
        setup.findViewById(R.id.btn_next).performClick();
        // Next resamples before it starts the output screen, so the test waits until an intent has
        // been started.
        until(() -> shadowOf(setup).peekNextStartedActivity() != null);
        return shadowOf(setup).getNextStartedActivity();
    }

    private static String estimate(OutputFileSetupActivity setup) throws InterruptedException {
        setup.findViewById(R.id.btn_time).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(android.R.id.message);
        // The message becomes hh:mm:ss only when the estimate has come back; the OK button then
        // shows and is pressed to close the dialog.
        until(() -> msg.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return msg.getText().toString();
    }

    private static long seconds(String hms) {
        String[] p = hms.split(":");
        // "01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    @Test
    public void setup_showsTheSizeLinksTheFieldsAndResamplesAWiderPictureBeforeNext() throws Exception {
        picture(400, 120);
        OutputFileSetupActivity setup = setupScreen();
        assertEquals("40.00", text(setup, R.id.et_width));
        assertEquals("12.00", text(setup, R.id.et_height));
        assertEquals("400", text(setup, R.id.et_speed));
        // The default file name is eight digits.
        assertTrue(text(setup, R.id.et_filename).matches("\\d{8}"));
        ImageView shown = setup.findViewById(R.id.iv_pic);
        until(() -> shown.getDrawable() != null);

        EditText width = setup.findViewById(R.id.et_width);
        width.requestFocus();
        width.setText("60");
        // Height follows the width at the picture's ratio: 60 x 120 / 400 = 18.
        assertEquals(18.0, Double.parseDouble(text(setup, R.id.et_height)), 1e-9);
        ((EditText) setup.findViewById(R.id.et_speed)).setText("300");
        ((EditText) setup.findViewById(R.id.et_power)).setText("45.5");

        Intent out = next(setup);
        assertEquals(OutputFileActivity.class.getName(), out.getComponent().getClassName());
        // Next has resampled the picture itself to the new width of 60 mm.
        assertEquals(60.0, jni.getXDimension(pic), 1e-9);
        // The settings travel in a Bundle stored under the same key as the path.
        Bundle b = out.getBundleExtra("PIC_EDIT_PIC_PATH");
        assertEquals(pic, b.getString("PIC_EDIT_PIC_PATH"));
        assertEquals(text(setup, R.id.et_filename), b.getString(OutputFileSetupActivity.VAR_FILENAME));
        assertEquals(60.0, b.getDouble(OutputFileSetupActivity.VAR_WIDTH), 1e-9);
        assertEquals(18.0, b.getDouble(OutputFileSetupActivity.VAR_HEIGHT), 1e-9);
        assertEquals(300, b.getInt(OutputFileSetupActivity.VAR_SPEED));
        assertEquals(45.5, b.getDouble(OutputFileSetupActivity.VAR_POWER), 0);
        SharedPreferences sp = SettingSharedPreference.getInstance(app);
        // Speed and power are stored in preferences as the strings typed.
        assertEquals("300", sp.getString("STR_OUTPUT_SPEED", null));
        assertEquals("45.5", sp.getString("STR_OUTPUT_POWER", null));
    }

    @Test
    public void timeEstimate_isTheEngraversRunTimeForThePicture() throws Exception {
        picture(200, 100);
        String shown = estimate(setupScreen());
        byte[] levels = new byte[200 * 100];
        Arrays.fill(levels, (byte) 255);
        // The Engraver computes its own time for the same size, levels, 0.1 mm, speed 400 and
        // power 30, so the screen must show that value as hh:mm:ss.
        int i = engraver.addFile("00000001", 200, 100, levels, 0.1, 400, 30);
        long expected = engraver.files().get(i).seconds;
        assertTrue(expected > 0);
        assertEquals(String.format("%02d:%02d:%02d", expected / 3600, expected / 60 % 60, expected % 60), shown);
    }

    @Test
    public void timeEstimate_ofAPictureTwiceAsLarge_isBetweenTwiceAndFourTimes_andTheFileStays() throws Exception {
        picture(200, 100);
        ActivityController<OutputFileSetupActivity> c = setupController();
        OutputFileSetupActivity setup = c.get();
        long small = seconds(estimate(setup));
        EditText width = setup.findViewById(R.id.et_width);
        width.requestFocus();
        // From 20 to 40 mm wide the height doubles too, giving four times the area; the estimate
        // must be more than twice and at most four times the small one plus a second.
        width.setText("40");
        String large = estimate(setup);
        assertTrue(small + " " + large, seconds(large) > 2 * small && seconds(large) <= 4 * small + 1);
        // the resample works on a copy inside laser/; the picture keeps its size
        File laser = new File(pic).getParentFile();
        // The estimate resamples _get_time.bmp inside laser/, and no laser_get_time.bmp may appear
        // in the folder above.
        String copy = new File(laser, "_get_time.bmp").getPath();
        double copyWidth = jni.getXDimension(copy);
        assertFalse(new File(laser.getParentFile(), "laser_get_time.bmp").exists());
        // The picture itself stays 20 mm wide.
        assertEquals(20.0, jni.getXDimension(pic), 1e-9);

        // left and come back to (the link is dropped): one press, one estimate of the same value
        c.pause().resume();
        width.requestFocus();
        width.setText("40");
        assertEquals(large, estimate(setup));
        // 1 s of real time and 5 s of clock pass, after which the message must still show the one
        // estimate.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(large, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The copy is not resampled a second time.
        assertEquals(copyWidth, jni.getXDimension(copy), 1e-9);
    }

    @Test
    public void timeEstimate_withoutTheEngraver_showsConnectFail() throws Exception {
        engraver.stop();
        picture(200, 100);
        OutputFileSetupActivity setup = setupScreen();
        setup.findViewById(R.id.btn_time).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(android.R.id.message);
        // The message reads processing until the link fails, then connect_fail, with OK shown.
        assertEquals(setup.getString(R.string.processing), msg.getText().toString());
        until(() -> msg.getText().toString().equals(setup.getString(R.string.connect_fail)));
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void wifiIcon_opensOneWifiScreen_thatMayBeLeftWhileItConnects() throws Exception {
        picture(200, 100);
        OutputFileSetupActivity setup = setupScreen();
        setup.findViewById(R.id.btn_wifi).performClick();
        Intent open = shadowOf(setup).getNextStartedActivity();
        // After recreate the WiFi screen holds a single fragment, not one per creation.
        ActivityController<WifiActivity> wifi = Robolectric.buildActivity(WifiActivity.class, open).setup().recreate();
        assertEquals(1, wifi.get().getSupportFragmentManager().getFragments().size());
        wifi.get().findViewById(R.id.btn_connect).performClick();
        // The screen is destroyed while connecting; settle() lets the link's work run on, and the
        // test passes if nothing throws.
        wifi.pause().stop().destroy();
        settle();
    }

    @Test
    public void download_sendsTheEngravingFileWithItsSettings_andTheEngraverListsIt() throws Exception {
        picture(200, 100);
        // Coordinate type 2, location type 1 and a table of four speed and interval pairs are
        // stored before the setup screen reads them.
        SettingSharedPreference.getInstance(app).edit().putInt("STR_COOR_TYPE", 2).putInt("STR_LOCATION_TYPE", 1)
                .putString("STR_SPEED_INTER", "{\"speed01\":100,\"inter01\":0.5,\"speed02\":200,\"inter02\":0.25,"
                        + "\"speed03\":300,\"inter03\":0.125,\"speed04\":400,\"inter04\":0.0}").commit();
        OutputFileSetupActivity setup = setupScreen();
        ((EditText) setup.findViewById(R.id.et_speed)).setText("250");
        String name = text(setup, R.id.et_filename);
        // The output screen is built from the intent Next started and shows the same name and
        // speed.
        OutputFileActivity output = Robolectric.buildActivity(OutputFileActivity.class, next(setup)).setup().get();
        assertEquals(name, text(output, R.id.et_filename));
        assertEquals("250", text(output, R.id.et_speed));

        // Cancel while the link is still being made sends nothing
        output.findViewById(R.id.btn_download).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancel is pressed while the link is still being made; after settling, the Engraver holds
        // no file.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(engraver.files().isEmpty());

        output.findViewById(R.id.btn_download).performClick();
        assertTrue(progress.isShowing());
        until(() -> !progress.isShowing());
        // When the dialog closes, its progress stands at 99.
        assertEquals(99, progress.getProgress());
        // The file is listed under the setup name with .OUT added and is the engraver's current
        // file.
        assertEquals(name + ".OUT", engraver.files().get(0).name);
        assertEquals(0, engraver.current());

        File carve = new File(Environment.getExternalStorageDirectory(), "laser/carve_output.out");
        ByteBuffer f = ByteBuffer.wrap(Files.readAllBytes(carve.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file is a 64-byte little-endian header followed by one byte per pixel: 64 + 200 x
        // 100 = 20064 bytes.
        assertEquals(64 + 200 * 100, f.capacity());
        // Speed 250 as typed, power 30.0 because the field was left alone, then the coordinate and
        // location types as stored.
        assertEquals(250, f.getInt(16));
        assertEquals(30.0, f.getDouble(20), 0);
        assertEquals(2, f.get(28));
        assertEquals(1, f.get(29));
        assertEquals(100, f.getInt(32));
        // The float at 52 is 0.125, the inter03 entry of the stored table.
        assertEquals(0.125f, f.getFloat(36 + 16), 0);
    }
}
