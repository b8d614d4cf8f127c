/*
 * SAX handler that copies element text into the supplied map, keyed by local name. endElement
 * clears the current name, so only leaf elements are recorded, a parent's own text is dropped, and
 * a repeated name keeps its last value.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StandardParser extends DefaultHandler
{
	private Map<String, String> itemMap = null;
	private String currentTagName = "";
	private String currentString = "";

	public StandardParser(Map<String, String> map)
	{
		itemMap = map;
	}

	public Map<String, String> getItem()
	{
		return itemMap;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one element's text in several calls, so the chunks are appended.
		if (0 < currentTagName.length())
		{
			currentString += new String(ch, start, length);
		}
	}

	@Override
	public void startDocument()
	{
		return;
	}

	@Override
	public void startElement(String namespaceUri, String localName, String qname, Attributes atts)
	{
		currentTagName = localName;
		currentString = "";
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qname)
	{
		if (0 < currentTagName.length())
		{
			itemMap.put(currentTagName, currentString);
		}

		currentTagName = "";
		currentString = "";
	}

	@Override
	public void endDocument()
	{
		return;
	}
}
