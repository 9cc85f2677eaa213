// Stand-in for the AdWhirl ad SDK, which is not rebuilt here: only what the apps call.
package com.adwhirl;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {
		// nothing to configure: the stand-in shows a placeholder banner
	}
}
