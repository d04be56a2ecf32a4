package ru.quaralix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pos.service.TerminalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quaralix.activity.MainActivity;
import ru.quaralix.cachboxtouch.LimonBankPrinterHelper;
import telvolin.PksToken;
import telvolin.UsbHost;

/**
 * The app's start, with Robolectric as the host: installs the terminal's service stand-ins, attaches
 * the fiscal token (the user grants USB permission when the app asks for it), launches MainActivity
 * as the launcher does, then plays the Qt side from the script named by -Dscript: one call a line,
 * {@code method|arg|arg...}, {@code #} starts a comment. As the Qt side reads its answers, an argument's
 * {@code ${name}} takes the string value of the last {@code "name":"..."} in an earlier result (the access token);
 * {@code \n} stands for a line break.
 */
@RunWith(RobolectricTestRunner.class)
public class CashboxStart {

    @Test
    public void start() throws Exception {
        TerminalServices.install();
        UsbHost.onPermissionRequest(device -> {
            System.out.println("USB permission asked for " + device.getDeviceName() + ": granted");
            shadowOf(UsbHost.manager()).addOrUpdateUsbDevice(device, true);
        });
        UsbHost.attach("/dev/bus/usb/001/002", PksToken.VENDOR_ID, PksToken.PRODUCT_ID, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        Map<String, String> seen = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            for (int i = 1; i < parts.length; i++) {
                Matcher m = Pattern.compile("\\$\\{(\\w+)}").matcher(parts[i]);
                parts[i] = m.replaceAll(r -> Matcher.quoteReplacement(seen.getOrDefault(r.group(1), ""))).replace("\\n", "\n");
            }
            Method method = find(parts[0], parts.length - 1);
            List<Object> args = new ArrayList<>();
            int next = 1;
            for (Class<?> type : method.getParameterTypes()) {
                if (type == Context.class) args.add(activity);
                else if (type == int.class) args.add(Integer.parseInt(parts[next++]));
                else if (type == byte[].class) args.add(Files.readAllBytes(Paths.get(parts[next++])));
                else args.add(parts[next++]);
            }
            int toasts = ShadowToast.shownToastCount();
            Object[] result = new Object[1];
            Thread qt = new Thread(() -> {
                try {
                    result[0] = method.invoke(null, args.toArray());
                } catch (InvocationTargetException e) {
                    result[0] = "threw " + e.getCause();
                } catch (IllegalAccessException e) {
                    result[0] = "threw " + e;
                }
            });
            qt.start();
            while (qt.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                qt.join(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(line + "\n  -> " + describe(result[0]));
            Matcher m = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(String.valueOf(result[0]));
            while (m.find()) seen.put(m.group(1), m.group(2));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The static method of that name on MainActivity or LimonBankPrinterHelper taking that many script arguments. */
    private static Method find(String name, int count) {
        for (Class<?> cls : new Class<?>[] {MainActivity.class, LimonBankPrinterHelper.class}) {
            for (Method m : cls.getMethods()) {
                int given = 0;
                for (Class<?> type : m.getParameterTypes()) if (type != Context.class) given++;
                if (m.getName().equals(name) && given == count) return m;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments");
    }

    private static String describe(Object result) {
        if (!(result instanceof byte[])) return String.valueOf(result);
        byte[] bytes = (byte[]) result;
        StringBuilder sb = new StringBuilder("byte[" + bytes.length + "]");
        for (int i = 0; i < Math.min(16, bytes.length); i++) sb.append(String.format(" %02X", bytes[i]));
        return sb.toString();
    }
}
