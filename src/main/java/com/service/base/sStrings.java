/*
 * Static text helpers for Android screens. They cover null-tolerant emptiness, equality and
 * ordering checks, joining strings with a separator, line break, space or bullet while dropping
 * empty parts, and small formatting steps such as padding, capitalising and parenthesising. Most
 * Context overloads resolve resource ids with getString and then fall through to a String
 * overload, so the joining rules live in getString(String, String, String) and
 * getSepString(Context, String, String). The separator text comes from the base_sep string
 * resource. setParagraphSpace is the one helper that styles a TextView with spans.
 */
package com.service.base;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class sStrings {

	/**
	 * Trims the input, then accepts an optional leading minus, digits and at most one dot. Traces:
	 * "-1.5" becomes "1.5", which has one dot and length 3 > 1, so true. "." has length 1, which
	 * is not > 1, so false. "-" leaves no chars, so false. Plus signs and exponents fail the digit
	 * check.
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		str = str.trim();
		if (str.startsWith("-")) {
			str = str.substring(1);
		}
		char[] chars = str.toCharArray();
		boolean dot = false;
		for (char c : chars) {
			if (c == '.') {
				if (dot) {
					return false;
				}
				dot = true;
			} else if (!Character.isDigit(c)) {
				return false;
			}
		}
		// A dot needs at least one digit beside it, so two chars are required when a dot was seen
		// and one otherwise; "1." and ".5" both pass.
		return chars.length > (dot ? 1 : 0);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmpty(EditText e) {
		return isEmpty(e.getText());
	}

	public static boolean isEmpty(TextView e) {
		return isEmpty(e.getText());
	}

	public static boolean isEmpty(CharSequence s) {
		return isEmpty(s.toString());
	}

	public static String getSepString(Context context, int stringId1, int StringId2) {
		return getSepString(context, stringId1, context.getString(StringId2));
	}

	public static String getSepString(Context context, int stringId, String s) {
		return getSepString(context, context.getString(stringId), s);
	}

	/**
	 * Builds s1 + base_sep + space + s2. If either side is null or empty, the other is returned as
	 * is, so when s1 is empty the result is s2 even when s2 is null.
	 */
	public static String getSepString(Context context, String s1, String s2) {
		if (isEmpty(s1)) {
			return s2;
		}
		if (isEmpty(s2)) {
			return s1;
		}
		return new StringBuilder(s1).append(context.getString(R.string.base_sep)).append(" ").append(s2).toString();
	}

	public static String getParentheses(Context c, int stringId) {
		return getParentheses(c.getString(stringId));
	}

	public static String getParentheses(Context c, int stringId1, int stringId2) {
		return c.getString(stringId1).concat(" ").concat(getParentheses(c.getString(stringId2)));
	}

	public static String getParentheses(String s) {
		return "(" + s + ")";
	}

	public static String getSepString(Context context, int stringId) {
		return getSepString(context, context.getString(stringId));
	}

	/**
	 * Builds a label ending in base_sep and a space, with nothing after it. subTitle must not be
	 * null, because the StringBuilder constructor needs a value.
	 */
	public static String getSepString(Context context, String subTitle) {
		return new StringBuilder(subTitle).append(context.getString(R.string.base_sep)).append(" ").toString();
	}

	public static void addSepTextview(Activity context, int... ids) {
		for (int id : ids) {
			addSep(context, (TextView) context.findViewById(id));
		}
	}

	public static void addSepTextview(Context context, View activity, int... ids) {
		for (int id : ids) {
			addSep(context, (TextView) activity.findViewById(id));
		}
	}

	/**
	 * Appends base_sep with no space. A null view is skipped, so ids in addSepTextview that are
	 * missing from the layout are passed over. Each call appends again.
	 */
	public static void addSep(Context context, TextView textview) {
		if (textview != null) {
			textview.setText(textview.getText().toString().concat(context.getString(R.string.base_sep)));
		}
	}

	public static String addSep(Context c, int stringId) {
		return addSep(c, c.getString(stringId));
	}

	/**
	 * Null gives an empty string, not a bare separator.
	 */
	public static String addSep(Context c, String s) {
		if (s == null) {
			return "";
		}
		return s.concat(c.getString(R.string.base_sep));
	}

	public static String add3Dots(Context c, int stringId) {
		return c.getString(stringId).concat("…");
	}

	public static String getStringLineBreak(String a, String b) {
		return getString(a, "\n", b);
	}

	/**
	 * a and b are joined through getString, so either may be empty. Each extra argument gets its
	 * own line only if it is non-empty: ("x", "", "", "y") gives "x\ny".
	 */
	public static String getStringLineBreak(String a, String b, String... args) {
		StringBuilder builder = new StringBuilder(getStringLineBreak(a, b));
		for (String s : args) {
			if (!isEmpty(s)) {
				builder.append("\n");
				builder.append(s);
			}
		}
		return builder.toString();
	}

	/**
	 * Unlike the String variant, every id adds a newline, even when its resource text is empty.
	 */
	public static String getStringLineBreak(Context context, int a, int... ids) {
		StringBuilder builder = new StringBuilder(context.getString(a));
		for (int id : ids) {
			builder.append("\n");
			builder.append(context.getString(id));
		}
		return builder.toString();
	}

	public static String getStringSpace(String a, String b) {
		return getString(a, " ", b);
	}

	public static String getStringSpace(Context context, int a, int... ids) {
		StringBuilder builder = new StringBuilder(context.getString(a));
		for (int id : ids) {
			builder.append(" ");
			builder.append(context.getString(id));
		}
		return builder.toString();
	}

	public static String getStringSep(Context context, String a, String b) {
		return getString(a, context.getString(R.string.base_sep).concat(" "), b);
	}

	public static String getStringDot(String a, String b) {
		return getString(a, " • ", b);
	}

	public static String getStringDot(Context context, int a, int b) {
		return getStringDot(context.getString(a), context.getString(b));
	}

	/**
	 * Core join: the separator is written only when both sides are non-empty. ("a", ", ", null)
	 * gives "a", and two empty sides give "" rather than null.
	 */
	public static String getString(String a, String separator, String b) {
		boolean empA = isEmpty(a);
		boolean empB = isEmpty(b);
		StringBuilder sb = new StringBuilder();
		if (!empA) {
			sb.append(a);
		}
		if (!empA && !empB) {
			sb.append(separator);
		}
		if (!empB) {
			sb.append(b);
		}
		return sb.toString();
	}

	/**
	 * ("Total", "3") gives "Total (3)". When a is empty, b is returned as is, which may be null.
	 */
	public static String getStringParentheses(String a, String b) {
		if (!isEmpty(a) && !isEmpty(b)) {
			return a.concat(" (").concat(b).concat(")");
		} else if (!isEmpty(a)) {
			return a;
		}
		return b;
	}

	public static String getStringNotNull(String text) {
		if (text == null) {
			return "";
		}
		return text;
	}

	public static String duplicate(String text, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(text);
		}
		return result.toString();
	}

	public static String firstUpperCase(Context context, int stringResId) {
		return firstUpperCase(context, context.getString(stringResId));
	}

	/**
	 * Lower-cases everything after the first char, using the configuration locale, so "hELLO"
	 * becomes "Hello". firstUpper instead leaves the rest untouched and uses the default locale.
	 */
	public static String firstUpperCase(Context context, String str) {
		if (str == null) {
			return null;
		}
		int length = str.length();
		if (length == 0) {
			return str;
		} else if (length == 1) {
			return str.toUpperCase(context.getResources().getConfiguration().locale);
		} else {
			return str.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale) + str.substring(1).toLowerCase(context.getResources().getConfiguration().locale);
		}
	}

	/**
	 * Right-pads with spaces and never truncates. ("ab", 5) gives "ab" plus 3 spaces, and null
	 * counts as "".
	 */
	public static String addSpace(String text, int length) {
		if (text == null) {
			text = "";
		}
		int len = text.length();
		if (len >= length) {
			return text;
		}
		return text.concat(duplicate(" ", length - len));
	}

	public static String firstUpper(String str) {
		if (isEmpty(str)) {
			return str;
		}
		return str.substring(0, 1).toUpperCase().concat(str.substring(1));
	}

	/**
	 * Two nulls count as equal, and null never equals a non-null string.
	 */
	public static boolean equals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		if (b == null) {
			return false;
		}
		return a.equals(b);
	}

	public static boolean equalsLowerCase(String a, String b) {
		if (a == null) {
			return b == null;
		}
		if (b == null) {
			return false;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * A null side loses, so the other side is returned. Ordering is String.compareTo, which
	 * compares char by char, so "10" sorts before "9".
	 */
	public static String Max(String a, String b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		if (a.compareTo(b) < 0) {
			return b;
		}
		return a;
	}

	public static String Min(String a, String b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		if (a.compareTo(b) < 0) {
			return a;
		}
		return b;
	}

	/**
	 * Null is never greater, and any non-null value is greater than null.
	 */
	public static boolean isGreater(String a, String b) {
		if (a == null) {
			return false;
		}
		if (b == null) {
			return true;
		}
		return a.compareTo(b) > 0;
	}

	public static String getTextValue(EditText textview) {
		return getTextValue(textview.getText().toString());
	}

	/**
	 * Maps empty text to null so callers can store "no value" directly.
	 */
	public static String getTextValue(String str) {
		if (isEmpty(str)) {
			return null;
		}
		return str;
	}

	/**
	 * Counts non-overlapping matches from how much shorter the string gets once needle is removed:
	 * "a,b,c" with "," gives (5 - 3) / 1 = 2.
	 */
	public static int count(String string, String needle) {
		if (isEmpty(string)) {
			return 0;
		}
		return (string.length() - string.replace(needle, "").length()) / needle.length();
	}

	/**
	 * Inserts a NUL char after every newline and gives only that hidden char a RelativeSizeSpan.
	 * This changes the spacing where each new paragraph starts while visible text keeps its size.
	 */
	public static void setParagraphSpace(TextView textView, String text, float multiplier) {
		final String paragraphSymbol = "\n";

		text = text.replace(paragraphSymbol, paragraphSymbol + '\0');
		Spannable spannable = new SpannableString(text);

		// The loop stops before the last char. After the replace, every newline is followed by a
		// NUL, so no newline is last and i + 2 never passes the end.
		for (int i = 0; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == paragraphSymbol.charAt(0)) {
				spannable.setSpan(new RelativeSizeSpan(multiplier), i + 1, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(spannable, TextView.BufferType.SPANNABLE);
	}

}
