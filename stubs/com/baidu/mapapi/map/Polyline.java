// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Polyline): a line on the map (only declared).
package com.baidu.mapapi.map;

public class Polyline {
}
