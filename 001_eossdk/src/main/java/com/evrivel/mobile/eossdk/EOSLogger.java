/*
 * Routes log messages to a native logger per category, falling back to Android logcat. Each level
 * method passes its message to the private Log, which calls the static native Log first. Only when
 * that returns false, and the category is EOS or OVERLAY, is the message written under tag EOSSDK
 * with a category prefix.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import androidx.annotation.AnyThread;

import com.evrivel.mobile.eossdk.EOSLog.Category;
import com.evrivel.mobile.eossdk.EOSLog.Level;

final public class EOSLogger {
	final Category LogCategory;
	private final boolean AllowOSLoggingFallback;
	
	public static native boolean Log(Category EOSLogCategory, Level LogLevel, String LogMessage);

	public EOSLogger(Category LogCategory) {
		this.LogCategory = LogCategory;
		// Internal categories get no fallback, so their messages are dropped whenever the native
		// call returns false.
		this.AllowOSLoggingFallback = LogCategory == Category.OVERLAY || LogCategory == Category.EOS;
	}

	@AnyThread
	public void Fatal(String Message) { Log(Level.FATAL, Message); }

	@AnyThread
	public void Error(String Message) { Log(Level.ERROR, Message); }

	@AnyThread
	public void Warning(String Message) { Log(Level.WARNING, Message); }

	@AnyThread
	public void Display(String Message) { Log(Level.DISPLAY, Message); }

	@AnyThread
	public void Log(String Message) { Log(Level.LOG, Message); }

	@AnyThread
	public void Verbose(String Message) { Log(Level.VERBOSE, Message); }

	@AnyThread
	public void VeryVerbose(String Message) { Log(Level.VERY_VERBOSE, Message);	}

	private final static String LOG_TAG = "EOSSDK";

	@AnyThread
	private void Log(Level LogLevel, String Message) {
		// The three-argument call resolves to the static native method, not this private overload.
		if (!Log(this.LogCategory, LogLevel, Message)) {
			// Ensure native categories also make it to Android logging
			if (AllowOSLoggingFallback) {
				String FallbackLogMessage = GetLogCategoryString(this.LogCategory) + ": " + Message;

				// VERBOSE maps to debug, VERY_VERBOSE to verbose, DISPLAY and LOG to info, and
				// FATAL, ERROR or anything else to error. For example, Eos.Error("x") with the
				// native call failing writes Log.e("EOSSDK", "LogEos: x").
				switch(LogLevel) {
					case VERBOSE: Log.d(LOG_TAG, FallbackLogMessage); break;
					case VERY_VERBOSE: Log.v(LOG_TAG, FallbackLogMessage); break;
					case WARNING: Log.w(LOG_TAG, FallbackLogMessage); break;
					case DISPLAY:
					case LOG: Log.i(LOG_TAG, FallbackLogMessage); break;
					case FATAL:
					case ERROR:
					default: Log.e(LOG_TAG, FallbackLogMessage); break;
				}
			}
		}
	}

	private static String GetLogCategoryString(Category LogCategory) {
		switch(LogCategory) {
			case EOS: return "LogEos";
			case EOS_INTERNAL: return "LogEosInternal";
			case OVERLAY: return "LogEosOverlay";
			case OVERLAY_INTERNAL: return "LogOverlayInternal";
			default: return "LogEosUnknown";
		}
	}
}
