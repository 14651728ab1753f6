/*
 * Writes verbose log messages under one fixed tag and, on request, throws a checked exception
 * carrying the same message.
 */
package cn.galnotia.draw.paint.utils;

import android.util.Log;

import cn.galnotia.draw.StringDecoder;

public class MpLogManager {

/*一个异常*/
public static class MPException extends Exception {

	public MPException(String message) {
		super(message);
	}
}

	public static final String TAG = StringDecoder.decode("");

	public static void info(String message) throws MPException {
		log(false,message);
	}

	public static void log(boolean abort, String message) throws MPException {

		Log.v(TAG, message);

		// The message is logged first, so it is recorded even when the exception follows.
		if(abort) {
			throw new MPException(message);
		}

	}

}
