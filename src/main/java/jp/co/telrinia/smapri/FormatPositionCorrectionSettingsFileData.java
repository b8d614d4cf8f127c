/*
 * Parses a positionCorrectionSettings document: root attributes go to the base class, while
 * level-2 command, horizontalPositionCorrection and verticalPositionCorrection elements are each
 * handed to a new child parser through startChildElement and collected from endChildElement when
 * they close. Commands accumulate in document order; each correction element replaces the default
 * object made in the constructor. Children are dispatched only when the level-1 element is the
 * expected root.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 立ち位置補正設定についてのフォーマットファイル情報を読み込むためのクラスです。
 */
final class FormatPositionCorrectionSettingsFileData extends FileData implements Serializable {
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -5684121861121764820L;

	/**
	 * ルートエレメントの要素名
	 */
	public static final String ELEMENT_NAME_ROOT = "positionCorrectionSettings"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION = "horizontalPositionCorrection"; //$NON-NLS-1$
	private static final String ELEMENT_NAME_VERTICAL_POSITION_CORRECTION = "verticalPositionCorrection"; //$NON-NLS-1$
	/**
	 * Filled in endElement with one entry per command element; getCommands returns this list
	 * itself, not a copy.
	 */
	private ArrayList<FormatCommandFileData> mCommands;
	private FormatPositionCorrectionFileData mHorizontalPositionCorrection;
	private FormatPositionCorrectionFileData mVerticalPositionCorrection;
	
	
	/**
	 * 立ち位置補正設定についてのフォーマットファイル情報を生成します。
	 */
	public FormatPositionCorrectionSettingsFileData() {
		mCommands = new ArrayList<FormatCommandFileData>();
		// These defaults keep the getters from returning null when the document omits a correction
		// element; their values are an empty substitution string and zero bounds.
		mHorizontalPositionCorrection = new FormatPositionCorrectionFileData(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION);
		mVerticalPositionCorrection = new FormatPositionCorrectionFileData(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION);
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		int elementCount = this.getNestedElementCount();
        if (elementCount == 1) {
        	if (localName.equals(ELEMENT_NAME_ROOT)) {
				this.loadRootAttributes(attributes);
        	}
        }
        else if (elementCount == 2){
        	// Element 0 of the name stack is the root; level-2 elements under any other root are
        	// ignored.
        	if (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
        		if (localName.equals("command")) { //$NON-NLS-1$
	        		FormatCommandFileData child = new FormatCommandFileData();
	        		this.startChildElement(uri, localName, qName, attributes, child);
        		} 
        		else if (localName.equals(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION)) {
        			// Each child is built with this element's own name, which the child compares
        			// against in its startElement before it reads attributes.
        			FormatPositionCorrectionFileData child = new FormatPositionCorrectionFileData(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION);
	        		this.startChildElement(uri, localName, qName, attributes, child);
        		} 
        		else if (localName.equals(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION)) {
        			FormatPositionCorrectionFileData child = new FormatPositionCorrectionFileData(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION);
	        		this.startChildElement(uri, localName, qName, attributes, child);
        		}
        	}
        }
	}

	/* (非 Javadoc)
	 * @see jp.co.telrinia.smapri.FileData#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// This level-2 test runs before super.endElement, mirroring startElement, which tests only
		// after super.startElement has run.
		if (this.getNestedElementCount() == 2) {
        	if (this.getElementLocalName(0).equals(ELEMENT_NAME_ROOT)) {
        		if (localName.equals("command")) { //$NON-NLS-1$
        			// The cast matches the FormatCommandFileData started for the same command
        			// element in startElement.
        			FormatCommandFileData child = (FormatCommandFileData)this.endChildElement(uri, localName, qName);
        			mCommands.add(child);
        		}
	       		else if (localName.equals(ELEMENT_NAME_HORIZONTAL_POSITION_CORRECTION)) {
	       			// Replaces the constructor default; if the document has two horizontal
	       			// elements, the values from the second one are kept.
	       			mHorizontalPositionCorrection = (FormatPositionCorrectionFileData)this.endChildElement(uri, localName, qName);
        		} 
        		else if (localName.equals(ELEMENT_NAME_VERTICAL_POSITION_CORRECTION)) {
        			mVerticalPositionCorrection = (FormatPositionCorrectionFileData)this.endChildElement(uri, localName, qName);
        		}
	       	}
        }
		super.endElement(uri, localName, qName);
	}

	/**
	 * コマンド群を返します。
	 * @return コマンド群
	 */
	public List<FormatCommandFileData> getCommands() {
		return mCommands;
	}
	
	/**
	 * HorizontalPositionCorrectionを返します。
	 * @return HorizontalPositionCorrection
	 */
	public FormatPositionCorrectionFileData getHorizontalPositionCorrection() {
		return mHorizontalPositionCorrection;
	}
	
	/**
	 * VerticalPositionCorrectionを返します。
	 * @return VerticalPositionCorrection
	 */
	public FormatPositionCorrectionFileData getVerticalPositionCorrection() {
		return mVerticalPositionCorrection;
	}

}
