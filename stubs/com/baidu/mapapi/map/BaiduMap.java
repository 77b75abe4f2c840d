// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.BaiduMap): keeps the overlays, the map status and the location data.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private MapStatus mapStatus = new MapStatus(null, 12);
	private MyLocationData locationData;
	private boolean myLocationEnabled;

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public List<OverlayOptions> getOverlays() {
		return overlays;
	}

	public float getMaxZoomLevel() {
		return 19;
	}

	/**
	 * The status is set at once, unlike the Baidu Map SDK, which animates the map to it over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = new MapStatus(update.target, Float.isNaN(update.zoom) ? mapStatus.zoom : update.zoom);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}
}
