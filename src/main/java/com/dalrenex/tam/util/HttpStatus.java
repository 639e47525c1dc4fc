package com.dalrenex.tam.util;

/**
 * The HTTP status code and the response body of a request.
 */
public class HttpStatus {

	private int code;
	private String response;

	public HttpStatus(int code, String response) {
		this.code = code;
		this.response = response;
	}

	public int getCode() {
		return code;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "HttpStatus [code=" + code + ", response=" + response + "]";
	}
}
