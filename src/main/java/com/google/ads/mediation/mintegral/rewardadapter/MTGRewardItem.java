/*
 * Value holder for a reward: the type and amount given to the constructor are stored once and
 * returned unchanged by the two RewardItem getters, with no setters to change them later.
 */
package com.google.ads.mediation.mintegral.rewardadapter;

import com.google.android.gms.ads.reward.RewardItem;

public class MTGRewardItem implements RewardItem {
    private String mRewardType;
    private int mRewardAmount;

    public MTGRewardItem(String type,int amount){
        mRewardType = type;
        mRewardAmount = amount;
    }

    public String getType() {
        return mRewardType;
    }

    public int getAmount() {
        return mRewardAmount;
    }
}
