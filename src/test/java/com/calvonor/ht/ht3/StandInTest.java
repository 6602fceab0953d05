package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calvonor.ht.http.HttpHelper;

import server.StoreServer;

/** Each test gets a fresh server stand-in on a free port, saved and set as the store address. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    StoreServer server;
    String address;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the data folder path is relative to the
        // working directory.
        server = new StoreServer(0, Paths.get("stubs/server/data"));
        address = "127.0.0.1:" + server.port();
        // Written to both preferences and GlobalVariable, the two places the app keeps the
        // address.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("IP_Address", address).commit();
        ((GlobalVariable) RuntimeEnvironment.getApplication()).setIp_Address(address);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** Runs the main looper until the worker threads' results make the condition true. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Results posted from worker threads run only when the paused main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // Sleeps between checks to let worker threads get on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the server stand-in now answers to a store request, such as "HT1X_Handle.php?BARCODE=A001". */
    String ask(String request) {
        // Uses the app's own HttpHelper, so a failure reads "Not thing!" as the app sees it.
        return new HttpHelper().Connction("http://" + address + "/SJHT/app/" + request);
    }

    /** A loopback port where nothing listens. */
    static int closedPort() throws IOException {
        // The socket closes on return, leaving a port that was free a moment ago.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another and returns that intent, checking its class. */
    static Intent started(Activity from, Class<?> type) {
        // Peeks so waiting leaves the intent queued; the get then removes it so the next call sees
        // the next start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the finished child's result back to the parent that started it with this intent. */
    static void giveResult(Activity parent, Intent request, Activity child) {
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Waits for a dialog newer than the given one. */
    static AlertDialog dialogAfter(AlertDialog before) {
        // Compared by identity; with no earlier dialog, any dialog counts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; its listener runs through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static AlertDialog click(Activity activity, int id) {
        // Returns the dialog shown before the click, for dialogAfter.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(id).performClick();
        return before;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String row(ListView list, int position, int textId) {
        // Builds a fresh row view, so it reads the adapter's data without the list being laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    static AlertDialog tap(ListView list, int position) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).performItemClick(position);
        return before;
    }
}
