// Stand-in for the Baidu Map SDK (not served by any registry): a point of interest on the map; the
// plain MapView has none.
package com.baidu.mapapi.map;

public class MapPoi {
}
