/*
 * Starts the app through the package manager's launch intent, so the class named in the manifest
 * is what runs. It then checks that MainActivity copies the saved preferences into GlobalVariable
 * and that each button starts its screen.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher, started as the host starts it from the manifest's MAIN/LAUNCHER entry. */
public class MainActivityTest extends StandInTest {

    @Test
    public void launcherCopiesSettingsAndOpensEveryScreen() throws Exception {
        ((GlobalVariable) RuntimeEnvironment.getApplication()).setIp_Address(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("HQIP_Address", "127.0.0.1:1").putString("USER_ID", "001").putString("USER_NA", "王小明").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvonor.ht.ht3");
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        GlobalVariable GV = (GlobalVariable) main.getApplicationContext();
        assertEquals(address, GV.getIp_Address());
        assertEquals("127.0.0.1:1", GV.getHQIp_Address());
        assertEquals("001", GV.getUSER_ID());
        assertEquals("王小明", GV.getUSER_NAME());

        click(main, R.id.buttonFG_MAIN);
        assertEquals("Main", started(main, FG.class).getStringExtra("Init"));
        // The two arrays pair by index, and started consumes each intent, so every click is
        // checked against its own screen.
        int[] ids = {R.id.buttonINV_MAIN, R.id.buttonACT_MAIN, R.id.buttonDownLoad_MAIN, R.id.buttonIPSet_MAIN, R.id.buttonSetting_MAIN};
        Class<?>[] screens = {INV.class, ACT.class, DownLoad.class, IPSet.class, Setting.class};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            started(main, screens[i]);
        }

        click(main, R.id.buttonHT_MAIN);
        Intent login = started(main, LOGIN.class);
        assertEquals("HT", login.getStringExtra("Init"));
        // A cancelled sign-in starts nothing, while an OK result, even one with no extras, opens
        // HT.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
        started(main, HT.class);
    }
}
