// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.route.PlanNode): a route point (only declared).
package com.baidu.mapapi.search.route;

public class PlanNode {
}
