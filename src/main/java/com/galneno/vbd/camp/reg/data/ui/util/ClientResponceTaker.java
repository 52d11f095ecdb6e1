/*
 * Wraps an AsyncHttpPost that starts on construction and copies its reply into dataResp when it
 * arrives. getDataResp returns null until then, because the reply comes later on the UI thread.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

import android.content.Context;

import java.util.HashMap;

public class ClientResponceTaker
{
	HashMap<String, String> postDataRes ;
	String url ;
	Context con;
	String dataResp;
	
	public String getDataResp()
	{
		return dataResp;
	}

	public void setDataResp(String dataResp)
	{
		this.dataResp = dataResp;
	}

	public ClientResponceTaker(HashMap<String, String> postDataRes,
			Context con, String url)
	{
		super();
		this.postDataRes = postDataRes;
		this.con = con;
		this.url = url;
		
		
		// The post starts itself on construction
		new AsyncHttpPost(this.postDataRes, this.con, this.url){

			
			@Override
			public void onResponseReceived(Object result)
			{
				// A null result leaves dataResp unchanged.
				if(result!=null)
				{
					setDataResp(result.toString());
				}
			}
			
		};
	}
	 
}
