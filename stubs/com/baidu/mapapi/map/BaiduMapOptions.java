// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMapOptions): map options (none used).
package com.baidu.mapapi.map;

public class BaiduMapOptions {
}
