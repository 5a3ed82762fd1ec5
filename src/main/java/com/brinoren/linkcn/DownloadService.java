/*
 * Started service that fetches an installer package on a background thread and then opens the
 * system install screen for it. The URL comes from the 'url' intent extra, falling back to the
 * app's own package URL. After a successful fetch the file is made world-readable with chmod 644
 * so the installer activity can read it, and the service stops itself whether or not the fetch
 * succeeded.
 */
package com.brinoren.linkcn;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;

public class DownloadService extends Service {
    public String url;
    /**
     * Timestamp-based name, fixed when the service object is created.
     */
    public String saveFileName =  System.currentTimeMillis()+".apk";
    private DownloadManager dm;
    private long enqueue;
    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, also falls back to the default URL.
        url = intent != null && intent.getStringExtra("url") != null ? intent.getStringExtra("url") : Config.URL_APK;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File got = Util.getHttpFile(url);
                if (got != null) {
                    Util.Log("tag", "savepath:" + got.getAbsolutePath());
                    try {
                        String[] command = { "chmod", "644", got.getPath() };
                        ProcessBuilder builder = new ProcessBuilder(command);
                        builder.start().waitFor();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Required because the activity is started from a service rather than from
                        // an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(got), "application/vnd.android.package-archive");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopSelf();
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startDownload() {
        dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalPublicDir(getFilesDir().getAbsolutePath(), saveFileName);
        enqueue = dm.enqueue(request);
    }

}
