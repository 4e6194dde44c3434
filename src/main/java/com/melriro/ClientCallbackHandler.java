package com.melriro;

/**
 * Receives the result on completion; response is null when the call failed.
 */
public interface ClientCallbackHandler {
	/**
	 * The returned value can be casted to whatever type you want.
	 * 
	 * @param strMethodName
	 * @param response
	 */
	public void handleCallback(String strMethodName, Object response);
}
