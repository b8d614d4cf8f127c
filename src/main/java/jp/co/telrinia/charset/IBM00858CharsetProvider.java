/*
 * Registers one IBM00858Charset in a map keyed by that charset's name, so a lookup by exactly that
 * name returns it, any other name or alias returns null, and iteration yields only that charset.
 */
package jp.co.telrinia.charset;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 独自の文字セットを提供するCharsetProviderの実装クラス。
 */
public class IBM00858CharsetProvider extends CharsetProvider {
	/* カスタマイズした文字セットのリスト */
	private Map<String, Charset> _charsets;
	
	/**
	 * コンストラクタ
	 */
	public IBM00858CharsetProvider() {
		_charsets = new Hashtable<String, Charset>();
		Charset cs = new IBM00858Charset();
		// The first instance only supplies the key; a second instance is the one stored and
		// returned.
		_charsets.put(cs.name(), new IBM00858Charset());
	}

	@Override
	public Charset charsetForName(String charsetName) {
		return _charsets.get(charsetName);
	}

	@Override
	public Iterator<Charset> charsets() {
		return _charsets.values().iterator();
	}
}
