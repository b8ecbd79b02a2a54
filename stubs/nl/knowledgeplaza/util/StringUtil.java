package nl.knowledgeplaza.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the nl.knowledgeplaza.util.StringUtil library class, which no registry serves;
 * it holds only the member that DocMerge calls.
 */
public class StringUtil {

	/**
	 * @return the parts of pString between the occurrences of pDelimiter, in order, empty parts
	 *         included.
	 */
	public static String[] tokenizeDelimitedToArray(String pString, String pDelimiter) {
		return pString.split(Pattern.quote(pDelimiter), -1);
	}
}
