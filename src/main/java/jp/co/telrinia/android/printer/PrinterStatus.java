package jp.co.telrinia.android.printer;

/**
 * This class represents the status of the printer to connect to this device.
 * (Abstract class)
 */
public abstract class PrinterStatus {
	/**
	 * This holds the bytes between STX and ETX as passed in by Printer.getStatus(), stored by
	 * reference.
	 */
	private byte[] mRawData;
	
	//------------------------------------------------------------------------------------------------------------------
	// @name Properties
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the online status of the printer.
	 * @return the online status of the printer
	 */
	public abstract PrinterOnlineStatusType getOnlineStatus();


	/**
	 * Gets the buffer status of the printer.
	 * @return the buffer status of the printer
	 */
	public abstract PrinterBufferStatusType getBufferStatus();


	/**
	 * Gets the detail status of the printer.
	 * @return the detail status of the printer
	 */
	public abstract PrinterDetailStatusType getDetailStatus();

	/**
	 * Gets the ribbon status of the printer.
	 * @return the ribbon status of the printer
	 */
	public abstract PrinterRibbonStatusType getRibbonStatus();
	
	/**
	 * Gets the battery status of the printer.
	 * @return the battery status of the printer
	 */
	public abstract PrinterBatteryStatusType getBatteryStatus();

	/**
	 * Gets the STOP status of the printer.
	 * @return The STOP status of the printer at normal(false) / print stop(true)
	 */
	public abstract boolean getStopStatus();

	/**
	 * Gets the remaining quantity of the printer.
	 * @return the remaining quantity of the printer
	 */
	public abstract int getRemainingQuantity();

	/**
	 * Gets the status code of the printer.
	 * @return the status code of the printer
	 */
	public abstract int getStatusCode();

	/**
	 * Gets the name of the job.
	 * @return the name of the job
	 */
	public abstract byte[] getJobName();

	/**
	 * Gets the id number of the job.
	 * @return the id number of the job
	 */
	public abstract String getJobIdNumber();

	/**
	 * Checks whether you can send data to the printer now or not.
	 * @return the value to indicate whether you can send data to the printer now or not
	 */
	public boolean isSendable() {
		// OFFLINE still counts as sendable. Only an ERROR online status, or a buffer status other
		// than NORMAL (NEAR_FULL included), blocks sending.
		PrinterOnlineStatusType onlineStatus   = this.getOnlineStatus();
		PrinterBufferStatusType bufferStatus   = this.getBufferStatus();
		boolean result = true;
		result = result && (onlineStatus != PrinterOnlineStatusType.ERROR);
		result = result && (bufferStatus == PrinterBufferStatusType.NORMAL);
		return result;
	}


	/**
	 * Checks whether an error is unrecoverable or not.
	 * <p>
	 * You must clear an unrecoverable error to send data.
	 * You do not need to clear a recoverable error (like a cover is open).
	 * </p>
	 * @return the value to indicate whether an error is unrecoverable or not
	 */
	public boolean isUnrecoverableError() {
		PrinterOnlineStatusType onlineStatus = this.getOnlineStatus();
		PrinterDetailStatusType detailStatus = this.getDetailStatus();

		boolean result = false;
		// Only an ERROR online status can be unrecoverable. Any detail status outside the list
		// below counts as unrecoverable, including ERROR_BUFFER_FULL, ERROR_HEAD, ERROR_CARD,
		// ERROR_CUTTER, ERROR_BATTERY and non-error values such as ONLINE_IDLE.
		if (onlineStatus == PrinterOnlineStatusType.ERROR) {
			switch (detailStatus) {
			case ERROR_HEAD_OPEN:
			case ERROR_PAPER_END:
			case ERROR_RIBBON_END:
			case ERROR_MEDIA:
			case ERROR_SENSOR:
			case ERROR_COVER_OPEN:
			case ERROR_MEMORY_FULL:
			case ERROR_CUTTER_SENSOR:
			case ERROR_STACKER_REFINDER:
			case ERROR_IC_TAG:
			case ERROR_RFID_PROTECT:
			case ERROR_OTHER:
			case ERROR_HEAD_HEATING_PROTECTION:
				// recoverable error
				break;
			default:
				// unrecoverable error
				result = true;
				break;
			}
		}

		return result;
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Properties (Internal)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the received data.
	 * @return the received data
	 */
	public byte[] getRawData()
	{
		// This returns the stored array itself, so changes made by the caller are visible through
		// this object.
		return mRawData;
	}
	protected void setRawData(byte[] rawData) throws IllegalArgumentException {
		this.mRawData = rawData;
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Methods (Generating Data)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the get status request data to send for the specified protocol.
	 * @return the get status request data to send for the specified protocol
	 */
	static byte[] getStatusRequestData(PrinterProtocolType protocol) 
	{
		byte[] data;
		// Every protocol sends the single byte ENQ; a null protocol throws NullPointerException
		// from the switch.
		switch (protocol) {
		case STATUS_3:
		case STATUS_3_LAPIN:
			data = new byte[] {Printer.ENQ};
			break;

		case STATUS_4:
		default:
			data = new byte[] {Printer.ENQ};
			break;
		}

		return data;
	}

	/**
	 * Gets the cancel request data to send for the specified protocol.
	 * @return the cancel request data to send for the specified protocol
	 */
	static byte[] getCancelRequestData(PrinterProtocolType protocol) 
	{
		byte[] data;
		// All protocols use the single byte CAN; a null protocol throws NullPointerException.
		switch (protocol) {
		case STATUS_3:
		case STATUS_3_LAPIN:
			data = new byte[] {Printer.CAN};
			break;
			
		case STATUS_4:
		default:
			data = new byte[] {Printer.CAN};
			break;
		}

		return data;
	}

	//------------------------------------------------------------------------------------------------------------------
	// @name Methods (Processing)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Creates the PrinterStatus object.
	 * @param statusRawData the raw data received from the printer
	 * @param protocol the protocol to receive the status
	 * @return the PrinterStatus object
	 * @throws IllegalArgumentException
	 */
	// CHECKSTYLE IGNORE FinalClass
	static PrinterStatus createPrinterStatus(byte[] statusRawData, PrinterProtocolType protocol) throws IllegalArgumentException 
	{
		PrinterStatus printerStatus = null;

		// A protocol value not listed throws IllegalArgumentException, which Printer.getStatus()
		// reports as IOException.
		switch (protocol) {
		case STATUS_3:
			printerStatus = new PrinterStatus3();
			break;

		case STATUS_3_LAPIN:
			printerStatus = new PrinterStatus3Lapin();
			break;

		case STATUS_4:
			printerStatus = new PrinterStatus4();
			break;

		default:
			throw new IllegalArgumentException();
		}

		// The raw data is stored as given, with no length check here.
		printerStatus.setRawData(statusRawData);

		return printerStatus;
	}
}
