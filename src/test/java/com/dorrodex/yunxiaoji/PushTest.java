/*
 * Runs the logged-in app against a Broker created for each test and checks the push channel by
 * counting lines in the broker's log. The client must connect with its client id and the account's
 * user name, and subscribe. A sync from the server must arrive as a push that pulls in the new
 * note. A push carrying this install's own syncId must start no sync. After the broker restarts,
 * the client must subscribe again and receive the next push.
 */
package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;

import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.notes.NoteManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppDriver app = new AppDriver();
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        // A new broker for each test; tearDown stops it after killing the app.
        broker = new Broker();
    }

    @After
    public void tearDown() throws Exception {
        app.kill();
        broker.stop();
    }

    /** How often the broker's log has this. */
    private int logged(String text) {
        try {
            // Pattern.quote makes the text match literally, so the parentheses and quotes in the
            // connect line are not read as regex; each non-overlapping occurrence counts once.
            Matcher m = Pattern.compile(Pattern.quote(text)).matcher(broker.log());
            int n = 0;
            while (m.find()) {
                n++;
            }
            return n;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void anotherDevicesSyncIsPushedHereOwnEchoesAreNotAndTheConnectionComesBack() throws Exception {
        JSONObject acc = TestAccounts.paid("13800000811", "abc12345");
        app.start();
        TestAccounts.logIn(app, "13800000811", "abc12345");
        String client = ConfigStore.getInstance().clientId;
        String uid = acc.getString("uid");
        // the account's client id and user name, in their places
        AppDriver.runUntil(() -> logged("as " + client + " (p2, c1, k60, u'yxj" + uid + "')") == 1
                && logged("Received SUBSCRIBE from " + client) == 1);

        TestAccounts.sync(acc, "notes", SyncTest.notes(21, "推送来的").toString());
        AppDriver.runUntil(() -> NoteManager.findNoteById(21) != null && !SyncManager.isSyncing());

        final int[] syncs = new int[1];
        SyncManager.addListener(new SyncManager.SyncListener() {
            public void onSyncStart() {
                syncs[0]++;
            }

            public void onSyncFinished(ApiResponse response) {
            }
        });
        // a push with this install's own syncId (the echo of its own sync) is ignored
        String own = String.valueOf(AppDriver.get(SyncManager.class, "syncId"));
        TestAccounts.sync(acc, "syncId", own, "notes", SyncTest.notes(23, "回声").toString());
        // Two PUBLISH sends to this client, the earlier sync's and the echo, show the echo reached
        // the app; another half second then passes before checking that no sync started.
        AppDriver.runUntil(() -> logged("Sending PUBLISH to " + client) == 2);
        long end = System.currentTimeMillis() + 500;
        AppDriver.runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, syncs[0]);

        // Restarting the broker drops the connection. A second SUBSCRIBE shows the client came
        // back, and the next push must start exactly one sync.
        broker.stop();
        broker.start();
        AppDriver.runUntil(() -> logged("Received SUBSCRIBE from " + client) == 2);
        TestAccounts.sync(acc, "notes", SyncTest.notes(22, "重连后推送的").toString());
        AppDriver.runUntil(() -> NoteManager.findNoteById(22) != null);
        assertEquals(1, syncs[0]);
    }
}
