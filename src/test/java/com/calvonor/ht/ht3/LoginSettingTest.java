/*
 * Drives LOGIN and Setting against the test server's employee data. It covers name searches that
 * fill the number directly or through a pick list, password checks, a network failure, and what a
 * successful save writes to the DATA preferences and GlobalVariable. The four constants are the
 * dialog messages the screens show, compared by their text.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in and user settings against the server stand-in. */
public class LoginSettingTest extends StandInTest {

    static final String WRONG_PASS = "輸入錯誤!使用者與密碼錯誤!!!";
    static final String NOT_FOUND = "輸入錯誤!找不到相關資料!!!";
    static final String NETWORK = "網路不通!或是輸入錯誤!找不到相關資料!!!";
    static final String SAVED = "資料已存入,作業成功!!!";

    /**
     * Fires the keyboard's Done action on a field. On LOGIN's password field this signs in, and on
     * Setting's number field it looks the name up, as the tests below show.
     */
    static void done(Activity activity, int id) {
        ((TextView) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Follows the launcher's HT button through sign-in and on to HT, which opens only after
     * LOGIN's result is handed back.
     */
    @Test
    public void signInFromLauncherOpensCountScreen() {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonHT_MAIN);
        Intent request = started(main, LOGIN.class);
        LOGIN login = launch(LOGIN.class, request);

        type(login, R.id.editTextEMP_NO_LOGIN, "王");
        // A name matching more than one employee gives a pick list, and item 1 is employee 002.
        AlertDialog pick = dialogAfter(click(login, R.id.buttonEMP_NO_LOGIN));
        shadowOf(pick).clickOnItem(1);
        assertEquals("002", text(login, R.id.editTextEMP_NO_LOGIN));
        assertEquals("王大同", text(login, R.id.textView_NAME_LOGIN));

        // A single match fills the number and name without a list, after the worker's answer is
        // posted.
        type(login, R.id.editTextEMP_NO_LOGIN, "小明");
        click(login, R.id.buttonEMP_NO_LOGIN);
        waitFor(() -> text(login, R.id.textView_NAME_LOGIN).equals("王小明"));
        assertEquals("001", text(login, R.id.editTextEMP_NO_LOGIN));

        type(login, R.id.editText_PASS_LOGIN, "1234");
        click(login, R.id.buttonEnter_LOGIN);
        waitFor(login::isFinishing);
        // A successful sign-in finishes with RESULT_OK and the user id, name and password as
        // extras, and also keeps the password in GlobalVariable.
        Intent result = shadowOf(login).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("001", result.getStringExtra("USER_ID"));
        assertEquals("王小明", result.getStringExtra("USER_NAME"));
        assertEquals("1234", result.getStringExtra("PASS_WORD"));
        GlobalVariable GV = (GlobalVariable) login.getApplicationContext();
        assertEquals("1234", GV.getPASS_WORD());

        giveResult(main, request, login);
        HT ht = launch(HT.class, started(main, HT.class));
        // HT labels its screen with the signed-in user's number and name.
        assertEquals("盤點人: 001 . 王小明", text(ht, R.id.textViewEMP_NA_HT));
    }

    /**
     * A wrong password, an unknown user and an unreachable server each show their own dialog; the
     * unknown user leaves LOGIN open.
     */
    @Test
    public void signInErrorsShowTheirDialogs() throws Exception {
        Intent request = new Intent().putExtra("Init", "HT");
        LOGIN login = launch(LOGIN.class, request);
        type(login, R.id.editTextEMP_NO_LOGIN, "001");
        type(login, R.id.editText_PASS_LOGIN, "9999");
        assertEquals(WRONG_PASS, message(dialogAfter(click(login, R.id.buttonEnter_LOGIN))));

        type(login, R.id.editTextEMP_NO_LOGIN, "999");
        // done returns no dialog, so the latest dialog is captured before it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        done(login, R.id.editText_PASS_LOGIN);
        assertEquals(NOT_FOUND, message(dialogAfter(before)));
        assertTrue(!login.isFinishing());

        ((GlobalVariable) login.getApplicationContext()).setIp_Address("127.0.0.1:" + closedPort());
        LOGIN offline = launch(LOGIN.class, request);
        assertEquals(NETWORK, message(dialogAfter(click(offline, R.id.buttonEnter_LOGIN))));
    }

    /**
     * Setting gets the saved user from the preferences through the launcher, looks up a new user,
     * and saves that user with a password.
     */
    @Test
    public void settingLooksUpChecksAndSavesTheUser() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit()
                .putString("USER_ID", "001").putString("USER_NA", "王小明").commit();
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonSetting_MAIN);
        Setting setting = launch(Setting.class, started(main, Setting.class));
        assertTrue(!setting.findViewById(R.id.buttonWebsocket).isEnabled());
        GlobalVariable GV = (GlobalVariable) setting.getApplicationContext();
        assertEquals("001", GV.getUSER_ID());
        assertEquals("王小明", GV.getUSER_NAME());

        type(setting, R.id.editTextEMP_NO_SET, "李");
        done(setting, R.id.editTextEMP_NO_SET);
        // Done on the number field looks the name up, and here the search fills 103 without a pick
        // list.
        waitFor(() -> text(setting, R.id.textView_NAME_SET).equals("李美玲"));
        assertEquals("103", text(setting, R.id.editTextEMP_NO_SET));

        type(setting, R.id.editText_PASS_SET, "abcd");
        // Counting shown dialogs checks that the save shows exactly one; waitFor(() -> true) idles
        // the main looper once more, so a second dialog would already have appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(SAVED, message(dialogAfter(click(setting, R.id.buttonEnter_SET))));
        waitFor(() -> true);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        SharedPreferences prefs = setting.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Besides the user, the save writes USE_HQ as 1 and stores the password.
        assertEquals("1", prefs.getString("USE_HQ", ""));
        assertEquals("103", prefs.getString("USER_ID", ""));
        assertEquals("李美玲", prefs.getString("USER_NA", ""));
        assertEquals("abcd", prefs.getString("PASS_WORD", ""));
        assertEquals("103", GV.getUSER_ID());
        assertEquals("李美玲", GV.getUSER_NAME());

        // Home after a save shows no warning and closes Setting.
        shown = ShadowDialog.getShownDialogs().size();
        click(setting, R.id.buttonHome_SET);
        waitFor(setting::isFinishing);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Password 1234 is refused for 002 although it signs 001 in, so the check is made per user and
     * nothing is saved. Home with an unsaved change shows the warning but still finishes.
     */
    @Test
    public void settingRefusesWrongPasswordAndWarnsOnUnsavedChange() {
        Setting setting = launch(Setting.class, new Intent());
        type(setting, R.id.editTextEMP_NO_SET, "002");
        type(setting, R.id.editText_PASS_SET, "1234");
        assertEquals("提醒:更改使用者ID,密碼錯誤!<作業失敗>", message(dialogAfter(click(setting, R.id.buttonEnter_SET))));
        assertEquals("", setting.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("USER_ID", ""));

        click(setting, R.id.buttonCLR_SET);
        assertEquals("", text(setting, R.id.editText_PASS_SET));
        type(setting, R.id.editTextEMP_NO_SET, "001");
        assertEquals("提醒:更改使用者ID,密碼錯誤!<作業失敗>", message(dialogAfter(click(setting, R.id.buttonHome_SET))));
        assertTrue(setting.isFinishing());
    }
}
