/* Stand-in for AMap's listener type (see AMapLocationClient.java). */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
