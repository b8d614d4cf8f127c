/*
 * Represents a display block from the format's field section as a list of DisplayLine objects, one
 * per line record in the file data. getLines builds the list on the first call and then keeps
 * returning that same cached list, which callers can modify directly. clone deep-copies the lines
 * when they have been built and otherwise leaves the copy's list unbuilt.
 */
package jp.co.telrinia.smapri;

import java.util.ArrayList;
import java.util.List;

/**
 * ラベル書式のFIELDセクションにある表示データ用Itemクラス
 * 
 */
public class Display extends FormatItem {

	private static final long serialVersionUID = -595713548848952395L;

	private ArrayList<DisplayLine> mLines = null;

	Display(FormatDisplayFileData fileData, FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Display cloneObject = (Display)super.clone();

		if (this.mLines == null) {
			cloneObject.mLines = null;
		} else {
			cloneObject.mLines = new ArrayList<DisplayLine>();
			for (DisplayLine line : this.mLines) {
				DisplayLine cloneLine = (DisplayLine)line.clone();
				cloneObject.mLines.add(cloneLine);
			}
		}

		return cloneObject;
	}

	/**
	 * 印字表示用の行リスト
	 * @return 行リスト
	 */
	public List<DisplayLine> getLines() {
		if (this.mLines == null) {
			this.mLines = new ArrayList<DisplayLine>();

			FormatDisplayFileData fileData = (FormatDisplayFileData)getFileData();
			FormatItemFinder formatFinder = getFormatFinder();
			ProjectItemFinder projectFinder = getProjectFinder();

			for (FormatDisplayLineFileData lineFileData : fileData.getLines()) {
				DisplayLine line = new DisplayLine(lineFileData, formatFinder, projectFinder);
				this.mLines.add(line);
			}
		}
		// Unlike DepthSettings.getDepths, this returns the cached list itself, not a copy.
		return this.mLines;
	}
}
