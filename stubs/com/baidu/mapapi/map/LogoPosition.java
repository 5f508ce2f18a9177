// Stand-in for the Baidu map SDK's LogoPosition: where the view places the logo.
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionleftBottom, logoPostionleftTop, logoPostionCenterBottom, logoPostionCenterTop,
    logoPostionRightBottom, logoPostionRightTop
}
