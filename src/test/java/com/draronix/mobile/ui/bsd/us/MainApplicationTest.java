/*
 * Starts the app under Robolectric and checks that it is a MainApplication, and that its packages
 * yield exactly the InMobile, GetPrinter and FacebookSSDKModule modules by JS name.
 */
package com.draronix.mobile.ui.bsd.us;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void theStartHandsReactNativeEveryModuleByItsJsName() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Comparing as sets ignores order but fails on any added, missing or renamed module.
        assertEquals(new HashSet<>(Arrays.asList("InMobile", "GetPrinter", "FacebookSSDKModule")),
                ExampleHost.startModules().keySet());
    }
}
