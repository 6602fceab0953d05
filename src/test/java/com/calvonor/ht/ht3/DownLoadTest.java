/*
 * Tests the update screen by sending the app's plain HTTP through a proxy on localhost, set with
 * the standard http.proxyHost and http.proxyPort system properties. This makes the update server's
 * fixed host reach the local test server. The happy path follows the start button's text and
 * enabled state through a DownloadManager request, a completion broadcast and the install intent.
 * The failure path proxies to a closed port, and the After method clears both properties so later
 * tests connect directly.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update download, with the update server's fixed host proxied to the stand-in. */
public class DownLoadTest extends StandInTest {

    void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void newestVersionIsDownloadedAndOffered() {
        proxyTo(server.port());
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonDownLoad_MAIN);
        ActivityController<DownLoad> screen = Robolectric.buildActivity(DownLoad.class, started(main, DownLoad.class)).setup();
        DownLoad dl = screen.get();
        // Start is pressed only after the screen has asked the server which version to fetch and
        // built its request.
        waitFor(() -> dl.request != null);
        click(dl, R.id.btnStratDownload);
        Button start = (Button) dl.findViewById(R.id.btnStratDownload);
        assertEquals("下載中...", start.getText().toString());
        assertFalse(start.isEnabled());

        DownloadManager manager = (DownloadManager) dl.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request queued = shadowOf(manager).getRequest(dl.downloadId);
        // The queued URI ends in the newest version's file name, as chosen from the server's
        // answer.
        assertEquals(Uri.parse("http://www.vendor.example:8080/VENDOR/App/UPDATE_PG/ht3_1_10.apk"), shadowOf(queued).getUri());
        // Pausing and resuming before the broadcast checks that the completion is still handled
        // after a lifecycle change.
        screen.pause().resume();
        shadowOf(queued).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marks the request successful, then sends the system completion broadcast with the same
        // id, as DownloadManager would.
        dl.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, dl.downloadId));
        waitFor(() -> "下載新版".equals(start.getText().toString()));
        assertEquals("程式下載完成!!!", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(dl).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent opens the downloaded package from a file URI with the APK MIME type.
        assertTrue(install.getData().toString().startsWith("file://"));

        click(dl, R.id.buttonHome_DN);
        assertTrue(dl.isFinishing());
    }

    @Test
    public void unreachableUpdateServerShowsDialog() throws Exception {
        proxyTo(closedPort());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        DownLoad dl = launch(DownLoad.class, new Intent());
        assertEquals("網路不通!或是輸入錯誤!找不到相關資料!!!", message(dialogAfter(before)));
        // With no version known, a click leaves the start button enabled.
        click(dl, R.id.btnStratDownload);
        assertTrue(dl.findViewById(R.id.btnStratDownload).isEnabled());
    }
}
