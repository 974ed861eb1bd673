/*
 * Plain holder for the url, website url and database strings; MainActivity2 reads the url and
 * database from the instance that GetXml returns.
 */
package com.galratra.webcom;

public class MyXML
{

	
	private String url;
	private String url_website;
	private String database;
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUrlWebsite()
	{
		return url_website;
	}

	public void setUrlWebsite(String url_website)
	{
		this.url_website = url_website;
	}
	
	public String getDatabase()
	{
		return database;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}
}
