/*
 * Base SAX handler that keeps a stack of open element names, collects element text on request, and
 * can hand a whole subtree to a child FileData. Overrides call super first, as the shown
 * subclasses do, so the depth is current when they inspect it. startChildElement and
 * endChildElement route a subtree, and startElementValue and endElementValue capture text. While a
 * child is set, it gets every event and all text. The static helpers convert values read from
 * files.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.datatype.DatatypeFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXで読み込むファイルデータの基底クラスです。
 * 要素の階層と名前を記録し、要素の値（テキスト）を集め、子要素を子のファイルデータに委譲します。
 * 根要素の深さは1です。
 */
class FileData extends DefaultHandler implements Serializable {
	private static final long serialVersionUID = 4511232861208043112L;

	/**
	 * One entry per open element, outermost first; its size is the depth.
	 */
	private ArrayList<String> mElementLocalNames = new ArrayList<String>();
	/**
	 * While set, this receives every SAX event and all character data.
	 */
	private FileData mChild = null;
	/**
	 * Null when no value is being collected; characters appends only while this is set and no
	 * child is.
	 */
	private StringBuilder mElementValue = null;

	/**
	 * コンストラクタです。
	 */
	public FileData() {
	}

	//@override DefaultHandler
	public void startDocument() throws SAXException {
		// Resets all state so that one instance can parse several documents in turn.
		mElementLocalNames.clear();
		mChild = null;
		mElementValue = null;
	}

	//@override DefaultHandler
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (mChild != null) {
			// The event is forwarded first, but this object still records the name, so its depth
			// counts the child's elements too.
			mChild.startElement(uri, localName, qName, attributes);
		}
		mElementLocalNames.add(localName);
	}

	//@override DefaultHandler
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (mChild != null) {
			mChild.endElement(uri, localName, qName);
		}
		if (!mElementLocalNames.isEmpty()) {
			// Guarded so that an unmatched end event cannot underflow the stack.
			mElementLocalNames.remove(mElementLocalNames.size() - 1);
		}
	}

	//@override DefaultHandler
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A child takes the text exclusively; this object's own collection gets none of it
		// meanwhile.
		if (mChild != null) {
			mChild.characters(ch, start, length);
		} else if (mElementValue != null) {
			mElementValue.append(ch, start, length);
		}
	}

	/**
	 * 現在の要素の深さを返します。根要素の中では1です。
	 */
	protected int getNestedElementCount() {
		return mElementLocalNames.size();
	}

	/**
	 * 指定した深さの要素のローカル名を返します。0が根要素です。
	 * @return ローカル名。その深さに要素がなければ空文字列
	 */
	protected String getElementLocalName(int index) {
		// For <a><b>, the depth is 2 and index 1 gives "b"; index 2 or -1 gives "".
		if (index < 0 || index >= mElementLocalNames.size()) {
			return "";
		}
		String name = mElementLocalNames.get(index);
		return (name == null) ? "" : name;
	}

	/**
	 * この要素と、その終わりまでのイベントを子のファイルデータに渡します。
	 */
	protected void startChildElement(String uri, String localName, String qName, Attributes attributes, FileData child) throws SAXException {
		// Reset so that a reused child starts with an empty stack; after the start event its depth
		// is 1, so it treats this element as its root.
		child.startDocument();
		child.startElement(uri, localName, qName, attributes);
		mChild = child;
	}

	/**
	 * 子のファイルデータに要素の終わりを渡し、委譲を終えます。
	 * @return 子のファイルデータ
	 */
	protected FileData endChildElement(String uri, String localName, String qName) throws SAXException {
		FileData child = mChild;
		// Cleared before the end event is forwarded, so a later endElement on this object pops
		// only its own stack and does not pass the event on again.
		mChild = null;
		if (child != null) {
			child.endElement(uri, localName, qName);
		}
		return child;
	}

	/**
	 * 要素の値の収集を始めます。収集中に呼ぶと最初からやり直します。
	 */
	protected void startElementValue() {
		mElementValue = new StringBuilder();
	}

	/**
	 * 要素の値の収集を終えます。
	 * @return 集めた値。値がなければ空文字列
	 */
	protected String endElementValue() {
		String value = (mElementValue == null) ? "" : mElementValue.toString();
		mElementValue = null;
		return value;
	}

	/**
	 * 根要素の属性を読み込みます。
	 */
	protected void loadRootAttributes(Attributes attributes) {
	}

	/**
	 * ファイルの真偽値を変換します。"true"（大文字小文字を区別しない）と"1"が真です。
	 */
	static boolean toBoolean(String value) {
		if (value == null) {
			return false;
		}
		String trimmed = value.trim();
		// " TRUE " passes after trimming; "yes" and "2" give false.
		return trimmed.equalsIgnoreCase("true") || trimmed.equals("1");
	}

	/**
	 * 16進数の文字列をバイト列に変換します。空白は無視します。
	 * @throws NumberFormatException 16進数でない文字を含むか、桁数が奇数の場合
	 */
	static byte[] toByteArrayFromHexString(String value) {
		// Whitespace is removed before the length check: "0a 1F" becomes "0a1F", which is four
		// digits and gives two bytes.
		String hex = (value == null) ? "" : value.replaceAll("\\s", "");
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException(hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int n = 0; n < bytes.length; n++) {
			// Values above 7F wrap to negative bytes: "ff" parses as 255 and is stored as -1.
			bytes[n] = (byte)Integer.parseInt(hex.substring(n * 2, n * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * ISO 8601の日時（xs:dateTime）を変換します。
	 * @return 日時。変換できなければnull
	 */
	static Calendar toCalendar(String value) {
		try {
			// A null value throws NullPointerException here, which the catch turns into null like
			// any other parse error.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * XMLの定義済み実体参照を元の文字に戻します。
	 * @param numericReferences trueなら数値文字参照（&amp;#10;、&amp;#x0A;）も戻します
	 */
	static String unescapeXmlString(String value, boolean numericReferences) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		int n = 0;
		while (n < value.length()) {
			char c = value.charAt(n);
			// The '&' at n means any ';' found lies past n, so end is -1 only when no ';' follows.
			int end = (c == '&') ? value.indexOf(';', n) : -1;
			String replacement = null;
			if (end > n) {
				String name = value.substring(n + 1, end);
				if (name.equals("lt")) replacement = "<";
				else if (name.equals("gt")) replacement = ">";
				else if (name.equals("amp")) replacement = "&";
				else if (name.equals("quot")) replacement = "\"";
				else if (name.equals("apos")) replacement = "'";
				else if (numericReferences && name.startsWith("#")) {
					try {
						int codePoint = (name.startsWith("#x") || name.startsWith("#X"))
								? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
						replacement = new String(Character.toChars(codePoint));
					} catch (IllegalArgumentException e) {
						// Catches both a bad number (NumberFormatException is an
						// IllegalArgumentException) and a code point that Character.toChars
						// rejects; the text is then copied as it is.
						replacement = null;
					}
				}
			}
			if (replacement != null) {
				result.append(replacement);
				// Jumps past the ';', so there is only one pass: "&amp;lt;" yields "&lt;", not
				// "<".
				n = end + 1;
			} else {
				// Only the '&' is copied, so scanning resumes right after it: "&&lt;" becomes
				// "&<".
				result.append(c);
				n++;
			}
		}
		return result.toString();
	}
}
