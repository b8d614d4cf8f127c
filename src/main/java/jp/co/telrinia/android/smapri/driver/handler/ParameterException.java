/*
 * Checked exception that names the request parameter at fault, with an optional detail message;
 * handleAction catches it and turns it into an NG response through Response.getExceptionMessage.
 */
package jp.co.telrinia.android.smapri.driver.handler;

public class ParameterException extends Exception {

	private static final long serialVersionUID = -6052323805945612385L;
	
	private String mParameterName;
	
	private String mDetailMessage;

	public ParameterException(String parameterName) {
		super();
		mParameterName = parameterName;
		mDetailMessage = "";
	}
	
	public ParameterException(String parameterName, String detailMessage) {
		super(detailMessage);
		mParameterName = parameterName;
		mDetailMessage = detailMessage;
	}
	
	/**
	 * Leaves mDetailMessage null, while the name-only constructor sets it to an empty string, so
	 * getDetailMessage callers may see either.
	 */
	public ParameterException(String parameterName, Throwable throwable) {
		super(throwable);
		mParameterName = parameterName;
	}
	
	public ParameterException(String parameterName, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mParameterName = parameterName;
		mDetailMessage = detailMessage;
	}
	
	public String getParameterName() {
		return mParameterName;
	}
	
	public String getDetailMessage() {
		return mDetailMessage;
	}

}
