/*
 * Stands in for the laser engraver: the Wi-Fi device (machine and controller) that the app's
 * native library drives over TCP. JDK only: a small server on 127.0.0.1 at native-lib's port,
 * speaking its frame protocol (see src/main/cpp/device.c), keeping the machine's state and
 * answering from it: axes X/Y/Z/U in mm, key speeds, status (working, paused), the parameters
 * for the time estimate, the work origin, the test laser, and the stored work files (name,
 * engraving data, preview, time, count). Jobs run in real time on the same motion model the
 * library's time estimate uses.
 * Start: java stubs/engraver/Engraver.java   (tests: Engraver.start())
 */
package engraver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class Engraver {
    public static final int PORT = 6600;
    static final int END = 0, STAT = 1, POS = 39, KEYSPEED = 102, MECH = 103, NAME = 104, COUNT = 108,
            TIME = 109, PREVIEW = 110, SELECT = 112, ERROR = 0xffff;
    static final int UPLOAD_BEGIN = 200, UPLOAD_DATA = 201, UPLOAD_END = 202;
    static final int NAMES_PER_ASK = 10;
    static final double FRAME_SPEED = 100; // mm/s, tracing a file's frame

    /** A stored work file: its engraving file (64-byte header, then w*h levels). */
    public static final class WorkFile {
        public final String name;
        final byte[] data;
        final int w, h;
        final double pitch;
        final int speed;
        public int count, seconds;

        WorkFile(String name, byte[] data) {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            this.name = name;
            this.data = data;
            w = b.getShort(4) & 0xffff;
            h = b.getShort(6) & 0xffff;
            pitch = b.getDouble(8);
            speed = b.getInt(16);
        }

        int level(int x, int y) {
            return data[64 + y * w + x] & 0xff;
        }
    }

    private static Engraver running;

    private final ServerSocket server;
    private final Thread acceptor = new Thread(this::accept, "engraver");
    private final List<Socket> clients = new ArrayList<>();
    private final double[] keySpeed = {30, 10, 10};      // XY, Z, U in mm/s
    private final double[] mech = new double[8];
    private int machineType;
    private final List<WorkFile> files = new ArrayList<>();
    private int current;
    private boolean working, paused, laser;
    private double jobTotal, jobDone;                    // seconds
    private long jobTick;
    private final double[] origin = new double[2];
    private double[] pos = new double[4];
    private final ArrayDeque<double[]> way = new ArrayDeque<>();
    private double waySpeed;
    private long wayTick;

    private Engraver() throws IOException {
        reset();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The running engraver, started on first use (again after stop()). */
    public static synchronized Engraver start() throws IOException {
        if (running == null) running = new Engraver();
        return running;
    }

    /** Powers off: the port closes and every link drops. */
    public void stop() {
        synchronized (Engraver.class) {
            if (running == this) running = null;
        }
        synchronized (this) {
            try {
                server.close();
                for (Socket s : clients) s.close();
            } catch (IOException ignored) {
            }
        }
        try {
            acceptor.join(); // the port is free once the accepting thread has let go of it
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Back to a fresh machine: no files, idle, head at 0, factory parameters. */
    public synchronized void reset() {
        files.clear();
        current = -1;
        working = paused = laser = false;
        pos = new double[4];
        origin[0] = origin[1] = 0;
        way.clear();
        double[] factory = {20000, 20000, 250, 2000000, 2000000, 500000, 6000000, 6000000};
        System.arraycopy(factory, 0, mech, 0, 8);
        machineType = 0;
    }

    /** Stores a work file as if it had been downloaded (it becomes the current one); returns its index. */
    public synchronized int addFile(String name8, int w, int h, byte[] levels, double pitch, int speed, double power) {
        ByteBuffer b = ByteBuffer.allocate(64 + w * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put("LCV1".getBytes(StandardCharsets.US_ASCII)).putShort((short) w).putShort((short) h)
                .putDouble(pitch).putInt(speed).putDouble(power).put((byte) 1).put((byte) 0);
        b.position(64);
        b.put(levels, 0, w * h);
        return current = store(name8, b.array());
    }

    /** Puts the head at x, y, z, u mm, as a hand on the gantry would. */
    public synchronized void place(double... at) {
        way.clear();
        pos = at.clone();
    }

    public synchronized List<WorkFile> files() {
        tick();
        return new ArrayList<>(files);
    }

    public synchronized double[] axes() {
        return position();
    }

    /** bit 0 working, bit 1 paused */
    public synchronized int status() {
        tick();
        return (working ? 1 : 0) | (paused ? 2 : 0);
    }

    public synchronized int current() {
        return current;
    }

    public synchronized boolean laser() {
        return laser;
    }

    public synchronized double[] origin() {
        return origin.clone();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("engraver: listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    if (server.isClosed()) { // stopped while this link was accepted
                        s.close();
                        return;
                    }
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "engraver-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One link: frames in, records out, each answer closed by END (or ERROR). */
    private void serve(Socket s) {
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        String[] uploadName = {null};
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            while (true) {
                byte[] f = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(f);
                ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                int op = b.getShort() & 0xffff;
                List<byte[]> replies = new ArrayList<>();
                boolean ok;
                synchronized (this) {
                    try {
                        ok = answer(op, b, replies, upload, uploadName);
                    } catch (RuntimeException e) { // a short or malformed frame
                        replies.clear();
                        ok = false;
                    }
                }
                for (byte[] r : replies) out.write(r);
                out.write(record(ok ? END : ERROR, ByteBuffer.allocate(0)));
                out.flush();
            }
        } catch (IOException e) {
            // the link dropped
        } finally {
            synchronized (this) {
                clients.remove(s);
            }
        }
    }

    private static byte[] record(int code, ByteBuffer body) {
        int n = body.position();
        ByteBuffer r = ByteBuffer.allocate(6 + n).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(n + 2).putShort((short) code).put(body.array(), 0, n);
        return r.array();
    }

    private static ByteBuffer body(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private boolean answer(int op, ByteBuffer b, List<byte[]> out, ByteArrayOutputStream upload, String[] uploadName) {
        tick();
        int idx = b.remaining() > 0 ? b.get(b.position()) & 0xff : 0;
        boolean idle = !working;
        switch (op) {
            case 1:
                out.add(record(STAT, body(8).putInt(status()).putInt(current)));
                break;
            case 39: {
                ByteBuffer r = body(32);
                for (double v : position()) r.putDouble(v);
                out.add(record(POS, r));
                break;
            }
            case 102:
                out.add(record(KEYSPEED, body(24).putDouble(keySpeed[0]).putDouble(keySpeed[1]).putDouble(keySpeed[2])));
                break;
            case 103: {
                ByteBuffer r = body(68);
                for (double v : mech) r.putDouble(v);
                out.add(record(MECH, r.putInt(machineType)));
                break;
            }
            case 104: {
                int n = 0;
                for (int i = idx; i < files.size() && n < NAMES_PER_ASK; i++, n++) out.add(name(i, files.get(i).name));
                if (n < NAMES_PER_ASK) out.add(name(Math.max(idx, files.size()), ""));
                break;
            }
            case 108:
            case 109: {
                int last = Math.max(idx, b.remaining() > 1 ? b.get(b.position() + 1) & 0xff : 0);
                for (int i = idx; i <= last; i++) {
                    WorkFile f = i < files.size() ? files.get(i) : null;
                    int v = f == null ? 0 : op == 108 ? f.count : f.seconds;
                    out.add(record(op == 108 ? COUNT : TIME, body(8).putInt(i).putInt(v)));
                }
                break;
            }
            case 110:
                if (idx < files.size()) out.add(preview(idx, files.get(idx)));
                break;
            case 112:
                if (idx < files.size() && idle) current = idx;
                out.add(record(SELECT, body(4).putInt(idx < files.size() ? idx : -1)));
                break;
            case 5:
                if (idle || paused) {
                    double[] p = position();
                    origin[0] = p[0];
                    origin[1] = p[1];
                }
                break;
            case 106:
                if (idx < files.size() && idle) current = idx;
                // fall through: work it
            case 10:
                if (idle && current >= 0 && current < files.size()) {
                    advance();
                    way.clear();
                    laser = false;
                    working = true;
                    paused = false;
                    jobDone = 0;
                    jobTick = System.nanoTime();
                    jobTotal = rasterTime(files.get(current));
                }
                break;
            case 11:
                if (working) paused = true;
                break;
            case 12:
                if (working && paused) {
                    paused = false;
                    jobTick = System.nanoTime();
                }
                break;
            case 13:
                if (working) home();
                working = paused = false;
                break;
            case 14: case 15: case 17: case 18: case 20: case 21: case 23: case 24:
                if (idle || paused) jog(op);
                break;
            case 16: case 19: case 22: case 25:
                advance();
                way.clear();
                break;
            case 29:
            case 30:
                if (idle) laser = op == 29;
                break;
            case 40:
                if (idle) {
                    int axis = (int) b.getLong(b.position());
                    double len = b.getLong(b.position() + 16) / 1000.0, v = b.getLong(b.position() + 24) / 1000.0;
                    if (axis >= 0 && axis < 4) {
                        double[] t = position();
                        t[axis] += len;
                        go(v > 0 ? v : keySpeed[Math.max(0, axis - 1)], t);
                    }
                }
                break;
            case 64:
                if (idle && current >= 0 && current < files.size()) {
                    WorkFile f = files.get(current);
                    double x = origin[0], y = origin[1], w = f.w * f.pitch, h = f.h * f.pitch, z = pos[2], u = pos[3];
                    go(FRAME_SPEED, new double[]{x, y, z, u}, new double[]{x + w, y, z, u},
                            new double[]{x + w, y + h, z, u}, new double[]{x, y + h, z, u}, new double[]{x, y, z, u});
                }
                break;
            case 105:
                if (idle && idx < files.size()) {
                    files.remove(idx);
                    current = current == idx ? -1 : current > idx ? current - 1 : current;
                }
                break;
            case 107:
                if (idle) {
                    files.clear();
                    current = -1;
                }
                break;
            case UPLOAD_BEGIN: {
                byte[] n = new byte[8];
                b.get(n);
                uploadName[0] = new String(n, StandardCharsets.US_ASCII);
                upload.reset();
                break;
            }
            case UPLOAD_DATA:
                if (uploadName[0] == null) return false;
                upload.write(b.array(), b.position(), b.remaining());
                break;
            case UPLOAD_END: {
                byte[] d = upload.toByteArray();
                ByteBuffer h = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                boolean ok = uploadName[0] != null && d.length >= 64 && h.getInt(0) == 0x3156434c
                        && d.length == 64 + (h.getShort(4) & 0xffff) * (h.getShort(6) & 0xffff);
                if (ok) current = store(uploadName[0], d);
                uploadName[0] = null;
                return ok;
            }
            default:
                break; // 0 and the ops this machine has no use for
        }
        return true;
    }

    private static byte[] name(int i, String n) {
        byte[] s = n.getBytes(StandardCharsets.US_ASCII);
        return record(NAME, body(6 + s.length).putInt(i).putShort((short) s.length).put(s));
    }

    /** gray picture of the file, at most 240 dots a side */
    private static byte[] preview(int idx, WorkFile f) {
        int step = Math.max(1, (Math.max(f.w, f.h) + 239) / 240), w = (f.w + step - 1) / step, h = (f.h + step - 1) / step;
        ByteBuffer r = body(8 + w * h).putInt(idx).putShort((short) w).putShort((short) h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) r.put((byte) (255 - f.level(x * step, y * step)));
        return record(PREVIEW, r);
    }

    private int store(String name8, byte[] data) {
        WorkFile f = new WorkFile(name8 + ".OUT", data);
        f.seconds = (int) Math.ceil(rasterTime(f));
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).name.equals(f.name)) {
                files.set(i, f);
                return i;
            }
        }
        files.add(f);
        return files.size() - 1;
    }

    /** the job's progress: a finished job counts once and keeps its time */
    private void tick() {
        if (!working || paused) return;
        long now = System.nanoTime();
        jobDone += (now - jobTick) / 1e9;
        jobTick = now;
        if (jobDone >= jobTotal) {
            WorkFile f = files.get(current);
            f.count++;
            f.seconds = (int) Math.ceil(jobTotal);
            working = false;
            home();
        }
    }

    private void home() {
        pos[0] = origin[0];
        pos[1] = origin[1];
    }

    /** while working, X and Y follow the raster, back and forth a line a pitch */
    private double[] position() {
        tick();
        advance();
        if (!working) return pos.clone();
        WorkFile f = files.get(current);
        double at = jobTotal > 0 ? jobDone / jobTotal * f.h : 0;
        int line = Math.min(f.h - 1, (int) at);
        double frac = at - line;
        double[] p = pos.clone();
        p[0] = origin[0] + (line % 2 == 0 ? frac : 1 - frac) * f.w * f.pitch;
        p[1] = origin[1] + line * f.pitch;
        return p;
    }

    private void jog(int op) {
        int axis = op < 16 ? 0 : op < 19 ? 1 : op < 22 ? 2 : 3;
        int sign = op == 15 || op == 18 || op == 20 || op == 23 ? 1 : -1;
        advance();
        double[] t = pos.clone();
        t[axis] += sign * 1e6;
        go(keySpeed[Math.max(0, axis - 1)], t);
    }

    private void go(double speed, double[]... points) {
        advance();
        way.clear();
        waySpeed = speed;
        for (double[] p : points) way.add(p);
    }

    private void advance() {
        long now = System.nanoTime();
        double budget = waySpeed * (now - wayTick) / 1e9;
        wayTick = now;
        while (budget > 0 && !way.isEmpty()) {
            double[] w = way.peek();
            double d = 0;
            for (int i = 0; i < 4; i++) d += (w[i] - pos[i]) * (w[i] - pos[i]);
            d = Math.sqrt(d);
            if (d <= budget) {
                pos = w.clone();
                way.poll();
                budget -= d;
            } else {
                for (int i = 0; i < 4; i++) pos[i] += (w[i] - pos[i]) * budget / d;
                budget = 0;
            }
        }
    }

    /* The job's time, on the motion model of native-lib's time estimate (device.c). */
    private double rasterTime(WorkFile f) {
        double rate = mech[2] > 0 ? mech[2] : 1, vx0 = mech[0] / rate, vy0 = mech[1] / rate, ax = mech[3] / rate,
                amin = mech[5] / rate, jx = mech[6] / rate, v = f.speed > 0 ? f.speed : 1, t = 0;
        int last = -1;
        for (int y = 0; y < f.h; y++) {
            int a = 0, e = f.w - 1;
            while (a < f.w && f.level(a, y) == 0) a++;
            if (a == f.w) continue;
            while (f.level(e, y) == 0) e--;
            double line = moveTime((e - a + 1) * f.pitch, vx0, v, ax, jx);
            t += machineType != 0 ? 2 * line : line;
            if (last >= 0) t += moveTime((y - last) * f.pitch, vy0, v, amin, 0);
            last = y;
        }
        return t;
    }

    private static double rampTime(double dv, double a, double j) {
        if (dv <= 0) return 0;
        if (j <= 0) return dv / a;
        return dv <= a * a / j ? 2 * Math.sqrt(dv / j) : dv / a + a / j;
    }

    private static double moveTime(double len, double v0, double v, double a, double j) {
        if (len <= 0) return 0;
        if (a <= 0 || v <= v0) return len / v;
        double t = rampTime(v - v0, a, j), d = (v0 + v) * t;
        if (d <= len) return 2 * t + (len - d) / v;
        double lo = v0, hi = v;
        for (int i = 0; i < 50; i++) {
            double m = (lo + hi) / 2;
            if ((v0 + m) * rampTime(m - v0, a, j) < len) lo = m; else hi = m;
        }
        return 2 * rampTime(lo - v0, a, j);
    }
}
