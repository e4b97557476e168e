// Stand-in for the wcl_update_app library's UpdateAppUtils (clwang.chunyu.me.wcl_update_app, served
// by no registry), written from this app's callers: asks the update server for the latest version
// and downloads the served package to hand it to the installer.
// The server's address is the system property laser.update.url (default: this machine, see
// DEFAULT_URL); the update server stand-in is updateserver.UpdateServer.
package clwang.chunyu.me.wcl_update_app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import clwang.chunyu.me.wcl_update_app.networks.UpdateInfo;

public class UpdateAppUtils {
    private static final String TAG = "UpdateAppUtils";
    public static final String URL_PROPERTY = "laser.update.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8765/update.json";
    private static final String CHANNEL = "update_download";
    private static final int NOTIFICATION_ID = 0x5550;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface UpdateCallback {
        void onSuccess(UpdateInfo updateInfo);

        void onError();
    }

    private static String updateUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    /** Fetches the update info on a worker thread; the callback runs on the main thread. */
    public static void checkUpdate(UpdateCallback callback) {
        new Thread(() -> {
            UpdateInfo info = null;
            try {
                info = new Gson().fromJson(new String(fetch(new URL(updateUrl()), null, null), StandardCharsets.UTF_8), UpdateInfo.class);
            } catch (Exception e) {
                Log.e(TAG, "update check failed", e);
            }
            final UpdateInfo result = info;
            MAIN.post(() -> {
                if (result != null) callback.onSuccess(result);
                else callback.onError();
            });
        }, "update-check").start();
    }

    /**
     * Downloads the served package to the app's download folder as storeApk, showing the progress in
     * a notification titled infoName, then opens it with the installer.
     */
    public static void downloadApk(Context context, UpdateInfo updateInfo, String infoName, String storeApk) {
        Context app = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, infoName, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(infoName)
                .setOngoing(true);
        new Thread(() -> {
            try {
                File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = app.getFilesDir();
                File apk = new File(dir, storeApk);
                fetch(new URL(new URL(updateUrl()), updateInfo.ApkUrl), apk, percent ->
                        manager.notify(NOTIFICATION_ID, notification.setProgress(100, percent, false).build()));
                MAIN.post(() -> {
                    manager.cancel(NOTIFICATION_ID);
                    install(app, apk);
                });
            } catch (IOException e) {
                Log.e(TAG, "download failed", e);
                MAIN.post(() -> {
                    manager.cancel(NOTIFICATION_ID);
                    Toast.makeText(app, "Download failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }, "update-download").start();
    }

    private static void install(Context app, File apk) {
        Uri uri;
        try {
            // The installer cannot open file: Uris; the app's FileProvider (<package>.fileprovider) shares it.
            uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(apk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.startActivity(intent);
    }

    private interface Progress {
        void onProgress(int percent);
    }

    /** GETs url into file (or into the returned bytes when file is null). */
    private static byte[] fetch(URL url, File file, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = file != null ? new FileOutputStream(file) : bytes) {
                byte[] buf = new byte[8192];
                long done = 0;
                int percent = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null && length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        progress.onProgress(percent);
                    }
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
