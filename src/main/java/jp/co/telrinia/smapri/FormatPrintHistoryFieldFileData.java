package jp.co.telrinia.smapri;

import java.io.Serializable;

/**
 * 印刷履歴 <e>printHistory</e> の中の一件のフィールドメモリ履歴 <e>printHistoryField</e> を読み込むSAX解析クラスです。
 */
final class FormatPrintHistoryFieldFileData extends FileData implements Serializable {

	/**
	 * シリアル ID
	 */
	private static final long serialVersionUID = -4712050953436204482L;

	/**
	 * デフォルトコンストラクタ
	 */
	public FormatPrintHistoryFieldFileData() {
	}
}
