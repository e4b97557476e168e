/*
 * Robolectric tests of the engraver jobs reached from the home screen, talking over a socket to
 * the Engraver that setUp starts on 127.0.0.1. Each test loads files or a head position into the
 * engraver, then opens screens by the taps a user would make: follow pops the Intent a screen
 * started, pauses that screen, builds the next one and stops the old. waitFor and retry sleep in
 * real time for the network link and advance the main looper's clock for handlers, until the
 * screen's text or the engraver's state matches. setUp resets shared state that outlives a test:
 * the saved IP preference, the application's bitmap helper file name and FileNameActivity's static
 * row. open lists the controllers tearDown must close.
 */
package cn.com.ralrizo.laser.ui.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import engraver.Engraver;

/** The device jobs from the home screen against the stand-in engraver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HandleJobsTest {
    /**
     * Robolectric's application, cast to MyApplication so the tests can reach its bitmap helper.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Controllers still open; follow removes the screen it leaves, and tearDown closes the rest.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();
    private Engraver engraver;

    @Before
    public void setUp() throws Exception {
        // The engraver is started and reset before every test, then its address is saved where the
        // screens read it.
        engraver = Engraver.start();
        engraver.reset();
        // commit() writes synchronously, so the screens opened afterwards already see 127.0.0.1.
        SettingSharedPreference.getInstance(app).edit().putString("STR_IP_ADDRESS", "127.0.0.1").commit();
        // One test sets a downloaded file name here; setting "0" keeps that name from carrying
        // into later tests.
        app.getJniBmpHelper().setFileName("0");
        // Being static, StaticRow outlives activities and tests, so it is set back to -1 each
        // time.
        FileNameActivity.StaticRow = -1;
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in the order Android uses.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }

    /** Polls the engraver's replies into the screens: real time for the link, the clock for the handlers. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 10 ms real sleep and 25 ms of looper clock, about 4 s of wall time
        // and 10 s of handler time, before failing with the given label.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Does what a user would do again until the screen shows the result (a try, then about 150 ms of replies). */
    private static void retry(String what, Runnable act, BooleanSupplier done) throws InterruptedException {
        // Up to 20 tries, each followed by at most 15 polls (about 150 ms real, 375 ms of clock);
        // stops as soon as the condition holds.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            act.run();
            for (int k = 0; k < 15 && !done.getAsBoolean(); k++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            }
        }
        assertTrue(what, done.getAsBoolean());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Goes where the screen's last tap led; the screen it leaves pauses first, as on a phone. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // The Intent from's last tap started; its class name must match the screen expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing the old screen before the new one starts and stopping it afterwards follows a
        // phone's order; the old one is destroyed only if it called finish, otherwise it stays
        // stopped as on a back stack.
        ActivityController<?> c = open.stream().filter(o -> o.get() == from).findFirst().get();
        c.pause();
        T next = start(type, intent);
        open.remove(c);
        c.stop();
        if (from.isFinishing()) c.destroy();
        return next;
    }

    private NavMainActivity home() {
        // Idled after setup so the home screen's posted work runs before any click.
        NavMainActivity main = start(NavMainActivity.class, new Intent(app, NavMainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Home, second button: the handle screen, once it shows the head where the engraver has put it. */
    private HandleActivity handle(double... at) throws Exception {
        // The head is placed before the screen opens, so the first reading it shows is this
        // position; at must hold four values, x, y, z and u, or at[3] throws.
        engraver.place(at);
        NavMainActivity main = home();
        main.findViewById(R.id.btn_second).performClick();
        HandleActivity h = follow(main, HandleActivity.class);
        // Waits until all four axis views show the position at three decimals, for example 12.5,
        // -3, 1.25, 0.5 as "12.500 -3.000 1.250 0.500".
        waitFor("connected", () -> axes(h).equals(mm(at[0]) + " " + mm(at[1]) + " " + mm(at[2]) + " " + mm(at[3])));
        return h;
    }

    /**
     * The four axis texts in x y z u order, joined by spaces, so one string comparison checks all
     * of them.
     */
    private static String axes(Activity h) {
        return text(h, R.id.tv_coor_x) + " " + text(h, R.id.tv_coor_y) + " " + text(h, R.id.tv_coor_z) + " " + text(h, R.id.tv_coor_u);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Three decimals, as the axis views show them: 1.25 becomes "1.250".
     */
    private static String mm(double v) {
        return String.format("%.3f", v);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // The event sits at (1,1) inside the view, with its down time equal to its event time.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * DOWN then UP at once, a short press, unlike the jogs that keep DOWN held while the screen
     * updates.
     */
    private static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /**
     * Returns "" when there is no dialog or it is closed, so waitFor keeps polling instead of
     * throwing.
     */
    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Adds n files named 20000000, 20000001 and so on, each 8 by 4 with 32 level bytes 40 + 5i + k
     * (file 11 starts at 95), and gives file i a count of count + i.
     */
    private void addFiles(int n, int count) {
        for (int i = 0; i < n; i++) {
            byte[] levels = new byte[8 * 4];
            for (int k = 0; k < levels.length; k++) levels[k] = (byte) (40 + 5 * i + k);
            engraver.addFile(String.format("%08d", 20000000 + i), 8, 4, levels, 0.5, 20, 30);
            engraver.files().get(i).count = count + i;
        }
    }

    /**
     * Hours, minutes and seconds with two digits each: 3725 becomes "01:02:05".
     */
    private static String hms(int s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Test
    public void wifi_savesTheIpConnectsAndSaysSo() throws Exception {
        // The saved IP is removed first, so the check below proves the wifi page stored the typed
        // address.
        SettingSharedPreference.getInstance(app).edit().remove("STR_IP_ADDRESS").commit();
        NavMainActivity main = home();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_wifi, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.et_ip)).setText("127.0.0.1");
        main.findViewById(R.id.btn_connect).performClick();
        assertEquals("127.0.0.1", SettingSharedPreference.getInstance(app).getString("STR_IP_ADDRESS", ""));
        waitFor("connect_success", () -> dialogText().equals(main.getString(R.string.connect_success)));

        for (String ip : new String[] {"127.0.0.2", "300.1.2.3", "127.0.0.1"}) {
            ((EditText) main.findViewById(R.id.et_ip)).setText(ip);
            main.findViewById(R.id.btn_connect).performClick();
            int said = ip.equals("127.0.0.1") ? R.string.connect_success : R.string.connect_fail;
            waitFor(ip, () -> dialogText().equals(main.getString(said)));
        }
    }

    @Test
    public void handle_showsTheEngraversAxesStatusAndCurrentFile() throws Exception {
        addFiles(3, 7);
        // The fourth file is added last; its name must then show as the current file with ".OUT"
        // added.
        engraver.addFile("LASTFILE", 4, 2, new byte[] {9, 9, 9, 9, 0, 0, 0, 9}, 1, 2, 30);
        engraver.files().get(3).count = 12;
        HandleActivity h = handle(12.5, -3, 1.25, 0.5);
        waitFor("current file", () -> text(h, R.id.filenames).equals("LASTFILE.OUT"));
        // The engraver fills in the file's seconds; the screen must show them as hh:mm:ss and the
        // count 12 as "012".
        int seconds = engraver.files().get(3).seconds;
        assertTrue(seconds > 0);
        waitFor("time and count", () -> text(h, R.id.timesdata).equals(hms(seconds)) && text(h, R.id.strcount).equals("012"));
        // The start button still reads start, since no job runs.
        assertEquals(h.getString(R.string.start), text(h, R.id.btn_start));
    }

    @Test
    public void move_jogsStepsFiresAndLocatesTheHead() throws Exception {
        HandleActivity h = handle(5, 5, 1, 1);
        // Each row: the button, the axis view it should raise, and that axis's index in
        // engraver.axes().
        int[][] jogs = {{R.id.btn_x_right, R.id.tv_coor_x, 0}, {R.id.btn_y_down, R.id.tv_coor_y, 1},
                {R.id.btn_z_add, R.id.tv_coor_z, 2}, {R.id.btn_u_add, R.id.tv_coor_u, 3}};
        for (int[] jog : jogs) {
            // The jog runs while DOWN is held; after UP the shown value must equal where the
            // engraver stopped.
            touch(h.findViewById(jog[0]), MotionEvent.ACTION_DOWN);
            String before = text(h, jog[1]);
            waitFor("jog " + jog[2], () -> Double.parseDouble(text(h, jog[1])) > Double.parseDouble(before));
            touch(h.findViewById(jog[0]), MotionEvent.ACTION_UP);
            waitFor("stop " + jog[2], () -> text(h, jog[1]).equals(mm(engraver.axes()[jog[2]])));
        }

        // Switches to step mode, where each press moves the head by the chosen interval.
        h.findViewById(R.id.btn_move_step).performClick();
        double[] at = engraver.axes();
        press(h.findViewById(R.id.btn_x_right));                   // 10 mm, the default
        waitFor("step 10", () -> text(h, R.id.tv_coor_x).equals(mm(at[0] + 10)));
        h.findViewById(R.id.btn_interval_1mm).performClick();
        press(h.findViewById(R.id.btn_y_down));
        waitFor("step 1", () -> text(h, R.id.tv_coor_y).equals(mm(at[1] + 1)));
        h.findViewById(R.id.btn_interval_50mm).performClick();
        // 50 mm left from at[0] + 10 ends at at[0] - 40.
        press(h.findViewById(R.id.btn_x_let));
        waitFor("step 50", () -> text(h, R.id.tv_coor_x).equals(mm(at[0] - 40)));

        View fire = h.findViewById(R.id.btn_dian_she);
        // The laser stays on only while the fire button is held.
        touch(fire, MotionEvent.ACTION_DOWN);
        waitFor("laser on", engraver::laser);
        touch(fire, MotionEvent.ACTION_UP);
        waitFor("laser off", () -> !engraver.laser());

        // The locate button must make the head's current x and y, at[0] - 40 and at[1] + 1, the
        // engraver's origin.
        h.findViewById(R.id.btn_location).performClick();
        waitFor("origin", () -> engraver.origin()[0] == at[0] - 40 && engraver.origin()[1] == at[1] + 1);
    }

    @Test
    public void run_framesStartsPausesContinuesAndStops() throws Exception {
        // A 100 by 100 file with every level at 200.
        byte[] dark = new byte[100 * 100];
        Arrays.fill(dark, (byte) 200);
        engraver.addFile("BIGPLATE", 100, 100, dark, 1, 1, 30);
        HandleActivity h = handle(0, 0, 2, 0);
        h.findViewById(R.id.btn_bian_kuang).performClick();
        // The head starts at x 0, so any positive x shows the frame was traced.
        waitFor("frame traced", () -> Double.parseDouble(text(h, R.id.tv_coor_x)) > 0);

        View start = h.findViewById(R.id.btn_start);
        // Each step gives the button label expected after a click and the engraver status that
        // goes with it: 1, then 3, then 1.
        int[][] steps = {{R.string.pause, 1}, {R.string.goon, 3}, {R.string.pause, 1}};
        for (int[] step : steps) {
            start.performClick();
            waitFor(h.getString(step[0]), () -> engraver.status() == step[1] && text(h, R.id.btn_start).equals(h.getString(step[0])));
            // Only after the first start, the elapsed time must reach 2 to 9 seconds, proving the
            // clock counts while running.
            if (step == steps[0]) waitFor("elapsed time", () -> text(h, R.id.timesdata).matches("00:00:0[2-9]"));
        }
        h.findViewById(R.id.btn_stop).performClick();
        // The label goes back to start at once; the engraver reaches status 0 only later.
        assertEquals(h.getString(R.string.start), text(h, R.id.btn_start));
        waitFor("stopped", () -> engraver.status() == 0);
    }

    /**
     * Each row joined as "order name time count", the same layout engraverRows builds.
     */
    private static List<String> rows(FileNameActivity f) {
        List<String> names = new ArrayList<>();
        LinearLayout list = f.findViewById(R.id.linearLayout1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.sort_str)).getText() + " " + ((TextView) row.findViewById(R.id.file_str_name)).getText()
                    + " " + ((TextView) row.findViewById(R.id.times_str)).getText() + " " + ((TextView) row.findViewById(R.id.work_count_str)).getText());
        }
        return names;
    }

    private List<String> engraverRows(int n) {
        List<String> names = new ArrayList<>();
        List<Engraver.WorkFile> files = engraver.files();
        for (int i = 0; i < n; i++) {
            Engraver.WorkFile w = files.get(i);
            // For example, the first file with 3725 seconds and a count of 1 gives "001
            // 20000000.OUT 01:02:05 001".
            names.add(String.format("%03d %s %s %03d", i + 1, w.name, hms(w.seconds), w.count));
        }
        return names;
    }

    /**
     * Waits for a current file name on the handle screen, so the link is up before the file list
     * opens.
     */
    private FileNameActivity files() throws Exception {
        HandleActivity h = handle(0, 0, 0, 1);
        waitFor("names", () -> !text(h, R.id.filenames).equals(""));
        h.findViewById(R.id.btn_filename).performClick();
        return follow(h, FileNameActivity.class);
    }

    @Test
    public void files_listsLoadsMoreOnScrollPreviewsAndConfirms() throws Exception {
        addFiles(12, 1);
        FileNameActivity f = files();
        // Only the first ten files load at first; the other two must arrive on scrolling.
        waitFor("first ten", () -> rows(f).equals(engraverRows(10)));
        ScrollView scroll = f.findViewById(R.id.scrollviewUpdata);
        // scrollTo(0, 100 - scrollY) swaps between 100 and 0 on each try, so every try is a real
        // scroll change.
        retry("all twelve", () -> scroll.scrollTo(0, 100 - scroll.getScrollY()), () -> rows(f).equals(engraverRows(12)));

        View row = ((LinearLayout) f.findViewById(R.id.linearLayout1)).getChildAt(11);
        ImageView preview = f.findViewById(R.id.image_png);
        retry("preview", () -> touch(row, MotionEvent.ACTION_DOWN), () -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 8);  // not the 96 px placeholder
        // File 11's first level is 40 + 55 = 95, so the preview's first pixel must have red 255 -
        // 95 = 160.
        assertEquals(255 - (40 + 5 * 11), Color.red(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0)));

        // Selecting the third row and confirming must make file 2 current; its count 1 + 2 = 3
        // then shows as "003".
        touch(((LinearLayout) f.findViewById(R.id.linearLayout1)).getChildAt(2), MotionEvent.ACTION_DOWN);
        f.findViewById(R.id.confirm_gray).performClick();
        waitFor("back to the handle screen", () -> shadowOf(f).peekNextStartedActivity() != null);
        HandleActivity h = follow(f, HandleActivity.class);
        assertEquals(2, engraver.current());
        waitFor("selected file", () -> text(h, R.id.filenames).equals("20000002.OUT") && text(h, R.id.strcount).equals("003"));
    }

    @Test
    public void files_deleteSyncAndDeleteAllEmptyTheEngraver() throws Exception {
        addFiles(4, 0);
        FileNameActivity f = files();
        waitFor("list", () -> rows(f).equals(engraverRows(4)));
        // Selects the second row, 20000001.OUT, and deletes it.
        touch(((LinearLayout) f.findViewById(R.id.linearLayout1)).getChildAt(1), MotionEvent.ACTION_DOWN);
        f.findViewById(R.id.delete_gray).performClick();
        // a tap on the first row right after: its preview request leaves the delete's row as it was
        touch(((LinearLayout) f.findViewById(R.id.linearLayout1)).getChildAt(0), MotionEvent.ACTION_DOWN);
        waitFor("deleted", () -> engraver.files().size() == 3 && dialogText().equals(f.getString(R.string.Delete_file)));
        assertEquals("20000000.OUT 20000002.OUT", engraver.files().get(0).name + " " + engraver.files().get(1).name);
        // Dismissed so the delete message cannot satisfy a later dialogText check.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Sync reloads the list, which must match the three files left.
        f.findViewById(R.id.sync_gray).performClick();
        waitFor("synced", () -> rows(f).equals(engraverRows(3)));
        f.findViewById(R.id.all_delete_gray).performClick();
        waitFor("all deleted", () -> engraver.files().isEmpty());
        assertTrue(rows(f).isEmpty());
    }

    @Test
    public void closedPort_givesConnectFailOnTheWifiAndHandleScreens() throws Exception {
        // With the engraver stopped its port is closed, so both screens must report connect_fail.
        engraver.stop();
        NavMainActivity wifi = home();
        ((NavigationView) wifi.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_wifi, 0);
        shadowOf(Looper.getMainLooper()).idle();
        wifi.findViewById(R.id.btn_connect).performClick();
        waitFor("wifi connect_fail", () -> dialogText().equals(wifi.getString(R.string.connect_fail)));

        NavMainActivity main = home();
        main.findViewById(R.id.btn_second).performClick();
        HandleActivity h = follow(main, HandleActivity.class);
        waitFor("handle connect_fail", () -> dialogText().equals(h.getString(R.string.connect_fail)));
    }

    @Test
    public void returningToTheScreens_keepsThemTalkingToTheEngraver() throws Exception {
        addFiles(2, 4);
        HandleActivity h = handle(1, 2, 3, 4);
        // The handle screen's controller is the last one in open; after a pause and resume, the
        // moved head must still show up.
        ActivityController<?> c = open.get(open.size() - 1);
        c.pause().resume();
        engraver.place(7, 8, 9, 10);
        // The last file added, 20000001.OUT, shows as current.
        waitFor("axes after resume", () -> axes(h).equals("7.000 8.000 9.000 10.000") && text(h, R.id.filenames).equals("20000001.OUT"));

        h.findViewById(R.id.btn_filename).performClick();
        FileNameActivity f = follow(h, FileNameActivity.class);
        waitFor("list", () -> rows(f).equals(engraverRows(2)));
        // The file list likewise, after a pause and resume, must pick up the changed count when
        // synced.
        open.get(open.size() - 1).pause().resume();
        engraver.files().get(0).count = 9;
        f.findViewById(R.id.sync_gray).performClick();
        waitFor("list after resume", () -> rows(f).equals(engraverRows(2)));
    }

    @Test
    public void frame_withADownloadedNameAndNoChoiceAsksToChoose() throws Exception {
        app.getJniBmpHelper().setFileName("00004242");  // as the download screen leaves it
        HandleActivity h = handle(1, 1, 1, 1);
        // With StaticRow at -1 from setUp, the frame button must ask the user to choose a file.
        h.findViewById(R.id.btn_bian_kuang).performClick();
        waitFor("Choose_Process", () -> dialogText().equals(h.getString(R.string.Choose_Process)));
    }
}
