/*
 * Checks HttpHelper.Connction against a test server this test starts and closes itself, without
 * StandInTest.
 */
package com.calvonor.ht.http;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Test;

import server.StoreServer;

/** HttpHelper.Connction against the server stand-in. */
public class HttpHelperTest {

    /**
     * A known script returns its JSON answer, while both an unknown script and a port with nothing
     * listening give the fixed text "Not thing!".
     */
    @Test
    public void firstLineOrNotThing() throws Exception {
        StoreServer server = new StoreServer(0, Paths.get("stubs/server/data"));
        String base = "http://127.0.0.1:" + server.port();
        try {
            HttpHelper helper = new HttpHelper();
            assertEquals("[{\"BA00\":\"00030\",\"NAME\":\"中山門市\"}]", helper.Connction(base + "/SJHT/app/TEST_IP.php?BA00=00030"));
            assertEquals("Not thing!", helper.Connction(base + "/SJHT/app/NO_SUCH.php"));
        } finally {
            server.close();
        }
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("Not thing!", new HttpHelper().Connction("http://127.0.0.1:" + closed + "/SJHT/app/TEST_IP.php"));
    }
}
