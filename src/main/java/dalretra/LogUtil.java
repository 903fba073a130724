package dalretra;

import android.util.Log;

/**
 * Writes the SDK's log lines through android.util.Log while debugging is on; off by default.
 */
final class LogUtil {

	private static boolean debugEnabled = false;

	static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	static void logInfo(String tag, String msg) {
		if (debugEnabled)
			Log.i(tag, msg);
	}

	static void logError(String tag, String msg) {
		if (debugEnabled)
			Log.e(tag, msg);
	}

	static void logWarn(String tag, String msg) {
		if (debugEnabled)
			Log.w(tag, msg);
	}

	static void logDebug(String tag, String msg) {
		if (debugEnabled)
			Log.d(tag, msg);
	}

	static void log(String tag, String msg) {
		if (debugEnabled)
			Log.v(tag, msg);
	}
}
