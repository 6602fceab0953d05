/*
 * Drives the sales-document screens end to end under Robolectric against the test server set up in
 * StandInTest. INV collects a date, customer code, employee and switch and hands them to QRY_INV.
 * The chosen document number goes back through INV to INV2, whose line rows open INV3 for editing.
 * Results pass between screens only when a test hands them over with giveResult or receiveResult,
 * and changes on the server are checked by querying it directly with ask. Dialogs are found by
 * waiting for one newer than the dialog that was latest before the click or tap.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sales documents, INV -> QRY_INV -> INV2 -> INV3. */
public class INVTest extends StandInTest {

    @Test
    public void salesDocumentLineIsChangedAndAnotherDeleted() {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonINV_MAIN);
        INV inv = launch(INV.class, started(main, INV.class));
        click(inv, R.id.buttonINV_Date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 11 is the twelfth month; the field shows it
        // as 12, with no zero padding of month or day.
        date.updateDate(2026, 11, 1);
        press(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2026/12/1", text(inv, R.id.editPUR_DATE_INV));

        type(inv, R.id.editFACT_CODE_INV, "藥局");
        // The customer search answers here with a pick-list dialog, and choosing item 0 puts that
        // customer's code in the field.
        shadowOf(dialogAfter(click(inv, R.id.button_INV_INPUT))).clickOnItem(0);
        assertEquals("C0000001", text(inv, R.id.editFACT_CODE_INV));
        type(inv, R.id.editEMP_NO_INV, "小明");
        // Unlike the customer search, this employee search fills the number without a pick list,
        // but only once the worker thread's answer reaches the main looper, hence the wait.
        click(inv, R.id.buttonEMP_NO_INV);
        waitFor(() -> text(inv, R.id.editEMP_NO_INV).equals("001"));
        ((RadioButton) inv.findViewById(R.id.radioButtonSWT2)).setChecked(true);
        click(inv, R.id.buttonEnter_INV);
        // Enter rewrites the slash date in the field as yyyyMMdd digits and sends the second radio
        // button as SWT "0".
        Intent query = started(inv, QRY_INV.class);
        assertEquals("32", query.getStringExtra("I_FLAT"));
        assertEquals("20261201", query.getStringExtra("PUR_DATE1"));
        assertEquals("0", query.getStringExtra("SWT"));

        QRY_INV qry = launch(QRY_INV.class, query);
        ListView docs = (ListView) qry.findViewById(R.id.ListViewQRY);
        // QRY_INV loads on a worker thread, so its adapter stays null until the answer is posted
        // back.
        waitFor(() -> docs.getAdapter() != null);
        assertEquals(1, docs.getAdapter().getCount());
        assertEquals("S2026120101 日期:20261201", row(docs, 0, R.id.textqry_t1));
        // Tapping the row finishes QRY_INV with that document; handing the result to INV makes INV
        // start INV2 for the same document and I_FLAT.
        tap(docs, 0);
        giveResult(inv, query, qry);
        Intent lines = started(inv, INV2.class);
        assertEquals("S2026120101", lines.getStringExtra("TRN_NO"));
        assertEquals("32", lines.getStringExtra("I_FLAT"));

        INV2 inv2 = launch(INV2.class, lines);
        ListView list = (ListView) inv2.findViewById(R.id.ListViewD_INV2);
        waitFor(() -> list.getAdapter() != null);
        // Each row joins sequence and name with price, quantity and subtotal, here 150 × 2 = 300;
        // the item number sits in a second text view.
        assertEquals("1 維他命C錠 ,售價:150 ,數量:2 ,小計:300", row(list, 0, R.id.textqry_t1));
        assertEquals("商編:A001", row(list, 0, R.id.textqry_t2));
        // Tapping a row asks what to do: the positive button opens INV3 to change the line, and
        // the negative one starts the delete.
        AlertDialog choose = dialogAfter(tap(list, 0));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        Intent change = started(inv2, INV3.class);
        INV3 inv3 = launch(INV3.class, change);
        assertEquals("1", text(inv3, R.id.textViewSEQ_INV3));
        assertEquals("2", text(inv3, R.id.editQTY_INV3));
        // INV3 parses the price as a number, so 150 comes back as 150.0, while the quantity is
        // shown as sent.
        assertEquals("150.0", text(inv3, R.id.editTextPRICE_INV3));
        type(inv3, R.id.editQTY_INV3, "3");
        type(inv3, R.id.editTextPRICE_INV3, "12.5");
        type(inv3, R.id.editTextSPEC_INV3, "大瓶");
        click(inv3, R.id.buttonEnter_INV3);
        // The total is worked out on Enter: 3 × 12.5 = 37.5.
        assertEquals("37.5", text(inv3, R.id.editTOTAL_INV3));
        // Once INV3 finishes, its result updates INV2's row in place, and the server already holds
        // the new price, quantity, total and spec.
        giveResult(inv2, change, inv3);
        assertEquals("1 維他命C錠 ,售價:12.5 ,數量:3 ,小計:37.5", row(list, 0, R.id.textqry_t1));
        assertTrue(ask("QURX_Handle.php?TYPE=32&TRN_NO=S2026120101").contains(
                "\"SEQ\":\"1\",\"ITEM_NO\":\"A001\",\"NAME\":\"維他命C錠\",\"P_PRICE\":\"12.5\",\"QUANTITY\":\"3\",\"TOTAL\":\"37.5\",\"SPEC\":\"大瓶\""));

        choose = dialogAfter(tap(list, 1));
        press(choose, DialogInterface.BUTTON_NEGATIVE);
        // A delete needs two confirmations, and the second dialog appears only after the first
        // dialog's negative button.
        AlertDialog again = dialogAfter(choose);
        assertEquals("再問一次,是否[刪除]?", message(again));
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("刪除作業成功!!!", message(dialogAfter(again)));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("商編:A001", row(list, 0, R.id.textqry_t2));
        String left = ask("QURX_Handle.php?TYPE=32&TRN_NO=S2026120101");
        assertTrue(left.contains("\"SEQ\":\"1\""));
        assertFalse(left.contains("\"SEQ\":\"2\""));
        assertTrue(ask("QURX_Handle.php?TYPE=32&TRN_NO=S2026120102").contains("\"SEQ\":\"1\""));
    }

    /**
     * Covers a customer search that fills directly, the employee pick list, the fallback to today
     * for an unreadable date, and what the clear button resets.
     */
    @Test
    public void badDateFallsBackToTodayAndEmployeeIsPicked() {
        INV inv = launch(INV.class, new Intent());
        type(inv, R.id.editEMP_NO_INV, "王");
        // This name yields a pick list, and item 1 is employee 002.
        shadowOf(dialogAfter(click(inv, R.id.buttonEMP_NO_INV))).clickOnItem(1);
        assertEquals("002", text(inv, R.id.editEMP_NO_INV));
        type(inv, R.id.editFACT_CODE_INV, "高雄");
        click(inv, R.id.button_INV_INPUT);
        // Here the customer search fills the code without a list, again only after the worker's
        // answer is posted.
        waitFor(() -> text(inv, R.id.editFACT_CODE_INV).equals("C0000003"));

        // Today is formatted the way INV sends dates, so the fallback for "abc" can be compared
        // directly.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        type(inv, R.id.editPUR_DATE_INV, "abc");
        click(inv, R.id.buttonEnter_INV);
        assertEquals(today, started(inv, QRY_INV.class).getStringExtra("PUR_DATE1"));
        // After the clear the employee field is empty, and the next Enter still sends today's date
        // but sends SWT as an empty string.
        click(inv, R.id.buttonCLR_INV);
        assertEquals("", text(inv, R.id.editEMP_NO_INV));
        click(inv, R.id.buttonEnter_INV);
        Intent query = started(inv, QRY_INV.class);
        assertEquals(today, query.getStringExtra("PUR_DATE1"));
        assertEquals("", query.getStringExtra("SWT"));
    }

    /**
     * Covers a query that finds nothing, the home buttons, and an INV2 result that arrives after
     * INV2's static rows are gone.
     */
    @Test
    public void queryWithNothingFoundAndHome() {
        // These are the extras INV would send, built by hand; the server has no document for this
        // date.
        Intent query = new Intent().putExtra("Init", "INV").putExtra("I_FLAT", "32").putExtra("PUR_DATE1", "20200101")
                .putExtra("FACT_CODE", "").putExtra("EMP_NO", "").putExtra("SWT", "").putExtra("TRN_NO", "");
        // The not-found dialog appears while QRY_INV starts up, so the latest dialog has to be
        // captured before the launch.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        QRY_INV qry = launch(QRY_INV.class, query);
        assertEquals("輸入錯誤!找不到相關資料!!!", message(dialogAfter(before)));
        click(qry, R.id.buttonHome_QRY);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qry).getResultCode());

        INV2 inv2 = launch(INV2.class, new Intent().putExtra("TRN_NO", "S2026120501").putExtra("I_FLAT", "32"));
        ListView list = (ListView) inv2.findViewById(R.id.ListViewD_INV2);
        waitFor(() -> list.getAdapter() != null);
        INV2._JsonArray = null;   // the rows of the first load, lost when the process is recreated
        // The test passes only if INV2 accepts this change result without its earlier rows and
        // does not throw.
        inv2.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("jsonString", "{\"SEQ\":\"1\"}"));
        click(inv2, R.id.buttonHome_INV2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inv2).getResultCode());
    }

    /**
     * Exercises INV3 by itself: picking an item through FG, refusing an empty quantity and an
     * unknown item number, saving a valid change, then clearing and leaving.
     */
    @Test
    public void lineEditorTakesFgPickRefusesUnknownItemClearsAndGoesHome() throws Exception {
        String line = "{\"TRN_NO\":\"S2026120501\",\"SEQ\":\"1\",\"ITEM_NO\":\"A002\",\"NAME\":\"維他命B群\","
                + "\"P_PRICE\":\"220\",\"QUANTITY\":\"1\",\"TOTAL\":\"220\",\"SPEC\":\"\"}";
        INV3 inv3 = launch(INV3.class, new Intent().putExtra("jsonString", line));
        click(inv3, R.id.buttonITEM_NO_INV3);
        Intent pick = started(inv3, FG.class);
        assertEquals("INV3", pick.getStringExtra("Init"));
        FG fg = launch(FG.class, pick);
        // Leaving FG by its home button returns no choice, so INV3 keeps the item, quantity and
        // price it was launched with.
        click(fg, R.id.buttonHome_FG);
        giveResult(inv3, pick, fg);
        assertEquals("A002", text(inv3, R.id.editITEM_NO_INV3));
        assertEquals("1", text(inv3, R.id.editQTY_INV3));
        assertEquals("220.0", text(inv3, R.id.editTextPRICE_INV3));
        // Here a choice is delivered straight to INV3: the name view shows the whole label FG
        // sends, the price takes the sent 12.5, and the quantity stays 1.
        shadowOf(inv3).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("ITEM_NO", "B001").putExtra("NAME", "B001 ,品名:感冒糖漿 ,售價:12.5 ,存量:5 ,(瓶)").putExtra("PRICE", "12.5"));
        assertEquals("B001", text(inv3, R.id.editITEM_NO_INV3));
        assertEquals("B001 ,品名:感冒糖漿 ,售價:12.5 ,存量:5 ,(瓶)", text(inv3, R.id.textViewName_INV3));
        assertEquals("1", text(inv3, R.id.editQTY_INV3));
        assertEquals("12.5", text(inv3, R.id.editTextPRICE_INV3));
        assertEquals("13.0", text(inv3, R.id.editTOTAL_INV3));

        // An empty quantity stops Enter before INV3 finishes.
        type(inv3, R.id.editQTY_INV3, "");
        click(inv3, R.id.buttonEnter_INV3);
        assertFalse(inv3.isFinishing());
        type(inv3, R.id.editQTY_INV3, "1");
        type(inv3, R.id.editITEM_NO_INV3, "X999");
        // An item number the server does not know gives the not-found dialog, and the stored line
        // keeps A002, so nothing was written.
        assertEquals("輸入條碼錯誤!找不到相關資料!!!", message(dialogAfter(click(inv3, R.id.buttonEnter_INV3))));
        assertFalse(inv3.isFinishing());
        assertTrue(ask("QURX_Handle.php?TYPE=32&TRN_NO=S2026120501").contains("\"ITEM_NO\":\"A002\""));
        type(inv3, R.id.editITEM_NO_INV3, "B001");
        click(inv3, R.id.buttonEnter_INV3);
        waitFor(inv3::isFinishing);
        // The result carries the whole line as JSON; NAME there is the plain product name, not the
        // long label shown on screen.
        JSONObject changed = new JSONObject(shadowOf(inv3).getResultIntent().getStringExtra("jsonString"));
        assertEquals("B001", changed.getString("ITEM_NO"));
        assertEquals("感冒糖漿", changed.getString("NAME"));

        // Robolectric does not destroy INV3 after finish, so its clear and home buttons still run;
        // clear resets the total to 0.0, and home replaces the earlier RESULT_OK with
        // RESULT_CANCELED.
        click(inv3, R.id.buttonCLR_INV3);
        assertEquals("", text(inv3, R.id.editITEM_NO_INV3));
        assertEquals("0.0", text(inv3, R.id.editTOTAL_INV3));
        click(inv3, R.id.buttonHome_INV3);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inv3).getResultCode());
    }
}
