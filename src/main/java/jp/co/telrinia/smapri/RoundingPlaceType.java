/*
 * Rounding positions from the tens place down to the third decimal place, decoded from file data.
 * The digit codes follow declaration order: "0" is TENS_PLACE and "4" is THREE_PLACES_OF_DECIMALS.
 */
package jp.co.telrinia.smapri;

/**
 * 丸め桁を表す列挙型です。
 *
 */
enum RoundingPlaceType {
    /** 10の位 */
    TENS_PLACE,
    /** 1の位 */
    ONES_PLACE,
    /** 小数点以下1桁 */
    ONE_PLACE_OF_DECIMALS,
    /** 小数点以下2桁 */
    TWO_PLACES_OF_DECIMALS,
    /** 小数点以下3桁 */
    THREE_PLACES_OF_DECIMALS
    ;
    
    /**
     * Unmatched strings fall back to ONE_PLACE_OF_DECIMALS rather than the first constant, so "5"
     * gives the same result as "2". Comparison ignores case, and null throws NullPointerException.
     */
    static RoundingPlaceType valueOfFileData(String data) {
        RoundingPlaceType value = ONE_PLACE_OF_DECIMALS;
        if (data.equalsIgnoreCase("tensPlace") || data.equalsIgnoreCase("0")) {
            value = TENS_PLACE;
        } else if (data.equalsIgnoreCase("onesPlace") || data.equalsIgnoreCase("1")) {
            value = ONES_PLACE;
        } else if (data.equalsIgnoreCase("onePlaceOfDecimals") || data.equalsIgnoreCase("2")) {
            value = ONE_PLACE_OF_DECIMALS;
        } else if (data.equalsIgnoreCase("twoPlacesOfDecimals") || data.equalsIgnoreCase("3")) {
            value = TWO_PLACES_OF_DECIMALS;
        } else if (data.equalsIgnoreCase("threePlacesOfDecimals") || data.equalsIgnoreCase("4")) {
            value = THREE_PLACES_OF_DECIMALS;
        }
        return value;
    }
};
