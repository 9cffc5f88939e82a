/*
 * Holds string identifiers for an app and a banner position as static constants.
 */
package com.drarenex.greenteaplayer;

public class Constants {
	public final static String APPId = "YOUR_APP_ID";
	public final static String BannerPosId = "YOUR_BANNER_POS_ID";
}
