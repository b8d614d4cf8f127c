/*
 * Common SAX handler data for XML format files. On the root element it reads the version,
 * productName, productVersion and creationTime attributes into fields that XMLFormatFile exposes
 * after load(). Subclasses extend it to handle their own root and child elements.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

import org.xml.sax.Attributes;

/**
 * XMLFormatFileデータの共通部分を定義・実装したクラスです。
 * このクラスを継承したクラスで、根要素・子要素の処理と読み込みを行います。
 */
class XMLFormatFileData extends FileData implements Serializable {
	private static final long serialVersionUID = -2582527532091260731L;
	private BigDecimal mVersion = null;
	/**
	 * Empty rather than null when the root has no productName attribute, unlike the version and
	 * creation time, which stay null.
	 */
	private String mProductName = "";
	private String mProductVersion = "";
	private Calendar mCreationTime = null;

	private static final String ATTRIBUTE_NAME_VERSION = "version";
	private static final String ATTRIBUTE_NAME_PRODUCT_NAME = "productName";
	private static final String ATTRIBUTE_NAME_PRODUCT_VERSION = "productVersion";
	private static final String ATTRIBUTE_NAME_CREATION_TIME = "creationTime";

	
	/**
	 * コンストラクタです。
	 */
	public XMLFormatFileData(){
	}
	
	public BigDecimal getVersion(){
		return mVersion;
	}
	
	public String getProductName(){
		return mProductName;
	}
	
	public String getProductVersion(){
		return mProductVersion;
	}
	
	public Calendar getCreationTime(){
		return mCreationTime;
	}
	
	
	@Override
	protected void loadRootAttributes(Attributes attr) {
		// FileData's own root-attribute handling runs before the shared attributes are read here.
		super.loadRootAttributes(attr);
		int attrCount, ni;
		
		attrCount = attr.getLength();
		for(ni=0; ni<attrCount; ni++){
			// Attributes are matched by local name, which the namespace-aware parser supplies, so
			// a prefixed attribute such as x:version still counts as version.
			String name = attr.getLocalName(ni);
			String val = attr.getValue(ni);

			if( name.equals(ATTRIBUTE_NAME_VERSION) ) {
				try {
					mVersion = new BigDecimal(val);
				}catch(NumberFormatException ex) {
					// A version that is not a decimal number, such as "1.x", leaves the version
					// null instead of failing the load.
					mVersion = null;
				}
			}else if( name.equals(ATTRIBUTE_NAME_PRODUCT_NAME) ) {
				mProductName = val;
			}else if( name.equals(ATTRIBUTE_NAME_PRODUCT_VERSION) ) {
				mProductVersion = val;
			}else if( name.equals(ATTRIBUTE_NAME_CREATION_TIME) ) {
				mCreationTime = toCalendar(val);
			}
		}
	}
}
