// Stand-in for the AliPlayer SDK's Thumbnail: the project only keeps lists of them; the stand-in
// player has none.
package com.aliyun.player.nativeclass;

public class Thumbnail {
}
