/*
 * Turns letters into phone keypad digits so that typed text can be compared with digit strings. A
 * static table, filled once when the class loads, pairs lowercase Latin letters, plain and
 * accented, and lowercase Cyrillic letters with the digits 2 to 9. convertKeypadLettersToDigits
 * swaps each character found in that table for its digit. It leaves every other character as it
 * is, including uppercase letters, digits and symbols.
 */
package com.elvefen.calllog.util;

import android.util.SparseIntArray;

/** Utility class used for T-9. */
public final class T9Util {

	/** T9 keypad codes. */
	private static final SparseIntArray KEYPAD_MAP = new SparseIntArray();
	static {
		// Latin keys.
		KEYPAD_MAP.put('a', '2');
		// Accented forms share the key of their base letter, so 'à' and 'a' both become '2', as do
		// the other marked vowels and consonants below.
		KEYPAD_MAP.put('à', '2');
		KEYPAD_MAP.put('á', '2');
		KEYPAD_MAP.put('â', '2');
		KEYPAD_MAP.put('ã', '2');
		KEYPAD_MAP.put('ä', '2');
		KEYPAD_MAP.put('å', '2');
		KEYPAD_MAP.put('ā', '2');
		KEYPAD_MAP.put('ă', '2');
		KEYPAD_MAP.put('ą', '2');
		KEYPAD_MAP.put('ȁ', '2');
		KEYPAD_MAP.put('ȃ', '2');
		KEYPAD_MAP.put('b', '2');
		KEYPAD_MAP.put('c', '2');
		KEYPAD_MAP.put('ç', '2');
		KEYPAD_MAP.put('ć', '2');
		KEYPAD_MAP.put('č', '2');
		KEYPAD_MAP.put('d', '3');
		KEYPAD_MAP.put('ď', '3');
		KEYPAD_MAP.put('e', '3');
		KEYPAD_MAP.put('è', '3');
		KEYPAD_MAP.put('é', '3');
		KEYPAD_MAP.put('ê', '3');
		KEYPAD_MAP.put('ë', '3');
		KEYPAD_MAP.put('ē', '3');
		KEYPAD_MAP.put('ę', '3');
		KEYPAD_MAP.put('ě', '3');
		KEYPAD_MAP.put('ȅ', '3');
		KEYPAD_MAP.put('ȇ', '3');
		KEYPAD_MAP.put('f', '3');
		KEYPAD_MAP.put('g', '4');
		KEYPAD_MAP.put('h', '4');
		KEYPAD_MAP.put('i', '4');
		KEYPAD_MAP.put('ì', '4');
		KEYPAD_MAP.put('í', '4');
		KEYPAD_MAP.put('î', '4');
		KEYPAD_MAP.put('ï', '4');
		KEYPAD_MAP.put('ī', '4');
		KEYPAD_MAP.put('ȉ', '4');
		KEYPAD_MAP.put('ȋ', '4');
		KEYPAD_MAP.put('j', '5');
		KEYPAD_MAP.put('k', '5');
		KEYPAD_MAP.put('l', '5');
		KEYPAD_MAP.put('ĺ', '5');
		KEYPAD_MAP.put('ľ', '5');
		KEYPAD_MAP.put('m', '6');
		KEYPAD_MAP.put('n', '6');
		KEYPAD_MAP.put('ñ', '6');
		KEYPAD_MAP.put('ń', '6');
		KEYPAD_MAP.put('ň', '6');
		KEYPAD_MAP.put('o', '6');
		KEYPAD_MAP.put('ò', '6');
		KEYPAD_MAP.put('ó', '6');
		KEYPAD_MAP.put('ô', '6');
		KEYPAD_MAP.put('õ', '6');
		KEYPAD_MAP.put('ö', '6');
		KEYPAD_MAP.put('ō', '6');
		KEYPAD_MAP.put('ő', '6');
		KEYPAD_MAP.put('ȍ', '6');
		KEYPAD_MAP.put('ȏ', '6');
		KEYPAD_MAP.put('p', '7');
		KEYPAD_MAP.put('q', '7');
		KEYPAD_MAP.put('r', '7');
		KEYPAD_MAP.put('ŕ', '7');
		KEYPAD_MAP.put('ř', '7');
		KEYPAD_MAP.put('ȑ', '7');
		KEYPAD_MAP.put('ȓ', '7');
		KEYPAD_MAP.put('s', '7');
		KEYPAD_MAP.put('ś', '7');
		KEYPAD_MAP.put('š', '7');
		KEYPAD_MAP.put('ş', '7');
		KEYPAD_MAP.put('ș', '7');
		KEYPAD_MAP.put('t', '8');
		KEYPAD_MAP.put('ţ', '8');
		KEYPAD_MAP.put('ť', '8');
		KEYPAD_MAP.put('ț', '8');
		KEYPAD_MAP.put('u', '8');
		KEYPAD_MAP.put('ù', '8');
		KEYPAD_MAP.put('ú', '8');
		KEYPAD_MAP.put('û', '8');
		KEYPAD_MAP.put('ü', '8');
		KEYPAD_MAP.put('ū', '8');
		KEYPAD_MAP.put('ů', '8');
		KEYPAD_MAP.put('ű', '8');
		KEYPAD_MAP.put('ȕ', '8');
		KEYPAD_MAP.put('ȗ', '8');
		KEYPAD_MAP.put('v', '8');
		KEYPAD_MAP.put('w', '9');
		KEYPAD_MAP.put('x', '9');
		KEYPAD_MAP.put('y', '9');
		KEYPAD_MAP.put('ý', '9');
		KEYPAD_MAP.put('ÿ', '9');
		KEYPAD_MAP.put('z', '9');
		KEYPAD_MAP.put('ź', '9');
		KEYPAD_MAP.put('ż', '9');
		KEYPAD_MAP.put('ž', '9');

		// Cyrillic keys.
		KEYPAD_MAP.put('а', '2');
		// Cyrillic letters run in alphabet order, mostly four to a key from 2 to 9; 'ё' is added
		// next to 'е', which gives key 3 five letters.
		KEYPAD_MAP.put('б', '2');
		KEYPAD_MAP.put('в', '2');
		KEYPAD_MAP.put('г', '2');
		KEYPAD_MAP.put('д', '3');
		KEYPAD_MAP.put('е', '3');
		KEYPAD_MAP.put('ё', '3');
		KEYPAD_MAP.put('ж', '3');
		KEYPAD_MAP.put('з', '3');
		KEYPAD_MAP.put('и', '4');
		KEYPAD_MAP.put('й', '4');
		KEYPAD_MAP.put('к', '4');
		KEYPAD_MAP.put('л', '4');
		KEYPAD_MAP.put('м', '5');
		KEYPAD_MAP.put('н', '5');
		KEYPAD_MAP.put('о', '5');
		KEYPAD_MAP.put('п', '5');
		KEYPAD_MAP.put('р', '6');
		KEYPAD_MAP.put('с', '6');
		KEYPAD_MAP.put('т', '6');
		KEYPAD_MAP.put('у', '6');
		KEYPAD_MAP.put('ф', '7');
		KEYPAD_MAP.put('х', '7');
		KEYPAD_MAP.put('ц', '7');
		KEYPAD_MAP.put('ч', '7');
		KEYPAD_MAP.put('ш', '8');
		KEYPAD_MAP.put('щ', '8');
		KEYPAD_MAP.put('ъ', '8');
		KEYPAD_MAP.put('ы', '8');
		KEYPAD_MAP.put('ь', '9');
		KEYPAD_MAP.put('э', '9');
		KEYPAD_MAP.put('ю', '9');
		KEYPAD_MAP.put('я', '9');
	}

	/**
	 * Converts the given phone number into digits (used to filter on device).
	 * 
	 * @param _phoneNumber
	 *            The phone number.
	 * @return The result.
	 */
	public static String convertKeypadLettersToDigits(final String _phoneNumber) {
		// Init.
		String result = _phoneNumber;
		char c;
		// Because result starts as the input, a null or empty input comes back unchanged, and any
		// exception is logged while the original string is still returned.
		try {
			// Validate.
			if (null != _phoneNumber && _phoneNumber.length() != 0) {
				// Convert.
				final int size = _phoneNumber.length();
				// A char array lets each position be replaced in place and turned into one new
				// String once the loop ends.
				final char[] arr = _phoneNumber.toCharArray();
				for (int i = 0; i < size; ++i) {
					c = arr[i];
					// SparseIntArray.get, with the character itself as the default, returns the
					// digit for a mapped letter and the character unchanged otherwise; for example
					// "Bob1" becomes "B621", since uppercase 'B' has no entry. The cast back to
					// char is lossless because every stored value is a digit character.
					arr[i] = (char) KEYPAD_MAP.get(c, c);
				}
				result = new String(arr);
			}
		} catch (final Exception ex) {
			// Error.
			ExceptionHandling.handleException(ex);
		}

		// Return results.
		return result;
	}
}
