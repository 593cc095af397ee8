/*
 * Handles request and response payloads given as action name plus JSON text.
 */
package com.garlatro.nio.action;

public interface IRequestResponseDealer {
	public String dealRequest(String action, String json) throws Exception;
	
	public void dealResponse(String action, String json) throws Exception;
	
}
