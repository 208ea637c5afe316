/*
 * Holds the error message text that a failed REST call hands to its callback.
 */
package com.pelsavio.rest.response;

public class ResponseError {

	String message;
	

	public ResponseError(String errorMessage) {
		
		this.message = errorMessage;
	}
	
	public String getErrorMessage(){
		
		return this.message;
		
	}
	
}
