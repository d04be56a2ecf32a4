/*
 * Hosts a Qt activity that owns one PksToken and exposes static methods that turn cashier
 * operations into JSON requests, send them through that token and return its JSON reply as text.
 * onCreate must run first: it loads the token's native library, builds the token from a
 * configuration map and registers a USB receiver. onDestroy stops the token and unregisters the
 * receiver. The static methods reach the token through m_instance, which the constructor sets, so
 * they fail with a NullPointerException if called before an activity exists and its onCreate has
 * run. Each call name and its reply are logged through GhLogger.
 */
package ru.quaralix.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import telvolin.PksToken;

import org.qtproject.qt5.android.bindings.QtActivity;

import ru.quaralix.common.GhLogger;
import ru.quaralix.common.MyUsbReceiver;
import ru.quaralix.device.DeviceHelper;

public class MainActivity extends QtActivity
{
    /**
     * Most recently constructed activity; showToast and the static request methods all go through
     * it, and a newer instance replaces it.
     */
    private static MainActivity m_instance;
    
    private String toastMessage = "";
    private PksToken mToken;
    private MyUsbReceiver mUsbReceiver;


    private static final String toLogoutJson = "{\"parameters\":{\"access_token\":" + "\"" + "%ACCESS_TOKEN_PLACEHOLDER%" + "\"}," +
            "\"operationId\":" + "\"" + "toLogout" + "\"," + "\"version\":1}";
    public MainActivity()
    {
        m_instance = this;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the PksToken constructor: init loads the native library that the
        // constructor's native call needs, and stores the UsbManager.
        PksToken.init(this);

        // The token starts its own worker thread in its constructor, so it is running once this
        // returns.
        mToken = new PksToken(getConfig());

        final Context ctx = getApplicationContext();
        mUsbReceiver = new MyUsbReceiver(this);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        ctx.registerReceiver(mUsbReceiver, mUsbReceiver.creatFilter());

    }

    @Override
    public void onDestroy()
    {
        // Only asks the native side to stop; it does not wait for the token's thread to finish.
        mToken.close();
        getApplicationContext().unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }
    
    public static void showToast(final String txt, final String isLong) 
    {
        // The text is stored before the toast is posted, and runOnUiThread lets this method be
        // called from a thread other than the UI thread.
        m_instance.toastMessage = txt;
        m_instance.runOnUiThread(new Runnable() {
            public void run() {
                // Only the exact string "1" gives a long toast; anything else, including null,
                // gives a short one.
                int duration = "1".equals(isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(m_instance, txt, duration);
                toast.show();
            }
        });
    }

    private static String getSdcardDir(String file)
    {
        File dir = Environment.getExternalStorageDirectory();
        // For example, "airconn-service.log" becomes the external storage root's absolute path
        // followed by "/airconn-service.log".
        return dir.getAbsolutePath() + "/" + file;
    }

    // Escapes backslashes and quotes so a value can be placed inside a JSON string literal
    private static String jsonEscape(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private Map<String, String> getConfig()
    {
        // Keys take the form "/section.key" and every value is a string, numbers included; the map
        // is handed to the PksToken constructor.
        Map<String, String> config = new HashMap<String, String>();

        //logger section
        config.put("/logger.level", "debug");
        config.put("/logger.path", getSdcardDir("airconn-service.log"));
        config.put("/logger.max_size", "1000000");
        config.put("/logger.max_files", "4");

        //server section
        config.put("/server.enable", "1");
        config.put("/server.host", "fiscalization.e-kassa.az");
        config.put("/server.path", "/pks-processing/1.0.0/processDoc");
        config.put("/server.port", "443");
        // Each cert entry calls getCertPath again, so the certificate file is rewritten three
        // times while this map is built, each time to the same path.
        config.put("/server.cert", getCertPath());

        //ping section
        config.put("/ping.enable", "1");
        config.put("/ping.period", "190000");
        config.put("/ping.host", "fiscalization.e-kassa.az");
        config.put("/ping.path", "/pks-content-collector/1.0.0/cashboxes/ping");
        config.put("/ping.port", "443");
        config.put("/ping.cert", getCertPath());

        //repair_time section
        config.put("/repair_time.enable", "0");
        config.put("/repair_time.period", "10000");
        config.put("/repair_time.host", "fiscalization.e-kassa.az");
        config.put("/repair_time.path", "/pks-content-collector/1.0.0/cashboxes/repairTime");
        config.put("/repair_time.port", "443");
        config.put("/repair_time.cert", getCertPath());

        return config;
    }

    private String getCertPath()
    {
        // The path is assigned before the copy starts, so it is returned even when reading or
        // writing the certificate fails afterwards; only a failure before that assignment leaves
        // the empty string.
        String ret = "";
        try
        {
            File f = new File(getCacheDir(), "cert.pem");
            ret = f.getAbsolutePath();
            InputStream in = DeviceHelper.readCertFile(this);
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[4 * 1024];
            int len;
            // Copies in 4 KiB chunks until read returns -1 at end of stream, overwriting any
            // earlier cert.pem.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
            GhLogger.log("azer", "cert target path: " + f.getAbsolutePath());
        }
        catch(Exception ex)
        {
            // Failures are only logged; the caller still receives the path and cannot tell whether
            // the file is complete.
            GhLogger.log("azer", "getCertPath exception: " + ex.toString());
        }
        return ret;
    }

    public static String doGetInfo()
    {
        GhLogger.log("azer",  "doGetInfo");
        String doGetInfoJson = "{\"operationId\":" + "\"" + "getInfo" + "\"," +
                "\"version\":1}";
        // The request is fixed text with no parameters.
        String respInfoJson = m_instance.mToken.sendRequest(doGetInfoJson);
        GhLogger.log("azer",  "doGetInfo response+\n" + respInfoJson);
        return respInfoJson;
    }
    
    public static String sale(String request)
    {
        GhLogger.log("azer",  "sale " + request);
        // The caller's JSON is passed through unchanged, so it must already be a complete request.
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "sale response\n" + resp);
        return resp;
    }

    public static String checkLogin(String login, String passwd, String regnum)
    {
        GhLogger.log("azer",  "checkLogin " + login);
        // login fills role, passwd fills pin and regnum fills cashregister_factory_number, each
        // escaped first; a null argument appears as the text null inside the quotes, since
        // jsonEscape returns null and String.format prints it that way.
        String command = String.format("{\"parameters\":{\"role\":\"%s\", \"pin\":\"%s\", \"cashregister_factory_number\": \"%s\"}," +
                "\"operationId\":" + "\"" + "toLogin" + "\"," + "\"version\":1}", jsonEscape(login), jsonEscape(passwd), jsonEscape(regnum));

        String resp = m_instance.mToken.sendRequest(command);
        GhLogger.log("azer",  "checkLogin response\n" + resp);
        return resp;
    }

    public static String doLogout(String access_token)
    {
        GhLogger.log("azer",  "doLogout");
        // getShiftStatus, openShift, closeShift and xReport build the same shape of request; only
        // the operationId differs.
        String request = String.format("{\"parameters\":{\"access_token\":" + "\"" + "%s" + "\"}," +
                "\"operationId\":" + "\"" + "toLogout" + "\"," + "\"version\":1}", jsonEscape(access_token));
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "doLogout response\n" + resp);
        return resp;
    }

    public static String getShiftStatus(String access_token)
    {
        GhLogger.log("azer",  "getShiftStatus");
        String request = String.format("{\"parameters\":{\"access_token\":" + "\"" + "%s" + "\"}," +
                "\"operationId\":" + "\"" + "getShiftStatus" + "\"," + "\"version\":1}", jsonEscape(access_token));
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "getShiftStatus response\n" + resp);
        return resp;
    }

    public static String openShift(String access_token)
    {
        GhLogger.log("azer",  "openShift");
        String request = String.format("{\"parameters\":{\"access_token\":" + "\"" + "%s" + "\"}," +
                "\"operationId\":" + "\"" + "openShift" + "\"," + "\"version\":1}", jsonEscape(access_token));
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "openShift response\n" + resp);
        return resp;
    }

    public static String closeShift(String access_token)
    {
        GhLogger.log("azer",  "closeShift");
        String request = String.format("{\"parameters\":{\"access_token\":" + "\"" + "%s" + "\"}," +
                "\"operationId\":" + "\"" + "closeShift" + "\"," + "\"version\":1}", jsonEscape(access_token));
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "closeShift response\n" + resp);
        return resp;
    }

    public static String xReport(String access_token)
    {
        GhLogger.log("azer",  "xReport");
        // The operationId sent is getXReport, which differs from this method's name.
        String request = String.format("{\"parameters\":{\"access_token\":" + "\"" + "%s" + "\"}," +
                "\"operationId\":" + "\"" + "getXReport" + "\"," + "\"version\":1}", jsonEscape(access_token));
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "xReport response\n" + resp);
        return resp;
    }

    public static String deposit(String access_token, String login, String summ)
    {
        GhLogger.log("azer",  "deposit");

        // summ is inserted without quotes or escaping, so it must already be a JSON number; for
        // example "12.50" gives "sum":12.50, while non-numeric text makes the request invalid
        // JSON. The currency is always AZN.
        String request = String.format("{\"parameters\":{\"access_token\":\"%s\",\"doc_type\":\"deposit\",\"data\":" +
                "{\"cashier\":\"%s\",\"currency\":\"AZN\",\"sum\":%s}},\"operationId\":\"createDocument\",\"version\":1}",
                jsonEscape(access_token), jsonEscape(login), summ);
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "deposit response\n" + resp);
        return resp;
    }

    public static String withdraw(String access_token, String login, String summ)
    {
        GhLogger.log("azer",  "withdraw");

        // Same layout as deposit with doc_type withdraw, and the same rule on summ applies.
        String request = String.format("{\"parameters\":{\"access_token\":\"%s\",\"doc_type\":\"withdraw\",\"data\":" +
                        "{\"cashier\":\"%s\",\"currency\":\"AZN\",\"sum\":%s}},\"operationId\":\"createDocument\",\"version\":1}",
                jsonEscape(access_token), jsonEscape(login), summ);
        String resp = m_instance.mToken.sendRequest(request);
        GhLogger.log("azer",  "withdraw response\n" + resp);
        return resp;
    }
}
