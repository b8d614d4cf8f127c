/*
 * Maps the grant-attribute text from file data to an enum constant, ignoring case; any text it
 * does not recognize maps to NONE.
 */
package jp.co.telrinia.smapri;

/**
 * プリセット定義の付与属性を提供します。
 *
 */
enum PresetDefinitionGrantAttributeType {
	NONE,
	BARCODESEARCHKEY;

	static PresetDefinitionGrantAttributeType valueOfFileData(String presetDefinitionGrantAttributeType){
		if (presetDefinitionGrantAttributeType.equalsIgnoreCase("None")) {
			return NONE;
		} else if (presetDefinitionGrantAttributeType.equalsIgnoreCase("BarocdeSearchKey")
				|| presetDefinitionGrantAttributeType.equalsIgnoreCase("BarcodeSearchKey")) {
			return BARCODESEARCHKEY;
		}
		return NONE;
	}
}
