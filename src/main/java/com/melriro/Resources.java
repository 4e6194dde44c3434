/*
 * Shared constants pairing a color with title text for an offline state and an online state, plus
 * the app title and a mobile registration page URL.
 */
package com.melriro;

import android.graphics.Color;

public class Resources {
	public static final int COLOR_LOCAL = Color.BLACK ;
	public static final String TITLE_LOCAL = "Offline" ;
	
	/**
	 * ARGB value with alpha 0xFF, so fully opaque.
	 */
	public static final int COLOR_ONLINE = 0xFF006634;
	public static final String TITLE_ONLINE = "melriRo";
	public static final String TITLE_ONLINE_2 = "Online";
	public static final String TITLE_LOGOUT = "Logout";
	
	public static final String TITLE_APP = "melriRo";
	
	public static final String REGISTER_MOBILE_PAGE = "https://www.spendlog.example/includes/registerMobile.html";
}
