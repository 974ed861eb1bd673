/*
 * Runs one HTTPS request to a web service on an AsyncTask background thread and turns the reply
 * into a short status string. doInBackground picks a branch from params[0]. The two check options
 * only read the response code of a URL. The other options URL-encode their fields from params and
 * POST them as keycode, keypass, option, user_code, database and device_number, adding qrcode for
 * autologin and otp. They read the whole body and map it to "1", "0" or "-1", or, for otp and
 * webrtc, to a token cut out of the body. Each branch leaves its inputs and its outcome in the
 * instance fields, and the public result field ends up holding what a recognised option returns.
 */
package com.galratra.webcom;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * String parameters, no progress updates, and a String result that AsyncTask hands to
 * onPostExecute on the main thread.
 */
@SuppressWarnings("ALL")
public class CustomThread extends AsyncTask<String, Void, String> {
    String payload = "";
    /**
     * Holds the raw body while a response is read, then the mapped status that doInBackground
     * returns; on error it gets "-1" (or "" for otp and the webrtc options) before the mapping
     * runs.
     */
    public String result = "";

    /**
     * These form values are stored after URLEncoder.encode, so they can be concatenated straight
     * into a POST body; each branch overwrites the ones it uses.
     */
    String qrcode;
    String paziente;
    String database;
    String device_number;
    String keycode;
    String keypass;
    long file_size;
    String file_base64;
    String file_name;
    Context context;
    Activity activity;
    /**
     * Set from params[1] by every option except check_galratra and autologout.
     */
    String url_webcom_cliniconline;
    /**
     * Set from params[1] only by autologout.
     */
    String url_webcom_cloud;
    /**
     * Both stay 0 on a fresh instance until a response code arrives, and the check branches
     * compare them with 200 even after an exception.
     */
    int responseCode_ctcs,responseCode_ctcc;
    public String url_webcom_galratra;




    /**
     * Only this constructor sets url_webcom_galratra; a "check_galratra" request on an instance
     * built with the no-argument constructor opens a null URL.
     */
    public CustomThread(Context c)
    {
        super();
        // Reads the check_galratra target URL from the context once, at construction.
        this.url_webcom_galratra=Utils.getGalratraUrl(c);
        this.context = c;
    }

    public CustomThread()
    {
        super();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Receives on the main thread the value doInBackground returned and only defers to AsyncTask;
     * the same value is also left in the public result field.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Each option is matched with the literal first, so a null params[0] falls through to the
     * final return; a params array shorter than the chosen option needs throws
     * ArrayIndexOutOfBoundsException, which no catch here handles.
     */
    @Override
    protected String doInBackground(String... params) {
        // params[0] selects the request, params[1] is the endpoint URL, the rest are the form fields

        if("check_galratra".equals(params[0])) {
            try {
                // getResponseCode sends the request and waits for the status line; nothing is
                // written or read, so this only asks whether the server answers 200.
                URL url= new URL(url_webcom_galratra);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                this.responseCode_ctcs = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTCS: " + responseCode_ctcs);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any status other than 200, such as 204 or 500, gives "0"; after an exception the
            // field keeps its earlier value, 0 on a fresh instance, so that gives "0" too.
            if (this.responseCode_ctcs == 200) {
                result = "1";
            } else {
                result = "0";
            }
            return result;
        }

        if("check_cliniconline".equals(params[0])) {
            // Same test as check_galratra, but against params[1], with the code kept in its own
            // field.
            this.url_webcom_cliniconline = params[1];
            try {
                URL url = new URL(this.url_webcom_cliniconline);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                this.responseCode_ctcc = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTCC: " + responseCode_ctcc);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(this.responseCode_ctcc == 200){
                result = "1";
            }else {
                result = "0";
            }
            return result;
        }

        if("check_alert".equals(params[0])) {
            BufferedReader reader_alert = null;
            try{

                this.url_webcom_cliniconline = params[1];
                // Encoding keeps a value from breaking the form: "a b&c" becomes "a+b%26c".
                // params[4] is keypass and params[5] is keycode, the reverse of their order in the
                // body.
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.device_number = URLEncoder.encode(params[6], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cliniconline);
                // Every part is ASCII after encoding, which matters because
                // DataOutputStream.writeBytes keeps only the low byte of each char.
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=checkalert&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // setDoOutput has to be set before getOutputStream, which connects and sends the
                // body; without it getOutputStream throws.
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                // The code is only logged. For a status of 400 or above, getInputStream throws
                // IOException, which the catch below turns into "-1".
                int responseCode = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTCA: " + responseCode);
                reader_alert = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                    // readLine drops line terminators and the loop joins lines with none, so the
                    // key test below sees the body as one line.
                    String line = "";
                    while ((line = reader_alert.readLine()) != null) {
                        result = result + line;
                    }
                reader_alert.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // "-1" here makes the mapping below fall into its last branch.
                result = "-1";
            } catch (IOException e) {
                e.printStackTrace();
                result = "-1";
            }
            System.out.println("LOG CTCA result: " + result);
            // Matching ignores case and position: "OK CheckAlert=TRUE" gives "1" and
            // "checkalert=false" gives "0"; anything else, including the "-1" error marker, gives
            // "-1". The true test runs first, so a body holding both keys gives "1".
            if(result.toLowerCase().contains("checkalert=true")){
                result = "1";
            }else if(result.toLowerCase().contains("checkalert=false")){
                result = "0";
            }else {
                result = "-1";
            }
            return result;
        }

        // Takes one more field than check_alert: qrcode at params[6], which moves device_number to
        // params[7].
        if("autologin".equals(params[0])) {
            try{

                this.url_webcom_cliniconline = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.qrcode = URLEncoder.encode(params[6], "UTF-8");
                this.device_number = URLEncoder.encode(params[7], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cliniconline);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=autologin&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number + "&qrcode=" + qrcode;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                int responseCode = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTAI: " + responseCode);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }
                reader.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "-1";
            } catch (IOException e) {
                e.printStackTrace();
                result = "-1";
            }
            System.out.println("LOG CTAI result: " + result);
            // Same three-way mapping as check_alert, on the key autologin=.
            if(result.toLowerCase().contains("autologin=true")){
                result = "1";
            }else if(result.toLowerCase().contains("autologin=false")){
                result = "0";
            }else {
                result = "-1";
            }
            return result;
        }



        // Same params as autologin, but errors leave an empty string and the answer is a token cut
        // from the body rather than a status.
        if("otp".equals(params[0])) {
            try{

                this.url_webcom_cliniconline = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.qrcode = URLEncoder.encode(params[6], "UTF-8");
                this.device_number = URLEncoder.encode(params[7], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cliniconline);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=otp&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number + "&qrcode=" + qrcode;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                // The status is neither kept nor logged; a status of 400 or above still ends in
                // the IOException branch through getInputStream.
                conn.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }
                reader.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            // The cut starts at index 4, the length of "otp=", so the body is expected to begin
            // with that key even though the test ignores case and position. Example: "otp=123456"
            // has length 10, not over 104, so substring(4) gives "123456"; a 150-character body
            // gives the characters at indexes 4 to 103.
            if(result.toLowerCase().contains("otp=")){
                if(result.length()>104){
                    // 100 caratteri
                    result = result.substring(4,104);
                }else {
                    result = result.substring(4);
                }
            }else {
                // An empty string, from an error or from a body without the key, is this option's
                // only failure value.
                result = "";
            }

            return result;
        }

        // Uses the same six fields as check_alert with option=webrtc, and returns up to 1000
        // characters that follow the key.
        if("webrtc".equals(params[0])) {
            try{

                this.url_webcom_cliniconline = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.device_number = URLEncoder.encode(params[6], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cliniconline);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=webrtc&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                conn.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }
                reader.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            // Index 7 is the length of "webrtc=". Example: "webrtc=abc" (length 10) gives "abc"; a
            // 1200-character body gives indexes 7 to 1006.
            if(result.toLowerCase().contains("webrtc=")){
                if(result.length()>1007){
                    // 1000 caratteri
                    result = result.substring(7,1007);
                }else {
                    result = result.substring(7);
                }
            }else {
                result = "";
            }

            return result;
        }

        // Sends the same body as the webrtc option, option=webrtc included, and only reports
        // whether a usable answer came back.
        if("webrtc_check".equals(params[0])) {
            try{

                this.url_webcom_cliniconline = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.device_number = URLEncoder.encode(params[6], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cliniconline);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=webrtc&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                conn.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }
                reader.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            // Either the token key or the marker webrtc_server_ok gives "1"; an empty result from
            // an error, or any other body, gives "0".
            if(result.toLowerCase().contains("webrtc=")){
                result = "1";

            }else if(result.toLowerCase().contains("webrtc_server_ok")){
                result = "1";
            }else {
                result = "0";
            }

            return result;
        }

        // Posts to params[1], kept in url_webcom_cloud rather than url_webcom_cliniconline; the
        // other fields follow the check_alert layout.
        if("autologout".equals(params[0])) {
            BufferedReader reader_alert = null;
            try{

                this.url_webcom_cloud = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.device_number = URLEncoder.encode(params[6], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }

            try {
                URL url = new URL(url_webcom_cloud);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=autologout&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                int responseCode = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTAO: " + responseCode);
                reader_alert = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader_alert.readLine()) != null) {
                    result = result + line;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "-1";
            } catch (IOException e) {
                e.printStackTrace();
                result = "-1";
            }
            System.out.println("LOG CTAO result: " + result);
            // Same three-way mapping as check_alert, on the key autologout=.
            if(result.toLowerCase().contains("autologout=true")){
                result = "1";
            }else if(result.toLowerCase().contains("autologout=false")){
                result = "0";
            }else {
                result = "-1";
            }
            return result;
        }

        // Same field layout and "-1" error handling as check_alert, with ehr_activation as both
        // the option and the reply key.
        if("check_ehr_activation".equals(params[0])) {
            BufferedReader reader_ehr_activation = null;
            try{

                this.url_webcom_cliniconline = params[1];
                this.paziente = URLEncoder.encode(params[2], "UTF-8");
                this.database = URLEncoder.encode(params[3], "UTF-8");
                this.keypass = URLEncoder.encode(params[4], "UTF-8");
                this.keycode = URLEncoder.encode(params[5], "UTF-8");
                this.device_number = URLEncoder.encode(params[6], "UTF-8");
            }catch (UnsupportedEncodingException e1){
                e1.printStackTrace();
            }
            // Method: POST, Params: keycode, keypass, option (ehr_activation), user_code, database, device_number

            try {
                URL url = new URL(url_webcom_cliniconline);
                String payload = "keycode=" + keycode + "&keypass=" + keypass + "&option=ehr_activation&user_code=" + paziente + "&database=" + database + "&device_number=" + device_number;
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
                dos.writeBytes(payload);
                dos.flush();
                dos.close();
                int responseCode = conn.getResponseCode();
                System.out.println("RESPONSE CODE CTEHR: " + responseCode);
                reader_ehr_activation = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                result = "";
                String line = "";
                while ((line = reader_ehr_activation.readLine()) != null) {
                    result = result + line;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = "-1";
            } catch (IOException e) {
                e.printStackTrace();
                result = "-1";
            }
            System.out.println("LOG CTEHR result: " + result);
            if(result.toLowerCase().contains("ehr_activation=true")){
                result = "1";
            }else if(result.toLowerCase().contains("ehr_activation=false")){
                result = "0";
            }else {
                result = "-1";
            }
            return result;
        }

        // Reached only when params[0] names no option; result is left as it was and onPostExecute
        // receives null.
        return null;
    }
}
