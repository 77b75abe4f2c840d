/*
 * Shows a map view and passes the activity's pause, resume and destroy on to it, because the map
 * view has to follow its host's lifecycle.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.os.Bundle;

import china.labourprotection.medianetwork.R;

import com.baidu.mapapi.map.MapView;

/**
 * 地图
 */
public class LocMapActivity extends Activity {

	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locmap);
		mMapView = (MapView) findViewById(R.id.mBaiduMap);
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed first, so it releases its resources before the activity
		// finishes tearing down.
		mMapView.onDestroy();
		super.onDestroy();
	}
}
