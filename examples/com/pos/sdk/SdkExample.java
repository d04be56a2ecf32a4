package com.pos.sdk;

import android.os.ServiceManager;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.spchannel.IBtChannelService;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.BtChannelService;
import com.pos.service.CardReaderService;
import com.pos.service.TerminalServices;
import com.tormerix.utils.BCDHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK client: accessory versions and the raw command given as -Draw=HEX, the card readers with
 * the APDU given as -Dapdu=HEX sent to a card inserted in the contact reader, and the text given
 * as -Dtext=... written to and read from the special channel.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private static String hex(PosByteArray array) {
        return BCDHelper.bcdToString(array.buffer, 0, array.len);
    }

    @Test
    public void run() throws Exception {
        String raw = System.getProperty("raw", "0200063101410200010377");
        String apdu = System.getProperty("apdu", "00A40400023F00");
        String text = System.getProperty("text", "hello");

        // The host's part: the terminal's services, and a card inserted in the contact reader.
        TerminalServices.install();
        CardReaderService.insert(PosCardReaderManager.CARDREADER_TYPE_ICC,
                new CardReaderService.Card(0, BCDHelper.stringToBcd("A1B2C3D4", 8)));

        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        System.out.println("SP " + accessory.getSpVersion() + ", AP " + accessory.getApVersion()
                + ", SDK " + accessory.getSdkVersion());
        PosByteArray rsp = new PosByteArray();
        int ret = accessory.transmitRawCmd(true, BCDHelper.stringToBcd(raw, raw.length()), rsp);
        System.out.println("raw command " + ret + ": " + hex(rsp));

        PosCardReaderManager readers = PosCardReaderManager.getDefault(RuntimeEnvironment.getApplication());
        System.out.println("supported types 0x" + Integer.toHexString(readers.getSupportTypes()));
        PosIccCardReader icc = readers.getIccCardReader();
        System.out.println("open " + icc.open() + ", detect " + icc.detect() + ", reset " + icc.reset());
        System.out.println("ATR " + BCDHelper.bcdToString(icc.getCardReaderInfo().getAttribute(), 0, 6));
        PosByteArray sw = new PosByteArray();
        ret = icc.transmitApdu(BCDHelper.stringToBcd(apdu, apdu.length()), rsp, sw);
        System.out.println("APDU " + ret + ": " + hex(rsp) + " SW " + hex(sw));
        System.out.println("close " + icc.close());

        IBtChannelService channel = IBtChannelService.Stub.asInterface(ServiceManager.getService(BtChannelService.NAME));
        System.out.println("channel ready " + channel.isBtChannelReady() + ", wrote " + channel.writeBtChannel(text.getBytes()));
        byte[] buf = new byte[256];
        int n = channel.readBtChannel(buf);
        System.out.println("read " + n + ": " + new String(buf, 0, n));
    }
}
