/* Stand-in for the Baidu location SDK (outside code no registry serves): one position, made from
 * an android.location.Location and, when asked for, a Geocoder Address. */
package com.baidu.location;

public class BDLocation {
    private double mLatitude;
    private double mLongitude;
    private String mAddrStr;
    private String mCity;
    private String mCityCode;

    BDLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    void setAddress(String addrStr, String city, String cityCode) {
        mAddrStr = addrStr;
        mCity = city;
        mCityCode = cityCode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** The address lines joined, or null when no address was asked for or found. */
    public String getAddrStr() {
        return mAddrStr;
    }

    /** The Address's locality, or null when no address was asked for or found. */
    public String getCity() {
        return mCity;
    }

    /** Geocoder has no city code: this is the Address's postal code ("" if it has none). */
    public String getCityCode() {
        return mCityCode;
    }
}
