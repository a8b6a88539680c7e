/*
 * Static checks on user-entered and network strings, each returning a boolean except isValidName,
 * which reports why a name fails through the Error enum. Several checks first reject null or
 * whitespace-only input through isNotBlank, and a few write debug logs through Logger while
 * deciding.
 */
package com.telleria.circlehome.utils;

import app.support.Logger;

public class Validation {
	private final static String logTag = Validation.class.getName();

	public enum Error{
		OK,
		NULL_EMPTY,
		TOO_LONG
	}

	/**
	 * trim strips leading and trailing characters up to U+0020, so a string of only spaces or tabs
	 * counts as blank.
	 */
	public static boolean isNotBlank(String text){
		return((text != null) && (text.trim().length() > 0));
	}

	public static boolean isValidServerHost(String serverhost) {
		if ("primary.hubservice.example".equals(serverhost)) {
			return true;
		}
		if ("backup.hubservice.example".equals(serverhost)) {
			return true;
		}

		// Splits on literal dots: "a.b.c" gives three parts and passes, while "a.b.c.d" gives four
		// and fails.
		if (!isNotBlank(serverhost) || serverhost.split("\\.").length >= 4) {
			return false;
		}
		return true;
	}

	public static boolean isValidCircleSsid(String ssid) {
        Logger.logDebug(logTag, "isValidCircleSSID ssid=" + ssid);
        if(!isNotBlank(ssid)) {
            Logger.logDebug(logTag, "isValidCircleSSID null/empty ssid=" + ssid);
            return false;
        }
        Logger.logDebug(logTag, "isValidCircleSSID ssid.length()=" + ssid.length());
        // The input is lowercased and must contain "circle-" followed by four hex digits, as in
        // "Circle-1A2b"; the floor of 11 equals those eleven characters.
        return (ssid.toLowerCase().matches(".*(?i)(c)ircle-\\p{XDigit}{4}.*") && (ssid.length() >= 11));
	}

	public static boolean isPresentAndNotNull(String text) {
		// Also rejects the word null in any case, compared without trimming.
		return ((text != null) &&
				(text.trim().length() > 0) &&
				(!("null".equalsIgnoreCase(text))));
	}

	public static boolean isValidEmail(String email){
		// email must not be null; the pattern needs a dotted domain ending in at least two
		// letters.
		if(!(email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))) {
            Logger.logDebug(logTag, "isValidEmail regex error");
			return false;
        }
        String[] parts = email.split("@");
        if (parts.length != 2) {
            Logger.logDebug(logTag, "isValidEmail split @ error");
            return false;
        }
        if (parts[1].contains("..")) {
            Logger.logDebug(logTag, "isValidEmail contains ..");
            return false;
        }
		return true;
	}

	public static Error isValidName(String name) {
		Error ret = Error.OK;
		if(!isNotBlank(name)) {
			ret = Error.NULL_EMPTY;
		} else if (name.length() > 64){
			ret = Error.TOO_LONG;
		}
		Logger.logDebug(logTag, name + "isValidName? " + ret);
		return ret;
	}

	public static boolean isFourDigitCode(String text) {
		boolean retVal = false;
		if (isNotBlank(text)) {
			// Character.isDigit also accepts non-ASCII Unicode digits.
			if ((text.length() == 4) && Character.isDigit(text.charAt(0))
					&& Character.isDigit(text.charAt(1))
					&& Character.isDigit(text.charAt(2))
					&& Character.isDigit(text.charAt(3))) {
				retVal = true;
			}
		}
		return retVal;
	}

	public static boolean isValidPhoneNumber(String number) {
		if (number == null) {
			return false;
		}
		String trimmedNumber = number.trim();
		if (trimmedNumber.isEmpty()) {
			return false;
		}
		// The first trimmed character is dropped whatever it is, then non-word characters go, so
		// "+1 (555) 123" becomes "1555123", seven digits, and passes.
		String numberWithoutCountryCode = trimmedNumber.substring(1);
		String strippedNumber = numberWithoutCountryCode.replaceAll("\\W", "");
		//make sure string contains only digits and is at least 5 digits
		if (strippedNumber.length() >= 5 && strippedNumber.matches("\\d+")) {
			return true;
		}
		return false;
	}

	public static boolean isNotNa(final String s) {
		// Only the exact lowercase "na" is rejected.
		return isNotBlank(s) && ! "na".equals(s);
	}
	public static boolean isValidDottedName(String fullName) {
		fullName = fullName.trim();
		int dotcnt = 0;
		for (int i = 0; i < fullName.length(); ++i) {
			if (fullName.charAt(i) == '.') {
				dotcnt++;
			}
		}
		// Example: "ab." fails because its only dot is the last character, while "a.b.c" has two
		// dots and passes.
		boolean ret = (isNotBlank(fullName) && fullName.length() > 2 &&
					fullName.contains(".") &&
					!fullName.contains(" ") &&
					(fullName.indexOf(".") != (fullName.length() - 1)) &&
						(dotcnt < 3));
		return ret;
	}

	/** Dotted-quad IPv4 address, each part 0..255. */
	public static boolean isValidIpAddress(String ip) {
		if (!isNotBlank(ip)) {
			return false;
		}
		// The -1 limit keeps empty trailing parts, so "1.2.3." yields four parts whose last one is
		// empty and fails the digit check.
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/** An SSID the phone is really on: Android reports "<unknown ssid>" when it has none. */
	public static boolean isValidSsid(String ssid) {
		return isPresentAndNotNull(ssid) && !"<unknown ssid>".equalsIgnoreCase(ssid.trim());
	}

}
