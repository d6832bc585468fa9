/*
 * Serializes a verify request to JSON and then to Base64, with the method always "verify".
 */
package pl.VALDATRO.lib.validetecode;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRequestValidateCode {

    String method = "verify";
    String validationCode="";
    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode)
    {
        this.validationCode=validationCode;
    }

    public String uuid;
    public String pushId;



    public String toJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("method",method);
        request.put("validationCode",validationCode);
        // JSONObject.put with a null value removes the key, so a null uuid or pushId is left out
        // of the JSON entirely.
        request.put("uuid",uuid);
        request.put("pushDeviceId", pushId);
        return request.toString();
    }


    public String toBase64(){
        String json="";
        try {
            json=toJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(json.getBytes(),Base64.DEFAULT);
    }
}
