// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MyLocationConfiguration): only its mode enum is used.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode {
        NORMAL
    }
}
