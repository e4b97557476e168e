/*
 * Robolectric tests that start at NavMainActivity, follow the Intent its fourth button starts into
 * CreationMainActivity, and then drive the sketch, text and QR tab fragments and the export button
 * through their views, dialogs and the file picker. setUp builds a fresh screen for every test and
 * keeps its controller so one test can recreate it. The helpers find a tab fragment by class,
 * click a view inside it and run the paused main looper, so posted work and dialogs exist before
 * the next assertion. Ink is read from WkPaintView.saveBitmap pixels, and QR images are read back
 * with ZXing's QRCodeReader. Two tests call the white-border trim and QR utilities directly,
 * without any screen.
 */
package cn.com.ralrizo.laser.ui.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melretro.wkpaintview.view.WkPaintView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;
import cn.com.ralrizo.laser.ui.album.OutputFileSetupActivity;
import cn.com.ralrizo.laser.ui.album.PicModeFragment;
import cn.com.ralrizo.laser.utils.BitmapDeleteNoUseSpaceUtil;
import cn.com.ralrizo.laser.utils.QRCodeUtil;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;

import static com.melretro.wkpaintview.view.WkPaintViewTest.stroke;

/** The creation jobs on CreationMainActivity: sketch, text, QR code and export, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CreationMainActivityTest {

    /**
     * Gives each test a new folder that JUnit deletes afterwards; it holds the font file that is
     * handed back as the picker's result.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so a test can call recreate(); activity must then be reassigned from the controller,
     * because recreation yields a new instance.
     */
    private ActivityController<CreationMainActivity> controller;
    private CreationMainActivity activity;

    /** From the program's start: the home screen's fourth button opens the creation screen. */
    @Before
    public void setUp() {
        // setup() moves the home screen through create, start and resume, and idle() runs its
        // posted work before the button is clicked.
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btn_four).performClick();
        // Pops the Intent the click started and reuses it below, so the creation screen receives
        // whatever action and extras the home screen put in it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreationMainActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(CreationMainActivity.class, open).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Robolectric's main looper is paused, so posted UI work only runs when this is called; it
     * runs every task due at the current clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of that class, hidden or shown; if the manager has none, the
     * AssertionError names the class, so a missing tab fails with a readable message.
     */
    private Fragment tab(Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type);
    }

    private void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * A pixel counts as ink when its alpha is above 100 of 255; the undo and eraser checks rely on
     * an unpainted point staying at or below that.
     */
    private static boolean inked(WkPaintView v, int x, int y) {
        return Color.alpha(v.saveBitmap().getPixel(x, y)) > 100;
    }

    /**
     * Casts to the androidx AlertDialog, so it only works on dialogs of that class; any other
     * dialog would throw ClassCastException here.
     */
    private static void positive(android.app.Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Copies the ARGB pixels row by row (stride equal to the width), converts them to luminance,
     * binarizes them with HybridBinarizer and decodes; QRCodeReader throws when it finds no code,
     * which fails the test.
     */
    private static String decodeQr(Bitmap b) throws Exception {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), p);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void sketchDrawUndoRedoClearAndPenSize() {
        Fragment sketch = tab(CreationSketchFragment.class);
        assertFalse(sketch.isHidden());
        WkPaintView paint = sketch.getView().findViewById(R.id.paintview);
        // The stroke runs from (40,60) to (200,80), so (120,70), its midpoint, must lie on the
        // line.
        stroke(paint, 40, 60, 200, 80);
        assertTrue(inked(paint, 120, 70));
        click(sketch, R.id.btn_undo);
        assertFalse(inked(paint, 120, 70));
        click(sketch, R.id.btn_redo);
        assertTrue(inked(paint, 120, 70));
        // undo still works after many rounds of drawing and undoing
        for (int i = 0; i < 10; i++) {
            // Drawn on a second line whose midpoint is (120,170), clear of the first stroke.
            stroke(paint, 40, 160, 200, 180);
            click(sketch, R.id.btn_undo);
        }
        // After the loop one more stroke is drawn and undone: it must vanish while the redone
        // first stroke stays, so undo removes only the newest stroke.
        stroke(paint, 40, 160, 200, 180);
        click(sketch, R.id.btn_undo);
        assertFalse(inked(paint, 120, 170));
        assertTrue(inked(paint, 120, 70));

        // The eraser asks for confirmation first; the positive button then clears the whole
        // canvas, including the first stroke.
        click(sketch, R.id.btn_eraser);
        positive(ShadowDialog.getLatestDialog());
        assertFalse(inked(paint, 120, 70));

        // tapping the selected sketch tab opens the pen-size dialog; the size applies when the drag stops
        click(sketch, R.id.btn_sketch);
        // The seek bar is found in the latest dialog, and its root view is kept so the tip text
        // beside it can be read too.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.sb_pensize).getRootView();
        SeekBar bar = dialog.findViewById(R.id.sb_pensize);
        // 10 is the pen size the dialog shows before any change.
        assertEquals(10, bar.getProgress());
        bar.setProgress(30);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand; the
        // pen size is only read after that call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30f, paint.getPenSize(), 0);
        assertEquals(activity.getString(R.string.sketch_pensize_tip, "30"),
                ((TextView) dialog.findViewById(R.id.tv_size_tips)).getText().toString());
    }

    @Test
    public void aRecreatedScreenKeepsItsThreeTabs() {
        // Switches to the text tab first, so the recreated screen has to restore a state other
        // than the default one.
        click(tab(CreationSketchFragment.class), R.id.btn_text);
        activity = controller.recreate().get();
        idle();
        // Exactly three fragments must exist after recreate; any more would mean new tabs were
        // added on top of the restored ones.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        click(tab(CreationTextFragment.class), R.id.btn_barcode);
        // Each fragment except the barcode tab must be hidden, and the barcode tab must be shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertEquals(f.toString(), !(f instanceof CreationBarcodeFragment), f.isHidden());
        }
    }

    @Test
    public void textAddFontChooseDeleteAndClear() throws Exception {
        click(tab(CreationSketchFragment.class), R.id.btn_text);
        Fragment text = tab(CreationTextFragment.class);
        assertFalse(text.isHidden());
        assertTrue(tab(CreationSketchFragment.class).isHidden());
        // The test reads rela.size() as the number of texts placed on this layout.
        cn.com.ralrizo.laser.view.MyRelativeLayout rela = text.getView().findViewById(R.id.id_rela);

        // a tap on a free spot asks for the text and places it there
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a tap, not a long press.
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 30, 40, 0));
        idle();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        // The input box is found by walking the dialog's view tree, since no id is used to look it
        // up.
        findEditText(ask.getWindow().getDecorView()).setText("Laser");
        positive(ask);
        assertEquals(1, rela.size());
        // The hint view turns invisible once a text has been placed.
        assertEquals(View.INVISIBLE, text.getView().findViewById(R.id.tv_tips).getVisibility());
        // The newest text is expected to be the layout's last child.
        TextView placed = (TextView) rela.getChildAt(rela.getChildCount() - 1);
        assertEquals("Laser", placed.getText().toString());

        // font dialog: add a font file through the picker, choose it, then delete it
        File font = tmp.newFile("Added.ttf");
        // A font bundled in the app's assets is copied into the temporary file, so the picker
        // result points at a real, readable font.
        try (InputStream in = activity.getAssets().open("fonts/Lato-Regular.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        click(text, R.id.btn_text);
        android.app.AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        fonts.findViewById(R.id.btn_add_font).performClick();
        // The file picker Intent is launched for a result; receiveResult delivers the file Uri
        // back as if the user had picked it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        idle();
        // Added fonts are kept as paths inside the STR_FONT_ADDED_LIST preference string, so a
        // substring check is enough.
        String saved = SettingSharedPreference.getInstance(activity).getString("STR_FONT_ADDED_LIST", "");
        assertTrue(saved, saved.contains(font.getPath()));

        RecyclerView list = fonts.findViewById(R.id.recyclerview_font);
        // Counted after adding, so the new font is the last item, at count - 1.
        int count = list.getAdapter().getItemCount();
        android.graphics.Typeface before = placed.getTypeface();
        // Measured and laid out at 600 by 2000 so the RecyclerView creates its row holders;
        // without a layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        RecyclerView.ViewHolder added = list.findViewHolderForAdapterPosition(count - 1);
        // The row's example button applies that font to the placed text, so its typeface must
        // change.
        added.itemView.findViewById(R.id.btn_example).performClick();
        idle();
        assertNotEquals(before, placed.getTypeface());

        // A long press on the font row opens a list dialog whose first item deletes the font,
        // shrinking the list by one and taking its path out of the preference.
        added.itemView.performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(count - 1, list.getAdapter().getItemCount());
        saved = SettingSharedPreference.getInstance(activity).getString("STR_FONT_ADDED_LIST", "");
        assertFalse(saved, saved.contains(font.getPath()));

        // a long press on the text removes it and asks for none; a tap on the free spot asks again
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        t = SystemClock.uptimeMillis();
        // DOWN near the placed text, one second of clock held down, then UP at t + 1000: a long
        // press, which removes the text.
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 35, 45, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 35, 45, 0));
        idle();
        assertEquals(0, rela.size());
        // The latest dialog is still the earlier one, so its not showing proves the long press
        // opened no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        t = SystemClock.uptimeMillis();
        // The same spot, now free, takes a plain tap again and must ask for a text.
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 35, 45, 0));
        rela.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 35, 45, 0));
        idle();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Laser");
        positive(ShadowDialog.getLatestDialog());
        assertEquals(1, rela.size());

        // In the text tab the eraser, once confirmed, removes every placed text.
        click(text, R.id.btn_eraser);
        positive(ShadowDialog.getLatestDialog());
        assertEquals(0, rela.size());
    }

    /**
     * Depth first in child order; returns the first EditText found, or null, in which case the
     * caller's setText throws NullPointerException.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void qrCodeFollowsTheContent() throws Exception {
        // The barcode tab is reached through the sketch tab's barcode button.
        click(tab(CreationSketchFragment.class), R.id.btn_barcode);
        Fragment barcode = tab(CreationBarcodeFragment.class);
        assertFalse(barcode.isHidden());
        EditText content = barcode.getView().findViewById(R.id.et_content);
        ImageView qr = barcode.getView().findViewById(R.id.iv_qrcode);
        content.setText("laser 508");
        // Read straight after setText without running the looper, so the image has to be set while
        // the text changes.
        Bitmap shown = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        assertEquals(1024, shown.getWidth());
        assertEquals("laser 508", decodeQr(shown));

        content.setText("");
        // Clearing the content must show the input_nothing toast.
        assertEquals(activity.getString(R.string.input_nothing), ShadowToast.getTextOfLatestToast());
        assertNull(qr.getDrawable());  // no code is left of the text that is gone
    }

    @Test
    public void exportSavesTheTrimmedPictureGraysItAndOpensOutputSetup() throws Exception {
        WkPaintView paint = tab(CreationSketchFragment.class).getView().findViewById(R.id.paintview);
        stroke(paint, 40, 60, 200, 100);
        // Deleted first, so the length check at the end proves this export wrote the file.
        new File(PicModeFragment.GRAY_OUTPUT_PATH).delete();
        // The okay button lives in the action bar's custom view, not in a tab.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_okay).performClick();

        Bitmap bmp;
        // Read right after the click with no waiting, so the trimmed picture must be written
        // during the click itself.
        try (InputStream in = new FileInputStream(PicModeFragment.INPUT_PATH)) {
            bmp = BitmapFactory.decodeStream(in);
        }
        // the white border is gone: the picture is the stroke's box
        assertTrue(bmp.getWidth() >= 160 && bmp.getWidth() < 175);
        assertTrue(bmp.getHeight() >= 40 && bmp.getHeight() < 55);
        // The centre of the trimmed box lies on the stroke, so its red channel is dark.
        assertTrue(Color.red(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2)) < 100);

        Intent next = null;
        // Up to 250 rounds of a 20 ms real sleep and a looper idle, about 5 s, wait for the next
        // screen to be started.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(OutputFileSetupActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives the gray output path in the PIC_EDIT_PIC_PATH extra.
        assertEquals(PicModeFragment.GRAY_OUTPUT_PATH, next.getStringExtra("PIC_EDIT_PIC_PATH"));
        assertTrue(new File(PicModeFragment.GRAY_OUTPUT_PATH).length() > 54);
    }

    @Test
    public void whiteBorderTrim() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // an all-white picture (an empty tab) is kept whole
        Bitmap blank = BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(b);
        assertEquals(40, blank.getWidth());
        assertEquals(30, blank.getHeight());

        // Red at (5,7) and blue at (20,12): the box is x 5..20 and y 7..12, both ends included,
        // giving 16 by 6.
        b.setPixel(5, 7, Color.RED);
        b.setPixel(20, 12, Color.BLUE);
        Bitmap cut = BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(b);
        assertEquals(16, cut.getWidth());
        assertEquals(6, cut.getHeight());
        // grayed: red and blue become dark grays, blue the darker
        int red = cut.getPixel(0, 0), blue = cut.getPixel(15, 5);
        // Gray means the red and blue channels differ by less than 8.
        assertTrue(Math.abs(Color.red(red) - Color.blue(red)) < 8 && Color.red(red) < 100);
        assertTrue(Color.red(blue) < Color.red(red));
        assertEquals(Color.WHITE, cut.getPixel(15, 0));
    }

    @Test
    public void qrCodeRules() throws Exception {
        assertNull(QRCodeUtil.createQRCodeBitmap("", 100, 100, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, null, 0.2F, null));
        // Arguments as these tests use them: content, width, height, charset, error correction
        // level, margin, dark colour, light colour, logo, logo share of the width, and a last
        // value left null.
        Bitmap b = QRCodeUtil.createQRCodeBitmap("激光 engraver", 300, 300, "UTF-8", "H", "1", Color.BLUE, Color.YELLOW,
                null, 0.2F, null);
        assertEquals("激光 engraver", decodeQr(b));
        // margin 1: the border is one module of the light colour, then the dark finder pattern
        assertEquals(Color.YELLOW, b.getPixel(1, 1));
        // Scans row 150 from the left until the first non-yellow pixel; x is then the light
        // border's width in pixels, which must be below 20.
        int x = 0;
        while (b.getPixel(x, 150) == Color.YELLOW) x++;
        assertTrue(x > 0 && x < 20);
        // One pixel inside the border on the diagonal lies in the top-left finder pattern's dark
        // outer ring.
        assertEquals(Color.BLUE, b.getPixel(x + 1, x + 1));

        // a logo is drawn in the centre at the given share of the width, and H correction still reads
        Bitmap logo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        // A share of 0.2 of 300 px makes a 60 px logo centred at 150, covering 120 to 179, so
        // (121,121) is red and (119,119) is outside it.
        Bitmap withLogo = QRCodeUtil.createQRCodeBitmap("laser", 300, 300, "UTF-8", "H", "1", Color.BLACK, Color.WHITE,
                logo, 0.2F, null);
        assertEquals(Color.RED, withLogo.getPixel(150, 150));
        assertEquals(Color.RED, withLogo.getPixel(121, 121));
        assertNotEquals(Color.RED, withLogo.getPixel(119, 119));
        // The code still decodes because level H correction recovers the modules the logo covers.
        assertEquals("laser", decodeQr(withLogo));
    }
}
