// Stand-in for the CC video SDK's exception: carries the ErrorCode of a failed download.
package com.bokecc.sdk.mobile.exception;

public class DreamwinException extends Exception {
	private final ErrorCode errorCode;

	public DreamwinException(ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
