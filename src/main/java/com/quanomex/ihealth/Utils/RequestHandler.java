/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as a String,
 * for GET, form-encoded POST and JSON POST. Each method reads the body line by line and joins the
 * lines with no separator, so a body of "a\nb" comes back as "ab". The connection, output stream
 * and writer are instance fields reused across calls, so one instance handles one request at a
 * time. Results differ on failure: GET and the two-argument POST give null, the empty-body POST
 * gives "", and a non-200 status on any POST gives "".
 */
package com.quanomex.ihealth.Utils;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RequestHandler {

    /**
     * Overwritten by each request that uses them; the finally blocks close and disconnect whatever
     * these hold at that point.
     */
    private HttpURLConnection mConnection = null;
    private URL mUrl = null;
    private OutputStream mOutStream = null;
    private BufferedWriter mBufferedWriter = null;

    /**
     * Method to get the response of a GET request; retries twice on timeout
     */
    String sendGetRequest(String uri) {
        // Two retries means up to three attempts in all before null is returned.
        return sendGetRequest(uri, 2);
    }

    private String sendGetRequest(String uri, int retries) {
        try {

            mUrl = new URL(uri);
            mConnection = (HttpURLConnection) mUrl.openConnection();
            // Either timeout raises SocketTimeoutException, which leads to the retry path below.
            mConnection.setReadTimeout(15 * 1000);
            mConnection.setConnectTimeout(15 * 1000); // set the timeout to 15 seconds
            BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));

            Log.d("RequestHandler","uri: "+uri);

            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line terminators, so the body is concatenated without them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();

        } catch (SocketTimeoutException ex) {
            // A connect or read timeout repeats the same request while retries are left; then,
            // like every other failure, it returns null.
            mConnection.disconnect();
            return retries > 0 ? sendGetRequest(uri, retries - 1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the body stream and frees the connection.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Method to get the  data from server
     */
    String sendPostRequest(String uri) throws Exception {
        // Uses a local connection rather than mConnection, but still stores the stream and writer
        // in the shared fields so the finally block can close them.
        HttpURLConnection urlConnection = null;
        String response = "";
        try {

            urlConnection = (HttpURLConnection) new URL(uri).openConnection();
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            mOutStream = urlConnection.getOutputStream();

            // Nothing is written: the writer is opened and closed so the request goes out as a
            // POST with an empty body.
            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mOutStream, "UTF-8"));
            mBufferedWriter.flush();
            mBufferedWriter.close();

            // getResponseCode sends the request and waits for the status line; only 200 leads to
            // reading the body, so any other status leaves response as "".
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                //receiving the response from server
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;

                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }
        } catch (NetworkOnMainThreadException | IOException e) {
            // An I/O error or a call from the main thread is only logged; response keeps what it
            // had accumulated, "" unless lines were already read.
            e.printStackTrace();
        } finally {

            if (mOutStream != null) {
                try {
                    mBufferedWriter.flush();
                    mOutStream.close();
                } catch (IOException ignored) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        Log.d("RequestHandler","response: "+response);
        return response;

    }


    /**
     * Method to get the  data from server
     */
    String sendPostRequest(String uri, HashMap<String, String> postDataParams) throws Exception {
        // Unlike the empty-body overload, failures here turn the result into null, so callers must
        // check for null as well as "".
        String response = "";
        try {

            mUrl = new URL(uri);
            mConnection = (HttpURLConnection) mUrl.openConnection();
            mConnection.setReadTimeout(15 * 1000);
            mConnection.setConnectTimeout(15 * 1000);
            mConnection.setRequestMethod("POST");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            // Built before the output stream is opened, so the whole body is ready before the
            // connection starts sending.
            String postData = getPostDataString(postDataParams);
            mOutStream = mConnection.getOutputStream();

            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mOutStream, "UTF-8"));
            mBufferedWriter.write(postData);
            mBufferedWriter.flush();
            mBufferedWriter.close();

            int responseCode = mConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //receiving the response from server
                BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                String line;

                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }
        }catch (SocketTimeoutException ex){
            ex.printStackTrace();
            return null;
        }catch (NetworkOnMainThreadException | IOException e) {
            e.printStackTrace();
            response = null;
        } finally {

            if (mOutStream != null) {
                try {
                    mBufferedWriter.flush();
                    mOutStream.close();
                } catch (IOException ignored) {
                }
            }

            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
        Log.d("RequestHandler","response: "+response);
        return response;

    }

    /**
     * Posts the JSON object's toString() as the body with a JSON content type; no timeouts are set
     * here, so the connection uses HttpURLConnection's defaults.
     */
    String sendJsonObjectRequest(String uri, JSONObject postDataParams) throws Exception {
        String response = "";
        try {

            mUrl = new URL(uri);
            mConnection = (HttpURLConnection) mUrl.openConnection();
            mConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            mConnection.setRequestMethod("POST");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mOutStream = mConnection.getOutputStream();

            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mOutStream, "UTF-8"));
            mBufferedWriter.write(postDataParams.toString());
            mBufferedWriter.flush();
            mBufferedWriter.close();

            int responseCode = mConnection.getResponseCode();

            // Same status rule as the form POST: only 200 reads the body, other codes return "".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //receiving the response from server
                BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                String line;

                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }

        } catch (NetworkOnMainThreadException | IOException e) {
            // A failure here returns null, matching the two-argument form POST.
            response = null;
            e.printStackTrace();
        } finally {

            if (mOutStream != null) {
                try {
                    mBufferedWriter.flush();
                    mOutStream.close();
                } catch (IOException ignored) {
                }
            }

            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
        Log.d("RequestHandler","response: "+response);
        return response;

    }

    /**
     * Builds a URL-encoded form body from the given parameters
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Joins key=value pairs with &, both sides URL-encoded as UTF-8, in HashMap iteration
        // order rather than insertion order; {name="A B", h="170"} gives "name=A+B&h=170" or
        // "h=170&name=A+B", and an empty map gives "".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
