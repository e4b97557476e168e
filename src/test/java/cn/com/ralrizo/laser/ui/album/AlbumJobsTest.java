/*
 * Drives the album flow under Robolectric, from the home screen through the album screen into the
 * edit activity, then crop, text, resolution and the modes screen. Each test checks both the files
 * written on external storage and the pictures drawn in image views. Tests reach the edit screen
 * through edit(), which answers the gallery pick with a file built by picture() and bitmap().
 * result() keeps that activity's controller in the shown field so a test can pause, resume or
 * destroy it. Work finished off the main thread is waited for with await(), and shows() compares
 * the drawn bitmap with the file it should come from.
 */
package cn.com.ralrizo.laser.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.com.ralrizo.laser.StartTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.com.ralrizo.laser.MyApplication;
import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.model.BmpModel;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.PreferenceUtils;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.MyRelativeLayout;

/**
 * The album jobs from the home screen's first button: pick, resolution, crop, text, modes and Next.
 * The gallery, camera and file picker are answered with files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * Work file shared with PicModeFragment: the crop, the text screen and the JPEG conversion all
     * write here, so tests decode it to check their results.
     */
    private static final String INPUT = PicModeFragment.INPUT_PATH;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The drawable that shows() last accepted; the next shows() waits for a different one, so a
     * stale picture left in a view cannot pass.
     */
    private Drawable before;
    /**
     * Controller of the last edit activity built by result(); tests drive its lifecycle through it
     * to leave the screen or come back to it.
     */
    private ActivityController<AlbumResultActivity> shown;

    @Before
    public void setUp() throws Exception {
        // The folder is made and any earlier work file removed, so a check on INPUT passes only on
        // a file this test wrote.
        new File(INPUT).getParentFile().mkdirs();
        new File(INPUT).delete();
        ShadowEnvironment.addExternalDir("sdcard"); // all-files access: Home's first button opens the album
        // On a device BmpModel's and PicModeFragment's reverse paths name one file; here each test
        // has its own external storage, and the two classes may have taken theirs in different tests.
        Path reverse = Paths.get(BmpModel.REVERSE_OUTPUT_PATH);
        // The link is made only when the two paths differ. createSymbolicLink throws if something
        // already exists at the link path, hence the deleteIfExists first.
        if (!reverse.toString().equals(PicModeFragment.REVERSE_OUTPUT_PATH)) {
            reverse.getParent().toFile().mkdirs();
            Files.deleteIfExists(reverse);
            Files.createSymbolicLink(reverse, Paths.get(PicModeFragment.REVERSE_OUTPUT_PATH));
        }
        // These statics outlive a single test, so they are reset here; resolutionIsChosenOrTyped
        // relies on 254 with precision 0.1 being the starting pair.
        MyApplication.resolution = 254;
        MyApplication.jingdu = 0.1;
    }

    @Test
    public void pickFromGalleryAndCameraOpensTheEditScreen() throws Exception {
        // A 200 x 100 picture, left half gray 60, right half gray 200, saved as JPEG because of
        // the name.
        File photo = picture("photo.jpg", bitmap(200, 100, 60));
        AlbumResultActivity edit = edit(photo);
        assertTrue(current(edit) instanceof PicEditResultFragment);
        assertFalse(edit.getPicPath().equals(photo.getPath())); // a JPEG is edited through TakePhoto's copy
        shows(edit.findViewById(R.id.iv_pic), edit.getPicPath());

        // a cancelled pick, or a file that is no picture, stays on the album screen
        AlbumNavActivity album = album();
        // Two answers are tried: no data with RESULT_CANCELED, and RESULT_OK with tmp.newFile's
        // empty file, which does not decode as a picture.
        for (Intent answer : new Intent[]{null, new Intent().setData(Uri.fromFile(tmp.newFile("junk.jpg")))}) {
            Intent pick = press(album, R.string.lbl_choose_album);
            shadowOf(album).receiveResult(pick, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        }
        // started() drains the whole queue of started intents, so null here means neither answer
        // opened the edit activity.
        assertNull(started(album, AlbumResultActivity.class));

        // the camera writes its photo to the Uri it is given (the app's FileProvider shares the file)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent capture = press(album, R.string.lbl_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent carries its target Uri in EXTRA_OUTPUT; writing a 120-wide JPEG there
        // is what the camera would leave behind.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            bitmap(120, 90, 60).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AlbumResultActivity taken = result(album);
        // The width of 120 shows the edit screen opened the captured photo and not the earlier
        // 200-wide one.
        assertEquals(120, BitmapFactory.decodeFile(taken.getPicPath()).getWidth());
        shows(taken.findViewById(R.id.iv_pic), taken.getPicPath());
    }

    @Test
    public void resolutionIsChosenOrTyped() throws Exception {
        AlbumResultActivity edit = edit(picture("photo.jpg", bitmap(200, 100, 60)));
        EditText field = edit.findViewById(R.id.image_resize_edittext);
        // The field starts from MyApplication.resolution, set to 254 in setUp.
        assertEquals("254", field.getText().toString());
        click(edit, R.id.other_resolving_power_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing 1016 in the dialog closes it, fills the field, stores the value in preferences
        // and changes the precision from 0.1 to 0.05.
        dialog.findViewById(R.id.btn_resolve_1016).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1016", field.getText().toString());
        assertEquals(1016, PreferenceUtils.getResolvingData(edit));
        assertEquals(0.05, MyApplication.jingdu, 1e-9);
        // an empty field is refused and the screen stays
        field.setText("");
        click(edit, R.id.btn_next);
        assertEquals(app.getString(R.string.input_data_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(current(edit) instanceof PicEditResultFragment);
        // a typed value is taken on Next; the JPEG becomes the work BMP of the modes screen
        field.setText("300");
        click(edit, R.id.btn_next);
        // The JPEG-to-BMP conversion finishes asynchronously, so the test waits for the modes
        // fragment instead of checking at once.
        await(() -> current(edit) instanceof PicModeFragment);
        assertEquals(300, MyApplication.resolution);
        assertEquals(INPUT, edit.getPicPath());
        assertTrue(BmpUtils.isBmpFile(INPUT));

        // leaving the screens brings the next visit back to 254 with its precision
        shown.pause().stop().destroy();
        AlbumResultActivity again = edit(picture("again.jpg", bitmap(200, 100, 60)));
        assertEquals("254", ((EditText) again.findViewById(R.id.image_resize_edittext)).getText().toString());
        assertEquals(0.1, MyApplication.jingdu, 1e-9);
    }

    @Test
    public void cropRectangleThenOvalBackToTheEditScreen() throws Exception {
        // PNG keeps the grays exact, so the crop's pixels can be compared closely.
        AlbumResultActivity edit = edit(picture("photo.png", bitmap(200, 100, 60)));
        click(edit, R.id.btn_crop);
        assertTrue(current(edit) instanceof PicCropFragment);
        click(edit, R.id.btn_next);
        await(() -> current(edit) instanceof PicEditResultFragment);
        Bitmap rect = BitmapFactory.decodeFile(INPUT); // the crop window starts 10% inside each edge
        // The crop takes 10% off each edge: 200 - 2 x 20 = 160 wide and 100 - 2 x 10 = 80 high.
        assertEquals(160, rect.getWidth());
        assertEquals(80, rect.getHeight());
        assertEquals(INPUT, edit.getPicPath());
        shows(edit.findViewById(R.id.iv_pic), INPUT);

        click(edit, R.id.btn_crop);
        click(edit, R.id.btn_crop_circle);
        assertTrue(current(edit) instanceof PicCropCircleFragment);
        click(edit, R.id.btn_next);
        await(() -> current(edit) instanceof PicEditResultFragment);
        Bitmap oval = BitmapFactory.decodeFile(INPUT);
        assertEquals(128, oval.getWidth());
        // The corner lies outside the oval and comes out white; a pixel inside keeps the
        // rectangle's left-half gray within 2.
        assertEquals(Color.WHITE, oval.getPixel(0, 0));
        assertEquals(Color.red(rect.getPixel(40, 40)), Color.red(oval.getPixel(32, 32)), 2);
        shows(edit.findViewById(R.id.iv_pic), INPUT);
        edit.onBackPressed(); // leaves the edit screen as before the crops, not back to a crop screen
        assertTrue(edit.isFinishing());
    }

    @Test
    public void textOverThePictureWithAnAddedFont() throws Exception {
        // bitmap() with 255 paints the whole picture white, so every dark pixel in the saved file
        // comes from the added text.
        AlbumResultActivity edit = edit(picture("white.png", bitmap(200, 100, 255)));
        click(edit, R.id.btn_text);
        assertTrue(current(edit) instanceof PicTextFragment);
        MyRelativeLayout rela = edit.findViewById(R.id.id_rela);
        assertNotNull(rela.getImageView().getDrawable());
        // A down and up at one point count as a tap on the layout, which opens the text dialog.
        rela.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        rela.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) find(ask.getWindow().getDecorView(), EditText.class, null)).setText("Laser");
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's positive click run, after which the layout holds one text item.
        idle();
        assertEquals(1, rela.size());

        // the font dialog lists the bundled font; a picked .ttf is added and kept, then deleted
        File font = tmp.newFile("Added.ttf");
        // The bundled font's bytes are copied so that the picked file is a readable TTF.
        try (InputStream in = app.getAssets().open("fonts/Lato-Regular.ttf")) {
            Files.write(font.toPath(), in.readAllBytes());
        }
        click(edit, R.id.btn_font);
        android.app.AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = fonts.findViewById(R.id.recyclerview_font);
        // Before anything is added, the list holds only the bundled font.
        assertEquals(1, list.getAdapter().getItemCount());
        fonts.findViewById(R.id.btn_add_font).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Added fonts are stored by path in one preference string, so a substring check shows
        // whether the path was kept.
        assertTrue(savedFonts().contains(font.getPath()));
        // RecyclerView binds view holders only during layout, so it is measured and laid out
        // before findViewHolderForAdapterPosition is used.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        // A long press on the added font opens a dialog whose first item removes the font from
        // both the list and the preference.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(savedFonts().contains(font.getPath()));
        // Clicking a font in the list picks it and closes the dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(fonts.isShowing());

        // Next saves the picture with its text as the work BMP and goes back to the edit screen
        click(edit, R.id.btn_next);
        assertTrue(current(edit) instanceof PicEditResultFragment);
        assertEquals(INPUT, edit.getPicPath());
        Bitmap saved = BitmapFactory.decodeFile(INPUT);
        // The saved BMP has the layout's width, so the picture is saved at the size it is shown.
        assertEquals(rela.getWidth(), saved.getWidth());
        // Counts pixels with red below 100; on the all-white picture more than 20 of them means
        // the text was drawn into the file.
        int dark = 0;
        for (int i = 0; i < saved.getWidth() * saved.getHeight(); i++) {
            if (Color.red(saved.getPixel(i % saved.getWidth(), i / saved.getWidth())) < 100) dark++;
        }
        assertTrue(dark > 20);
    }

    @Test
    public void modesOnAPickedBmpThenNextOpensOutputSetup() throws Exception {
        File bmp = new File(tmp.getRoot(), "picked.bmp");
        BmpUtils.saveBmp(bitmap(64, 32, 60), bmp.getPath());
        AlbumResultActivity edit = edit(bmp);
        // A BMP is not converted, so the edit screen works on the picked file itself.
        assertEquals(bmp.getPath(), edit.getPicPath()); // a BMP is edited as it is
        click(edit, R.id.btn_next);
        assertTrue(current(edit) instanceof PicModeFragment);
        String gray = PicModeFragment.GRAY_OUTPUT_PATH, reversed = PicModeFragment.REVERSE_OUTPUT_PATH;
        // The black and white output is checked at bw_output.bmp, in the same folder as the gray
        // output.
        String bw = new File(new File(gray).getParent(), "bw_output.bmp").getPath();
        String last = PicModeFragment.FINAL_OUTPUT_PATH;
        // Control 0 clicks nothing and only checks the first result: the grays 60 and 200
        // unchanged.
        mode(edit, 0, gray, 60, 200);
        // The brightness slider at 75% makes 60 into 187 and 200 into 255, as the check expects.
        mode(edit, R.id.seekbar_bright, gray, 187, 255);
        mode(edit, R.id.seekbar_contrast, gray, 26, 236);
        // Reset brings back the original grays, and the sliders and the contrast label return to
        // 50.
        mode(edit, R.id.btn_reset, gray, 60, 200);
        assertEquals(50, ((SeekBar) edit.findViewById(R.id.seekbar_bright)).getProgress());
        assertEquals("50%", ((TextView) edit.findViewById(R.id.tv_contrast_tips)).getText().toString());
        // Black and white turns 60 into 0 and 200 into 255.
        mode(edit, R.id.btn_bw, bw, 0, 255);
        // Inverting gives 255 - 60 = 195 on the left and 255 - 200 = 55 on the right.
        mode(edit, R.id.reverse_color_btn, reversed, 195, 55);
        click(edit, R.id.btn_next);  // to the setup screen and back: the slider goes on from the inverted picture
        // The setup screen receives the inverted file's path under PIC_EDIT_PIC_PATH.
        assertEquals(reversed, started(edit, OutputFileSetupActivity.class).getStringExtra("PIC_EDIT_PIC_PATH"));
        // Pausing and resuming is the return from the setup screen.
        shown.pause().resume();
        // Brightness now starts from the inverted picture: 195 becomes 255 and 55 becomes 182.
        mode(edit, R.id.seekbar_bright, gray, 255, 182);
        // Black and white after the inversion is written to the reversed path and comes out
        // inverted, 255 and 0.
        mode(edit, R.id.btn_bw, reversed, 255, 0);
        mode(edit, R.id.btn_gray, gray, 60, 200);
        // invert twice is gray again, so black and white is not inverted
        mode(edit, R.id.reverse_color_btn, reversed, 195, 55);
        // A second inversion goes back to the gray path with the original 60 and 200.
        mode(edit, R.id.reverse_color_btn, gray, 60, 200);
        mode(edit, R.id.btn_bw, bw, 0, 255);
        // Screen and dither write the final path as a 1-bit picture, which mode() checks through
        // the header when given -1.
        mode(edit, R.id.btn_net, last, -1, -1);
        mode(edit, R.id.btn_dither, last, -1, -1);
        mode(edit, R.id.btn_reset, gray, 60, 200);  // a reset leaves the dither: the slider works on the picture again
        mode(edit, R.id.seekbar_bright, gray, 187, 255);
        mode(edit, R.id.btn_dither, last, -1, -1);

        click(edit, R.id.btn_next);
        // After the dither, Next hands the final output path to the setup screen.
        assertEquals(last, started(edit, OutputFileSetupActivity.class).getStringExtra("PIC_EDIT_PIC_PATH"));
    }

    @Test
    public void aDamagedPictureIsReportedOnTheCropAndModesScreens() throws Exception {
        File bmp = new File(tmp.getRoot(), "picked.bmp");
        BmpUtils.saveBmp(bitmap(64, 32, 60), bmp.getPath());
        AlbumResultActivity edit = edit(bmp);
        // The picture is replaced by a six-byte file that starts with the BMP signature, so any
        // later decode of it gives no picture.
        Files.write(bmp.toPath(), new byte[]{'B', 'M', 1, 2, 3, 4});
        click(edit, R.id.btn_crop);
        // The crop screen reports the load failure in a toast that starts with "Image load
        // failed".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image load failed"));
        click(edit, R.id.btn_cancel);
        assertTrue(current(edit) instanceof PicEditResultFragment);
        click(edit, R.id.btn_next);
        // The modes screen converts asynchronously and reports the failure with a later toast,
        // leaving its result view empty.
        await(() -> "Transform fail!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ImageView) edit.findViewById(R.id.iv_pic_result)).getDrawable());
    }

    /**
     * Builds the home activity, taps its first button and builds the album activity from the
     * intent that tap started.
     */
    private AlbumNavActivity album() {
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        // Lets work that home posted during setup run before the button is clicked.
        idle();
        main.findViewById(R.id.btn_first).performClick();
        Intent open = started(main, AlbumNavActivity.class);
        assertNotNull(open);
        return Robolectric.buildActivity(AlbumNavActivity.class, open).setup().get();
    }

    /** Home, album, the gallery answered with the file: the edit screen. */
    private AlbumResultActivity edit(File picture) {
        AlbumNavActivity album = album();
        Intent pick = press(album, R.string.lbl_choose_album);
        // The gallery is asked with ACTION_PICK; the answer's data Uri names the picture.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return result(album);
    }

    /**
     * Builds the edit activity from the intent the album started, keeps its controller in shown
     * and idles so posted work runs before the activity is returned.
     */
    private AlbumResultActivity result(Activity album) {
        Intent open = started(album, AlbumResultActivity.class);
        assertNotNull(open);
        shown = Robolectric.buildActivity(AlbumResultActivity.class, open).setup();
        idle();
        return shown.get();
    }

    /**
     * Takes intents from the started queue until one names the requested class. Intents before the
     * match are consumed and lost, and null comes back once the queue is empty.
     */
    private static Intent started(Activity from, Class<?> type) {
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /**
     * The screen shown is the NavHostFragment's primary navigation fragment, which changes as the
     * graph moves between edit, crop, text and modes.
     */
    private static Fragment current(AlbumResultActivity edit) {
        NavHostFragment host = (NavHostFragment) edit.getSupportFragmentManager().findFragmentById(R.id.nav_host_album);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void click(Activity a, int id) {
        // Idling after the click runs whatever the click posted to the main looper.
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks the button showing the text; gives the intent it started for a result. */
    private static Intent press(Activity a, int text) {
        // The button is found by its text, then the intent it started for a result is taken from
        // the queue.
        find(a.getWindow().getDecorView(), TextView.class, a.getString(text)).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private String savedFonts() {
        // An empty default stands for no added fonts.
        return SettingSharedPreference.getInstance(app).getString("STR_FONT_ADDED_LIST", "");
    }

    /**
     * Clicks the control (a slider is moved to 75% and let go; 0: none), waits until the modes
     * screen shows the file the step wrote, and checks the file's left and right halves hold the
     * given grays (-1: a 1-bit picture).
     */
    private void mode(Activity edit, int control, String file, int left, int right) throws Exception {
        View view = control == 0 ? null : edit.findViewById(control);
        if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(75);
            shadowOf((SeekBar) view).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) view);
        } else if (view != null) {
            view.performClick();
        }
        shows(edit.findViewById(R.id.iv_pic_result), file);
        if (left < 0) {
            // Offset 28 of a BMP holds the low byte of the bits-per-pixel field, which must be 1
            // for a 1-bit picture.
            assertEquals(file, 1, Files.readAllBytes(Paths.get(file))[28]);
        } else {
            Bitmap written = BitmapFactory.decodeFile(file);
            // Points (8, 16) and (56, 16) sit in the middle of the left and right halves of the 64
            // x 32 picture; 2 levels of tolerance are allowed.
            assertEquals(file, left, Color.red(written.getPixel(8, 16)), 2);
            assertEquals(file, right, Color.red(written.getPixel(56, 16)), 2);
        }
    }

    /** Waits for a new picture in the view and checks it is the file drawn to the view's size. */
    private void shows(ImageView view, String file) throws InterruptedException {
        // If the view is empty, old is null and any BitmapDrawable passes; otherwise the test
        // waits for a drawable other than the last one accepted.
        Drawable old = view.getDrawable() == null ? null : before;
        await(() -> view.getDrawable() instanceof BitmapDrawable && view.getDrawable() != old);
        before = view.getDrawable();
        Bitmap on = ((BitmapDrawable) before).getBitmap();
        // The file is scaled to the drawn bitmap's size so that the two can be compared pixel for
        // pixel.
        Bitmap expected = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file), on.getWidth(), on.getHeight(), true);
        long diff = 0, n = 0;
        // Every third pixel in both directions is sampled, and the mean red difference must stay
        // under 12; a 60-for-200 mix-up over half the picture would average about 70.
        for (int y = 0; y < on.getHeight(); y += 3) {
            for (int x = 0; x < on.getWidth(); x += 3, n++) {
                diff += Math.abs(Color.red(on.getPixel(x, y)) - Color.red(expected.getPixel(x, y)));
            }
        }
        assertTrue(file, diff / n < 12);
    }

    /** Left half of the given gray, right half gray 200 (all of it if the gray is 255). */
    private static Bitmap bitmap(int w, int h, int left) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(left == 255 ? Color.WHITE : Color.rgb(200, 200, 200));
        // Fills the left w / 2 columns row by row: with w = 200 and h = 100, i runs to 10000, x =
        // i % 100 and y = i / 100.
        for (int i = 0; i < w / 2 * h; i++) {
            b.setPixel(i % (w / 2), i / (w / 2), Color.rgb(left, left, left));
        }
        return b;
    }

    private File picture(String name, Bitmap b) throws Exception {
        File f = tmp.newFile(name);
        try (OutputStream os = new FileOutputStream(f)) {
            // The format follows the name's extension: PNG for .png, JPEG at quality 95 for
            // anything else.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** Polls, letting the main looper's clock run on, until done (at most about 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds: the sleep lets background threads run and idleFor moves the main
        // clock 20 ms to run delayed tasks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more, so a condition still false after the last round fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs only the main-thread tasks due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
