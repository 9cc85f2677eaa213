// Stand-in for the AdWhirl ad SDK, which is not rebuilt here: only what the apps call.
package com.adwhirl;

public class AdWhirlTargeting {
	public static void setTestMode(boolean mode) {
		// nothing to configure: the stand-in shows a placeholder banner
	}
}
