/*
 * Formats values with a C printf format string. sprintf scans the format once, copies literal text
 * and parses each conversion into its position, flags, width, precision and letter. Convert then
 * dispatches on the letter to FormatInteger, FormatDouble or the %c and %s cases. Every branch
 * ends in Pad, which applies width, justification and zero fill around a sign or radix prefix.
 */
package com.ralletor.bg.core.server.templatenames;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * C printf formatting for the "Format" attribute of smart names.
 * Conversions: d i u o x X c s e E f F g G %, flags - + space 0 #, width and
 * precision (also as *), argument positions (n$); length modifiers are skipped.
 * Floating point values are rounded from their exact binary value, as C does.
 */
class T_TPrintfFormat {

	private String iFormat;

	T_TPrintfFormat(String format) {
		iFormat = format;
	}

	/**
	 * Formats the values as C's sprintf does.
	 * @param values the arguments, in the order of the conversions
	 * @return the formatted string
	 * @throws IllegalArgumentException on a bad conversion, a missing argument or an argument of the wrong kind
	 */
	String sprintf(Object[] values) {
		// next is the index of the next implicit argument. It is consumed in order by a * width, a
		// * precision, and each conversion without an n$ position.
		StringBuffer buf = new StringBuffer(iFormat.length() + 20);
		int next = 0;
		int i = 0;
		int len = iFormat.length();
		while (i < len) {
			char ch = iFormat.charAt(i++);
			if (ch != '%') {
				buf.append(ch);
				continue;
			}
			if (i >= len) {
				throw new IllegalArgumentException("incomplete conversion at end of format: " + iFormat);
			}
			if (iFormat.charAt(i) == '%') {
				buf.append('%');
				i++;
				continue;
			}
			// argument position n$
			int pos = -1;
			int j = i;
			while (j < len && Character.isDigit(iFormat.charAt(j))) j++;
			if (j > i && j < len && iFormat.charAt(j) == '$') {
				pos = Integer.parseInt(iFormat.substring(i, j)) - 1;
				i = j + 1;
			}
			// flags
			String flags = "";
			while (i < len && "-+ 0#".indexOf(iFormat.charAt(i)) >= 0) {
				flags += iFormat.charAt(i++);
			}
			// width
			int width = 0;
			if (i < len && iFormat.charAt(i) == '*') {
				i++;
				width = ((Number) Arg(values, next++)).intValue();
				// A negative * width means left-justified, as in C: -6 becomes the '-' flag with
				// width 6.
				if (width < 0) {
					flags += '-';
					width = -width;
				}
			} else {
				j = i;
				while (i < len && Character.isDigit(iFormat.charAt(i))) i++;
				if (i > j) width = Integer.parseInt(iFormat.substring(j, i));
			}
			// precision
			int prec = -1;
			if (i < len && iFormat.charAt(i) == '.') {
				i++;
				if (i < len && iFormat.charAt(i) == '*') {
					i++;
					prec = ((Number) Arg(values, next++)).intValue();
				} else {
					j = i;
					while (i < len && Character.isDigit(iFormat.charAt(i))) i++;
					// A '.' with no digits means precision 0, so "%.f" of 2.5 gives "2" under
					// HALF_EVEN.
					prec = (i > j) ? Integer.parseInt(iFormat.substring(j, i)) : 0;
				}
			}
			// length modifiers
			while (i < len && "hlLqjzt".indexOf(iFormat.charAt(i)) >= 0) i++;
			if (i >= len) {
				throw new IllegalArgumentException("incomplete conversion at end of format: " + iFormat);
			}
			char conv = iFormat.charAt(i++);
			// An explicit position does not advance next, so a later conversion without n$ still
			// takes the argument after the last implicit one.
			Object val = Arg(values, pos >= 0 ? pos : next++);
			buf.append(Convert(conv, flags, width, prec, val));
		}
		return buf.toString();
	}

	private static Object Arg(Object[] values, int idx) {
		if (values == null || idx >= values.length) {
			throw new IllegalArgumentException("missing argument " + (idx + 1));
		}
		return values[idx];
	}

	private static String Convert(char conv, String flags, int width, int prec, Object val) {
		boolean left = flags.indexOf('-') >= 0;
		boolean alt = flags.indexOf('#') >= 0;
		String sign = flags.indexOf('+') >= 0 ? "+" : (flags.indexOf(' ') >= 0 ? " " : "");
		// The '0' flag is dropped under '-', because padding on the right is always spaces.
		boolean zero = flags.indexOf('0') >= 0 && !left;
		switch (conv) {
		case 'd':
		case 'i':
		case 'u':
		case 'o':
		case 'x':
		case 'X':
			// Integers drop zero fill when a precision is given, as C does: "%08.3d" of 5 gives "
			// 005".
			return FormatInteger(conv, alt, sign, zero && prec < 0, width, prec, left, IntegerValue(conv, val));
		case 'c': {
			char c;
			if (val instanceof Character) c = ((Character) val).charValue();
			else if (val instanceof Number) c = (char) ((Number) val).intValue();
			else throw new IllegalArgumentException("%c needs a character or a number: " + val);
			return Pad("", String.valueOf(c), width, left, false);
		}
		case 's': {
			// A null argument prints as "(null)", and a precision truncates the text to that many
			// characters.
			String s = (val == null) ? "(null)" : val.toString();
			if (prec >= 0 && prec < s.length()) s = s.substring(0, prec);
			return Pad("", s, width, left, false);
		}
		case 'e':
		case 'E':
		case 'f':
		case 'F':
		case 'g':
		case 'G':
			if (!(val instanceof Number)) {
				throw new IllegalArgumentException("%" + conv + " needs a number: " + val);
			}
			return FormatDouble(conv, alt, sign, zero, width, prec, left, ((Number) val).doubleValue());
		default:
			throw new IllegalArgumentException("unknown conversion %" + conv);
		}
	}

	// the value as a long: an int (Integer, Short, Byte, Character) is taken as C's unsigned int for u, o, x, X
	private static long IntegerValue(char conv, Object val) {
		long v;
		boolean isInt;
		if (val instanceof Character) {
			v = ((Character) val).charValue();
			isInt = true;
		} else if (val instanceof Number) {
			v = ((Number) val).longValue();
			isInt = !(val instanceof Long) && !(val instanceof java.math.BigInteger);
		} else {
			throw new IllegalArgumentException("%" + conv + " needs a number: " + val);
		}
		// The mask reads a 32-bit value as unsigned. For %x, Integer -1 gives "ffffffff", while
		// Long -1 keeps its 64 bits and gives "ffffffffffffffff".
		if (isInt && conv != 'd' && conv != 'i') v = v & 0xffffffffL;
		return v;
	}

	private static String FormatInteger(char conv, boolean alt, String sign, boolean zero, int width, int prec, boolean left, long v) {
		boolean signed = (conv == 'd' || conv == 'i');
		String digits;
		String prefix = "";
		if (signed) {
			// Dropping the minus sign from Long.toString works even for Long.MIN_VALUE, whose
			// negation would overflow.
			digits = (v < 0) ? Long.toString(v).substring(1) : Long.toString(v);
			prefix = (v < 0) ? "-" : sign;
		} else if (conv == 'u') {
			digits = Long.toUnsignedString(v);
		} else if (conv == 'o') {
			digits = Long.toOctalString(v);
		} else {
			digits = Long.toHexString(v);
			if (conv == 'X') digits = digits.toUpperCase();
		}
		// C prints no digits for a zero value at precision 0: "%.0d" of 0 gives "", padded to the
		// width.
		if (prec == 0 && v == 0) digits = "";
		while (digits.length() < prec) digits = "0" + digits;
		if (alt && conv == 'o' && !digits.startsWith("0")) digits = "0" + digits;
		// "0x" is added only for nonzero values. Because it is the prefix, Pad puts any zero fill
		// after it: "%#06x" of 255 gives "0x00ff".
		if (alt && (conv == 'x' || conv == 'X') && v != 0) prefix = (conv == 'x') ? "0x" : "0X";
		return Pad(prefix, digits, width, left, zero);
	}

	private static String FormatDouble(char conv, boolean alt, String sign, boolean zero, int width, int prec, boolean left, double d) {
		boolean upper = Character.isUpperCase(conv);
		// 1/d is negative infinity only for -0.0, so negative zero keeps its '-' sign, as in C.
		boolean neg = d < 0 || (d == 0 && 1 / d < 0);
		String prefix = neg ? "-" : (Double.isNaN(d) ? "" : sign);
		String body;
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			body = Double.isNaN(d) ? "nan" : "inf";
			// nan and inf are padded with spaces even under the '0' flag.
			zero = false;
		} else {
			// new BigDecimal(double) holds the exact binary value. The stored 2.675 is slightly
			// below 2.675, so "%.2f" gives "2.67".
			BigDecimal exact = new BigDecimal(Math.abs(d));
			if (prec < 0) prec = 6;
			char c = Character.toLowerCase(conv);
			if (c == 'g') {
				if (prec == 0) prec = 1;
				int x = 0;
				if (exact.signum() != 0) {
					BigDecimal r = exact.round(new MathContext(prec, RoundingMode.HALF_EVEN));
					// x is the decimal exponent after rounding to prec significant digits, so a
					// carry is counted. With prec 6, 1234567 rounds to 1.23457E+6, giving x = 6 -
					// (-1) - 1 = 6, which is not below 6, so it prints as "1.23457e+06". 123456
					// gives x = 5 and prints as "123456".
					x = r.precision() - r.scale() - 1;
				}
				// The lower bound keeps 0.0001 (x = -4) in fixed form ("0.0001" after stripping),
				// while 0.00001 takes exponent form.
				if (x < prec && x >= -4) {
					body = FixedBody(exact, prec - 1 - x, alt);
				} else {
					body = ExpBody(exact, prec - 1, alt);
				}
				if (!alt) body = StripZeros(body);
			} else if (c == 'e') {
				body = ExpBody(exact, prec, alt);
			} else {
				body = FixedBody(exact, prec, alt);
			}
		}
		if (upper) body = body.toUpperCase();
		return Pad(prefix, body, width, left, zero);
	}

	private static String FixedBody(BigDecimal exact, int prec, boolean alt) {
		String s = exact.setScale(prec, RoundingMode.HALF_EVEN).toPlainString();
		if (alt && prec == 0) s += ".";
		return s;
	}

	private static String ExpBody(BigDecimal exact, int prec, boolean alt) {
		// Rounding to prec + 1 significant digits with HALF_EVEN first leaves String.format
		// nothing more to round. Locale.ROOT keeps the decimal point a '.'.
		BigDecimal r = exact.signum() == 0 ? exact : exact.round(new MathContext(prec + 1, RoundingMode.HALF_EVEN));
		String s = String.format(Locale.ROOT, "%" + (alt ? "#" : "") + "." + prec + "e", r);
		return s;
	}

	// removes the trailing zeros of the fraction (and a bare decimal point), before any exponent
	private static String StripZeros(String body) {
		int e = body.indexOf('e');
		String mant = (e >= 0) ? body.substring(0, e) : body;
		String exp = (e >= 0) ? body.substring(e) : "";
		if (mant.indexOf('.') >= 0) {
			int k = mant.length();
			while (mant.charAt(k - 1) == '0') k--;
			if (mant.charAt(k - 1) == '.') k--;
			mant = mant.substring(0, k);
		}
		return mant + exp;
	}

	/**
	 * A body wider than width is never cut. Zero fill goes between the prefix and the body: "%05d"
	 * of -42 gives "-" + "00" + "42".
	 */
	private static String Pad(String prefix, String body, int width, boolean left, boolean zero) {
		int n = width - prefix.length() - body.length();
		if (n <= 0) return prefix + body;
		StringBuffer buf = new StringBuffer(width);
		if (left) {
			buf.append(prefix).append(body);
			for (int k = 0; k < n; k++) buf.append(' ');
		} else if (zero) {
			buf.append(prefix);
			for (int k = 0; k < n; k++) buf.append('0');
			buf.append(body);
		} else {
			for (int k = 0; k < n; k++) buf.append(' ');
			buf.append(prefix).append(body);
		}
		return buf.toString();
	}
}
