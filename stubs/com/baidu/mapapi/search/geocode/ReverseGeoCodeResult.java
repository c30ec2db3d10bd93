// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult): never produced.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
