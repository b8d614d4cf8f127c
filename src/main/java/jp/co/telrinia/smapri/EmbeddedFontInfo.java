package jp.co.telrinia.smapri;

import java.io.File;
import java.util.EnumSet;

/**
 * 
 * The embedded font information specified by a format element.<br>
 * This class is a proxy of the index font file data.
 * 
 */
public class EmbeddedFontInfo {
	/**
	 * Index font file data.
	 */
	private IndexFontFileData mFileData;
	/**
	 * Installed root
	 */
	private String mRootPath;
	
	/**
	 * Sets a proxy of embedded font information.
	 * @param fileData Index font file data
	 * @param rootPath Installed root
	 */
	EmbeddedFontInfo(IndexFontFileData fileData, String rootPath) {
		// The root is kept as a string and joined with the relative path only when getFile() is
		// called, so changing it has no effect after construction.
		mFileData = fileData;
		mRootPath = rootPath;
	}
	
	/**
	 * Returns the index font ID number.
	 * @return Index font ID number
	 */
	public int getIdNumber() {
		int value = mFileData.getIdNumber();
		return value;
	}

	/**
	 * Returns the font name.
	 * @return Font name
	 */
	public String getName() {
		String value = mFileData.getName();
		return value;
	}

	/**
	 * Returns the font family name.
	 * @return Font family name
	 */
	public String getFamily() {
		String value = mFileData.getFamily();
		return value;
	}

	/**
	 * Returns the font sub-family name.
	 * @return Font sub-family name
	 */
	public String getSubFamily() {
		String value = mFileData.getSubFamily();
		return value;
	}

	/**
	 * Returns the font selection category.
	 * @return Font selection category.
	 */
	public EnumSet<FontNatureType> getSelection() {
		String selectionString = mFileData.getSelection();
		// The raw selection string is parsed again on every call, so callers receive the
		// categories as of the current file data.
		EnumSet<FontNatureType> value = FontNatureType.valueOfFileData(selectionString);
		return value;
	}

	/**
	 * Returns the font file.
	 * @return Font file
	 */
	public File getFile() {
		// Since the actual separator varies on the platform, swaps the character.
		String relativePath = mFileData.getFilePathName();

		File value;
		
		// A null or empty relative path gives null rather than a File for the installed root
		// directory itself.
		if (relativePath == null) {
			value = null;
		
		} else if (relativePath.length() <= 0) {
			value = null;
			
		} else {
			// The stored path uses '/' as its separator, so no swap is needed where the platform
			// separator is already '/'.
			if (File.separatorChar != '/')
				relativePath = relativePath.replace('/', File.separatorChar);

			// If mRootPath is null, File(String, String) treats the relative path on its own, so
			// the result is relative to the working directory.
			value = new File(mRootPath, relativePath);
		}
		
		return value;
	}
}
