/*
 * Returns the default locale's language code as US-ASCII bytes, for example "en" as 2 bytes, and
 * keeps the count for getLanguageCodeLength, which is 0 before the first call.
 */
package jp.obririx.android.common;

import java.io.IOException;
import java.util.Locale;

public class LanguageInfo {
	private byte[] m_LanguageCode = null;
	private int m_DataLength;
	public final byte[] getLanguageCode(){
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		
		try{
			m_LanguageCode = lang.getBytes("US-ASCII");
			m_DataLength = m_LanguageCode.length;
		} catch (IOException e){
			e.printStackTrace();
			m_LanguageCode = null;
			m_DataLength = 0;
		}
		
		return m_LanguageCode;
	}
	
	public final int getLanguageCodeLength(){
		return m_DataLength;
	}
}
