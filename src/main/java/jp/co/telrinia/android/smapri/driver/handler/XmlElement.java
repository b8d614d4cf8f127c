/*
 * Models one XML element as a mutable tree addressed by slash-separated paths, where the last
 * segment may carry a "[n]" index that separates same-named siblings. Callers feed (path, value)
 * pairs to add, which sets this element's text or an "@"-prefixed attribute, or sends the rest of
 * the path down through setChild, creating missing children on the way. write then serializes the
 * tree depth-first with two-space indentation, dropping the index suffix from tag names.
 */
package jp.co.telrinia.android.smapri.driver.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// 要素一つのXML要素クラス
public class XmlElement {
	/**
	 * Full path from the root, e.g. "root/item[2]"; its last segment is what getName returns.
	 */
	private String mPath;
	/**
	 * Insertion order is kept, so write emits attributes in the order they were first added.
	 */
	private LinkedHashMap<String, String> mAttributes;	// 属性値
	private String mValue;
	private ArrayList<XmlElement> mChildren;
	
	// コンストラクタ
	public XmlElement(String path) {
		mPath = path;
		mAttributes = new LinkedHashMap<String, String>();
		mValue = null;
		mChildren = new ArrayList<XmlElement>();
	}
	
	public String getName() {
		int index = mPath.lastIndexOf('/');
		String name;
		if (index < 0) {
			name = mPath;
		} else {
			name = mPath.substring(index + 1);
		}
		return(name);
	}
	
	public String getXmlElementName() {
		String name = getName();
		int index1 = name.lastIndexOf('[');
		int index2 = name.lastIndexOf(']');
		// Strips the suffix only when ']' is the last character, so "item[2]" gives "item" while
		// "a[1]b" is returned unchanged.
		if (index1 >= 0 && index2 == name.length() - 1) {
			name = name.substring(0, index1);
		}
		return(name);
	}
	
	// 要素名につけられたインデックスを取得する
	public int getNameIndex() {
		String name = getName();
		int index1 = name.lastIndexOf('[');
		int index2 = name.lastIndexOf(']');
		int value;
		// "item[2]" gives 2, "item" gives -1, and a non-numeric index such as "item[x]" gives 0
		// because the parse failure is swallowed.
		if (index1 >= 0 && index2 == name.length() - 1) {
			String str = name.substring(index1 + 1, index2);
			value = 0;
			try {
				value = Integer.parseInt(str);
			} catch (NumberFormatException ex) {
			}
		} else {
			value = -1;
		}
		return(value);
	}
	
	public boolean add(String path, String value) {
		boolean result;
		if (mPath.equals(path)) {	// このノードそのものにセットするケース
			mValue = value;
			result = true;
		} else {
			String prefix = mPath + "/";
			if (path.startsWith(prefix)) {	// 子孫にセットするケース
				path = path.substring(prefix.length());	// このノードから見た子孫のパス名を取り出す
				if (path.startsWith("@")) {	// 属性にセットするケース
					String attr = path.substring(1);
					mAttributes.put(attr, value);
				} else {	// 要素にセットするケース
					setChild(path, value);
				}
				result = true;
			} else {
				result = false;	// このノードとは無関係
			}
		}
		return(result);
	}
	
	// XMLソースをStringBuilderに出力する
	public void write(StringBuilder sb, String spaces) {
		if (spaces == null) spaces = "";
		String name = getXmlElementName();
		sb.append(spaces + "<" + name);
		for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
			String attr = entry.getKey();
			String value = entry.getValue();
			if (value != null) {
				value = escapeXmlElementValue(value, true);
				sb.append(" " + attr + "=\"" + value + "\"");
			}
		}
		// When children exist they are written instead of mValue, so text set on an element that
		// also has children is not emitted.
		if (mChildren.size() > 0) {
			sb.append(">\n");
			String spaces2 = spaces + "  ";
			for (XmlElement element : mChildren) {
				element.write(sb, spaces2);
			}
			sb.append(spaces + "</" + name + ">");
		} else if (mValue != null) {
			sb.append(">");
			String value = escapeXmlElementValue(mValue, false);
			sb.append(value);
			sb.append("</" + name + ">");
		} else {
			sb.append("/>");
		}
		sb.append("\n");
	}
	
	private boolean setChild(String path, String value) {
		boolean result = false;
		String[] pathes = path.split("/");
		if (pathes.length > 0) {
			String name = pathes[0];
			XmlElement next = null;
			for (XmlElement element : mChildren) {
				if (name.equals(element.getName())) {
					next = element;
					break;
				}
			}
			if (next == null) {
				next = new XmlElement(mPath + "/" + name);
				String nextTag = next.getXmlElementName();
				int nextIndex = next.getNameIndex();
				int inserted = -1;
				// Finds the spot just after the last same-tag sibling with a smaller index.
				// Example: children a[1], b, a[3]; adding a[2] sets inserted to 1, placing it
				// after a[1]. With no such sibling the new child goes to the end.
				for (int i = 0, size = mChildren.size(); i < size; i++) {
					XmlElement element = mChildren.get(i);
					if (nextTag.equals(element.getXmlElementName()) && nextIndex > element.getNameIndex()) {
						inserted = i + 1;
					}
				}
				if (inserted >= 0) {
					mChildren.add(inserted, next);	// 同名でインデックスが小さい要素の後に挿入
				} else {
					mChildren.add(next);	// 末尾に追加
				}
			}
			// The full path is rebuilt so the child's add matches its own prefix and continues one
			// level down.
			next.add(mPath + "/" + path, value);
			result = true;
		}
		return(result);
	}
	
	// エスケープ処理をする
	private static String escapeXmlElementValue(String value, boolean isAttrValue) {
		// "&" must be replaced first; otherwise the "&" in "&lt;" and the other entities added
		// below would be escaped again.
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		if (isAttrValue) {
			value = value.replace("\"", "&quot;");
		}
		return(value);
	}
}
