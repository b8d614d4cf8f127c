/*
 * Checked exception with the four standard Exception constructors, carrying only a message, a
 * cause or both, and no state of its own.
 */
package jp.co.telrinia.android.smapri.driver.utils;

public class HttpResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpResponseException() {
        super();
    }

    public HttpResponseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public HttpResponseException(String message) {
        super(message);
    }

    public HttpResponseException(Throwable throwable) {
        super(throwable);
    }

}
