/*
 * Builds the Base64 form of a fixed-shape JSON "info" request from three public fields, escaping
 * each value before placing it inside quotes.
 */
package pl.VALDATRO.lib.validateurl;

import android.util.Base64;

import org.json.JSONObject;

// {"method":"info","pushDeviceId":"test","validationCode":"test","uuid":"00000000-0000-0000-0000-000000000000"}
public class WSRequestValidateURL {
    public String toBase64(){
        return Base64.encodeToString((
                "{\"method\":\"info\""+
                        ",\"pushDeviceId\":\""+escape(pushId) +"\""+
                        ",\"validationCode\":\""+escape(code)+"\""+
                        ",\"uuid\":\""+escape(uuid)+"\""+
                        "}").getBytes(),
                Base64.DEFAULT);
    }

    // Escapes a value for use inside a JSON string literal
    private static String escape(String value) {
        // A null field becomes the quoted text "null", not a JSON null.
        if (value == null) return "null";
        // quote wraps the value in double quotes and escapes inner quotes and backslashes; the
        // outer pair is trimmed because toBase64 writes its own.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public String pushId;
    public String code;
    public String uuid;
}
