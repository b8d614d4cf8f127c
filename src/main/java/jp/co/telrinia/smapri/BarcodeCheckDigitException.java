/*
 * Signals a failure while computing a barcode check digit. Because it subclasses
 * FieldValueException, any caller that catches FieldValueException also catches this.
 */
package jp.co.telrinia.smapri;

/**
 * このクラスは、チェックデジットを計算する際に発生する例外である BarcodeCheckDigitException を定義します。
 */
public class BarcodeCheckDigitException extends FieldValueException {

    private static final long serialVersionUID = 9180044993545867996L;

    /**
     * このクラスの新しいインスタンスを生成します。
     */
    public BarcodeCheckDigitException() {
        // Without a detail message, the text comes from ExceptionMessages' check-digit calculation
        // error string. The Throwable-only constructor below uses the same text.
        super(ExceptionMessages.getFieldValueBarcodeCheckDigitCalculationErrorString());
    }

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param detailMessage エラーの詳細メッセージ。
     */
    public BarcodeCheckDigitException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param detailMessage エラーの詳細メッセージ。
     * @param throwable 内部例外
     */
    public BarcodeCheckDigitException(String detailMessage, Throwable throwable) {
        // The cause is kept alongside the caller's own message, so the original failure stays
        // visible in the stack trace.
        super(detailMessage, throwable);
    }

    /**
     * 指定したパラメーターを使用してこのクラスの新しいインスタンスを生成します。
     * 
     * @param throwable 内部例外
     */
    public BarcodeCheckDigitException(Throwable throwable) {
        super(ExceptionMessages.getFieldValueBarcodeCheckDigitCalculationErrorString(), throwable);
    }
}
