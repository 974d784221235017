package com.evrivel.mobile.eossdk;

import androidx.annotation.AnyThread;

public class EOSLog {
	public enum Level {
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE,
	}

	public enum Category {
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL
	}

	public final static EOSLogger Eos = new EOSLogger(Category.EOS);
	public final static EOSLogger EosInternal = new EOSLogger(Category.EOS_INTERNAL);
	public final static EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
	public final static EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

	// Redaction settings
	final private static int EOS_REDACT_MIN_LEN = 9;
	/**
	 * RedactMid keeps 3 characters at each end for 9 or more characters, e.g. "abcdefghij" becomes
	 * "abc...hij". For 1 to 8 it keeps 1 at each end, so "abcd" becomes "a...d". An empty string
	 * is returned unchanged.
	 */
	final private static int EOS_REDACT_EXP_KEEP_LEN = 3;
	final private static int EOS_REDACT_MIN_KEEP_LEN = 1;

	// Init-only holder class for bIncludeRedact. We compute this as soon as anything acesses the values
	// in this class, which means we can get away with not calling into IsIncludeRedactEnabled every time
	// Redact is called (e.g. a lot)
	private static final class IncludeRedactHolder {
		/**
		 * Computed once, on first access to the holder. The native library must be loaded by then,
		 * and the result never changes afterwards.
		 */
		final static Boolean bIncludeRedact = IsIncludeRedactEnabled();
	}
	@AnyThread
	public static native boolean IsIncludeRedactEnabled();

	@AnyThread
	public static Boolean ShouldRedact() {
		// Redaction is on unless the native side reports that redacted values should be included.
		return !IncludeRedactHolder.bIncludeRedact;
	}

	@AnyThread
	public static String Redact(String OriginalString) {
		if (ShouldRedact()) {
			return "<Redacted>";
		} else {
			return OriginalString;
		}
	}

	@AnyThread
	public static String RedactInt(long OriginalValue) {
		// Numbers are always fully redacted, never partially.
		return Redact(String.valueOf(OriginalValue));
	}

	@AnyThread
	public static String RedactMid(String OriginalString) {
		if (ShouldRedact()) {
			if (OriginalString.length() >= EOS_REDACT_MIN_LEN) { // Just enough to keep some prefix and postfix
				return String.format("%s...%s", 
					OriginalString.substring(0, EOS_REDACT_EXP_KEEP_LEN),
					OriginalString.substring(OriginalString.length() - EOS_REDACT_EXP_KEEP_LEN));
			} else if (OriginalString.length() >= EOS_REDACT_MIN_KEEP_LEN) {
				return String.format("%s...%s",
					OriginalString.charAt(0),
					OriginalString.substring(OriginalString.length() - EOS_REDACT_MIN_KEEP_LEN));
			}
		}

		// Anything else just leave as-is.
		return OriginalString;
	}
}
