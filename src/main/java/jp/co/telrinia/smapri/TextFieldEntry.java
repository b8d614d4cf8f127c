/*
 * Input field whose settings come from FormatTextFieldEntryFileData. A positive input length makes
 * it a field the user types into, while zero or less makes it a fixed-value field. That single
 * length test decides isInputItem, switches both check types to DONT_CARE, and chooses whether
 * getValue returns the entered value from the base class, the fixed value, or null.
 */
package jp.co.telrinia.smapri;

public class TextFieldEntry extends FieldEntry {
	private static final long serialVersionUID = -6594674019052287917L;

	TextFieldEntry(FormatTextFieldEntryFileData fileData,
			FormatItemFinder formatFinder,
			ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override 
	public Object clone() throws CloneNotSupportedException {
		Object ret = super.clone();
		return ret;
	}
	
	public String getFieldName() {
		String ret;
		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		ret = fileData.getInputName();
		return ret;
	}
	
	public int getLength() {
		int ret;
		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		ret = fileData.getInputLength();
		return ret;
	}
	
	public CharacterCheckType getCharacterCheckType() {
		CharacterCheckType ret;
		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		// With a length of 0 nothing is typed in, so no character check applies.
		if(fileData.getInputLength() > 0) {
			ret = CharacterCheckType.valueOfFileData(fileData.getInputCharacterCheck());
		} else {
			ret = CharacterCheckType.DONT_CARE; 
		}
		return ret;
	}
	
	public LengthCheckType getLengthCheckType() {
		LengthCheckType ret;
		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		if(fileData.getInputLength() > 0) {
			ret = LengthCheckType.valueOfFileData(fileData.getInputLengthCheck());
		} else {
			ret = LengthCheckType.DONT_CARE;
		}
		return ret;
	}
	
	public String getDefaultValue() {
		String ret;
		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		ret = fileData.getInputDefaultValue();
		// A null default is returned as an empty string so callers need no null test.
		if(ret == null) {
			ret = "";
		}
		return ret;
	}
	
	public String getValue() {
		String ret;

		FormatTextFieldEntryFileData fileData = (FormatTextFieldEntryFileData)getFileData();
		int inputLength = fileData.getInputLength();
		String fixedValue = fileData.getFixedValue();
		
		// Example: length 10 returns the entered value; length 0 with fixed value "ABC" returns
		// "ABC"; length 0 with an empty fixed value returns null.
		if(inputLength > 0) {
			ret = super.getValue();
		} else if(fixedValue.length() > 0) {
			ret = fileData.getFixedValue();
		} else {
			ret = null;
		}

		return ret;
	}
	
	boolean isInputItem() {
		boolean ret;
		FormatTextFieldEntryFileData fileData = 
				(FormatTextFieldEntryFileData)getFileData();
		ret = fileData.getInputLength() > 0;
		return ret;
	}
}
