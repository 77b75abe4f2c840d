// Stand-in for the Baidu Location SDK (com.baidu.location.BDLocation).
package com.baidu.location;

/**
 * No setters, so every getter returns 0, unlike the SDK, whose location carries the fix.
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private float radius;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
