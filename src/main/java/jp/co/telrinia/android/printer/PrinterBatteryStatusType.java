package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the battery status of the printer.
 */
public enum PrinterBatteryStatusType {
	/** Normal (The status except described below.) */
	NORMAL,

	/** Near end (The battery capacity becomes low.) */
	NEAR_END,

	/** Error (Battery error) */
	ERROR
}
