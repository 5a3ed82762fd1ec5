/*
 * Checks the update download service and the share popup. The download test runs DownloadService,
 * waits until it stops itself, then checks the APK saved in the cache directory and the installer
 * intent. It then repeats the run with a null intent, as after a restart. The share test opens the
 * popup over a screen header, taps its rows and reads the toast each tap leaves.
 */
package com.brinoren.linkcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.PopupWindow;

import com.brinoren.linkcn.Activity.MyAppsActivity;
import com.brinoren.linkcn.Utils.MyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;

public class UpdateShareTest extends JobTestBase {

    @Test
    public void downloadsTheUpdateAndOpensTheInstaller() {
        app.startService(new Intent(app, DownloadService.class));
        DownloadService service = (DownloadService) Host.runNextService(app);
        // The service stops itself only once the download and the installer launch are done, so
        // the test waits for that before checking either.
        assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
        File apk = new File(app.getCacheDir(), "ty_android.apk");
        assertTrue(apk.length() > 0);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // restarted by the system after its process died, the service is handed no intent
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        // A null intent with start id 2 must still lead to a download and a new launch of the
        // installer.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(waitFor(() -> shadowOf(restarted).isStoppedBySelf(), 10000));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void missingFileDownloadsAsNull() {
        // A file the update host does not have is returned as null, not as an empty download.
        assertNull(Util.getHttpFile("https://" + Config.SERVER_HOST + "/ty/missing.apk"));
    }

    /**
     * Opens the share popup anchored to the header title and returns it, asserting that it is
     * showing.
     */
    private PopupWindow share(Activity activity) {
        MyUtil.showSharePopUp(activity, activity.findViewById(R.id.common_header_title));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void shareRowsCloseThePopupAndAnswer() {
        Activity activity = Robolectric.buildActivity(MyAppsActivity.class).setup().get();
        PopupWindow popup = share(activity);
        popup.getContentView().findViewById(R.id.share_weChat_friends).performClick();
        // Any tap on a share row closes the popup; with the target app absent, the share fails
        // with a toast.
        assertFalse(popup.isShowing());
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        share(activity).getContentView().findViewById(R.id.share_qq_friends).performClick();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        PackageInfo weChat = new PackageInfo();
        // Installing a package with this name on the shadow package manager makes the target app
        // present.
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        share(activity).getContentView().findViewById(R.id.share_weChat_friends).performClick();
        // With that package present, the share goes ahead and no failure toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
