package cn.com.ralrizo.laser.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.com.ralrizo.laser.data.CMechanicalInfo;
import cn.com.ralrizo.laser.ui.album.OutputFileActivity;
import cn.com.ralrizo.laser.ui.album.OutputFileSetupActivity;
import cn.com.ralrizo.laser.ui.handle.HandleActivity;
import cn.com.ralrizo.laser.utils.BmpUtils;

import engraver.Engraver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** native-lib's device side against the stand-in engraver: frames, callbacks, the link, upload. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /** The handle screen's callbacks, recorded instead of shown. */
    public static class Probe extends HandleActivity {
        /**
         * Synchronized so that appends and the test's reads cannot interleave badly if callbacks
         * arrive on another thread.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());

        @Override public void isConnected(int s) { log.add("connected " + s); }
        @Override public void getMacStatFromNative(int s) { log.add("stat " + s); }
        @Override public void macParamGetFileNOCb(int n) { log.add("file " + n); }
        @Override public void macParamGetX(double x) { log.add("x " + x); }
        @Override public void macParamGetY(double y) { log.add("y " + y); }
        @Override public void macParamGetZ(double z) { log.add("z " + z); }
        @Override public void macParamGetU(double u) { log.add("u " + u); }
        /**
         * Key speeds are ignored so a position reply logs exactly four entries, x to u.
         */
        @Override public void macParamGetKeySpeedXY(double v) { }
        @Override public void macParamGetKeySpeedZ(double v) { }
        @Override public void macParamGetKeySpeedU(double v) { }
        @Override public void macParamFilenameCb(String n, int i) { log.add("name " + i + " " + n); }
        @Override public void macParamWorkNumCb(int c, int i) { log.add("count " + i + " " + c); }
        @Override public void macParamFileTimeCb(int s, int i) { log.add("time " + i + " " + s); }
        @Override public void macParamFileSelectNumberCb(int i) { log.add("select " + i); }
        @Override public void macParamPreviewImageCb(String p, int i) { log.add("preview " + i + " " + p); }
    }

    public static class Progress extends OutputFileActivity {
        final List<Integer> sent = Collections.synchronizedList(new ArrayList<>());

        @Override public void sendDlProgress(int p) { sent.add(p); }
    }

    public static class Params extends OutputFileSetupActivity {
        final CMechanicalInfo info = new CMechanicalInfo();

        @Override public void macGetXMinSpeed(double v) { info.set_x_min_speed(v); }
        @Override public void macGetYMinSpeed(double v) { info.set_y_min_speed(v); }
        @Override public void macGetSpeedRate(double v) { info.set_speed_rate(v); }
        @Override public void macGetXAcceleration(double v) { info.set_x_acceleration(v); }
        @Override public void macGetYAcceleration(double v) { info.set_y_acceleration(v); }
        @Override public void macGetMinAcc(double v) { info.set_min_acc(v); }
        @Override public void macGetXAccAcceleration(double v) { info.set_x_acc_acceleration(v); }
        @Override public void macGetYAccAcceleration(double v) { info.set_y_acc_acceleration(v); }
        @Override public void macGetMachineType(int v) { info.set_machine_type(v); }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final JniBmpHelper jni = new JniBmpHelper();
    private Engraver engraver;
    private Probe probe;

    /**
     * getDeclaredMethod only finds methods declared on the given class, so callers pass the screen
     * class (HandleActivity and so on), not the test subclass. setAccessible opens the private
     * method.
     */
    private static void invoke(Object o, Class<?> declaring, String name) throws Exception {
        Method m = declaring.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(o);
    }

    /**
     * Calls the handle screen's three native listener methods that share a suffix, e.g.
     * nativeGetMacStatListenerRegister.
     */
    private static void listen(Probe p, String action) throws Exception {
        for (String kind : new String[] {"OnlineOperate", "ConnectOperate", "GetMacStat"})
            invoke(p, HandleActivity.class, "native" + kind + "Listener" + action);
    }

    /**
     * A 1024-byte payload with only byte 0 set. The cast keeps the low 8 bits, so -1 becomes 0xFF,
     * which the device reads as 255.
     */
    private static byte[] b0(int v) {
        byte[] b = new byte[1024];
        b[0] = (byte) v;
        return b;
    }

    /**
     * Every request goes through onlineOperate with the same leading and trailing arguments; only
     * the code and payload vary.
     */
    private void op(long code, byte[] payload) {
        jni.onlineOperate((byte) 1, code, payload, 1);
    }

    /**
     * Names are eight digits counting up from 10000000, and the Engraver lists them with .OUT
     * appended, e.g. row 9 as 10000009.OUT.
     */
    private void addFiles(int n) {
        for (int i = 0; i < n; i++) engraver.addFile(String.format("%08d", 10000000 + i), 2, 2, new byte[] {1, 2, 3, 4}, 0.1, 400, 30);
    }

    @Before
    public void setUp() throws Exception {
        engraver = Engraver.start();
        // reset clears files from earlier tests and destroyEnv drops any leftover link, so connect
        // starts from nothing. The Probe registers last, after the link is up.
        engraver.reset();
        jni.destroyEnv();
        assertTrue(jni.connect("127.0.0.1"));
        probe = Robolectric.buildActivity(Probe.class).get();
        listen(probe, "Register");
    }

    @After
    public void tearDown() throws Exception {
        // The reverse of setUp: listeners are dropped before the environment.
        listen(probe, "Unregister");
        jni.destroyEnv();
    }

    @Test
    public void statusReply_callsConnectedThenStatusThenCurrentFile() {
        // The second file is 100 x 100, all 255, at speed 1. With it present, op 112 with byte 1
        // logs select 1, ops 10 and 11 log nothing, and op 1's reply logs connected 0, status 3
        // and current file 1 in that order.
        addFiles(1);
        byte[] dark = new byte[100 * 100];
        Arrays.fill(dark, (byte) 255);
        engraver.addFile("LONGFILE", 100, 100, dark, 0.1, 1, 30);
        op(112, b0(1));
        op(10, b0(0));
        op(11, b0(0));
        op(1, b0(0));
        assertEquals(Arrays.asList("select 1", "connected 0", "stat 3", "file 1"), probe.log);
    }

    @Test
    public void requests_carryIndexesRangesAndMoveBlocks() throws Exception {
        addFiles(12);
        // From row 0, a name request yields ten rows (0 to 9). From row 10 it yields rows 10 and
        // 11, then row 12 with an empty name, since only 12 files exist.
        op(104, b0(0));
        assertEquals(10, probe.log.size());
        assertEquals("name 9 10000009.OUT", probe.log.get(9));
        probe.log.clear();
        op(104, b0(10));
        assertEquals(Arrays.asList("name 10 10000010.OUT", "name 11 10000011.OUT", "name 12 "), probe.log);

        // 108/109 answer from the asked row to the last row the app knows; byte 0 is unsigned
        engraver.files().get(2).count = 7;
        probe.log.clear();
        // With a sum of 4, code 108 from row 1 answers rows 1 to 3. Code 109 with byte 0xFF
        // answers row 255 with time 0. With a sum of 0, code 108 from row 2 answers only that row.
        jni.setCurrentFileSum(4, true);
        op(108, b0(1));
        op(109, b0(-1));
        jni.setCurrentFileSum(0, false);
        op(108, b0(2));
        assertEquals(Arrays.asList("count 1 0", "count 2 7", "count 3 0", "time 255 0", "count 2 7"), probe.log);

        // a step: axis 1, -2.5 mm at 50 mm/s, as the handle screen packs it
        ByteBuffer step = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(2).putLong(-2500).putLong(50000);
        // Four little-endian longs, with distance and speed in thousandths: -2500 is -2.5 mm and
        // 50000 is 50 mm/s. The 200 ms sleep lets the move finish before op 39 reads positions,
        // and the moved axis reads back as y.
        op(40, step.array());
        Thread.sleep(200);
        probe.log.clear();
        op(39, b0(0));
        assertEquals(Arrays.asList("x 0.0", "y -2.5", "z 0.0", "u 0.0"), probe.log);

        // the preview lands at the main path as a BMP of the file
        String main = new File(tmp.getRoot(), "laser/Preview.bmp").getPath();
        // The test does not create the laser folder under the temporary root. Op 110 for row 3
        // writes the preview there and logs its path, and the file starts with 'B' as BMP files
        // do.
        jni.setMainPathstring(main);
        probe.log.clear();
        op(110, b0(3));
        assertEquals(Arrays.asList("preview 3 " + main), probe.log);
        assertEquals('B', Files.readAllBytes(new File(main).toPath())[0]);
    }

    @Test
    public void lostLink_givesNoCallbacksUntilConnectedAgain() throws Exception {
        // With the Engraver stopped, op 1 gets no reply. A restarted Engraver still gets nothing
        // until connect runs again, after which the fresh device reports status 0 and file -1.
        engraver.stop();
        op(1, b0(0));
        engraver = Engraver.start();
        op(1, b0(0));
        assertTrue(probe.log.isEmpty());
        assertTrue(jni.connect("127.0.0.1"));
        op(1, b0(0));
        assertEquals(Arrays.asList("connected 0", "stat 0", "file -1"), probe.log);
    }

    @Test
    public void olderDisconnect_keepsTheNewerScreensLink() {
        // Connects are counted. After two connects, one disconnect keeps the link and the reply
        // still logs three entries; the second disconnect ends it, and nothing more is logged.
        assertTrue(jni.connect("127.0.0.1"));  // the next screen connects before the last one leaves
        jni.disconnect();
        op(1, b0(0));
        assertEquals(3, probe.log.size());
        jni.disconnect();
        op(1, b0(0));
        assertEquals(3, probe.log.size());
    }

    @Test
    public void unregister_byAnOlderScreenKeepsTheNewerListener() throws Exception {
        // The newer Probe's registration takes over the listeners, and the older Probe's
        // unregister leaves it in place, so only the newer Probe logs the three entries.
        Probe newer = Robolectric.buildActivity(Probe.class).get();
        listen(newer, "Register");
        listen(probe, "Unregister");
        op(1, b0(0));
        assertTrue(probe.log.isEmpty());
        assertEquals(3, newer.log.size());
        listen(newer, "Unregister");
    }

    /** a w x h 24-bit BMP at 254 dpi (0.1 mm a pixel), black with a white last column */
    private String picture(String name, int w, int h) throws Exception {
        // At 254 dpi a pixel is 25.4 / 254 = 0.1 mm, so 400 x 120 pixels is 40 x 12 mm.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < w * h; i++) b.setPixel(i % w, i / w, i % w == w - 1 ? Color.WHITE : Color.BLACK);
        b.setDensity(254);
        String path = new File(tmp.getRoot(), name).getPath();
        BmpUtils.saveBmp(b, path);
        return path;
    }

    @Test
    public void carve_uploadsTheNamedFileWithProgress_andTheEstimateIsTheEngraversRunTime() throws Exception {
        Progress progress = Robolectric.buildActivity(Progress.class).get();
        // Op 103 fills Params through its callbacks, and isParamOk confirms they arrived before
        // getTime uses info.
        invoke(progress, OutputFileActivity.class, "nativeDlProgressCbRegister");
        Params params = Robolectric.buildActivity(Params.class).get();
        invoke(params, OutputFileSetupActivity.class, "nativeGetTimeParamListenerRegister");
        op(103, b0(0));
        assertTrue(params.info.isParamOk());

        String pic = picture("p.bmp", 400, 120);
        String out = new File(tmp.getRoot(), "laser/carve_output.out").getPath();
        // The file name 4242 and up speed 300 are set before grayBmpToCarve writes out and uploads
        // it. The progress listener is dropped afterwards so sent stops growing.
        jni.setFileName("4242");
        jni.setUpSpeed(300);
        assertTrue(jni.grayBmpToCarve(pic, out, 0.2));
        invoke(progress, OutputFileActivity.class, "nativeDlProgressCbUnregister");

        // The checks run on a copy. Progress starts at 0, ends at 100, never falls and reports
        // more than three times.
        List<Integer> sent = new ArrayList<>(progress.sent);
        assertEquals(0, (int) sent.get(0));
        assertEquals(100, (int) sent.get(sent.size() - 1));
        for (int i = 1; i < sent.size(); i++) assertTrue(sent.get(i) >= sent.get(i - 1));
        assertTrue(sent.size() > 3);

        // 40 x 12 mm at 0.2 mm: 200 x 60 dots, the last column (white) off
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 64-byte header comes first, then one byte per dot, with width 200 at offset 4 and up
        // speed 300 at offset 16. Byte 64 is row 0's first dot (black, 255) and byte 64 + 199 its
        // last (white column, 0).
        assertEquals(64 + 200 * 60, file.capacity());
        assertEquals(200, file.getShort(4));
        assertEquals(300, file.getInt(16));
        assertEquals(0, file.get(64 + 199));
        assertEquals((byte) 255, file.get(64));

        Engraver.WorkFile stored = engraver.files().get(0);
        // The upload is stored under the name padded to eight digits plus .OUT and becomes current
        // row 0. getTime's estimate equals the Engraver's stored seconds, grows for a taller
        // picture and is not positive for a missing file.
        assertEquals("00004242.OUT", stored.name);
        assertEquals(0, engraver.current());
        long estimate = jni.getTime(pic, pic + "_temp", params.info, 0.2);
        assertEquals(stored.seconds, estimate);
        assertTrue(estimate > 0);
        assertTrue(jni.getTime(picture("q.bmp", 400, 240), pic + "_temp", params.info, 0.2) > estimate);
        assertFalse(jni.getTime(new File(tmp.getRoot(), "none.bmp").getPath(), out, params.info, 0.2) > 0);
        invoke(params, OutputFileSetupActivity.class, "nativeGetTimeParamListenerUnregister");
    }
}
