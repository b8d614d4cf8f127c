/*
 * Parameter error for a required parameter that was not supplied; it adds no fields and each
 * constructor passes its arguments unchanged to ParameterException, so handlers catching
 * ParameterException also receive it.
 */
package jp.co.telrinia.android.smapri.driver.handler;

public class ParameterNotSpecifiedException extends ParameterException {

	private static final long serialVersionUID = 4569448602219952797L;

	public ParameterNotSpecifiedException(String parameterName) {
		super(parameterName);
	}

	public ParameterNotSpecifiedException(String parameterName, String detailMessage) {
		super(parameterName, detailMessage);
	}

	public ParameterNotSpecifiedException(String parameterName,
			Throwable throwable) {
		super(parameterName, throwable);
	}

	public ParameterNotSpecifiedException(String parameterName,
			String detailMessage, Throwable throwable) {
		super(parameterName, detailMessage, throwable);
	}
	
}
