/*
 * Checks IPSet end to end: both addresses are saved to the DATA preferences and to GlobalVariable,
 * each is tested over the network, and a new IPSet shows them again. The HQ address points at a
 * closed port, so its test takes the failing path, while the store address reaches the test
 * server.
 */
package com.calvonor.ht.ht3;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

/** Addresses are saved, shown again, and tested against the server stand-in. */
public class IPSetTest extends StandInTest {

    @Test
    public void savesAndTestsBothAddresses() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.buttonIPSet_MAIN);
        IPSet ipset = launch(IPSet.class, started(main, IPSet.class));
        // The port is freed right after binding, so connections to it are refused.
        String nowhere = "127.0.0.1:" + closedPort();
        type(ipset, R.id.editIP, address);
        type(ipset, R.id.editHQIP, nowhere);
        // Capturing the latest dialog before the click lets dialogAfter wait for the dialog the
        // save shows.
        AlertDialog before = click(ipset, R.id.buttonEnterIPSet);
        assertEquals("\u8cc7\u6599\u5df2\u5b58\u5165!", message(dialogAfter(before)));
        SharedPreferences prefs = ipset.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        assertEquals(address, prefs.getString("IP_Address", ""));
        assertEquals(nowhere, prefs.getString("HQIP_Address", ""));
        GlobalVariable GV = (GlobalVariable) ipset.getApplicationContext();
        assertEquals(address, GV.getIp_Address());
        assertEquals(nowhere, GV.getHQIp_Address());

        before = click(ipset, R.id.buttonTestIP);
        assertEquals("\u7db2\u8def\u66a2\u901a!", message(dialogAfter(before)));
        // The message area is filled from the worker thread's answer, so it is waited for rather
        // than read at once.
        waitFor(() -> text(ipset, R.id.textMessageIP).equals("\u8a0a\u606f\u5340:\u7db2\u8def\u66a2\u901a!"));

        before = click(ipset, R.id.buttonTestHQIP);
        assertEquals("\u7db2\u8def\u4e0d\u901a!\u6216\u662f\u8f38\u5165\u932f\u8aa4!\u627e\u4e0d\u5230\u76f8\u95dc\u8cc7\u6599!!!",
                message(dialogAfter(before)));
        // The message area's text ends without the three exclamation marks that the failure dialog
        // has.
        waitFor(() -> text(ipset, R.id.textMessageIP).equals(
                "\u8a0a\u606f\u5340:\u7db2\u8def\u4e0d\u901a!\u6216\u662f\u8f38\u5165\u932f\u8aa4!\u627e\u4e0d\u5230\u76f8\u95dc\u8cc7\u6599"));

        click(ipset, R.id.buttonHome_IPSet);
        assertEquals(true, ipset.isFinishing());
        // A fresh IPSet fills both fields from the saved values.
        IPSet again = launch(IPSet.class, new Intent());
        assertEquals(address, text(again, R.id.editIP));
        assertEquals(nowhere, text(again, R.id.editHQIP));
    }
}
