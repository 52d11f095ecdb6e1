/*
 * Single callback taking the reply of a finished HTTP post; AsyncHttpPost implements it.
 */
package com.galneno.vbd.camp.reg.data.ui.util;

public interface ClientResponce
{
	void onResponseReceived(Object result);
}
