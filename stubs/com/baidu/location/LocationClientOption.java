// Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span and the address
// flag change what the stand-in client does; the other settings are taken and have no effect.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    int scanSpan;
    boolean needAddress;

    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
    public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
    public void setLocationMode(LocationMode mode) { }
    /**
     * Ignored, so coordinates stay as the device gives them; the Baidu SDK converts them.
     */
    public void setCoorType(String coorType) { }
    public void setOpenGps(boolean openGps) { }
    public void setLocationNotify(boolean notify) { }
    public void setIgnoreKillProcess(boolean ignore) { }
    public void SetIgnoreCacheException(boolean ignore) { }
    public void setWifiCacheTimeOut(int timeOut) { }
    public void setEnableSimulateGps(boolean enable) { }
}
