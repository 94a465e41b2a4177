/*
 * Checks that setEmail drops an address Utils.isValidEmail rejects, such as one with nothing after
 * '@', and keeps a valid one under KEY_EMAIL.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorderiaLeadTest {

    @Test
    public void onlyValidEmailIsKept() throws Exception {
        DorderiaLead lead = new DorderiaLead();
        lead.setEmail("jane@");
        assertFalse(lead.has(DorderiaLead.KEY_EMAIL));

        lead.setEmail("jane@example.com");
        assertEquals("jane@example.com", lead.getString(DorderiaLead.KEY_EMAIL));
    }
}
