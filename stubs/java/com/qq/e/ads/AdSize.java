package com.qq.e.ads;

/**
 * Stand-in for the ad SDK's banner sizes (an ad service, not rebuilt here).
 */
public enum AdSize {
	BANNER
}
