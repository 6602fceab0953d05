/*
 * Covers stock counting. HT takes a barcode, item code, health code or trade code and opens HT2
 * for one item, or FG2 when several match. HT2 shows the item, takes a counted quantity and writes
 * it. The item helper reads records straight from the server, so each write is checked in the
 * stored record, and some tests restart the server for fresh data. The paths covered are sign-in
 * from the launcher, first counts, merging with an earlier count, blank and refused input,
 * storage-place edits and server outages.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.StoreServer;

/** Stock count entry (HT) and the count of one item (HT2). */
public class HTTest extends StandInTest {

    /**
     * The prompt HT shows once it is ready for the next scan, and returning from HT2 resets to it.
     */
    static final String READY = "訊息區:請輸入國際條碼 或 商品編號";

    /** The launcher's stock-count button, a sign-in, and the count screen it opens. */
    HT signedInHT() {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonHT_MAIN);
        Intent request = started(main, LOGIN.class);
        LOGIN login = launch(LOGIN.class, request);
        type(login, R.id.editTextEMP_NO_LOGIN, "001");
        type(login, R.id.editText_PASS_LOGIN, "1234");
        click(login, R.id.buttonEnter_LOGIN);
        // LOGIN's RESULT_OK must reach the launcher before HT is launched from what the launcher
        // started.
        giveResult(main, request, login);
        return launch(HT.class, started(main, HT.class));
    }

    /**
     * Reads one item record from the server by barcode or item code and takes the first match.
     */
    JSONObject item(String code) throws Exception {
        return new JSONArray(ask("HT1X_Handle.php?BARCODE=" + code)).getJSONObject(0);
    }

    HT2 countScreen(String code) throws Exception {
        // Opens HT2 the way HT does, with a one-element JSON array of the item in jsonString.
        return launch(HT2.class, new Intent().putExtra("jsonString", new JSONArray().put(item(code)).toString()));
    }

    @Test
    public void scannedItemIsCountedAndWritten() throws Exception {
        HT ht = signedInHT();
        type(ht, R.id.editBarCode, "4710000000017");
        click(ht, R.id.buttonEnter_HT);
        Intent request = started(ht, HT2.class);
        HT2 ht2 = launch(HT2.class, request);
        assertEquals("商編: A001", text(ht2, R.id.textITEM_NO1));
        assertEquals("條碼: 4710000000017", text(ht2, R.id.textBARCODE1));
        assertEquals("儲位: A-01", text(ht2, R.id.textLOCAL2));
        assertEquals("貨號: VIT", text(ht2, R.id.textTRN_CODE2));
        assertEquals("商品名稱: 維他命C錠", text(ht2, R.id.textNAME2));
        assertEquals("10", text(ht2, R.id.textQTY20));
        // The earlier count is shown padded with spaces, and 0 here means the item was never
        // counted.
        assertEquals("前次盤點:        0", text(ht2, R.id.textQTY22));

        type(ht2, R.id.editQTY02, "7");
        click(ht2, R.id.buttonEnter_HT2);
        // The difference is count minus stock: 7 - 10 = -3.0, shown as a float.
        assertEquals("-3.0", text(ht2, R.id.textQTY23));
        giveResult(ht, request, ht2);
        assertEquals(Activity.RESULT_OK, shadowOf(ht2).getResultCode());
        assertEquals("", text(ht, R.id.editBarCode));
        assertEquals(READY, text(ht, R.id.textMessageHT));
        JSONObject written = item("A001");
        // D03 holds the counted quantity, and STATUS 1 marks the item as counted.
        assertEquals("7", written.getString("D03"));
        assertEquals("1", written.getString("STATUS"));
        // The signed-in employee number stays in GlobalVariable after LOGIN.
        assertEquals("001", ((GlobalVariable) ht2.getApplicationContext()).getUSER_ID());
    }

    @Test
    public void drugIdSeveralHitsUnknownCodeAndFgPick() {
        HT ht = signedInHT();
        type(ht, R.id.editBarCode, "AC12345100");
        ((CheckBox) ht.findViewById(R.id.checkBoxＤrugID)).setChecked(true);
        click(ht, R.id.buttonEnter_HT);
        HT2 drug = launch(HT2.class, started(ht, HT2.class));
        assertEquals("健保碼: AC12345100", text(drug, R.id.textBARCODE1));

        click(ht, R.id.buttonCLR_HT);
        assertEquals(false, ((CheckBox) ht.findViewById(R.id.checkBoxＤrugID)).isChecked());
        assertEquals("", text(ht, R.id.editBarCode));
        type(ht, R.id.editBarCode, "VIT");
        ((EditText) ht.findViewById(R.id.editBarCode)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Intent pickRequest = started(ht, FG2.class);
        assertEquals("HT", pickRequest.getStringExtra("Init"));
        FG2 pick = launch(FG2.class, pickRequest);
        tap((ListView) pick.findViewById(R.id.ListViewFG2), 1);
        giveResult(ht, pickRequest, pick);
        HT2 picked = launch(HT2.class, started(ht, HT2.class));
        assertEquals("商編: A002", text(picked, R.id.textITEM_NO1));

        type(ht, R.id.editBarCode, "0000");
        AlertDialog notFound = dialogAfter(click(ht, R.id.buttonEnter_HT));
        assertEquals("網路不通!或是輸入錯誤!找不到相關資料!!!", message(notFound));
        // A failed lookup also rewrites HT's message line, not only the dialog.
        assertEquals("訊息區:1.輸入錯誤!找不到相關資料! 2.或是網路不通!", text(ht, R.id.textMessageHT));

        click(ht, R.id.buttonFG);
        Intent fgRequest = started(ht, FG.class);
        assertEquals("HT", fgRequest.getStringExtra("Init"));
        // FG's answer is faked directly with ITEM_NO and NAME, and HT opens HT2 for that item.
        shadowOf(ht).receiveResult(fgRequest, Activity.RESULT_OK, new Intent().putExtra("ITEM_NO", "C002").putExtra("NAME", "C002 ,品名:酒精"));
        HT2 fromFG = launch(HT2.class, started(ht, HT2.class));
        assertEquals("商編: C002", text(fromFG, R.id.textITEM_NO1));
    }

    @Test
    public void countedBeforeAsksThreeWaysWithSalesSinceTheLastCount() throws Exception {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] status = {"5", "6", "2"};
        String[] counted = {"7", "9", "5"};   // 4 before, 5 typed, 2 sold since: 4+5-2, 4+5, 5
        for (int i = 0; i < buttons.length; i++) {
            // Restarts the server so each round starts from C001's original record, since every
            // press writes to it.
            stopServer();
            startServer();
            HT2 ht2 = countScreen("C001");
            type(ht2, R.id.editQTY02, "5");
            AlertDialog ask = dialogAfter(click(ht2, R.id.buttonEnter_HT2));
            assertTrue(message(ask).contains("1.[合併門市盤量]"));
            // The question shows the sales since the last count, 2.0 here, which the first choice
            // subtracts.
            assertTrue(message(ask).contains("上次盤點後交易量:2.0"));
            press(ask, buttons[i]);
            waitFor(ht2::isFinishing);
            JSONObject written = item("C001");
            // status[i] is only the assertion message, and the expected count follows the sums in
            // the comment above.
            assertEquals(status[i], counted[i], written.getString("D03"));
            // D14, the sales since the last count, goes back to 0 after each of the three choices.
            assertEquals("0", written.getString("D14"));
        }
    }

    @Test
    public void countedBeforeWithoutFlagAsksTwoWays() throws Exception {
        HT2 ht2 = countScreen("C002");
        type(ht2, R.id.editQTY02, "2");
        AlertDialog ask = dialogAfter(click(ht2, R.id.buttonEnter_HT2));
        assertTrue(message(ask).startsWith("已經盤點是否:\r\n2.[合併數量]"));
        assertEquals("2.[合併數量]", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Without the flag only the merge choice is offered, and the positive button has empty
        // text.
        assertEquals("", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int port = server.port();
        // Closing the server before the choice makes the write fail. HT2 stays open, so the same
        // entry is retried on a new server at the same port.
        server.close();
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("網路不通!或是輸入錯誤!找不到相關資料!!!", message(dialogAfter(ask)));
        server = new StoreServer(port, Paths.get("stubs/server/data"));
        ask = dialogAfter(click(ht2, R.id.buttonEnter_HT2));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        waitFor(ht2::isFinishing);
        // The merged count is the earlier 3 plus the 2 typed.
        assertEquals("5", item("C002").getString("D03"));
    }

    @Test
    public void blankUndoStorageAndRefusedWrite() throws Exception {
        HT2 ht2 = countScreen("A002");
        type(ht2, R.id.editQTY02, "");
        click(ht2, R.id.buttonEnter_HT2);
        // A blank count is refused with a toast before anything is written, so STATUS stays 0.
        assertEquals("盤點數量:=空白錯誤!!!! ", ShadowToast.getTextOfLatestToast());
        assertEquals("0", item("A002").getString("STATUS"));

        type(ht2, R.id.editQTY02, "3");
        click(ht2, R.id.buttonUNDO_HT2);
        // Undo resets the typed count to 0 and recomputes the difference: 0 - 8 = -8.0.
        assertEquals("0", text(ht2, R.id.editQTY02));
        assertEquals("-8.0", text(ht2, R.id.textQTY23));

        AlertDialog storage = dialogAfter(click(ht2, R.id.buttonStorage_HT2));
        assertEquals("A-02", ((EditText) shadowOf(storage).getView()).getText().toString());
        ((EditText) shadowOf(storage).getView()).setText(" ");
        // A blank storage place is refused and the old one kept, so the later write stores A-02.
        press(storage, DialogInterface.BUTTON_POSITIVE);
        assertEquals("儲位=空白錯誤!!!! ", ShadowToast.getTextOfLatestToast());
        type(ht2, R.id.editQTY02, "8");
        click(ht2, R.id.buttonEnter_HT2);
        waitFor(ht2::isFinishing);
        assertEquals("A-02", item("A002").getString("LOCAL"));

        HT2 moved = countScreen("A001");
        storage = dialogAfter(click(moved, R.id.buttonStorage_HT2));
        ((EditText) shadowOf(storage).getView()).setText("z-09");
        press(storage, DialogInterface.BUTTON_POSITIVE);
        // The storage place is shown and stored in upper case.
        assertEquals("儲位: Z-09", text(moved, R.id.textLOCAL2));
        type(moved, R.id.editQTY02, "8");
        click(moved, R.id.buttonEnter_HT2);
        waitFor(moved::isFinishing);
        assertEquals("Z-09", item("A001").getString("LOCAL"));

        // The server refuses a write for an unknown item code. HT2 stays open, and Home returns no
        // extras.
        JSONObject unknown = item("B001").put("ITEM_NO", "X999");
        HT2 refused = launch(HT2.class, new Intent().putExtra("jsonString", new JSONArray().put(unknown).toString()));
        type(refused, R.id.editQTY02, "1");
        assertEquals("寫入盤點單-作業失敗!!!", message(dialogAfter(click(refused, R.id.buttonEnter_HT2))));
        assertTrue(!refused.isFinishing());
        click(refused, R.id.buttonHome_HT2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertNull(shadowOf(refused).getResultIntent().getExtras());

        HT2 unreadable = launch(HT2.class, new Intent().putExtra("jsonString", new JSONArray().put(item("A002").put("D14", "")).toString()));
        // When the record's D14 is empty, HT2 puts the error text in its message line as soon as
        // it opens.
        assertEquals("訊息區:網路不通!或是輸入錯誤!找不到相關資料", text(unreadable, R.id.textMessageHT2));
    }
}
