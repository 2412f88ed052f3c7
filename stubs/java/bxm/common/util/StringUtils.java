/*
 * Stand-in for the framework class bxm.common.util.StringUtils: only the members this project calls.
 */
package bxm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * Splits on any of the delimiter characters; tokens are trimmed and empty ones dropped.
     */
    public static String[] tokenizeToStringArray(String str, String delimiters) {
        List<String> tokens = new ArrayList<String>();
        if (str != null) {
            StringTokenizer tokenizer = new StringTokenizer(str, delimiters);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Splits at every occurrence of the delimiter text; null for null input.
     */
    public static String[] split(String str, String delimiter) {
        return str == null ? null : str.split(Pattern.quote(delimiter));
    }

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isDigit(String str) {
        return !isEmpty(str) && str.chars().allMatch(Character::isDigit);
    }
}
