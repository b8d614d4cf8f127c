package jp.co.telrinia.smapri;

import java.io.UnsupportedEncodingException;

/**
 * <p>A class representing the additional of field length.
 * <p>Same as the FieldValue class, refer to the XML format specifications manual regarding the usage.
 */
class FieldLength extends FieldValue {
	private static final long serialVersionUID = -1173561179089201543L;
	
	/**
	 * Constructor.
	 * @param fileData Format field data
	 * @param formatFinder Parent format data
	 * @param projectFinder Project data
	 */
	FieldLength(FormatFieldLengthFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// No state is added to the superclass, so the inherited copy is complete.
		Object object = super.clone();
		
		return object;
	}
	
	/**
	 * Obtains the page layout command data.
	 * @return Page layout command data
	 */
	@Override
	public byte[] getPrintCommand(int pageSequenceNumber) throws FieldValueException {
		// Returns the decimal byte count of the print value rather than the value itself; a
		// 12-byte value gives the characters "12".
		byte[] value;		
		
		// Obtains the print value bytes.
		byte[] fieldValueBytes = getPrintValueBytes();
		
		// Sets the length in the string.
		String fieldValueLengthString = Integer.toString(fieldValueBytes.length);
		
		// The length consists of half-width digits only, so treat it as ASCII.
		try {
			// US-ASCII is a charset every Java platform must support, so this catch is not
			// expected to run.
			value = fieldValueLengthString.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			throw new FieldValueException(ex);
		}
		
		return value;
	}
}
