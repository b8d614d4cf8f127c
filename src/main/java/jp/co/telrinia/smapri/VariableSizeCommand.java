/*
 * Builds the format's commands from file data and, when configured, substitutes two computed
 * numbers into each one: the vertical sheet size and a vertical position shifted by the vertical
 * origin. Size and origin both start at 0 and are only changed through the setters, and
 * getCommands reads them on every call, so they need to be set before it is called.
 */
package jp.co.telrinia.smapri;

import java.util.List;
import java.util.Locale;

public class VariableSizeCommand extends FormatItem {
	private static final long serialVersionUID = -5526686772334416441L;
	
	private int mVerticalSheetSize;
	private int mVerticalOrigin;

	VariableSizeCommand(FormatVariableSizeCommandFileData fileData,
			FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
		
		mVerticalSheetSize = 0;
		mVerticalOrigin = 0;
	}

	@Override 
	public Object clone() throws CloneNotSupportedException {
		Object ret = super.clone();
		return ret;
	}
	
	/**
	 * Each call builds new Command objects, so the substitutions land on fresh commands and never
	 * on ones returned by an earlier call.
	 */
	public Command[] getCommands() {
		Command[] ret;
		
		FormatItemFinder formatFinder = getFormatFinder();
		ProjectItemFinder projectFinder = getProjectFinder();
		FormatVariableSizeCommandFileData fileData = (FormatVariableSizeCommandFileData)getFileData();
		List<FormatCommandFileData> fileDataList = fileData.getCommands();
		ret = new Command[fileDataList.size()];
		
		for(int i = 0; i < ret.length; ++i) {
			FormatCommandFileData commandFileData = fileDataList.get(i);
			ret[i] = new Command(commandFileData, formatFinder, projectFinder);
		}

		// 動的縦サイズ指定
		
		FormatVariableSheetSizeFileData variableVerticalSheetSizeFileData = fileData.getVariableVerticalSheetSize();
		if(variableVerticalSheetSizeFileData != null) {
			int size = getVerticalSheetSize();
			SheetSizeUnitType unit = SheetSizeUnitType.valueOfFileData(variableVerticalSheetSizeFileData.getUnit());
			// For MM the size is converted using the project resolution: 800 at resolution 203
			// gives round(800*25.4/203) = 100. Any other unit passes through unchanged.
			switch(unit) {
			case MM:
				int resolution = projectFinder.getResolution();
				size = (int)Math.round(size * 25.4 / resolution);
				break;
			}
			String s;
			int length = variableVerticalSheetSizeFileData.getLength();
			if(length <= 0) {
				// The format string is built in two steps: length 4 gives "%04d", so 100 becomes
				// "0100", while a length of 0 or less gives plain "%d".
				s = String.format(Locale.US, "%%d");
			} else {
				s = String.format(Locale.US, "%%0%dd", length);
			}
			String substitution = String.format(Locale.US, s, size);
			String substitutionString = variableVerticalSheetSizeFileData.getSubstitutionString();
			if(substitutionString == null) {
				substitutionString = "";
			}
			// A null or empty placeholder means nothing is substituted, although the value is
			// still computed.
			if(substitutionString.length() > 0) {
				for(int i = 0; i < ret.length; ++i) {
					ret[i].putSubstitution(substitutionString, substitution);
				}
			}
		}
		
		// 動的縦位置指定

		FormatVariablePositionFileData varibleVerticalPosition = fileData.getVariableVerticalPosition();
		if(varibleVerticalPosition != null) {
			int position = varibleVerticalPosition.getPosition();
			// The position is offset by the origin: position 50 with origin 120 gives 170.
			position += getVerticalOrigin();
			String s;
			int length = varibleVerticalPosition.getLength();
			if(length <= 0) {
				s = String.format(Locale.US, "%%d");
			} else {
				s = String.format(Locale.US, "%%0%dd", length);
			}
			String substitution = String.format(Locale.US, s, position);
			String substitutionString = varibleVerticalPosition.getSubstitutionString();
			if(substitutionString == null) {
				substitutionString = "";
			}
			if(substitutionString.length() > 0) {
				for(int i = 0; i < ret.length; ++i) {
					ret[i].putSubstitution(substitutionString, substitution);
				}
			}
		}
	 	
		return ret;
	}
	
	public int getVerticalSheetSize() {
		return mVerticalSheetSize;
	}
	public void setVerticalSheetSize(int value) {
		mVerticalSheetSize = value;
	}
	public int getVerticalOrigin() {
		return mVerticalOrigin;
	}
	public void setVerticalOrigin(int value) {
		mVerticalOrigin = value;
	}
}
