/*
 * Tests MainActivity's static entry points, each of which returns a JSON string with an integer
 * code (0 on success, 2 when no usable token is present) and an optional data object. setUp
 * installs the fake terminal services and attaches a permitted USB token before the activity
 * starts, so the token is present when the activity comes up. tearDown destroys the activity
 * unless a test has already done so. login supplies the access_token used by the shift and
 * document calls.
 */
package ru.quaralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pos.service.TerminalServices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import ru.quaralix.common.MyUsbReceiver;
import ru.quaralix.device.DeviceHelper;
import telvolin.PksToken;
import telvolin.UsbHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TerminalServices.install();
        // The last argument marks the device as permitted; one test reattaches the same path with
        // false.
        UsbHost.attach("/dev/bus/usb/001/002", PksToken.VENDOR_ID, PksToken.PRODUCT_ID, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // One test destroys the activity itself, and this check avoids destroying it a second
        // time.
        if (!controller.get().isDestroyed()) controller.destroy();
    }

    private static JSONObject answer(String json, int code) throws Exception {
        JSONObject o = new JSONObject(json);
        // The whole JSON serves as the failure message, so a wrong code shows the full reply;
        // optJSONObject returns null when there is no data.
        assertEquals(json, code, o.getInt("code"));
        return o.optJSONObject("data");
    }

    private static String login() throws Exception {
        return answer(MainActivity.checkLogin("cashier", "1234", "AZ0001"), 0).getString("access_token");
    }

    private static Thread tokenThread() {
        // The token worker is found by its thread name; null is returned when none runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("PksToken")) return t;
        return null;
    }

    @Test
    public void startLoadsTokenCopiesCertAndRegistersReceiver() throws Exception {
        MainActivity activity = controller.get();
        File cert = new File(activity.getCacheDir(), "cert.pem");
        // The activity must have copied the bundled certificate into its cache dir byte for byte.
        try (InputStream in = DeviceHelper.readCertFile(activity)) {
            assertEquals(new String(in.readAllBytes()), new String(Files.readAllBytes(cert.toPath())));
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof MyUsbReceiver && w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        JSONObject info = answer(MainActivity.doGetInfo(), 0);
        assertEquals("fiscalization.e-kassa.az:443", info.getString("server"));
        // The info reply names the attached token by its device path.
        assertEquals("/dev/bus/usb/001/002", info.getString("token"));

        Thread thread = tokenThread();
        // Destroying must stop the token thread within 5 s and unregister the USB receiver, after
        // which doGetInfo answers with code 2.
        controller.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
                w.broadcastReceiver instanceof MyUsbReceiver));
        answer(MainActivity.doGetInfo(), 2);
    }

    @Test
    public void eachCallsRequestReachesTheTokenAndItsAnswerComesBack() throws Exception {
        String token = login();
        answer(MainActivity.getShiftStatus(token), 0);
        answer(MainActivity.openShift(token), 0);
        // The amount string is returned as a number: "100.00" gives 100.0.
        assertEquals(100.0, answer(MainActivity.deposit(token, "Aysel", "100.00"), 0).getDouble("sum"), 0);
        // sale takes a complete request JSON; its one item totals 3.25 * 2 = 6.5.
        JSONObject sale = answer(MainActivity.sale("{\"parameters\":{\"access_token\":\"" + token + "\",\"doc_type\":\"sale\","
                + "\"data\":{\"items\":[{\"name\":\"Tea\",\"price\":3.25,\"quantity\":2}]}},"
                + "\"operationId\":\"createDocument\",\"version\":1}"), 0);
        assertEquals(6.5, sale.getDouble("sum"), 0);
        assertEquals(50.0, answer(MainActivity.withdraw(token, "Aysel", "50"), 0).getDouble("sum"), 0);
        answer(MainActivity.xReport(token), 0);
        answer(MainActivity.closeShift(token), 0);
        answer(MainActivity.doLogout(token), 0);
    }

    @Test
    public void quotesInValuesAreEscaped() throws Exception {
        // The quote and backslash must survive into the request, so the role in the reply equals
        // the login name unchanged.
        JSONObject data = answer(MainActivity.checkLogin("ca\"sh\\ier", "1\"2", "AZ\"1"), 0);
        assertEquals("ca\"sh\\ier", data.getString("role"));
    }

    @Test
    public void noPermittedTokenGetsAnError() throws Exception {
        // Reattaching the same path without permission makes both info and login answer with code
        // 2.
        UsbHost.attach("/dev/bus/usb/001/002", PksToken.VENDOR_ID, PksToken.PRODUCT_ID, false);
        answer(MainActivity.doGetInfo(), 2);
        answer(MainActivity.checkLogin("cashier", "1234", "AZ0001"), 2);
    }

    @Test
    public void showToastShowsTextOnUiThread() throws Exception {
        // The toast is requested from a non-main thread and appears only after the main looper
        // idles, so it is shown through the UI thread.
        Thread qt = new Thread(() -> MainActivity.showToast("Shift closed", "0"));
        qt.start();
        qt.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shift closed", ShadowToast.getTextOfLatestToast());
    }
}
