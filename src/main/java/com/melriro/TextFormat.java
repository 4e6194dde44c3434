/*
 * Converts date strings between an ISO-style date-time pattern and a US month/day/year pattern,
 * and formats amounts to two decimals, all through shared static formatter instances.
 */
package com.melriro;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFormat {
	public static SimpleDateFormat mDateFormatMMddyyyy=new SimpleDateFormat("MM/dd/yyyy"); 
	public static SimpleDateFormat mDateFormatISO=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Pads to two decimals with at least one integer digit, so 5.5 gives 5.50 and 0.125 rounds
	 * half-even to 0.12.
	 */
	public static DecimalFormat mAmountFormat = new DecimalFormat("#0.00");
	
	// Returns the input unchanged if it cannot be parsed
	public static String formatDateISOToUS(String dateISO) {
		String strDateUS= dateISO;
		try {
         Date d = mDateFormatISO.parse(dateISO);
         // Only month, day and year are kept, so the hour, minute and second are lost.
         strDateUS = mDateFormatMMddyyyy.format(d);
     }  catch (Exception e) {
     }
		return strDateUS;
	}
	
	
	
	// Returns the input unchanged if it cannot be parsed
	public static String formatDateUSToISO(String dateUS) {
		String strDateISO= dateUS;
		try {
         Date d = mDateFormatMMddyyyy.parse(dateUS);
         // The time comes out as 00:00:00 because the US pattern carries no time.
         strDateISO = mDateFormatISO.format(d);
     }  catch (Exception e) {
     }
		return strDateISO;
	}
	
	public static String formatAmount(double dValue) {
		return mAmountFormat.format(dValue);
	}
}
