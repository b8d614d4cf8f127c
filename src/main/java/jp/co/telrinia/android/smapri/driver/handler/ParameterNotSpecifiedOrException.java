/*
 * Parameter error for a pair where at least one must be given; getItfData throws it with
 * __itf_attach and __itf_url when neither a non-empty attachment nor a URL is present.
 */
package jp.co.telrinia.android.smapri.driver.handler;

public class ParameterNotSpecifiedOrException extends ParameterException {

	private static final long serialVersionUID = -2555727457962090731L;
	
	/**
	 * Other parameter of the alternative pair; with the two-name constructor the inherited detail
	 * message is an empty string and Exception gets no message.
	 */
	private String mParameterName2;

	public ParameterNotSpecifiedOrException(String parameterName, String parameterName2) {
		super(parameterName);
		mParameterName2 = parameterName2;
	}
	
	public ParameterNotSpecifiedOrException(String parameterName, String parameterName2, String detailMessage) {
		super(parameterName, detailMessage);
		mParameterName2 = parameterName2;
	}
	
	public ParameterNotSpecifiedOrException(String parameterName, String parameterName2, Throwable throwable) {
		super(parameterName, throwable);
		mParameterName2 = parameterName2;
	}
	
	public ParameterNotSpecifiedOrException(String parameterName, String parameterName2, String detailMessage, Throwable throwable) {
		super(parameterName, detailMessage, throwable);
		mParameterName2 = parameterName2;
	}
	
	public String getParameterName2() {
		return mParameterName2;
	}

}
