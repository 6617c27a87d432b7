// Stand-in for the JPush SDK (not served by any registry): answers JPushInterface.setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/**
	 * @param responseCode 0 on success
	 */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
