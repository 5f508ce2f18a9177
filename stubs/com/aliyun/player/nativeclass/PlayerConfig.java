// Stand-in for the AliPlayer SDK's PlayerConfig: the one setting the project changes.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public boolean mClearFrameWhenStop;
}
