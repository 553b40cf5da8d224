/* Stand-in for the Baidu location SDK (outside code no registry serves): the options of a
 * LocationClient. */
package com.baidu.location;

public class LocationClientOption {
    /** Which Android providers are used: GPS and network, network only, or GPS only. */
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mMode = LocationMode.Hight_Accuracy;
    /** Recorded only: positions are reported as Android gives them (WGS84), not converted. */
    String mCoorType;
    int mScanSpan;
    boolean mIsNeedAddress;

    public void setLocationMode(LocationMode mode) {
        mMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Interval between positions in ms (minTime of LocationManager.requestLocationUpdates). */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    /** Whether address and city are looked up with android.location.Geocoder. */
    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
