/*
 * Drives the adjustment flow under Robolectric against a local HTTP server. ACT collects a date
 * range and a confirmation filter, QRY_INV lists the matching documents, and ACT2 shows one
 * document's lines for checking and confirmation. After each write the test queries the server
 * again with ask, so the change is checked in the stored data. Order matters: a result is handed
 * back with giveResult before the next screen is launched from what the caller started, and
 * waitFor holds the test until background work has updated a view.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Adjustment documents, ACT -> QRY_INV -> ACT2. */
public class ACTTest extends StandInTest {

    /**
     * Opens the date dialog behind the button and confirms a day. DatePicker months count from
     * zero, so 11 is the twelfth month.
     */
    static void pickDate(ACT act, int button, int day) {
        click(act, button);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, day);
        press(date, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void adjustmentIsCheckedAndConfirmed() {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonACT_MAIN);
        ACT act = launch(ACT.class, started(main, ACT.class));
        pickDate(act, R.id.buttonINV_Date_ACT, 1);
        pickDate(act, R.id.buttonINV_Date2_ACT, 7);
        // The field shows the picked date as year/month/day without zero padding, while the query
        // below gets the zero-padded yyyyMMdd form.
        assertEquals("2026/12/7", text(act, R.id.editPUR_DATE2_ACT));
        ((RadioButton) act.findViewById(R.id.radioButtonSWT2_ACT)).setChecked(true);
        click(act, R.id.buttonEnter_ACT);
        Intent query = started(act, QRY_INV.class);
        // Adjustments are queried as document type 21, and the second confirmation radio button
        // maps to SWT 0.
        assertEquals("21", query.getStringExtra("I_FLAT"));
        assertEquals("20261201", query.getStringExtra("PUR_DATE1"));
        assertEquals("20261207", query.getStringExtra("PUR_DATE2"));
        assertEquals("0", query.getStringExtra("SWT"));

        QRY_INV qry = launch(QRY_INV.class, query);
        ListView docs = (ListView) qry.findViewById(R.id.ListViewQRY);
        // The list is filled from a worker thread, so the test waits for an adapter before
        // counting rows.
        waitFor(() -> docs.getAdapter() != null);
        assertEquals(2, docs.getAdapter().getCount());
        assertEquals("J2026120201 日期:20261202", row(docs, 0, R.id.textqry_t1));
        tap(docs, 0);
        giveResult(act, query, qry);
        ACT2 act2 = launch(ACT2.class, started(act, ACT2.class));
        ListView list = (ListView) act2.findViewById(R.id.ListViewD_ACT2);
        waitFor(() -> list.getAdapter() != null);
        // Each line reads number, name, quantity, checked amount and difference, where the
        // difference is checked minus quantity: 0 - 4 = -4.
        assertEquals("2 酒精 ,數量:4 ,驗量:0 ,差異:-4", row(list, 1, R.id.textqry_t1));

        // A line tap opens a choice dialog, and its positive button leads to a quantity prompt.
        AlertDialog choose = dialogAfter(tap(list, 1));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        AlertDialog qty = dialogAfter(choose);
        ((EditText) shadowOf(qty).getView()).setText("");
        press(qty, DialogInterface.BUTTON_POSITIVE);
        // An empty quantity is refused with the not-found message, and the test then retries the
        // same line.
        assertEquals("輸入錯誤!找不到相關資料!!!", message(dialogAfter(qty)));
        choose = dialogAfter(tap(list, 1));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        qty = dialogAfter(choose);
        ((EditText) shadowOf(qty).getView()).setText("3");
        press(qty, DialogInterface.BUTTON_POSITIVE);
        // Entering 3 gives 3.0 checked and a difference of 3 - 4 = -1.0 once the write returns.
        // The server keeps the difference in AVG_COST.
        waitFor(() -> row(list, 1, R.id.textqry_t1).equals("2 酒精 ,數量:4 ,驗量:3.0 ,差異:-1.0"));
        assertTrue(ask("QURX_Handle.php?TYPE=21&TRN_NO=J2026120201").contains("\"QUANTITY1\":\"3.0\",\"AVG_COST\":\"-1.0\""));

        // Check-all sets every line's checked amount to its quantity, so each difference becomes
        // 0.
        click(act2, R.id.buttonALL_ACT2);
        waitFor(() -> row(list, 0, R.id.textqry_t1).equals("1 維他命C錠 ,數量:6 ,驗量:6 ,差異:0"));
        assertEquals("2 酒精 ,數量:4 ,驗量:4 ,差異:0", row(list, 1, R.id.textqry_t1));
        assertTrue(ask("QURX_Handle.php?TYPE=21&TRN_NO=J2026120201").contains("\"QUANTITY1\":\"4\",\"AVG_COST\":\"0\""));

        // The confirm button's success dialog is worded as a deletion, and afterwards the document
        // is listed under SWT=1.
        assertEquals("刪除作業成功!!!", message(dialogAfter(click(act2, R.id.buttonEnter_ACT2))));
        assertTrue(ask("QURX_Handle.php?TYPE=21&PUR_DATE1=20261202&PUR_DATE2=20261202&SWT=1&TRN_NO=").contains("J2026120201"));
    }

    @Test
    public void lineConfirmAskedTwiceUnreachableAndHome() throws Exception {
        // ACT2 can be started directly with TRN_NO and I_FLAT, the same extras QRY_INV returns.
        ACT2 act2 = launch(ACT2.class, new Intent().putExtra("TRN_NO", "J2026120601").putExtra("I_FLAT", "21"));
        ListView list = (ListView) act2.findViewById(R.id.ListViewD_ACT2);
        waitFor(() -> list.getAdapter() != null);
        AlertDialog choose = dialogAfter(tap(list, 0));
        // Declining the first choice asks once more, and confirming the second question checks the
        // line in full: 3 checked of 3, difference 0.0.
        press(choose, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog again = dialogAfter(choose);
        assertEquals("再問一次,是否[全驗]?", message(again));
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, 0, R.id.textqry_t1).equals("1 感冒糖漿 ,數量:3 ,驗量:3.0 ,差異:0.0"));
        assertTrue(ask("QURX_Handle.php?TYPE=21&TRN_NO=J2026120601").contains("\"QUANTITY1\":\"3.0\",\"AVG_COST\":\"0.0\""));
        // Checking one line alone leaves the document under SWT=0.
        assertTrue(ask("QURX_Handle.php?TYPE=21&PUR_DATE1=20261206&PUR_DATE2=20261206&SWT=0&TRN_NO=").contains("J2026120601"));
        click(act2, R.id.buttonHome_ACT2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act2).getResultCode());

        ((GlobalVariable) act2.getApplicationContext()).setIp_Address("127.0.0.1:" + closedPort());
        launch(ACT2.class, new Intent().putExtra("TRN_NO", "J2026120601").putExtra("I_FLAT", "21"));
        assertEquals("網路不通!或是輸入錯誤!找不到相關資料!!!", message(dialogAfter(again)));
    }

    @Test
    public void badDatesFallBackToTodayAndClearEmptiesThem() {
        ACT act = launch(ACT.class, new Intent());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A date already in slash form is accepted, while text that does not parse falls back to
        // today's date.
        type(act, R.id.editPUR_DATE1_ACT, "2026/12/01");
        type(act, R.id.editPUR_DATE2_ACT, "bad");
        click(act, R.id.buttonEnter_ACT);
        Intent query = started(act, QRY_INV.class);
        assertEquals("20261201", query.getStringExtra("PUR_DATE1"));
        assertEquals(today, query.getStringExtra("PUR_DATE2"));
        // With no confirmation radio button chosen, SWT goes out empty.
        assertEquals("", query.getStringExtra("SWT"));
        click(act, R.id.buttonCLR_ACT);
        assertEquals("", text(act, R.id.editPUR_DATE1_ACT));
        type(act, R.id.editPUR_DATE2_ACT, "2026/12/07");
        click(act, R.id.buttonEnter_ACT);
        query = started(act, QRY_INV.class);
        // After Clear, the emptied start date also falls back to today.
        assertEquals(today, query.getStringExtra("PUR_DATE1"));
        assertEquals("20261207", query.getStringExtra("PUR_DATE2"));
    }
}
