/*
 * Sends HTTP POST requests on a new thread per call, in two forms. The instance method posts a
 * JSON object as UTF-8 and hands the joined response text, or an error message, to the listener
 * set beforehand; the static method posts a form-encoded map built by GetParamsFromMap, discards
 * the reply and only logs failures. Callers return immediately and never block on the network.
 */
package com.selterix.api.util;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpRequestUtil {

    public static final int kResult_OK = 0;
    public static final int kResult_Error = 1;

    /**
     * Must be set before HttpRequestWithHandler, because the thread calls it without a null check;
     * it is invoked on the background thread, not the caller's.
     */
    protected IFinishListener m_finishListener = null;

    public interface IFinishListener
    {
        void onCompleted(int result, String message);
    }

    public void setFinishListener(IFinishListener finishListener)
    {
        m_finishListener = finishListener;
    }

    public void HttpRequestWithHandler(final String sUrl, final JsonObject joParams)
    {
        Thread thread = new Thread() {
            public void run() {
                try {
                    URL obj = new URL(sUrl);
                    HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // Connect and read timeouts are 120000 ms, two minutes each.
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(joParams.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    String sOutput = "";

                    // readLine drops line terminators and nothing is added back, so a body "a\nb"
                    // arrives as "ab".
                    while ((inputLine = reader.readLine()) != null) {
                        sOutput += inputLine;
                    }

                    reader.close();
                    m_finishListener.onCompleted(kResult_OK, sOutput);
                } catch (MalformedURLException e) {
                    LogUtil.e("HttpRequest - MalformedURLException");
                    m_finishListener.onCompleted(kResult_Error, e.getLocalizedMessage());
                } catch (IOException e) {
                    LogUtil.e("HttpRequest - IOException");
                    m_finishListener.onCompleted(kResult_Error, e.getLocalizedMessage());
                }
            }
        };
        thread.start();
    }

    public static void HttpRequest(final String sUrl, final Map<String, String> map) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    String sParams = GetParamsFromMap(map);

                    URL obj = new URL(sUrl);
                    HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    // sParams is already URL-encoded and so pure ASCII. writeBytes keeps only the
                    // low byte of each char, so nothing is lost here.
                    wr.writeBytes(sParams);
                    wr.flush();
                    wr.close();

                    // Opening the input stream is what completes the exchange; HttpURLConnection
                    // throws IOException there for an error status such as 404 or 500, which ends
                    // up in the log below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    reader.close();
                } catch (MalformedURLException e) {
                    LogUtil.e("HttpRequest - MalformedURLException");
                } catch (IOException e) {
                    LogUtil.e("HttpRequest - IOException");
                }
            }
        };
        thread.start();
    }



    /**
     * Joins pairs as key=value&, with a trailing ampersand and keys left unencoded: {"a": "x y"}
     * gives "a=x+y&", and an empty map gives an empty string. Pair order follows the map's
     * iteration order.
     */
    public static String GetParamsFromMap(Map<String, String> map) {

        Set<String> key = map.keySet();

        Iterator<String> iterator = key.iterator();
        StringBuilder buffer = new StringBuilder();

        while (iterator.hasNext()) {
            String tempKey = iterator.next();
            String tempValue = map.get(tempKey);
            buffer.append(tempKey);
            buffer.append("=");
            buffer.append(encodeValue(tempValue));
            buffer.append("&");
        }

        return buffer.toString();
    }

    // Form-encodes a value so that '&', '=', '+' and non-ASCII text survive the POST body; null stays "null"
    private static String encodeValue(String value) {
        if (value == null)
            return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
