package com.qq.e.ads;

/**
 * Stand-in for the ad SDK's ad request (an ad service, not rebuilt here): it asks for nothing.
 */
public class AdRequest {
}
