// Stand-in for the AliPlayer SDK's CacheConfig: the cache settings the project fills in.
package com.aliyun.player.nativeclass;

public class CacheConfig {
    public boolean mEnable;
    public long mMaxDurationS;
    public String mDir;
    public int mMaxSizeMB;
}
