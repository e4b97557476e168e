/*
 * Robolectric tests for parts the start screens use. They set the saved language and check the
 * main screen's text, follow a material picture from the main screen to the written work BMP, add,
 * drag and long-press-remove a text on MyRelativeLayout, click each resolution button, tell files
 * by content, load fonts, resolve picked Uris, and shrink wide BMPs. Test files live in a
 * TemporaryFolder.
 */
package cn.com.ralrizo.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.com.ralrizo.laser.data.FontInfo;
import cn.com.ralrizo.laser.ui.album.AlbumResultActivity;
import cn.com.ralrizo.laser.ui.album.PicModeFragment;
import cn.com.ralrizo.laser.ui.material.MaterialMainActivity;
import cn.com.ralrizo.laser.utils.BmpUtils;
import cn.com.ralrizo.laser.utils.FileChooseUtil;
import cn.com.ralrizo.laser.utils.FileType;
import cn.com.ralrizo.laser.utils.ImageUtils;
import cn.com.ralrizo.laser.utils.SettingSharedPreference;
import cn.com.ralrizo.laser.view.ChooseResolveDialog;
import cn.com.ralrizo.laser.view.MyRelativeLayout;

/** The pieces the start's screens rest on: language, material pictures, text layout, files. */
@RunWith(RobolectricTestRunner.class)
public class StartPartsTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it after; it holds the test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenSpeaksTheSavedLanguage() {
        // Each pair is a saved language code and the home item text expected in it; a fresh
        // activity is built per case after the code is committed, so each screen starts in that
        // language.
        String[][] cases = {{"", "Home"}, {"zh", "首页"}, {"tw", "首頁"}, {"en", "Home"}};
        for (String[] c : cases) {
            SettingSharedPreference.getInstance(app).edit().putString("STR_LANGUAGE", c[0]).commit();
            NavMainActivity activity = Robolectric.buildActivity(NavMainActivity.class).setup().get();
            assertEquals(c[1], activity.getString(R.string.nav_main_home));
        }
    }

    @Test
    public void materialPictureBecomesTheWorkBmp() {
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        StartTest.idle();
        // The third main button opens the material screen; its intent is then built into a real
        // activity.
        main.findViewById(R.id.btn_third).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MaterialMainActivity.class.getName(), started.getComponent().getClassName());
        MaterialMainActivity material = Robolectric.buildActivity(MaterialMainActivity.class, started).setup().get();
        StartTest.idle();
        RecyclerView grid = material.findViewById(R.id.recyclerview_material);
        assertEquals(6, grid.getAdapter().getItemCount());
        // INPUT_PATH's folder is made beforehand, as the tap writes the picture there.
        new File(PicModeFragment.INPUT_PATH).getParentFile().mkdirs();
        // Tapping the first tile must write INPUT_PATH as a real BMP 256 pixels wide and open the
        // album result screen without an images extra.
        grid.getChildAt(0).performClick();
        Intent edit = shadowOf(material).getNextStartedActivity();
        assertEquals(AlbumResultActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.hasExtra("images"));
        assertTrue(BmpUtils.isBmpFile(PicModeFragment.INPUT_PATH));
        assertEquals(256, BitmapFactory.decodeFile(PicModeFragment.INPUT_PATH).getWidth());
    }

    @Test
    public void textIsAddedMovedAndRemovedByTouch() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyRelativeLayout layout = new MyRelativeLayout(activity);
        activity.setContentView(layout);
        List<Integer> sizes = new ArrayList<>();
        // Each text event records layout.size() at that moment; the expected [1, 0] is the count
        // after the add and after the removal.
        layout.setTextEventCallBack(text -> sizes.add(layout.size()));
        layout.setTypeface(null);
        // A tap on empty space, down then up at (40,60), opens the text input dialog.
        touch(layout, MotionEvent.ACTION_DOWN, 40, 60);
        touch(layout, MotionEvent.ACTION_UP, 40, 60);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) StartTest.find(input.getWindow().getDecorView(), EditText.class, null)).setText("Hello");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartTest.idle();
        // Child 0 is there before any text, so the new text is child 1; it is placed at the tap's
        // x.
        TextView text = (TextView) layout.getChildAt(1);
        assertEquals("Hello", text.getText().toString());
        assertEquals(40f, text.getX(), 0.1f);
        touch(text, MotionEvent.ACTION_DOWN, 40, 60);
        // Dragging by (100, 50) from the text's down point moves it to x 140 and y 110.
        touch(text, MotionEvent.ACTION_MOVE, 140, 110);
        touch(text, MotionEvent.ACTION_UP, 140, 110);
        assertEquals(140f, text.getX(), 0.1f);
        assertEquals(110f, text.getY(), 0.1f);
        // A long press removes the text, firing the second event and leaving only the first child.
        assertTrue(text.performLongClick());
        assertEquals(List.of(1, 0), sizes);
        assertEquals(1, layout.getChildCount());
    }

    /**
     * Builds an event with equal down and event times and no meta state, sends it through normal
     * dispatch, then recycles it, since obtained events are pooled.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void resolveDialogOffersFourResolutions() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        ChooseResolveDialog dialog = new ChooseResolveDialog(activity, new ChooseResolveDialog.DialogClickListener() {
            public void on127Click() { chosen.add(127); }
            public void on254Click() { chosen.add(254); }
            public void on508Click() { chosen.add(508); }
            public void on1016Click() { chosen.add(1016); }
        });
        dialog.show();
        // Buttons are clicked from largest to smallest, so the recorded order shows each button
        // calls its own listener method.
        for (int id : new int[]{R.id.btn_resolve_1016, R.id.btn_resolve_508, R.id.btn_resolve_254, R.id.btn_resolve_127}) {
            dialog.findViewById(id).performClick();
        }
        assertEquals(List.of(1016, 508, 254, 127), chosen);
    }

    @Test
    public void filesAreToldByContentAndFontsLoadOrGiveNull() throws Exception {
        File bmpNamedJpg = tmp.newFile("photo.jpg");
        Files.write(bmpNamedJpg.toPath(), new byte[]{'B', 'M', 0, 0});
        File unknown = tmp.newFile("picture.JPEG");
        Files.write(unknown.toPath(), new byte[]{1, 2, 3, 4});
        // Content wins over name: bytes starting with BM make photo.jpg a BMP and not a JPEG.
        assertTrue(FileType.isFileType(bmpNamedJpg.getPath(), "bmp"));
        assertFalse(FileType.isFileType(bmpNamedJpg.getPath(), "jpg"));
        // Unrecognized bytes fall back to the name, and the upper-case .JPEG still counts as jpg;
        // a missing file matches nothing.
        assertTrue(FileType.isFileType(unknown.getPath(), "jpg"));
        assertFalse(FileType.isFileType(tmp.getRoot() + "/missing.bmp", "bmp"));

        // An asset path loads a typeface; a missing asset or a missing file path gives null
        // instead of an exception.
        assertNotNull(FontInfo.getTypeface(app, "fonts/Lato-Regular.ttf"));
        assertNull(FontInfo.getTypeface(app, "fonts/none.ttf"));
        assertNull(FontInfo.getTypeface(app, tmp.getRoot() + "/none.ttf"));

        Uri picked = Uri.parse("content://downloads/fonts/Picked.ttf");
        // The content resolver serves two bytes for the picked content Uri, which the chooser
        // copies to a local file keeping the name Picked.ttf.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{7, 8}));
        String path = FileChooseUtil.getInstance(app).getChooseFileResultPath(picked);
        assertTrue(path.endsWith("/Picked.ttf"));
        assertEquals(2, new File(path).length());
        // A file Uri resolves to its own path unchanged, and an http Uri gives an empty string.
        assertEquals(bmpNamedJpg.getPath(), FileChooseUtil.getInstance(app).getChooseFileResultPath(Uri.fromFile(bmpNamedJpg)));
        assertEquals("", FileChooseUtil.getInstance(app).getChooseFileResultPath(Uri.parse("http://host/x.ttf")));
    }

    @Test
    public void compressShrinksOnlyWideBmps() throws Exception {
        String wide = bmp("wide.bmp", 1000, 500);
        String narrow = bmp("narrow.bmp", 500, 500);
        byte[] before = Files.readAllBytes(new File(narrow).toPath());
        ImageUtils.compressImage(wide);
        ImageUtils.compressImage(narrow);
        Bitmap shrunk = BitmapFactory.decodeFile(wide);
        // The 1000-wide BMP is scaled to width 800 with its aspect ratio kept, so height 500
        // becomes 400.
        assertEquals(800, shrunk.getWidth());
        assertEquals(400, shrunk.getHeight());
        byte[] header = Files.readAllBytes(new File(wide).toPath());
        // Bytes 38 and 39 hold the low half of the BMP header's horizontal pixels-per-metre; 254
        // dpi is 10000 per metre, so the shrink kept the resolution.
        assertEquals(10000, (header[38] & 0xFF) | (header[39] & 0xFF) << 8);
        // The 500-wide file is left byte for byte as it was.
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(new File(narrow).toPath())));
    }

    private String bmp(String name, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // This density is the 254 dpi the resolution check expects back.
        bitmap.setDensity(254);
        String path = new File(tmp.getRoot(), name).getPath();
        BmpUtils.saveBmp(bitmap, path);
        return path;
    }
}
