// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): a fix read from the location
// setting, system properties brush.lat, brush.lng, brush.city, brush.address (default: 无锡).
package com.baidu.location;

public class BDLocation {
    private final double latitude = Double.parseDouble(System.getProperty("brush.lat", "31.49"));
    private final double longitude = Double.parseDouble(System.getProperty("brush.lng", "120.31"));
    private final String city = System.getProperty("brush.city", "无锡市");
    private final String address = System.getProperty("brush.address", "江苏省无锡市梁溪区人民中路");

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddrStr() {
        return address;
    }
}
