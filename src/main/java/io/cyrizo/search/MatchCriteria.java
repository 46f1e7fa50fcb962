package io.cyrizo.search;

import com.renvalor.util.StringUtil;

import java.util.regex.Pattern;

public enum MatchCriteria {
	/*
	 * NONE is the default: a case-insensitive substring match, unless the search term
	 * is wrapped in an even number of quotes, in which case a whole word match is done.
	 */
	NONE,
	CASE_SENSITIVE,
	REGEX,
	WHOLE_WORD; /* If the search term has quotes, we match the WHOLE_WORD. */
	
	private static Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
	
    public static final String ALL = ".*";
    public static final String CASE_INSENSITIVE = "(?i)";
    /**
     * The (?i) flag sits after the leading ".*", so case-insensitivity applies from the word
     * boundary onward.
     */
    public static final String WORD_BOUNDARY_START = ".*" + CASE_INSENSITIVE + "\\b";
    public static final String WORD_BOUNDARY_END = "\\b.*";
 
    public static boolean isObjMatch(Object obj, String searchWord, MatchCriteria searchOption) {
		if(obj == null) {
			return Boolean.FALSE;
		}
    	return isMatch(obj.toString(), searchWord, searchOption);
    }
    
	private static String escapeRegex(String actualWord) {
		// Each special character is prefixed with a backslash, so "a.b" becomes "a\.b" and is
		// matched literally.
		return SPECIAL_REGEX_CHARS.matcher(actualWord).replaceAll("\\\\$0");
	}
	
    public static boolean isMatch(String text, String searchWord, MatchCriteria searchOption) {
		// A null or invalid text, search term or option never matches.
		if(!StringUtil.isValid(text) || !StringUtil.isValid(searchWord) || searchOption == null) {
			return Boolean.FALSE;
		}
		
		if (searchOption == NONE) {
			// Single quotes are checked first. When a term has both kinds, only the single quotes
			// are counted and stripped. For example, 'disk full' becomes a whole word search for
			// disk full.
			if (searchWord.contains("'")) {
				long count = searchWord.chars().filter(ch -> ch == '\'').count(); 
				if (count % 2 == 0) { /* even number of quotes - perform a whole word match */
					searchWord = searchWord.replaceAll("'", ""); /* remove the quotes as we are going to whole word match */
					searchOption = MatchCriteria.WHOLE_WORD;
				} /* else, do not touch the search word coz it has an odd number of single quotes and we will do a contains match */
			} else if (searchWord.contains("\"")) {
				long count = searchWord.chars().filter(ch -> ch == '\"').count(); 
				if (count % 2 == 0) { /* even number of quotes - perform a whole word match */
					searchWord = searchWord.replaceAll("\"", ""); /* remove the quotes as we are going to whole word match */
					searchOption = MatchCriteria.WHOLE_WORD;
				} /* else, do not touch the search word coz it has an odd number of double quotes and we will do a contains match */
			}
		}    	
		
		switch(searchOption) {
			case REGEX:
				/* We include case insensitive regex search by default. */
		    	return text.matches(CASE_INSENSITIVE + ALL + "(?:" + searchWord + ")" + ALL);
			case WHOLE_WORD:
				/* We include case insensitive word boundary search to be the default */
				return text.matches(WORD_BOUNDARY_START + escapeRegex(searchWord) + WORD_BOUNDARY_END);
			case CASE_SENSITIVE:
				return text.contains(searchWord);
			default:
				return text.toLowerCase().contains(searchWord.toLowerCase());
		}
	}
}
