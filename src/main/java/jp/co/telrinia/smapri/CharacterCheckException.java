/*
 * An InputCheckException subtype that adds no state; its constructors pass the message and cause
 * straight to the superclass, so callers can catch it on its own.
 */
package jp.co.telrinia.smapri;

public class CharacterCheckException extends InputCheckException {
    
    private static final long serialVersionUID = -7355636720146131744L;

    public CharacterCheckException() {
        super();
    }

    public CharacterCheckException(String detailMessage) {
        super(detailMessage);
    }

    public CharacterCheckException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CharacterCheckException(Throwable throwable) {
        super(throwable);
    }
}
