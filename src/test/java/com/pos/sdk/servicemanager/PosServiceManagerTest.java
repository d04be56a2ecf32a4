package com.pos.sdk.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pos.service.ServiceManagerService;
import com.pos.service.TerminalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PosServiceManagerTest {

    @Test
    public void reportsTheServiceFactsAndDefaultsWithoutIt() {
        TerminalServices.install();
        assertTrue(PosServiceManager.getDefault().isSupportMultiUsersCallback());
        assertEquals(1, PosServiceManager.getDefault().getNumberOfSp());

        ShadowServiceManager.setServiceAvailability(ServiceManagerService.NAME, false);
        assertFalse(PosServiceManager.getDefault().isSupportMultiUsersCallback());
        assertEquals(1, PosServiceManager.getDefault().getNumberOfSp());
    }
}
