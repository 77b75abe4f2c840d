// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.MapStatusUpdate): a new centre, and a zoom (NaN keeps it).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
