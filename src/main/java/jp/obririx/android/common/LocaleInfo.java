/*
 * Returns the default locale's toString form, such as "en_US", and also stores it in a static
 * field.
 */
package jp.obririx.android.common;

import java.util.Locale;

public class LocaleInfo {
    private static String m_LocaleCode = "unknown";
    public static String getLocaleCode(){
    	Locale locale = Locale.getDefault();
    	m_LocaleCode = locale.toString();

    	return m_LocaleCode;
    }
}
