/*
 * Decodes a fixed 9-byte printer status reply: bytes 0–1 are an ASCII job id, byte 2 is a single
 * status code, and bytes 3–8 are six ASCII digits giving a remaining quantity. setRawData first
 * runs every protected decoder on the array and hands it to super.setRawData only if none of them
 * throws. The public getters fetch the stored bytes through getRawData, decode them, and turn any
 * IllegalArgumentException into a fixed default instead of passing it on. The status code drives
 * the online, detail, buffer, ribbon and battery answers, each through its own switch.
 */
package jp.co.telrinia.android.printer;

import java.io.UnsupportedEncodingException;

/**
 * The protected decoders are called virtually from setRawData, so a subclass that overrides them
 * changes both what is decoded and which status codes are accepted.
 */
class PrinterStatus3 extends PrinterStatus {

	@Override
	public boolean getStopStatus() {
		// Fixed answer; nothing in the raw data is read.
		return false;
	}

	@Override
	public PrinterOnlineStatusType getOnlineStatus() {
		PrinterOnlineStatusType result;
		// A status that cannot be decoded is reported as OFFLINE rather than thrown to the caller.
		try {
			result = getOnlineStatus(getRawData());
		} catch (IllegalArgumentException e) {
			result = PrinterOnlineStatusType.OFFLINE;
		}
		return result;
	}

	@Override
	public PrinterDetailStatusType getDetailStatus() {
		PrinterDetailStatusType result;
		// Falls back to OFFLINE, the same default as getOnlineStatus, so the two getters agree on
		// undecodable data.
		try {
			result = getDetailStatus(getRawData());
		} catch (IllegalArgumentException e) {
			result = PrinterDetailStatusType.OFFLINE;
		}
		return result;
	}

	@Override
	public PrinterBufferStatusType getBufferStatus() {
		PrinterBufferStatusType result;
		// Buffer, ribbon and battery getters all fall back to NORMAL when decoding throws.
		try {
			result = getBufferStatus(getRawData());
		} catch (IllegalArgumentException e) {
			result = PrinterBufferStatusType.NORMAL;
		}
		return result;
	}

	@Override
	public PrinterRibbonStatusType getRibbonStatus() {
		PrinterRibbonStatusType result;
		try {
			result = getRibbonStatus(getRawData());
		} catch (IllegalArgumentException e) {
			result = PrinterRibbonStatusType.NORMAL;
		}
		return result;
	}

	@Override
	public PrinterBatteryStatusType getBatteryStatus() {
		PrinterBatteryStatusType result;
		try {
			result = getBatteryStatus(getRawData());
		} catch (IllegalArgumentException e) {
			result = PrinterBatteryStatusType.NORMAL;
		}
		return result;
	}

	@Override
	public String getJobIdNumber() {
		// Stays the empty string when the job id cannot be read.
		String result = "";
		try {
			result = getJobIdNumber(getRawData());
		} catch (IllegalArgumentException e) {
			// nothing to do
		}
		return result;
	}

	@Override
	public int getStatusCode() {
		// Stays 0 on failure; 0 matches no case in any status switch below.
		int result = 0x00;
		try {
			result= getStatusCode(getRawData());
		} catch (IllegalArgumentException e) {
			// nothing to do
		}
		return result;
	}
	
	@Override
	public int getRemainingQuantity() {
		// Stays 0 when the quantity field is missing or not a non-negative number.
		int result = 0;
		try {
			result = getRemainingQuantity(getRawData());
		} catch (IllegalArgumentException e) {
			// nothing to do
		}
		return result;
	}
	
	@Override
	public byte[] getJobName() {
		// not supported
		return (new byte[] {});
	}

	@Override
	protected void setRawData(byte[] rawData) throws IllegalArgumentException {
		if (rawData == null) {
			throw new IllegalArgumentException();
		}
		// Exactly 9 bytes: 2 for the job id, 1 for the status code, 6 for the quantity.
		if (rawData.length != 9) {
			throw new IllegalArgumentException();
		}
		// check format
		getOnlineStatus(rawData);
		// Return values are discarded; each call is there only to throw on bad input. A status
		// code absent from any one switch, such as 0x34, rejects the whole array.
		getDetailStatus(rawData);
		getBufferStatus(rawData);
		getRibbonStatus(rawData);
		getBatteryStatus(rawData);
		getJobIdNumber(rawData);
		getRemainingQuantity(rawData);
		// Reached only after every decoder above returned without throwing.
		super.setRawData(rawData);
	}
	
	protected PrinterOnlineStatusType getOnlineStatus(byte[] rawData) throws IllegalArgumentException {
		PrinterOnlineStatusType result = null;
		// Codes fall into groups of four: 0x21–0x2F plus 0x40 and 0x41–0x56 are online, 0x30–0x38
		// are offline, and 0x61–0x71 are errors; 0x34, 0x6E and anything else throw.
		int statusCode = getStatusCode(rawData);
		switch (statusCode) {
		// online
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			result = PrinterOnlineStatusType.ONLINE;
			break;
		// offline
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			result = PrinterOnlineStatusType.OFFLINE;
			break;
		// error
		// HEAD_OPENを含む
		case 0x61:
		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			result = PrinterOnlineStatusType.ERROR;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	protected PrinterDetailStatusType getDetailStatus(byte[] rawData) throws IllegalArgumentException {
		PrinterDetailStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Each group of four consecutive codes shares one online state. For example 0x25–0x28 and
		// 0x47–0x4A both mean printing, and 0x2D–0x2F with 0x40 count as one group. Every error
		// code maps to its own detail type.
		switch (statusCode) {
		// ONLINE_IDLE
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
			result = PrinterDetailStatusType.ONLINE_IDLE;
			break;
		// ONLINE_PRINTING
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
			result = PrinterDetailStatusType.ONLINE_PRINTING;
			break;
		// ONLINE_WAITING
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
			result = PrinterDetailStatusType.ONLINE_WAITING;
			break;
		// ONLINE_EDITING
		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			result = PrinterDetailStatusType.ONLINE_EDITING;
			break;
		// OFFLINE
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			result = PrinterDetailStatusType.OFFLINE;
			break;
		// ERROR
		case 0x61:
			result = PrinterDetailStatusType.ERROR_BUFFER_FULL;
			break;
		case 0x62:
			result = PrinterDetailStatusType.ERROR_HEAD_OPEN;
			break;
		case 0x63:
			result = PrinterDetailStatusType.ERROR_PAPER_END;
			break;
		case 0x64:
			result = PrinterDetailStatusType.ERROR_RIBBON_END;
			break;
		case 0x65:
			result = PrinterDetailStatusType.ERROR_MEDIA;
			break;
		case 0x66:
			result = PrinterDetailStatusType.ERROR_SENSOR;
			break;
		case 0x67:
			result = PrinterDetailStatusType.ERROR_HEAD;
			break;
		case 0x68:
			result = PrinterDetailStatusType.ERROR_COVER_OPEN;
			break;
		case 0x69:
			result = PrinterDetailStatusType.ERROR_CARD;
			break;
		case 0x6A:
			result = PrinterDetailStatusType.ERROR_CUTTER;
			break;
		case 0x6B:
			result = PrinterDetailStatusType.ERROR_OTHER;
			break;
		case 0x6C:
			result = PrinterDetailStatusType.ERROR_CUTTER_SENSOR;
			break;
		case 0x6D:
			result = PrinterDetailStatusType.ERROR_STACKER_REFINDER;
			break;
		case 0x6F:
			result = PrinterDetailStatusType.ERROR_IC_TAG;
			break;
		case 0x70:
			result = PrinterDetailStatusType.ERROR_RFID_PROTECT;
			break;
		case 0x71:
			result = PrinterDetailStatusType.ERROR_BATTERY;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	protected PrinterBufferStatusType getBufferStatus(byte[] rawData) throws IllegalArgumentException {
		PrinterBufferStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Within each group of four, the first two codes are NORMAL and the last two NEAR_FULL.
		// For example 0x25 and 0x26 are NORMAL while 0x27 and 0x28 are NEAR_FULL. The same holds
		// for 0x2D, 0x2E against 0x2F, 0x40.
		switch (statusCode) {
		// NORMAL
		case 0x21:
		case 0x22:
		case 0x25:
		case 0x26:
		case 0x29:
		case 0x2A:
		case 0x2D:
		case 0x2E:
		case 0x30:
		case 0x31:
		case 0x35:
		case 0x36:
		case 0x41:
		case 0x42:
		case 0x47:
		case 0x48:
		case 0x4D:
		case 0x4E:
		case 0x53:
		case 0x54:
			result = PrinterBufferStatusType.NORMAL;
			break;
		// NEAR_FULL
		case 0x23:
		case 0x24:
		case 0x27:
		case 0x28:
		case 0x2B:
		case 0x2C:
		case 0x2F:
		case 0x40:
		case 0x32:
		case 0x33:
		case 0x37:
		case 0x38:
		case 0x43:
		case 0x44:
		case 0x49:
		case 0x4A:
		case 0x4F:
		case 0x50:
		case 0x55:
		case 0x56:
			result = PrinterBufferStatusType.NEAR_FULL;
			break;
		// FULL
		case 0x61:
			result = PrinterBufferStatusType.FULL;
			break;
		// NORMAL
		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			result = PrinterBufferStatusType.NORMAL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}
	
	protected PrinterRibbonStatusType getRibbonStatus(byte[] rawData) throws IllegalArgumentException {
		PrinterRibbonStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Codes alternate inside each group of four: the first and third are NORMAL and the second
		// and fourth NEAR_END. For example 0x21 is NORMAL, 0x22 NEAR_END, 0x23 NORMAL and 0x24
		// NEAR_END.
		switch (statusCode) {
		// NORMAL
		case 0x21:
		case 0x23:
		case 0x25:
		case 0x27:
		case 0x29:
		case 0x2B:
		case 0x2D:
		case 0x2F:
		case 0x30:
		case 0x32:
		case 0x35:
		case 0x37:
		case 0x41:
		case 0x43:
		case 0x47:
		case 0x49:
		case 0x4D:
		case 0x4F:
		case 0x53:
		case 0x55:
		case 0x61:
			result = PrinterRibbonStatusType.NORMAL;
			break;
		// NEAR_END
		case 0x22:
		case 0x24:
		case 0x26:
		case 0x28:
		case 0x2A:
		case 0x2C:
		case 0x2E:
		case 0x40:
		case 0x31:
		case 0x33:
		case 0x36:
		case 0x38:
		case 0x42:
		case 0x44:
		case 0x48:
		case 0x4A:
		case 0x4E:
		case 0x50:
		case 0x54:
		case 0x56:
			result = PrinterRibbonStatusType.NEAR_END;
			break;
		// END
		case 0x64:
			// Only the error code 0x64 reports an ended ribbon; the other error codes report
			// NORMAL.
			result = PrinterRibbonStatusType.END;
			break;
		// NORMAL
		case 0x62:
		case 0x63:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
		case 0x71:
			result = PrinterRibbonStatusType.NORMAL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}
	
	protected PrinterBatteryStatusType getBatteryStatus(byte[] rawData) throws IllegalArgumentException {
		PrinterBatteryStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Battery state depends on the whole group, not on a position within it. 0x21–0x2F, 0x40
		// and 0x35–0x38 are NEAR_END, while 0x30–0x33 and 0x41–0x56 are NORMAL. Among the error
		// codes only 0x71 is ERROR.
		switch (statusCode) {
		// NEAR_END
		case 0x21:
		case 0x22:
		case 0x23:
		case 0x24:
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NEAR_END
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NEAR_END
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NEAR_END
		case 0x2D:
		case 0x2E:
		case 0x2F:
		case 0x40:
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NORMAL
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// NEAR_END
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NORMAL
		case 0x41:
		case 0x42:
		case 0x43:
		case 0x44:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// NORMAL
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4A:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// NORMAL
		case 0x4D:
		case 0x4E:
		case 0x4F:
		case 0x50:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// NORMAL
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// NORMAL
		case 0x61:
		case 0x62:
		case 0x63:
		case 0x64:
		case 0x65:
		case 0x66:
		case 0x67:
		case 0x68:
		case 0x69:
		case 0x6A:
		case 0x6B:
		case 0x6C:
		case 0x6D:
		case 0x6F:
		case 0x70:
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// ERROR
		case 0x71:
			result = PrinterBatteryStatusType.ERROR;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	protected String getJobIdNumber(byte[] rawData) throws IllegalArgumentException {
		if (rawData == null) {
			throw new IllegalArgumentException();
		}
		// Only the first two bytes are read, so any array of length 2 or more is accepted here.
		// For example the bytes 0x30, 0x35 give "05".
		if (rawData.length < 2) {
			throw new IllegalArgumentException();
		}
		String result;
		try {
			result = new String(rawData, 0, 2, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// US-ASCII is a charset every Java platform must support, so this branch only wraps
			// the checked exception into the method's IllegalArgumentException contract.
			throw new IllegalArgumentException(e);
		}
		return result;
	}
	
	protected int getStatusCode(byte[] rawData) {
		if (rawData == null) {
			throw new IllegalArgumentException();
		}
		// Index 2 must exist, so at least 3 bytes are required.
		if (rawData.length <= 2) {
			throw new IllegalArgumentException();
		}
		// Java bytes are signed, so a status byte of 0x80 or above becomes negative, matches no
		// case in the decoders, and leads to IllegalArgumentException there.
		int result = rawData[2];
		return result;
	}
	
	protected int getRemainingQuantity(byte[] rawData) throws IllegalArgumentException {
		if (rawData == null) {
			throw new IllegalArgumentException();
		}
		if (rawData.length < 9) {
			throw new IllegalArgumentException();
		}
		int result;
		try {
			// Bytes 3–8 are read as six ASCII characters. For example "000120" parses to 120,
			// while spaces or other non-digits make parseInt throw.
			String str_qty = new String(rawData, 3, 6, "US-ASCII");
			result = Integer.parseInt(str_qty);
			// parseInt accepts a leading sign, so "-00001" parses to -1 and is rejected here.
			if (result < 0) {
				throw new IllegalArgumentException();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		return result;
	}

}
