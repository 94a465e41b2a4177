/*
 * Tests the event store on the Robolectric application: it keeps only the newest 500 saved events,
 * clears events by id so that later saves survive, and keeps a batch save whole while another
 * thread reads. Before each test, SdkTestBase.restartApp nulls the manager and database-helper
 * singletons, and a new MktoDataManager is built.
 */
package com.dorderia.ab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorderia.SdkTestBase;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MktoDataManagerTest {

    private MktoDataManager store;

    @Before
    public void openStore() throws Exception {
        SdkTestBase.restartApp();
        store = new MktoDataManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keepsTheNewest500Events() {
        for (int i = 1; i <= 503; i++) {
            store.saveEvent("e" + i);
        }

        // getAllEvents joins the kept events with newlines, oldest first. So 503 saves against a
        // cap of 500 should drop e1 to e3, leaving e4 at index 0 and e503 at index 499.
        String[] events = store.getAllEvents().events.split("\n");
        assertEquals(500, events.length);
        assertEquals("e4", events[0]);
        assertEquals("e503", events[499]);
    }

    @Test
    public void clearEventsRemovesOnlyTheGivenIds() {
        store.saveEvent("sent");
        // The descriptor's ids cover only the rows stored at this point, so clearing them must
        // leave "queued later", which was saved afterwards.
        MktoEventDecriptor batch = store.getAllEvents();
        store.saveEvent("queued later");
        store.clearEvents(batch.ids);

        assertArrayEquals(new String[]{"queued later"}, store.getAllEvents().events.split("\n"));
    }

    @Test
    public void saveEventsKeepsTheWholeBatchWhileAnotherThreadReads() throws Exception {
        List<String> batch = Collections.nCopies(400, "event");
        // The reads close the shared handle; rounds repeat because a clash is a matter of timing.
        for (int round = 0; round < 200; round++) {
            // clearEvents with no argument empties the store, so each round counts only its own
            // 400 rows.
            store.clearEvents();
            Thread saver = new Thread(() -> store.saveEvents(batch));
            saver.start();
            while (saver.isAlive()) {
                store.getAllEvents();
            }
            // Once the saver thread has finished, all 400 rows must be there; a smaller count
            // means a read cut the batch short.
            assertEquals(400, store.getAllEvents().ids.length);
        }
    }
}
