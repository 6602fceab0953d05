/*
 * Tests the item search screen FG and its pick list FG2 against the local server. A search with
 * one hit shows a details dialog, and several hits open FG2, whose choice comes back to FG. What
 * FG does with the choice depends on the Init extra: from the menu it shows details, and from HT
 * or INV3 it finishes with the item, with INV3 also getting the price. An empty search sends
 * nothing, and a code the server does not know shows the network dialog.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Item search (FG) and its pick list (FG2). */
public class FGTest extends StandInTest {

    /**
     * First row of the VIT result: code, name, price, stock and unit, joined by commas.
     */
    static final String VITAMIN_C = "A001 ,品名:維他命C錠 ,售價:150 ,存量:10 ,(瓶)";

    /** Searches by trade code VIT, which two items share, and picks the first of them in FG2. */
    static FG2 pickFirstVitamin(FG fg) {
        type(fg, R.id.editSerach_TRN_CODE2, "VIT");
        click(fg, R.id.buttonEnter_FG);
        Intent request = started(fg, FG2.class);
        FG2 fg2 = launch(FG2.class, request);
        ListView list = (ListView) fg2.findViewById(R.id.ListViewFG2);
        // FG2 rows use the platform's simple list layout, so their text is in android.R.id.text1.
        assertEquals(VITAMIN_C, row(list, 0, android.R.id.text1));
        tap(list, 0);
        giveResult(fg, request, fg2);
        return fg2;
    }

    @Test
    public void searchFromLauncherShowsDetailsOrPickList() {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonFG_MAIN);
        FG fg = launch(FG.class, started(main, FG.class));
        type(fg, R.id.editSerach_NA1, "感冒");
        AlertDialog details = dialogAfter(click(fg, R.id.buttonEnter_FG));
        assertEquals("基本商品資料", String.valueOf(shadowOf(details).getTitle()));
        CharSequence[] lines = shadowOf(details).getItems();
        assertEquals("商編:B001", lines[0]);
        // Details come as a list of lines, not one message. Item 3 joins the health code and
        // storage place, and item 5 joins price and promotion.
        assertEquals("健保碼:AC12345100 儲位:B-01", lines[3]);
        assertEquals("售價:95 ,促銷:90", lines[5]);
        click(fg, R.id.buttonCLR_FG);
        // A name search containing % still finds its single item.
        type(fg, R.id.editSerach_NA1, "75%");
        assertEquals("商編:D001", shadowOf(dialogAfter(click(fg, R.id.buttonEnter_FG))).getItems()[0]);

        click(fg, R.id.buttonCLR_FG);
        type(fg, R.id.editSerach_NA1, "維他命");
        click(fg, R.id.buttonEnter_FG);
        Intent request = started(fg, FG2.class);
        assertEquals("Main", request.getStringExtra("Init"));
        FG2 fg2 = launch(FG2.class, request);
        tap((ListView) fg2.findViewById(R.id.ListViewFG2), 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        giveResult(fg, request, fg2);
        // The picked code goes into the item-number field, and the name field is emptied before
        // the details show.
        assertEquals("A002", text(fg, R.id.editITEM_NO2));
        assertEquals("", text(fg, R.id.editSerach_NA1));
        assertEquals("商編:A002", shadowOf(dialogAfter(before)).getItems()[0]);
    }

    @Test
    public void clearEmptiesDrugIdSoTheNextSearchFindsItsItem() {
        FG fg = launch(FG.class, new Intent().putExtra("Init", "Main"));
        type(fg, R.id.editDRUGID2, "AC12345100");
        // Searching by health code finds B001, the same item as the name search above.
        assertEquals("商編:B001", shadowOf(dialogAfter(click(fg, R.id.buttonEnter_FG))).getItems()[0]);
        // Clear empties the health-code field, so the following search by the S01 code returns
        // A001, not B001.
        click(fg, R.id.buttonCLR_FG);
        assertEquals("", text(fg, R.id.editDRUGID2));
        type(fg, R.id.editSerach_NO2, "S01");
        assertEquals("商編:A001", shadowOf(dialogAfter(click(fg, R.id.buttonEnter_FG))).getItems()[0]);
    }

    @Test
    public void pickGoesBackToHtOrToInv3WithPrice() {
        FG fromHT = launch(FG.class, new Intent().putExtra("Init", "HT"));
        pickFirstVitamin(fromHT);
        waitFor(fromHT::isFinishing);
        // From HT the choice returns RESULT_OK, with the item code and the full row text as NAME.
        assertEquals(Activity.RESULT_OK, shadowOf(fromHT).getResultCode());
        assertEquals("A001", shadowOf(fromHT).getResultIntent().getStringExtra("ITEM_NO"));
        assertEquals(VITAMIN_C, shadowOf(fromHT).getResultIntent().getStringExtra("NAME"));

        FG fromINV3 = launch(FG.class, new Intent().putExtra("Init", "INV3"));
        pickFirstVitamin(fromINV3);
        waitFor(fromINV3::isFinishing);
        // INV3 also receives the price taken from the row, 150 for this item.
        assertEquals("150", shadowOf(fromINV3).getResultIntent().getStringExtra("PRICE"));

        // FG2 can be started directly with a raw server reply in jsonString.
        FG2 fg2 = launch(FG2.class, new Intent().putExtra("jsonString", ask("HT2X_Handle.php?TRN_CODE=VIT")));
        click(fg2, R.id.buttonHome_FG2);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fg2).getResultCode());
    }

    @Test
    public void emptySearchSendsNothingAndUnknownShowsDialog() throws Exception {
        FG fg = launch(FG.class, new Intent().putExtra("Init", "Main"));
        // With all fields empty no request is made: after a pause there is no new dialog and no
        // started screen.
        AlertDialog before = click(fg, R.id.buttonEnter_FG);
        Thread.sleep(300);
        waitFor(() -> true);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(fg).getNextStartedActivity());

        // A barcode the server does not know gives the same dialog wording as a failed connection.
        type(fg, R.id.editBARCODE2, "0000");
        assertEquals("網路不通!或是輸入錯誤!找不到相關資料!!!", message(dialogAfter(click(fg, R.id.buttonEnter_FG))));
    }
}
