// Stand-in for the POS terminal's system services (a device, not to be had here): installs each
// service's plain stand-in under its system service name, as the terminal's firmware would, so
// that the SDK client finds it through android.os.ServiceManager. Host code only: the start, the
// examples and the tests call install() before they use the SDK.
package com.pos.service;

import android.content.pm.ApplicationInfo;

import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.emvcore.IPosEmvCoreService;
import com.pos.sdk.servicemanager.IPosServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;

public class TerminalServices {

    /**
     * Registers every service stand-in and, as the package installer would, points the
     * application's nativeLibraryDir at the folder of the built native libraries (the first entry
     * of java.library.path).
     */
    public static void install() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
        ShadowServiceManager.addBinderService(AccessoryService.NAME, IPosAccessoryService.class, AccessoryService.INSTANCE);
        ShadowServiceManager.addBinderService(ServiceManagerService.NAME, IPosServiceManager.class, new ServiceManagerService());
        CardReaderService.reset();
        ShadowServiceManager.addBinderService(CardReaderService.NAME, IPosCardReaderService.class, CardReaderService.INSTANCE);
        BtChannelService.register();
        ShadowServiceManager.addBinderService(EmvCoreService.NAME, IPosEmvCoreService.class, new EmvCoreService());
    }
}
