/*
 * Parses a 25-byte printer status reply and exposes its fields through the PrinterStatus getters.
 * setRawData checks the length and runs the field parsers once, so malformed data is refused
 * before it is stored. The public getters then re-parse the stored bytes on each call and turn an
 * IllegalArgumentException into a fixed fallback value. The parsers read bytes 0-1 as the job ID,
 * byte 2 as the status code, bytes 3-8 as the remaining quantity in six ASCII digits and bytes
 * 9-24 as a 16-byte job name. Every status-type getter derives its result from the same status
 * code byte through its own switch table.
 */
package jp.co.telrinia.android.printer;

import java.io.UnsupportedEncodingException;

public class PrinterStatus4 extends PrinterStatus {

	@Override
	public PrinterOnlineStatusType getOnlineStatus() {

		PrinterOnlineStatusType value;
		// If the stored data cannot be parsed, OFFLINE is reported instead of the exception. The
		// getters below follow the same pattern, each with its own fallback.
		try {
			value = getOnlineStatus(getRawData());
		} catch (IllegalArgumentException e) {
			value = PrinterOnlineStatusType.OFFLINE;
		}
		return value;
	}

	@Override
	public PrinterDetailStatusType getDetailStatus() {

		PrinterDetailStatusType value;
		try {
			value = getDetailStatus(getRawData());
		} catch (IllegalArgumentException e) {
			value = PrinterDetailStatusType.OFFLINE;
		}
		return value;
	}

	@Override
	public PrinterBufferStatusType getBufferStatus() {

		PrinterBufferStatusType value;
		try {
			value = getBufferStatus(getRawData());
		} catch (IllegalArgumentException e) {
			value = PrinterBufferStatusType.NORMAL;
		}
		return value;
	}

	@Override
	public PrinterRibbonStatusType getRibbonStatus() {

		PrinterRibbonStatusType value;
		try {
			value = getRibbonStatus(getRawData());
		} catch (IllegalArgumentException e) {
			value = PrinterRibbonStatusType.NORMAL;
		}
		return value;
	}

	@Override
	public PrinterBatteryStatusType getBatteryStatus() {

		PrinterBatteryStatusType value;
		try {
			value = getBatteryStatus(getRawData());
		} catch (IllegalArgumentException e) {
			value = PrinterBatteryStatusType.NORMAL;
		}
		return value;
	}

	@Override
	public boolean getStopStatus() {

		// The catch leaves the initial false in place, so a parse failure reads as not stopped.
		boolean value = false;
		try {
			value = getStopStatus(getRawData());
		} catch (IllegalArgumentException e) {
		}
		return value;
	}

	@Override
	public String getJobIdNumber() {

		// An empty string is the result when the job ID cannot be read.
		String value = "";
		try {
			value = getJobIdNumber(getRawData());
		} catch (IllegalArgumentException e) {
		}
		return value;
	}

	@Override
	public int getStatusCode() {

		// Returns 0 on failure; every accepted status code is at least 33, so 0 never collides
		// with a real code.
		int value = 0;
		try {
			value = getStatusCode(getRawData());
		} catch (IllegalArgumentException e) {
		}
		return value;
	}

	@Override
	public int getRemainingQuantity() {

		// The fallback 0 is also a legal parsed quantity ("000000"), so a 0 result does not by
		// itself mean failure.
		int value = 0;
		try {
			value = getRemainingQuantity(getRawData());
		} catch (IllegalArgumentException e) {
		}
		return value;
	}

	@Override
	public byte[] getJobName() {

		byte[] value;
		try {
			value = getJobName(getRawData());
		} catch (IllegalArgumentException e) {
			// An empty array, not null, is the fallback, so callers can read its length without a
			// null check.
			value = new byte[0];
		}
		return value;
	}


	@Override
	protected void setRawData(byte[] rawData)
			throws IllegalArgumentException {

		// Null and any length other than exactly 25 are refused. getJobName would also reject
		// shorter arrays, but longer ones would otherwise pass.
		if (rawData == null) {
			throw new IllegalArgumentException();
		}
		if (rawData.length != 25) {
			throw new IllegalArgumentException();
		}

		// Validate every field before storing the data
		getOnlineStatus(rawData);
		getDetailStatus(rawData);
		getBufferStatus(rawData);
		getRibbonStatus(rawData);
		getBatteryStatus(rawData);
		getJobIdNumber(rawData);
		getRemainingQuantity(rawData);
		getJobName(rawData);

		// The parser results above are discarded; each call is made only for its exception, so
		// this store is reached only when every field parsed. getStopStatus is not called, but it
		// accepts the same codes as getOnlineStatus, so it cannot fail on data that passed.
		super.setRawData(rawData);
	}


	/**
	 * online status
	 * @param stateData stateData
	 * @return online status
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected PrinterOnlineStatusType getOnlineStatus(byte[] stateData) throws IllegalArgumentException {
	    
		PrinterOnlineStatusType value;
		// The code comes from byte 2. Any value outside the three groups below throws, including
		// 57-63, 70, 76, 82, 88-96, 110, codes above 113 and negative bytes.
		int statusCode = getStatusCode(stateData);

		switch (statusCode) {
		// 48-56 are the offline codes.
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			value = PrinterOnlineStatusType.OFFLINE;
			break;

		// 97-113 except 110 are the error codes; getDetailStatus gives each one its own error
		// type.
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 113:
			value = PrinterOnlineStatusType.ERROR;
			break;

		// Online codes are 33-47, 64, and 65-87 except 70, 76 and 82. getDetailStatus splits this
		// same set by state.
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			value = PrinterOnlineStatusType.ONLINE;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;
	}

	/**
	 * detail status
	 * @param stateData stateData
	 * @return detail status
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected PrinterDetailStatusType getDetailStatus(byte[] stateData) throws IllegalArgumentException {
	    
		PrinterDetailStatusType value;
		// The online codes fall into four groups of nine, each with four codes from 33-47/64 and
		// five from 65-87. For example, both 40 and 73 map to ONLINE_PRINTING.
		int statusCode = getStatusCode(stateData);

		switch (statusCode) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			value = PrinterDetailStatusType.OFFLINE;
			break;

		case 33:
		case 34:
		case 35:
		case 36:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
			value = PrinterDetailStatusType.ONLINE_IDLE;
			break;

		case 37:
		case 38:
		case 39:
		case 40:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
			value = PrinterDetailStatusType.ONLINE_PRINTING;
			break;

		case 41:
		case 42:
		case 43:
		case 44:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
			value = PrinterDetailStatusType.ONLINE_WAITING;
			break;

		case 45:
		case 46:
		case 47:
		case 64:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			value = PrinterDetailStatusType.ONLINE_EDITING;
			break;

		// Every switch in this class must accept the same codes, because setRawData runs them all.
		// A code added only here would still be rejected by the other tables.
		case 97:
			value = PrinterDetailStatusType.ERROR_BUFFER_FULL;
			break;
		case 98:
			value = PrinterDetailStatusType.ERROR_HEAD_OPEN;
			break;
		case 99:
			value = PrinterDetailStatusType.ERROR_PAPER_END;
			break;
		case 100:
			value = PrinterDetailStatusType.ERROR_RIBBON_END;
			break;
		case 101:
			value = PrinterDetailStatusType.ERROR_MEDIA;
			break;
		case 102:
			value = PrinterDetailStatusType.ERROR_SENSOR;
			break;
		case 103:
			value = PrinterDetailStatusType.ERROR_HEAD;
			break;
		case 104:
			value = PrinterDetailStatusType.ERROR_COVER_OPEN;
			break;
		case 105:
			value = PrinterDetailStatusType.ERROR_CARD;
			break;
		case 106:
			value = PrinterDetailStatusType.ERROR_CUTTER;
			break;
		case 107:
			value = PrinterDetailStatusType.ERROR_OTHER;
			break;
		case 108:
			value = PrinterDetailStatusType.ERROR_CUTTER_SENSOR;
			break;
		case 109:
			value = PrinterDetailStatusType.ERROR_STACKER_REFINDER;
			break;
		case 111:
			value = PrinterDetailStatusType.ERROR_IC_TAG;
			break;
		case 112:
			value = PrinterDetailStatusType.ERROR_RFID_PROTECT;
			break;
		case 113:
			value = PrinterDetailStatusType.ERROR_BATTERY;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;
	}

	/**
	 * buffer status
	 * @param stateData stateData
	 * @return buffer status
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected PrinterBufferStatusType getBufferStatus(byte[] stateData)
			throws IllegalArgumentException {

		PrinterBufferStatusType value;
		// Among error codes only 97 reports FULL. For example, code 97 gives FULL here and
		// ERROR_BUFFER_FULL in getDetailStatus, while 98 gives NORMAL here.
		int statusCode = getStatusCode(stateData);

		switch (statusCode) {
		case 33:
		case 34:
		case 37:
		case 38:
		case 41:
		case 42:
		case 45:
		case 46:
		case 48:
		case 49:
		case 52:
		case 53:
		case 54:
		case 65:
		case 66:
		case 69:
		case 71:
		case 72:
		case 75:
		case 77:
		case 78:
		case 81:
		case 83:
		case 84:
		case 87:
			value = PrinterBufferStatusType.NORMAL;
			break;

		case 35:
		case 36:
		case 39:
		case 40:
		case 43:
		case 44:
		case 47:
		case 64:
		case 50:
		case 51:
		case 55:
		case 56:
		case 67:
		case 68:
		case 73:
		case 74:
		case 79:
		case 80:
		case 85:
		case 86:
			value = PrinterBufferStatusType.NEAR_FULL;
			break;

		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 113:
			value = PrinterBufferStatusType.NORMAL;
			break;

		case 97:
			value = PrinterBufferStatusType.FULL;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;
	}

	/**
	 * ribbon status
	 * @param stateData stateData
	 * @return ribbon status
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected PrinterRibbonStatusType getRibbonStatus(byte[] stateData)
			throws IllegalArgumentException {

		PrinterRibbonStatusType value;
		// Only code 100 reports END, and every other error code reports NORMAL. For example, 99
		// gives NORMAL here while getDetailStatus gives ERROR_PAPER_END.
		int statusCode = getStatusCode(stateData);

		switch (statusCode) {
		case 33:
		case 35:
		case 37:
		case 39:
		case 41:
		case 43:
		case 45:
		case 47:
		case 48:
		case 50:
		case 52:
		case 53:
		case 55:
		case 65:
		case 67:
		case 69:
		case 71:
		case 73:
		case 75:
		case 77:
		case 79:
		case 81:
		case 83:
		case 85:
		case 87:
			value = PrinterRibbonStatusType.NORMAL;
			break;

		case 34:
		case 36:
		case 38:
		case 40:
		case 42:
		case 44:
		case 46:
		case 49:
		case 51:
		case 54:
		case 56:
		case 64:
		case 66:
		case 68:
		case 72:
		case 74:
		case 78:
		case 80:
		case 84:
		case 86:
			value = PrinterRibbonStatusType.NEAR_END;
			break;

		case 97:
		case 98:
		case 99:
			value = PrinterRibbonStatusType.NORMAL;
			break;
		case 100:
			value = PrinterRibbonStatusType.END;
			break;
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 113:
			value = PrinterRibbonStatusType.NORMAL;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;	
	}

	/**
	 * battery status
	 * @param realTimeStateData StateData
	 * @return battery status
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected PrinterBatteryStatusType getBatteryStatus(byte[] realTimeStateData)
			throws IllegalArgumentException {

		PrinterBatteryStatusType value;
		// Offline codes 48-52 give NORMAL and 53-56 give NEAR_END. Online codes in 33-47 or 64
		// give NEAR_END, and those from 65 up give NORMAL. Only error code 113 gives ERROR.
		int statusCoad = getStatusCode(realTimeStateData);

		switch (statusCoad) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			value = PrinterBatteryStatusType.NORMAL;
			break;

		case 53:
		case 54:
		case 55:
		case 56:
			value = PrinterBatteryStatusType.NEAR_END;
			break;

		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 64:
			value = PrinterBatteryStatusType.NEAR_END;
			break;

		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			value = PrinterBatteryStatusType.NORMAL;
			break;

		case 113:
			value = PrinterBatteryStatusType.ERROR;
			break;
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
			value = PrinterBatteryStatusType.NORMAL;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;
	}

	
	/**
	 * stop status
	 * @param realTimeStateData StateData
	 * @return true - stop
	 * 		false - not stop
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected boolean getStopStatus(byte[] realTimeStateData)
			throws IllegalArgumentException {

		boolean value;
		// Only 52, 69, 75, 81 and 87 report a stop. For example, 75 and 74 both give
		// ONLINE_PRINTING in getDetailStatus, but only 75 gives true here.
		int statusCoad = getStatusCode(realTimeStateData);

		switch (statusCoad) {
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 64:
		case 48:
		case 49:
		case 50:
		case 51:
		case 53:
		case 54:
		case 55:
		case 56:
		case 65:
		case 66:
		case 67:
		case 68:
		case 71:
		case 72:
		case 73:
		case 74:
		case 77:
		case 78:
		case 79:
		case 80:
		case 83:
		case 84:
		case 85:
		case 86:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 113:
			value = false;
			break;

		case 52:
		case 69:
		case 75:
		case 81:
		case 87:
			value = true;
			break;

		default:
			throw new IllegalArgumentException();
		}

		return value;
	}

	/**
	 * print job ID
	 * @param stateData stateData
	 * @return job ID (2 characters)
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected String getJobIdNumber(byte[] stateData) throws IllegalArgumentException {

		if (stateData == null) {
			throw new IllegalArgumentException();
		}
		// At least two bytes are needed for the ID; setRawData has already required exactly 25
		// before anything is stored.
		if (stateData.length < 2) {
			throw new IllegalArgumentException();
		}

		String value;
		try {
			// Decodes bytes 0 and 1 as ASCII; for example, the bytes for '0' and '7' give "07".
			// US-ASCII is a charset every Java platform must support, so the catch only converts
			// the checked exception.
			value = new String(stateData, 0, 2, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}

		return value;
	}

	/**
	 * status code
	 * @param stateData stateData
	 * @return status code (third byte)
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected int getStatusCode(byte[] stateData) {

		if (stateData == null) {
			throw new IllegalArgumentException();
		}
		// Index 2 needs at least three bytes. The byte is sign-extended, so stored values
		// 0x80-0xFF become negative ints and match no case in the status switches.
		if (stateData.length <= 2) {
			throw new IllegalArgumentException();
		}

		return stateData[2];
	}

	/**
	 * remaining quantity
	 * @param stateData stateData
	 * @return remaining quantity
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected int getRemainingQuantity(byte[] stateData) throws IllegalArgumentException {

		if (stateData == null) {
			throw new IllegalArgumentException();
		}
		// Bytes 3-8 must exist, which needs a length of at least 9.
		if (stateData.length < 9) {
			throw new IllegalArgumentException();
		}

		String stringValue;
		int value;
		try {
			// Six ASCII characters are parsed as a decimal int; for example, "000150" gives 150. A
			// space or other non-digit raises NumberFormatException, which is wrapped below.
			// "-00001" parses to -1, and the plain IllegalArgumentException thrown for it is not
			// caught by either catch.
			stringValue = new String(stateData, 3, 6, "US-ASCII");
			value = Integer.parseInt(stringValue);
			if (value < 0) {
				throw new IllegalArgumentException();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}

		return value;
	}

	/**
	 * job name(16byte)
	 * @param stateData stateData
	 * @return jobName job name(byte array)
	 * @throws IllegalArgumentException if the status data is invalid
	 */
	protected byte[] getJobName(byte[] stateData) throws IllegalArgumentException {

		if (stateData == null) {
			throw new IllegalArgumentException();
		}
		// The name occupies bytes 9 through 24, so 25 is the minimum length.
		if (stateData.length < 25) {
			throw new IllegalArgumentException();
		}

		byte[] value = new byte[16];
		// The result is a new array, so changing it does not touch stateData.
		System.arraycopy(stateData, 9, value, 0, 16);

		return value;
	}
}
