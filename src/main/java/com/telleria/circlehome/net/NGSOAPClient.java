/*
 * Sends SOAP requests over HTTP POST to a service host whose port can be changed. RequestFactory
 * fills a SoapRequest's service, method and body for each RequestType. SoapRequest builds the
 * SOAPAction header and the full envelope from those fields. sendRequest writes the envelope,
 * reads the whole response into a string and reports either a SoapResponse or the exception
 * message to the SoapCallback; sendRequestAsync runs the same call on HttpCommand's executor.
 */
package com.telleria.circlehome.net;

import android.os.AsyncTask;

import app.support.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * SOAP client service
 */
public class NGSOAPClient {

    private static final String TAG = NGSOAPClient.class.getName();

    /**
     * Static and shared, so setPort changes the target of every later request from any caller.
     */
    private static int port = 5000;

    public static String getServiceHost() {
        // constructs the HTTP host address using global port
        return "http://www.routerlogin.net:" + port + "/soap/server_sa/";
    }

    /**
     * The callback is called on the executor's background thread, not the UI thread.
     */
    public static void sendRequestAsync(final SoapRequest request, final SoapCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendRequest(request, callback);
                return null;
            }
        }.executeOnExecutor(HttpCommand.getExecutor());
    }

    /**
     * Errors never propagate: any exception during connect, write or read ends up as
     * callback.onFailure with its message, and otherwise onSuccess gets the status and body.
     */
    public static void sendRequest(SoapRequest request, SoapCallback callback) {
        String response = null;
        int status = -1;
        Exception ex = null;
        String serviceHost = getServiceHost();
        Logger.logDebug(TAG, "sendRequest serviceHost: " + serviceHost);
        Logger.logDebug(TAG, "sendRequest service: " + request.service);
        Logger.logDebug(TAG, "sendRequest method: " + request.method);

        try {
            // The host string is first passed through HttpCommand.mapUrl before the connection is
            // opened.
            URL url = new URL(HttpCommand.mapUrl(serviceHost));
            HttpURLConnection httppost = (HttpURLConnection) url.openConnection();
            httppost.setConnectTimeout(request.connectTimeout);
            httppost.setReadTimeout(request.readTimeout);
            httppost.setDoInput(true);
            httppost.setDoOutput(true);
            httppost.setUseCaches(false);
            // Make HTTP Header
            httppost.setRequestMethod("POST");
            httppost.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            httppost.setRequestProperty("SOAPAction", request.getAction());

            httppost.setRequestProperty("Connection", "keep-alive");
            httppost.setRequestProperty("Cache-Control", "no-cache");
            httppost.setRequestProperty("Pragma", "no-cache");
            Logger.logDebug(TAG, "sendRequest opening output stream");
            // The envelope is written and the stream closed before the response code is read,
            // since the request is sent only once the body is complete.
            DataOutputStream wr = new DataOutputStream(httppost.getOutputStream());
            Logger.logDebug(TAG, "sendRequest writing soap request data");
            wr.write(request.getData().getBytes("UTF-8"));
            Logger.logDebug(TAG, "sendRequest done writing soap request data");
            wr.flush();
            wr.close();
            Logger.logDebug(TAG, "sendRequest closed output stream");

            InputStream in = null;
            Logger.logDebug(TAG, "sendRequest reading response");
            // The status is read before getInputStream; for error statuses HttpURLConnection
            // throws from getInputStream, so those requests end in onFailure instead of onSuccess.
            status = httppost.getResponseCode();
            Logger.logDebug(TAG, "sendRequest status=" + status);
            in = httppost.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            Reader r = new BufferedReader(new InputStreamReader(bis));
            StringBuilder total = new StringBuilder();
            // getContentLength returns -1 when the server gives no length; then d has length 0 and
            // only the chunked loop below reads the body.
            int len = httppost.getContentLength();
            char d[] = new char[len < 0 ? 0 : len];
            // Unknown length: reads 1024 chars at a time until end of stream; the fixed-length
            // loop below then does nothing because pos < len is false for any negative len.
            if (len < 0) {
                char buf[] = new char[1024];
                int n;
                while ((n = r.read(buf)) != -1) {
                    total.append(buf, 0, n);
                }
            }
            int pos = 0;
            int count = 0;
            // Known length: e.g. len 300 with reads of 200 and 100 gives pos 200 then 300 and the
            // loop stops. A read returning zero or -1 logs a warning and stops early.
            while (pos < len) {
                count = r.read(d, pos, len - pos);
                if (count > 0) {
                    pos += count;
                } else {
                    Logger.logWarn(TAG, "sendRequestError reading response");
                    break;
                }
            }
            // Exactly one of the two parts holds data: total for an unknown length, d for a known
            // one.
            response = total.append(d).toString();
            Logger.logDebug(TAG, "response string: " + response);
            httppost.disconnect();
            bis.close();
            r.close();
        } catch (MalformedURLException e) {
            ex = e;
            Logger.logDebugThrowable(TAG, "MalformedUrlException mCommandStr=" + request.method, e);
            Logger.logWarn(TAG, "MalformedUrlException");
        } catch (IOException e) {
            ex = e;
            Logger.logDebugThrowable(TAG, "IOException mCommandStr=" + request.method, e);
            Logger.logWarn(TAG, "IOException");
        } catch (Exception e) {
            ex = e;
            Logger.logDebugThrowable(TAG, "Exception mCommandStr=" + request.method, e);
            Logger.logWarn(TAG, "Exception");
        }
        // status stays -1 only if an exception came before getResponseCode, and that path never
        // reaches onSuccess.
        if (ex != null) {
            callback.onFailure(ex.getMessage());
        } else {
            SoapResponse resp = new SoapResponse();
            resp.statusCode = status;
            resp.content = response;
            callback.onSuccess(resp);
        }
    }

    /**
     * Not synchronized; a request started on another thread may read either the old or the new
     * port.
     */
    public static void setPort(int port) {
        Logger.logDebug(TAG, "setPort " + port);
        NGSOAPClient.port = port;
    }

    public interface SoapCallback {
        void onSuccess(SoapResponse response);

        void onFailure(String errorMessage);
    }

    public enum RequestType {
        AUTHORIZE,
        ENABLECIRCLE,
        ENABLEOPENDNS,
        QUERYOPENDNSSTATUS,
        CHECKNEWFIRMWARE,
        CONFIGSTART,
        CONFIGFINISHED,
        UPDATENEWFIRMWARE,
        CHECKANDDOWNLOADFWALL,
        UPDATENEWFIRMWARE2
    }

    public static class RequestFactory {
        /**
         * AUTHORIZE reads args[0] and args[1]; ENABLECIRCLE, ENABLEOPENDNS, CHECKNEWFIRMWARE and
         * UPDATENEWFIRMWARE read args[0], so fewer args throw ArrayIndexOutOfBoundsException. The
         * other types ignore args.
         */
        public static NGSOAPClient.SoapRequest create(RequestType requestType, String... args) {
            SoapRequest request = new NGSOAPClient.SoapRequest();

            // Only the username and password pass through escapeXml; other args are placed into
            // the body as they are given.
            if (requestType == RequestType.AUTHORIZE) {
                request.service = "ParentalControl";
                request.method = "Authenticate";
                request.body = String.format(Locale.ENGLISH, "<NewUsername>%s</NewUsername>"
                + "<NewPassword>%s</NewPassword>", escapeXml(args[0]), escapeXml(args[1]));
            } else if (requestType == RequestType.ENABLECIRCLE) {
                request.service = "ParentalControl";
                request.method = "EnableCircleParentalControl";
                request.body = String.format(Locale.ENGLISH, "<NewEnable>%s</NewEnable>", args[0]);
            } else if (requestType == RequestType.ENABLEOPENDNS) {
                request.service = "ParentalControl";
                request.method = "EnableParentalControl";
                request.body = String.format(Locale.ENGLISH, "<NewEnable>%s</NewEnable>", args[0]);
            } else if (requestType == RequestType.QUERYOPENDNSSTATUS) {
                request.service = "ParentalControl";
                request.method = "GetEnableStatus";
                request.body = "";
            } else if (requestType == RequestType.CHECKNEWFIRMWARE) {
                request.service = "DeviceConfig";
                request.method = "CheckAppNewFirmware";
                request.body = String.format(Locale.ENGLISH,
                        "<CheckDurationSecond>%s</CheckDurationSecond>", args[0]);
            } else if (requestType == RequestType.CONFIGSTART) {
                request.service = "DeviceConfig";
                request.method = "ConfigurationStarted";
                // CONFIGSTART sends this fixed session ID, the same one getData puts into the
                // header of every envelope.
                request.body = String.format(Locale.ENGLISH,
                        "<NewSessionID>%s</NewSessionID>", "A7D88AE69687E58D9A00");
            } else if (requestType == RequestType.CONFIGFINISHED) {
                request.service = "DeviceConfig";
                request.method = "ConfigurationFinished";
                request.body = "<NewStatus>ChangesApplied</NewStatus>";
            } else if (requestType == RequestType.UPDATENEWFIRMWARE) {
                request.service = "DeviceConfig";
                request.method = "UpdateNewFirmware";
                request.body = String.format(Locale.ENGLISH, "<YesOrNo>%s</YesOrNo>", args[0]);
            } else if (requestType == RequestType.CHECKANDDOWNLOADFWALL) {
                request.service = "DeviceConfig";
                request.method = "CheckAndDownloadNewFirmwareAll";
                request.body = "";
            } else if (requestType == RequestType.UPDATENEWFIRMWARE2) {
                request.service = "DeviceConfig";
                request.method = "UpdateNewFirmware2";
                request.body = "";
            }
            return request;
        }

        // escapes a value for use as XML element content
        private static String escapeXml(String value) {
            // A null value stays null, and String.format then writes the text "null" into the
            // element.
            if (value == null) {
                return null;
            }
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
        }
    }

    public static class SoapRequest {
        final String tag = NGSOAPClient.TAG + ".NGSOAPRequest";
        public String service = null;
        public String method = null;
        public String body = null;
        public int readTimeout = 20000;
        public int connectTimeout = 20000;

        /**
         * Puts the service and method into the SOAPAction URN, with the method after the '#'.
         */
        public String getAction() {
            String s = String.format(Locale.ENGLISH, "urn:NETGEAR-ROUTER:service:%s:1#%s", service, method);
            Logger.logDebug(tag, "getAction()=" + s);
            return s;
        }

        /**
         * Wraps body in an element named after the method; e.g. ENABLECIRCLE with "1" gives
         * <EnableCircleParentalControl><NewEnable>1</NewEnable></EnableCircleParentalControl>.
         */
        public String getBody() {
            String s = String.format(Locale.ENGLISH, "<%s>%s</%s>", method, body, method);
            Logger.logDebug(tag, "getBody() for " + method);
            return s;
        }

        /**
         * Builds the full envelope around getBody; this string is what sendRequest encodes as
         * UTF-8 and writes.
         */
        public String getData() {
            String s = String.format(Locale.ENGLISH, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><v:Envelope "
                    + "xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header>"
                    + "<SessionID>A7D88AE69687E58D9A00</SessionID></v:Header><v:Body>%s"
                    + "</v:Body></v:Envelope>", getBody());
            Logger.logDebug(tag, "getData() for " + method);
            return s;
        }

        @Override
        public String toString() {
            String s = String.format(Locale.ENGLISH, "data=%s", getData());
            return s;
        }
    }

    public static class SoapResponse {
        public String content;
        public int statusCode;
    }
}
