/*
 * Reads localized text from the resource bundle jp.co.telrinia.smapri.Strings;
 * getQuantityNameString looks up its QuantityName key on each call.
 */
package jp.co.telrinia.smapri;

import java.util.ResourceBundle;

class Strings {

    static ResourceBundle getResourceBundle() {
        ResourceBundle bundle = ResourceBundle.getBundle("jp.co.telrinia.smapri.Strings");
        return bundle;
    }
    
    static String getQuantityNameString() {
        ResourceBundle bundle = getResourceBundle();
        String value = bundle.getString("QuantityName");
        return value;
    }

}
