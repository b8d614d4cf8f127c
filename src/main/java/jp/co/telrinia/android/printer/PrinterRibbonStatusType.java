package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the ribbon status of the printer.
 */
public enum PrinterRibbonStatusType {
	/** Normal (The status except described below.) */
	NORMAL,

	/** Nearend (The ribbon is nearly run out.) */
	NEAR_END,

	/** End (The ribbon is run out.) */
	END
}
