package com.project.onmotus.standin;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of DownloadManager, which Robolectric leaves out: each enqueued URL is fetched
 * on a background thread, ACTION_DOWNLOAD_COMPLETE is announced on the main looper, and
 * openDownloadedFile opens the fetched file. Runs and tests add it with
 * {@code @Config(shadows = DownloadHost.class)}.
 */
@Implements(DownloadManager.class)
public class DownloadHost extends ShadowDownloadManager {

    final Map<Long, File> fetched = new HashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        String url = shadowOf(request).getUri().toString();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // The URL is fetched with no request headers and saved to a new temp file, unlike
                // DownloadManager, which sends the headers added to the request and saves to the
                // destination the request names.
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                File file = File.createTempFile("download", ".bin");
                try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                main.post(() -> {
                    fetched.put(id, file);
                    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                    RuntimeEnvironment.getApplication().sendBroadcast(done);
                });
            } catch (Exception e) {
                // A failed fetch only prints its stack trace and sends no broadcast, unlike
                // DownloadManager, which also announces ACTION_DOWNLOAD_COMPLETE for a download
                // that fails.
                e.printStackTrace();
            }
        }).start();
        return id;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        File file = fetched.get(id);
        if (file == null) throw new FileNotFoundException("download " + id);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static ShadowRequest shadowOf(DownloadManager.Request request) {
        return org.robolectric.Shadows.shadowOf(request);
    }
}
