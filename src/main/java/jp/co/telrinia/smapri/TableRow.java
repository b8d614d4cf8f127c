/*
 * Wraps one parsed table row together with the path of the table file it came from. Registration
 * number and value pass straight through, and the row's graphic file name is resolved against the
 * table file's directory.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.Serializable;

public class TableRow implements Serializable, Cloneable {
	private static final long serialVersionUID = 5908928456404548830L;
	
	private TableRowFileData mFileData;
	private String mTablePathName;
	
	TableRow(TableRowFileData FileData, String tablePathName) {
		mFileData = FileData;
		mTablePathName = tablePathName;
	}
	
	@Override 
	public Object clone() throws CloneNotSupportedException {
		Object ret = super.clone();
		return ret;
	}
	
	public int getRegistrationNumber() {
		int ret;
		ret = mFileData.getRegistrationNumber();
		return ret;
	}
	
	public String getStringValue() {
		String ret;
		ret = mFileData.getValue();
		return ret;
	}
	
	/**
	 * Returns null when either the graphic name or the table path is null or empty. Otherwise the
	 * name is joined to the table file's parent: table "tables/a.xml" with name "g.bmp" gives
	 * "tables/g.bmp", and a bare "a.xml" with no parent gives just "g.bmp".
	 */
	public String getGraphicFileName() {
		String ret;
		
		String name = mFileData.getGraphicFileName();
		if(name == null || mTablePathName == null ||
				name.equals("") || mTablePathName.equals("")) {
			ret = null;
		} else {
			File table = new File(mTablePathName);
			File graphic;
			String dir = table.getParent();
			if(dir == null) {
				graphic = new File(name);
			} else {
				graphic = new File(dir, name);
			}
			ret = graphic.getPath();
		}
		
		return ret;
	}

}
