/*
 * Lists the price calculation kinds and maps text read from a file to one of them.
 */
package jp.co.telrinia.smapri;

/**
 * 価格計算の種別を示す列挙型
 */
enum PriceCalculationType {

	/**
	 * 計算無し
	 */
	NO_CALCULATION,

	/**
	 * 税込み価格計算
	 */
	TAX_INCLUDED,

	/**
	 * 税別け価格計算
	 */
	TAX_EXCLUDED,

	/**
	 * 割引計算
	 */
	DISCOUNT_PERCENT,
	;

	/**
	 * ファイルに記述された文字列から PriceCalculationType を返す
	 * 名前のほか、数値の表記も許可する。
	 * @param str ファイルに記述された文字列
	 * @return 価格計算の種別を示す列挙型
	 */
	static PriceCalculationType valueOfFileData(String str) {
		// Matching is case-insensitive but untrimmed: "TAXINCLUDED" and "1" both give
		// TAX_INCLUDED, while " 1" or "7" fall back to NO_CALCULATION. str must be non-null, since
		// equalsIgnoreCase is called on it.
		PriceCalculationType ret;

		 if ( ( str.equalsIgnoreCase("noCalculation")
		 		 || str.equalsIgnoreCase("0")) ) {
			ret = NO_CALCULATION;
		   } else if (
	    (  str.equalsIgnoreCase("taxIncluded")
			|| str.equalsIgnoreCase("1")  )
			) {
				ret = TAX_INCLUDED;

		} else if (

		( str.equalsIgnoreCase("taxExcluded")
			|| str.equalsIgnoreCase("2") )
		) {
			ret = TAX_EXCLUDED;
		 	} else if (
			(  str.equalsIgnoreCase("discountPercent")
			|| str.equalsIgnoreCase("3")  )
			) {
			ret = DISCOUNT_PERCENT;
		} else {
			ret = NO_CALCULATION;
		}
		return ret;
	}

}
