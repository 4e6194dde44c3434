/*
 * Stand-in for ksoap2's SoapEnvelope (no registry here serves ksoap2): written from what
 * com.melriro.Client uses of it: the SOAP 1.1 version, the request and the body that came back.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The first element of the reply's body, once a call has been made. */
	public Object bodyIn;
	/** The request that goes into the body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
