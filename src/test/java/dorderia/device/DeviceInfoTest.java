/*
 * Checks how DeviceInfo.getDeviceType turns a Configuration's screen size into "tablet" or
 * "phone".
 */
package dorderia.device;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void largeScreensAreTabletsOthersPhones() {
        Configuration configuration = new Configuration();
        // SCREENLAYOUT_LONG_YES is set in both checks, so only the size bits differ between them.
        configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE | Configuration.SCREENLAYOUT_LONG_YES;
        assertEquals("tablet", DeviceInfo.getDeviceType(configuration));

        configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL | Configuration.SCREENLAYOUT_LONG_YES;
        assertEquals("phone", DeviceInfo.getDeviceType(configuration));
    }
}
