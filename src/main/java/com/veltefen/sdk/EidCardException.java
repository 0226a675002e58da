/*
 * Checked exception carrying an ErrorCodes value plus a detail text, which is also the exception
 * message. The three-argument form also keeps the underlying cause.
 */
package com.veltefen.sdk;

/**
 * EidCard卡操作异常
 * @ClassName: EidCardException 
 */
public class EidCardException extends Exception{
	
	/**
	 * 错误码
	 */
	private int errorCode = 0;
	
	/**
	 * 错误描述
	 */
	private String errorDetail = "";
	
	public EidCardException(int errorCode, String detailMessage) {
		super(detailMessage);
		
		this.errorCode = errorCode;
		this.errorDetail = detailMessage;
	}
	
	/**
	 * The throwable is kept as the cause.
	 */
	public EidCardException(int errorCode, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		
		this.errorCode = errorCode;
		this.errorDetail = detailMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}
