/*
 * Parses the XML reply of the code check into a Verify holder. The reader expects a root
 * ICI_WebService_IciRest element and returns its verify child, or null when there is none. Inside
 * verify it keeps the response text and the status and skips other elements. When the response
 * text is empty, a nested message element is read instead, and getResponse later turns that
 * message into a JSON body that parseResponse can read.
 */
package pl.VALDATRO.lib.validetecode;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValidateCodeResponse {

    public static class Response
    {
        public String response;
        public String msg;
    }
    public static class Verify
    {

        String response=null;
        String msg=null;
        String status=null;

        public String getResponse() {
            // Example: an empty response with msg "Bad code" gives
            // {"is-valid":false,"message":"Bad code"}. The result is stored, so later calls return
            // it unchanged.
            if( (response == null || response.length()==0) &&  msg!=null) {
                response= "{\"is-valid\":false,\"message\":"+JSONObject.quote(msg)+"}";
            }
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }
        public void setmessage(String msg) {
            this.msg = msg;
        }



        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public boolean isValid;
        public String message;
        /**
         * Reads the response field directly, so a body built from msg is seen only after
         * getResponse() has run. A missing "message" key leaves message null.
         */
        public void parseResponse(){
            try {
                if(response!=null) {
                    JSONObject jObject = new JSONObject(response);
                    message = jObject.optString("message", null);
                    // getBoolean throws when is-valid is missing or not a boolean; the catch then
                    // leaves isValid unchanged, while message may already be set.
                    isValid = jObject.getBoolean("is-valid");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any XML or I/O error, and the finally block closes the stream in every case.
     */
    public static Verify parseValidateCodeResponse(InputStream in) {

        Verify verify;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            verify=readICI_WebService_IciRest(parser);
            return verify;
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

   }

    /**
     * The parser must sit on the root start tag. A top-level message is read and dropped, the last
     * verify child wins if there are several, and no verify child gives null.
     */
    public static Verify readICI_WebService_IciRest(XmlPullParser parser) throws IOException, XmlPullParserException {
        Verify verify=null;

        parser.require(XmlPullParser.START_TAG, "", "ICI_WebService_IciRest");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("message")){
                readMessage(parser);
            } else if (name.equals("verify")) {
                verify = readVerify(parser);
            } else {
                skip(parser);
            }
        }
        return verify;
    }
    /**
     * Counts nesting to move past the current element: for <a><b/></a> the depth goes 1, 2, 1, 0
     * and stops on the end tag of a.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private static Verify readVerify(XmlPullParser parser) throws XmlPullParserException, IOException {
        Verify v = new Verify();

        parser.require(XmlPullParser.START_TAG, "", "verify");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("response")) {
                Response r = readResponse(parser);
                // Both values are copied; msg stays null unless the response text was empty and a
                // message element followed.
                v.setmessage(r.msg);
                v.setResponse(r.response);
            } else if (name.equals("status")) {
                v.setStatus(readStatus(parser));
            } else {
                skip(parser);
            }
        }
        return  v;
    }
    private static String  readStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "status");
        String status = readText(parser);
        parser.require(XmlPullParser.END_TAG, "", "status");
        return status;
    }
    /**
     * Reads a message only when the parser sits on its start tag; otherwise it returns null
     * without moving. After reading, it stays on the end tag.
     */
    private static String readMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        String message=null;
        if( "message".equals(parser.getName()) ) {
            parser.require(XmlPullParser.START_TAG, "", "message");
            message = readText(parser);
            parser.require(XmlPullParser.END_TAG, "", "message");
        }
        return message;
    }
    private static Response readResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Response r=new Response();

        parser.require(XmlPullParser.START_TAG, "", "response");
        // readText returns "" when no text comes first, leaving the parser on the next event,
        // which may be a message start tag.
        r.response = readText(parser);
        if(r.response==null || r.response.length()==0){
            r.msg=readMessage(parser);
            // After readMessage the parser is on the message end tag, so one more step is needed
            // before the response end tag is checked. For <response/> no message is found and the
            // parser is already on that end tag.
            if (r.msg != null) parser.next();
        }
        parser.require(XmlPullParser.END_TAG, "", "response");

        return r;
    }
    // Reads the text content of the current tag
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Without text only this one event is consumed; with text, nextTag moves on to the
        // following tag, normally this element's end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
