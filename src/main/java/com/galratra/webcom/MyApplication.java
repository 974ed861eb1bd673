/*
 * Stores the application context in a static field at process start and holds the pin, y and
 * postData strings for any code that reaches the instance.
 */
package com.galratra.webcom;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application 
{
	public String pin;
	public String y;
	public String postData;
	public static Context global_context;
	
	@Override
    public void onCreate()
	{
        super.onCreate();
        // Runs before any activity is created, so static code can read global_context once the
        // process is up.
        MyApplication.global_context = getApplicationContext();
    }
		
	public String getPin() 
	{
	   return pin;
	}
	
	public void setPin(String pin) 
	{
		this.pin = pin;
	}	
	
	public String getY()
	{
		return y;
	}
	
	public void setY(String y)
	{
		this.y = y;
	}	
	
	public String getPostData() 
	{
		return postData;
	}
	
	public void setPostData(String postData) 
	{
		this.postData = postData;
	}	
	
}
