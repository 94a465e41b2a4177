package com.dorderia.ab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorderia.SdkTestBase;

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

        String[] events = store.getAllEvents().events.split("\n");
        assertEquals(500, events.length);
        assertEquals("e4", events[0]);
        assertEquals("e503", events[499]);
    }

    @Test
    public void clearEventsRemovesOnlyTheGivenIds() {
        store.saveEvent("sent");
        MktoEventDecriptor batch = store.getAllEvents();
        store.saveEvent("queued later");
        store.clearEvents(batch.ids);

        assertArrayEquals(new String[]{"queued later"}, store.getAllEvents().events.split("\n"));
    }
}
