/*
 * Groups cookie and header name-value tables with a content string; tables start empty, content
 * starts null.
 */
package com.melriro;

import java.util.Hashtable;

public class HttpData
{
	public Hashtable<String, String> cookies;
	public Hashtable<String, String> headers;
	public String content;
	
	public HttpData()
	{
		// Hashtable throws on null keys or values, so absent names or values can't be stored.
		cookies = new Hashtable<String, String>();
		headers = new Hashtable<String, String>();
	}
}
