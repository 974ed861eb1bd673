/*
 * Runs on a background thread: it POSTs a key, a password and a cloud name to a URL read from
 * Utils, then parses the XML reply into a MyXML. execute(id_key, cloud, password) reaches
 * connect() through doInBackground. onPostExecute stores the result on the main thread, so
 * getMyXML() stays null until then. The task returns null when the request fails, yields no lines,
 * or the XML does not parse.
 */
package com.galratra.webcom;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GetXml extends AsyncTask<String,Void,MyXML>{

	public MyXML myxml;
	/**
	 * Holds the raw reply body, reset on each connect().
	 */
	public String result;
	public Context ctx;
	public String url_webcom_galratra;
	
	//passo il contesto al costruttore della classe
	public GetXml(Context ctx)
	{	
		this.ctx = ctx;
		// The URL is read once, when the task is built.
		url_webcom_galratra = Utils.getGalratraUrl(ctx);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	public MyXML getMyXML()
	{
		return this.myxml;
	}
	
	@Override
	protected void onPostExecute(MyXML myxml)
	{
		this.myxml = myxml;
	}
	
	@Override
	protected MyXML doInBackground(String... params) {
		
		//chiamo il metodo di connessione al server galratra e salvo la risposta xml ricevuta nella variabile result
		MyXML xml = this.connect(params[0],params[1],params[2]);
		return xml;
	}
	
	public MyXML connect(String id_key,String cloud,String password){
		
		MyXML xml = null;
		
		try 
		{
			URL url = new URL(url_webcom_galratra);

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			// A form-encoded body with each value UTF-8 URL-encoded; option is always cloud.
			String urlParameters = "id_key=" + URLEncoder.encode(id_key, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&option=cloud&cloud="+ URLEncoder.encode(cloud, "UTF-8");

			connection.setRequestMethod("POST");
			// setDoOutput(true) must come before getOutputStream for the body to be sent.
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			
			//------------------
			//Get Response
			//------------------
			int responseCode = connection.getResponseCode();
			// The status code is only logged; for an error status, getInputStream throws
			// IOException, which the catch below turns into an empty result.
			System.out.println("RESPONSE CODE GX: " + responseCode);

			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line = "";
			this.result = "";
			// readLine drops line breaks, so the lines are joined with no separator.
			while ((line = rd.readLine()) != null) {
				this.result += line;
			}
			rd.close();
			connection.disconnect();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			this.result = "";
		} 
		catch (IOException e) {
			e.printStackTrace();
			this.result = "";
		}
		
		Document doc = null;
		// When the read failed or gave no lines, result is still the literal "" assigned above, so
		// parsing is skipped and null is returned.
		if(this.result != "")
		{	
			try{    
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(new InputSource(new StringReader(this.result)));	
			}catch(Exception e){
				e.printStackTrace();
				// If parsing fails, null is returned instead of a partly filled object.
				return xml;
			}

			//creo una NodeList con il contenuto dell'xml
			NodeList list = doc.getElementsByTagName("dataroot").item(0).getChildNodes();
			//nuova istanza del box delle impostazioni
			xml = new MyXML();
			for(int i=0;i<list.getLength();i++)
			{
				if(list.item(i).getNodeName().equalsIgnoreCase("url"))
					xml.setUrl("https://" + list.item(i).getTextContent());
				else if(list.item(i).getNodeName().equalsIgnoreCase("database"))
					xml.setDatabase(list.item(i).getTextContent());
				else if(list.item(i).getNodeName().equalsIgnoreCase("url_website"))
					xml.setUrlWebsite(list.item(i).getTextContent());
			}
		}
		
		return xml;
	}
	
}
