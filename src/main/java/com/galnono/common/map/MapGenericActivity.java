/*
 * Shows one location, taken from the latitude and longitude fields of the inherited jsonData, as a
 * plain marker and zooms the camera to it at level 15. No sheet buttons are set up, and marker
 * taps return false so the map handles them itself. If either field is missing or not a number, no
 * marker is added and a debug line is logged.
 */
package com.galnono.common.map;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapGenericActivity extends BaseMapSheetActivity {

	// ---------- Implémentation des méthodes abstraites ----------
	@Override
	public void setupSheetButtons(Button btnSheetMain, Button btnSheetDirections,
			LinearLayout layoutSheetExtraButtons) {

	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Return false so that the default action is executed too (the map will also center upon marker) 
		return false;
	}
	
	@Override
	public void loadMarkers(GoogleMap _map) {
		// Stored first so getMap below returns this map.
		setMap(_map); 
		try{
			double latitude = jsonData.getDouble("latitude");
			double longitude = jsonData.getDouble("longitude");
			LatLng position = new LatLng(latitude, longitude);

			getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 15f) );
			_map.addMarker(new MarkerOptions().position(position));
		}catch(Throwable t){
			Log.d("MapGenericActivity", "setData: Error retreiving JSON");
		}
	} 

	// ---------------------------------------- onCreate ----------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// ---------------------------------------- onResume ----------------------------------------
	@Override 
	public void onResume() {  
		super.onResume();  
	}


}
