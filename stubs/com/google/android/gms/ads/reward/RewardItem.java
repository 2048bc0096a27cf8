package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's reward; no reward is ever given.
 */
public interface RewardItem {
}
