// Stand-in for the JPush SDK (not served by any registry): there is no push service; this keeps, in
// the process, the debug mode, whether push is stopped, and the alias and tags, and answers
// setAliasAndTags with success on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

	/** Intent extra holding a message's custom fields as a JSON string. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean sDebugMode;
	private static boolean sInited;
	private static boolean sPushStopped;
	private static String sAlias;
	private static Set<String> sTags;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static void init(Context context) {
		sInited = true;
	}

	public static void stopPush(Context context) {
		sPushStopped = true;
	}

	public static void resumePush(Context context) {
		sPushStopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return sPushStopped;
	}

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		sAlias = alias;
		sTags = tags;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
