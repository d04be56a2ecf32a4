/*
 * Checks what Property.init derives from the services it can reach. With the terminal services
 * installed and a service manager reporting numberOfSp 2, it reports a card reader and spNum 2,
 * and the three API and support flags stay false. With the accessory and service manager services
 * unavailable, it reports no card reader and spNum 1. Property is a singleton, so the second test
 * first plants opposite values to show that init overwrites them.
 */
package com.tormerix.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pos.sdk.servicemanager.IPosServiceManager;
import com.pos.service.AccessoryService;
import com.pos.service.ServiceManagerService;
import com.pos.service.TerminalServices;
import com.tormerix.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

    @Test
    public void probesFindTheCardReaderAndSpCountOfTheTerminal() {
        TerminalServices.install();
        ServiceManagerService serviceManager = new ServiceManagerService();
        // Registered under its name so that init reads numberOfSp 2 from this instance.
        serviceManager.numberOfSp = 2;
        ShadowServiceManager.addBinderService(ServiceManagerService.NAME, IPosServiceManager.class, serviceManager);
        Property property = Property.getInstance();
        property.init(RuntimeEnvironment.getApplication());
        assertTrue(property.isCardReaderExist());
        assertEquals(2, property.spNum);
        assertFalse(property.isPersistApiExist());
        assertFalse(property.isGetSpNumApiExist());
        assertFalse(property.ifSupportEncPinVerify);
        // After this setup the sys.pos.main_sdk_version property must hold this value, read back
        // through AppUtil.getProp with a null default.
        assertEquals("2.0.23.20190219", AppUtil.getProp("sys.pos.main_sdk_version", null));
    }

    @Test
    public void withoutTheTerminalServicesNoCardReaderAndOneSp() {
        ShadowServiceManager.setServiceAvailability(AccessoryService.NAME, false);
        ShadowServiceManager.setServiceAvailability(ServiceManagerService.NAME, false);
        Property property = Property.getInstance();
        // Stale values from the shared singleton that init must replace rather than keep.
        property.setCardReaderExist(true);
        property.spNum = 3;
        property.init(RuntimeEnvironment.getApplication());
        assertFalse(property.isCardReaderExist());
        assertEquals(1, property.spNum);
    }
}
