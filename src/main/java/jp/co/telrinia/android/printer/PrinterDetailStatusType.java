package jp.co.telrinia.android.printer;

/**
 * This enumeration represents the detail status of the printer.
 */
public enum PrinterDetailStatusType {
	/** Offline */
	OFFLINE,

	/** Online (Idle) */
	ONLINE_IDLE,

	/** Online (Printing) */
	ONLINE_PRINTING,

	/** Online (Waiting) */
	ONLINE_WAITING,

	/** Online (Editing) */
	ONLINE_EDITING,
	
	/** Error (Buffer full) */
	ERROR_BUFFER_FULL,
	
	/** Error (Head open) */
	ERROR_HEAD_OPEN,
	
	/** Error (Paper end) */
	ERROR_PAPER_END,

	/** Error (Ribbon end) */
	ERROR_RIBBON_END,
	
	/** Error (Media) */
	ERROR_MEDIA,
	
	/** Error (Sensor) */
	ERROR_SENSOR,
	
	/** Error (Head) */
	ERROR_HEAD,
	
	/** Error (Cover open) */
	ERROR_COVER_OPEN,
	
	/** Error (Card) */
	ERROR_CARD,

	/** Error (Memory full) */
	ERROR_MEMORY_FULL,
	
	/** Error (Cutter) */
	ERROR_CUTTER,
	
	/** Error (Other) */
	ERROR_OTHER,
	
	/** Error (Cutter sensor) */
	ERROR_CUTTER_SENSOR,
	
	/** Error (Stacker(Re-finder) error) */
	ERROR_STACKER_REFINDER,
	
	/** Error (IC Tag) */
	ERROR_IC_TAG,
	
	/** Error (RFID_PROTECT) */
	ERROR_RFID_PROTECT,
	
	/** Error (Battery) */
	ERROR_BATTERY,
	
	/** Error (Head Heating Protection) */
	ERROR_HEAD_HEATING_PROTECTION,
}
