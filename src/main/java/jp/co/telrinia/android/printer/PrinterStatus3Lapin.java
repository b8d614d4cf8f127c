package jp.co.telrinia.android.printer;

/**
 * Accepts a smaller code set than PrinterStatus3: only 0x30-0x33, the 0x41-0x56 groups and nine
 * error codes. The 0x21-0x40 and 0x35-0x38 groups and all other errors throw.
 * PrinterStatus3.setRawData calls these overrides, so such frames are refused when stored. Job ID
 * and remaining quantity keep the inherited layout.
 */
class PrinterStatus3Lapin extends PrinterStatus3 {

	@Override
	protected PrinterOnlineStatusType getOnlineStatus(byte[] rawData)
			throws IllegalArgumentException {
		PrinterOnlineStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Every override here must accept this same set of codes, or setRawData will refuse frames
		// that the other getters could decode.
		switch (statusCode) {
		// online
		case 0x41: // "A"
		case 0x42: // "B"
		case 0x43: // "C"
		case 0x44: // "D"
		case 0x47: // "G"
		case 0x48: // "H"
		case 0x49: // "I"
		case 0x4A: // "J"
		case 0x4D: // "M"
		case 0x4E: // "N"
		case 0x4F: // "O"
		case 0x50: // "P"
		case 0x53: // "S"
		case 0x54: // "T"
		case 0x55: // "U"
		case 0x56: // "V"
			result = PrinterOnlineStatusType.ONLINE;

			break;
		// offline
		case 0x30: // "0"
		case 0x31: // "1"
		case 0x32: // "2"
		case 0x33: // "3"
			result = PrinterOnlineStatusType.OFFLINE;
			break;
		// error
		case 0x61: // "a"
		case 0x63: // "c"
		case 0x64: // "d"
		case 0x66: // "f"
		case 0x67: // "g"
		case 0x68: // "h"
		case 0x69: // "i"
		case 0x6B: // "k"
		case 0x71: // "q"
			result = PrinterOnlineStatusType.ERROR;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	@Override
	protected PrinterDetailStatusType getDetailStatus(byte[] rawData)
			throws IllegalArgumentException {
		PrinterDetailStatusType result = null;
		int statusCode = getStatusCode(rawData);
		switch (statusCode) {
		// ONLINE_IDLE
		case 0x41: // "A"
		case 0x42: // "B"
		case 0x43: // "C"
		case 0x44: // "D"
			result = PrinterDetailStatusType.ONLINE_IDLE;
			break;
		// ONLINE_PRINTING
		case 0x47: // "G"
		case 0x48: // "H"
		case 0x49: // "I"
		case 0x4A: // "J"
			result = PrinterDetailStatusType.ONLINE_PRINTING;
			break;
		// ONLINE_WAITING
		case 0x4D: // "M"
		case 0x4E: // "N"
		case 0x4F: // "O"
		case 0x50: // "P"
			result = PrinterDetailStatusType.ONLINE_WAITING;
			break;
		// ONLINE_EDITING
		case 0x53: // "S"
		case 0x54: // "T"
		case 0x55: // "U"
		case 0x56: // "V"
			result = PrinterDetailStatusType.ONLINE_EDITING;
			break;
		// OFFLINE
		case 0x30: // "0"
		case 0x31: // "1"
		case 0x32: // "2"
		case 0x33: // "3"
			result = PrinterDetailStatusType.OFFLINE;
			break;
		// ERROR
		case 0x61: // "a"
			result = PrinterDetailStatusType.ERROR_BUFFER_FULL;
			break;
		case 0x63: // "c"
			result = PrinterDetailStatusType.ERROR_PAPER_END;
			break;
		// Here "d" is a battery error, whereas PrinterStatus3 reads 0x64 as ribbon end. "i" and
		// "q" also map differently from the parent.
		case 0x64: // "d"
			result = PrinterDetailStatusType.ERROR_BATTERY;
			break;
		case 0x66: // "f"
			result = PrinterDetailStatusType.ERROR_SENSOR;
			break;
		case 0x67: // "g"
			result = PrinterDetailStatusType.ERROR_HEAD;
			break;
		case 0x68: // "h"
			result = PrinterDetailStatusType.ERROR_COVER_OPEN;
			break;
		case 0x69: // "i"
			result = PrinterDetailStatusType.ERROR_MEMORY_FULL;
			break;
		case 0x6B: // "k"
			result = PrinterDetailStatusType.ERROR_OTHER;
			break;
		case 0x71: // "q"
			result = PrinterDetailStatusType.ERROR_HEAD_HEATING_PROTECTION;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	@Override
	protected PrinterBufferStatusType getBufferStatus(byte[] rawData)
			throws IllegalArgumentException {
		PrinterBufferStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// For the codes both classes share, this matches PrinterStatus3: the first two of each
		// group are NORMAL, the last two NEAR_FULL, and only "a" is FULL.
		switch (statusCode) {
		// NORMAL
		case 0x41: // "A"
		case 0x42: // "B"
		case 0x47: // "G"
		case 0x48: // "H"
		case 0x4D: // "M"
		case 0x4E: // "N"
		case 0x53: // "S"
		case 0x54: // "T"
		case 0x30: // "0"
		case 0x31: // "1"
			result = PrinterBufferStatusType.NORMAL;
			break;
		// NEAR_FULL
		case 0x43: // "C"
		case 0x44: // "D"
		case 0x49: // "I"
		case 0x4A: // "J"
		case 0x4F: // "O"
		case 0x50: // "P"
		case 0x55: // "U"
		case 0x56: // "V"
		case 0x32: // "2"
		case 0x33: // "3"
			result = PrinterBufferStatusType.NEAR_FULL;
			break;
		// FULL
		case 0x61: // "a"
			result = PrinterBufferStatusType.FULL;
			break;
		// NORMAL
		case 0x63: // "c"
		case 0x64: // "d"
		case 0x66: // "f"
		case 0x67: // "g"
		case 0x68: // "h"
		case 0x69: // "i"
		case 0x6B: // "k"
		case 0x71: // "q"
			result = PrinterBufferStatusType.NORMAL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}
	
	@Override
	protected PrinterRibbonStatusType getRibbonStatus(byte[] rawData)
			throws IllegalArgumentException {
		PrinterRibbonStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Any code missing from this list would make setRawData reject the frame, so it must
		// mirror the codes the other tables accept.
		switch(statusCode){
		// 非対応(すべて正常扱い)
		case 0x61: // "a"
		case 0x63: // "c"
		case 0x64: // "d"
		case 0x66: // "f"
		case 0x67: // "g"
		case 0x68: // "h"
		case 0x69: // "i"
		case 0x6B: // "k"
		case 0x71: // "q"
		case 0x41: // "A"
		case 0x42: // "B"
		case 0x43: // "C"
		case 0x44: // "D"
		case 0x47: // "G"
		case 0x48: // "H"
		case 0x4D: // "M"
		case 0x4E: // "N"
		case 0x53: // "S"
		case 0x54: // "T"
		case 0x30: // "0"
		case 0x31: // "1"		
		case 0x49: // "I"
		case 0x4A: // "J"
		case 0x4F: // "O"
		case 0x50: // "P"
		case 0x55: // "U"
		case 0x56: // "V"
		case 0x32: // "2"
		case 0x33: // "3"
			result =PrinterRibbonStatusType.NORMAL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	@Override
	protected PrinterBatteryStatusType getBatteryStatus(byte[] rawData)
			throws IllegalArgumentException {
		PrinterBatteryStatusType result = null;
		int statusCode = getStatusCode(rawData);
		// Battery state alternates within each group of four: first and third NORMAL, second and
		// fourth NEAR_END. This is the same position pattern PrinterStatus3 uses for ribbon
		// near-end.
		switch(statusCode){
		case 0x30: // "0"
			result = PrinterBatteryStatusType.NORMAL;
			break;		
		case 0x31: // "1"
			result = PrinterBatteryStatusType.NEAR_END;
			break;		
		case 0x32: // "2"
			result = PrinterBatteryStatusType.NORMAL;
			break;		
		case 0x33: // "3"
			result = PrinterBatteryStatusType.NEAR_END;
			break;		
		case 0x41: // "A"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x42: // "B"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x43: // "C"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x44: // "D"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x47: // "G"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x48: // "H"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x49: // "I"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x4A: // "J"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x4D: // "M"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x4E: // "N"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x4F: // "O"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x50: // "P"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x53: // "S"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x54: // "T"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		case 0x55: // "U"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		case 0x56: // "V"
			result = PrinterBatteryStatusType.NEAR_END;
			break;
		// NORMAL
		case 0x61: // "a"
		case 0x63: // "c"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		// ERROR
		case 0x64: // "d"
			result = PrinterBatteryStatusType.ERROR;
			break;
		// NORMAL
		case 0x66: // "f"
		case 0x67: // "g"
		case 0x68: // "h"
		case 0x69: // "i"
		case 0x6B: // "k"
		case 0x71: // "q"
			result = PrinterBatteryStatusType.NORMAL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

}
