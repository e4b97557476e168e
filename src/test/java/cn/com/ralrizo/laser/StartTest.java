/*
 * Robolectric tests of the app's start, plus static helpers other tests reuse. Before each test an
 * Engraver and an UpdateServer are started, the update URL property points at the server and the
 * IP setting at this machine; after it both stop. start launches the manifest's launcher, checks
 * the home screen, prints its texts and saves a PNG, then walks the drawer screens and back;
 * guideFromTheDrawer replays the guide and checks its mask step by step.
 */
package cn.com.ralrizo.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.com.ralrizo.laser.ui.guide.GuideFragment;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import clwang.chunyu.me.wcl_update_app.UpdateAppUtils;
import engraver.Engraver;
import updateserver.UpdateServer;

/**
 * The start, and the README's start command (mvn test -Dtest=StartTest#start): runs the manifest's
 * launcher with the engraver and update stand-ins up, prints the texts on the screen, saves it as
 * start-screen.png in the build directory, then opens every drawer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Engraver engraver;
    private UpdateServer updates;

    @Before
    public void setUp() throws Exception {
        engraver = Engraver.start();
        updates = UpdateServer.start(0, 2, "2.0", "2024-01-01", new byte[1024]);
        // Points UpdateAppUtils.URL_PROPERTY at the local update server's url before any activity
        // starts.
        System.setProperty(UpdateAppUtils.URL_PROPERTY, updates.url());
        SettingSharedPreference.getInstance(app).edit().putString("STR_IP_ADDRESS", "127.0.0.1").commit();
    }

    @After
    public void tearDown() {
        // Stops the servers in reverse order of starting.
        updates.stop();
        engraver.stop();
    }

    @Test
    public void start() throws Exception {
        // The launcher comes from the package manager, so the test follows whatever the manifest
        // declares; the cast below requires it to be NavMainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        NavMainActivity activity = (NavMainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        TextView title = activity.findViewById(R.id.tv_title);
        View back = activity.findViewById(R.id.btn_drawer_back);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        // The home screen shows the app name, no back button, and all four main buttons.
        assertFalse(back.isShown());
        for (int id : new int[]{R.id.btn_first, R.id.btn_second, R.id.btn_third, R.id.btn_four}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen texts: " + texts);
        // buildDir comes from a system property, defaulting to target.
        File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        // The decor is drawn at its laid-out size into the bitmap, which is then written as a
        // lossless PNG.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());

        int[] screens = {R.string.nav_main_setup, R.string.nav_main_version, R.string.nav_main_language,
                R.string.nav_main_guide, R.string.nav_main_wifi};
        // Each drawer screen replaces the title with its own name and shows the back button.
        for (int screen : screens) {
            clickDrawerItem(activity, activity.getString(screen));
            assertEquals(activity.getString(screen), title.getText().toString());
            assertTrue(back.isShown());
        }
        // Back returns to the app name title; choosing home from the drawer does the same and
        // hides back again.
        back.performClick();
        idle();
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        clickDrawerItem(activity, activity.getString(R.string.nav_main_version));
        clickDrawerItem(activity, activity.getString(R.string.nav_main_home));
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        assertFalse(back.isShown());
    }

    /** Drawer, Guide, its button: a new main screen replays the home guide, a tap per step. */
    @Test
    public void guideFromTheDrawer() {
        NavMainActivity activity = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        idle();
        clickDrawerItem(activity, activity.getString(R.string.nav_main_guide));
        activity.findViewById(R.id.btn_guide).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The guide button starts a new main screen whose intent carries FLAG_SHOW_GUIDE true;
        // building that intent shows the guide.
        assertTrue(intent.getBooleanExtra(GuideFragment.FLAG_SHOW_GUIDE, false));
        NavMainActivity guided = Robolectric.buildActivity(NavMainActivity.class, intent).setup().get();
        idle();
        assertFalse(guided.getShowGuide());
        ViewGroup decor = (ViewGroup) guided.getWindow().getDecorView();
        // The child count with the guide's mask on top, to check later that the mask is removed at
        // the end.
        int children = decor.getChildCount();
        int[] steps = {R.string.button_first_guide, R.string.button_second_guide,
                R.string.button_four_guide, R.string.button_third_guide};
        int[] targets = {R.id.btn_first, R.id.btn_second, R.id.btn_four, R.id.btn_third};
        for (int i = 0; i < steps.length; i++) {
            // The mask is the decor's last child; its only text must be the current step's.
            View mask = decor.getChildAt(decor.getChildCount() - 1);
            List<String> texts = new ArrayList<>();
            collectTexts(mask, texts);
            assertEquals(List.of(guided.getString(steps[i])), texts);
            View text = ((ViewGroup) mask).getChildAt(0);
            assertTrue(text.getTop() >= 0 && text.getBottom() <= decor.getHeight());
            // the step's button shows through the mask, the others lie under it
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            for (int target : targets) {
                View button = guided.findViewById(target);
                int[] at = new int[2];
                button.getLocationInWindow(at);
                // Samples each button at its horizontal middle, an eighth of its height below its
                // top, in window coordinates that match the decor bitmap; bright blue must appear
                // exactly at the current target.
                int pixel = shot.getPixel(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 8);
                assertEquals(target == targets[i], Color.blue(pixel) > 200);
            }
            // Tapping the mask advances to the next step; idle lets the change run.
            mask.performClick();
            idle();
        }
        // After the last tap the decor has one child fewer, so the mask is gone.
        assertEquals(children - 1, decor.getChildCount());
    }

    public static void idle() {
        // Runs all tasks queued on the main looper, so posted UI work finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and clicks the row that shows the given text, as a finger would. */
    public static void clickDrawerItem(Activity activity, String text) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening the drawer and idling come first, so the row is searched in the open drawer.
        drawer.openDrawer(GravityCompat.START);
        idle();
        View row = find(activity.findViewById(R.id.nav_view), TextView.class, text);
        assertNotNull(text, row);
        // The text view may not be clickable itself, so the walk goes up to the nearest clickable
        // ancestor, the row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /** The first view of the type below view, showing the text unless text is null. */
    public static View find(View view, Class<?> type, String text) {
        // Depth-first, parent before children; with text set, type must be TextView or a subclass,
        // since the view is cast.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    public static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; buttons count too, as they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
