package com.pelsavio.rest.response;

/**
 * The backend's answer: status "OK" or "ERROR", and an error code.
 */
public class AwsResponse {
	private String status;
	private String code;

	public String getStatus() {
		return status;
	}

	public String getCode() {
		return code;
	}
}
