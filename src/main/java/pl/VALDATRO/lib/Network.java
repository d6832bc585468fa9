/*
 * Sends HTTP POST requests to two kinds of endpoints and turns their replies into text, status
 * words or Office lists. Office-server calls build a request object or JSON, encode it as Base64
 * and post it to the server address plus WS_PATH; verify hands the reply to ValidateCodeResponse.
 * Directory calls post a form-encoded body to MainActivity.directory plus a method name and read
 * the whole reply as text. Every public call except report catches IOException and answers null or
 * "error", so callers must check for those values.
 */
package pl.VALDATRO.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.validateurl.WSRequestValidateURL;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;
import pl.VALDATRO.lib.validetecode.WSRequestValidateCode;

/**
 * Talks to the office server (its web service takes a Base64 JSON body at <address>/IciRest and
 * answers in the ICI_WebService_IciRest envelope) and to the office directory (MainActivity.directory).
 */
public class Network {

    private static final String WS_PATH = "/IciRest";

    /**
     * Returns true only when there is an active network that is connected. With showInfo set, a
     * long toast is also shown when it is not.
     */
    public static boolean checkInternetConnection(Activity activity, boolean showInfo) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if ((info != null) && info.isConnected()) {
            return true;
        }
        if (showInfo) {
            Toast.makeText(activity, "Brak połączenia z internetem", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Asks the server for its "info". "success" when it answers as an office server. For
     * MainActivity the answer also sets the report switch, the configured flag and, when the
     * stored code is no longer valid, shows showCode's dialog.
     */
    public static String callValidateURLTask(String url, String gcm, String uuid, Activity activity, String action) {
        WSRequestValidateURL request = new WSRequestValidateURL();
        request.pushId = gcm;
        request.uuid = uuid;
        // Without an activity no stored code is read, and request.code is left unset.
        if (activity != null) {
            request.code = PrefManager.getCode(activity);
        }

        try {
            ValidateCodeResponse.Verify verify = verify(url, request.toBase64());
            // A reply that can't be parsed and any status other than "success" both become
            // "error", so a caller only has to compare the result with "success".
            if ((verify == null) || !"success".equals(verify.getStatus())) {
                return "error";
            }
            // Only MainActivity gets its preferences updated from the reply; other callers just
            // get the status.
            if (activity instanceof MainActivity) {
                // The reply must hold reportEnable as an int and configured as a boolean. If a key
                // is missing, JSONException turns the whole call into "error" even though the
                // server said success, and reportEnable may already have been written.
                JSONObject info = new JSONObject(verify.getResponse());
                PrefManager.setReportEnable(activity, info.getInt("reportEnable"));
                PrefManager.setIsConfigured(activity, info.getBoolean("configured"));

                // When no code is stored, short-circuiting means is-valid is never read, so its
                // absence then does no harm.
                if (!PrefManager.isCodeEmpty(activity) && !info.getBoolean("is-valid")) {
                    ((MainActivity) activity).showCode();
                }
            }
            return verify.getStatus();
        } catch (IOException | JSONException e) {
            return "error";
        }
    }

    /**
     * The server's answer for the code, as JSON {"is-valid":...,"message":...}; "false" when the
     * code is valid and showInfoIfIsOk is "false"; null when the server can't be asked.
     */
    public static String callValidateCodeTask(String address, String code, String gcm, String uuid, String showInfoIfIsOk) {
        WSRequestValidateCode request = new WSRequestValidateCode();
        request.setValidationCode(code);
        request.pushId = gcm;
        request.uuid = uuid;

        try {
            ValidateCodeResponse.Verify verify = verify(address, request.toBase64());
            if (verify == null) {
                return null;
            }
            String response = verify.getResponse();
            // response is read before parsing, so the caller gets the raw JSON text; parseResponse
            // fills the isValid flag tested below.
            verify.parseResponse();

            // Example: a valid code with showInfoIfIsOk "false" returns the string "false", so the
            // caller can skip the message. With "true", or with an invalid code, the JSON is
            // returned.
            if (verify.isValid && "false".equals(showInfoIfIsOk)) {
                return "false";
            }
            return response;
        } catch (IOException e) {
            return null;
        }
    }

    // The offices of the directory; null when it can't be had.
    public static ArrayList<Office> callGetOfficesTask(String uuid, String gcm) {
        try {
            // The directory must answer a JSON array of objects, each with caption, url and id.
            // One malformed entry makes the whole result null rather than a partial list.
            JSONArray array = new JSONArray(directory("offices", uuid, gcm, null, null));
            ArrayList<Office> offices = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                offices.add(new Office(o.getString("caption"), o.getString("url"), o.getInt("id")));
            }
            return offices;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Registers this device with the chosen office through the directory and returns its reply
     * text, or null if the request fails.
     */
    public static String callSetOffice(String uuid, String gcm, String officeId, String url) {
        try {
            return directory("register", uuid, gcm, officeId, url);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same as callSetOffice, but with the directory's unregister method.
     */
    public static String callDeselectOffice(String uuid, String gcm, String officeId, String url) {
        try {
            return directory("unregister", uuid, gcm, officeId, url);
        } catch (IOException e) {
            return null;
        }
    }

    // Sends a report to the office server: "" when it is taken; a failed connection throws.
    public static String report(String url, String uuid, String gcm, String code,
                                String subject, String description, String place) throws Exception {
        // JSONObject.put quotes and escapes each value, so quotes in the user's text arrive
        // escaped. A null value drops the key altogether.
        JSONObject request = new JSONObject();
        request.put("method", "report");
        request.put("uuid", uuid);
        request.put("pushDeviceId", gcm);
        request.put("validationCode", code);
        request.put("subject", subject);
        request.put("description", description);
        request.put("place", place);

        // Unlike verify, the raw reply text is returned without parsing. A status other than 200
        // also throws, from send.
        return read(send(PrefManager.httpAddress(url) + WS_PATH,
                Base64.encodeToString(request.toString().getBytes(), Base64.DEFAULT)));
    }

    private static ValidateCodeResponse.Verify verify(String address, String body) throws IOException {
        return ValidateCodeResponse.parseValidateCodeResponse(send(PrefManager.httpAddress(address) + WS_PATH, body));
    }

    /**
     * Null arguments become empty fields, so every directory call posts all four keys. For
     * example, offices sends uuid=…&pushDeviceId=…&officeId=&url=.
     */
    private static String directory(String method, String uuid, String gcm, String officeId, String url) throws IOException {
        String body = "uuid=" + encode(uuid) + "&pushDeviceId=" + encode(gcm)
                + "&officeId=" + encode(officeId) + "&url=" + encode(url);
        return read(send(MainActivity.directory + "/" + method, body));
    }

    private static String encode(String value) throws IOException {
        return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Both timeouts are ten seconds, and setDoOutput makes the request a POST. Any status other
     * than 200 becomes an IOException naming the address and status, so callers treat server
     * errors like lost connections. The caller owns the returned stream and must close it, as read
     * does.
     */
    private static InputStream send(String address, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);

        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(address + ": HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    private static String read(InputStream in) throws IOException {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty body gives "", because hasNext is then false.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        in.close();
        return text;
    }
}
