/*
 * Shows the current task's location on a Google map. onCreate takes the task from
 * ApplicationModel, then asks the map fragment for its map. onMapReady either places the marker at
 * once from the task's coordinates or has AddressLoader geocode the address text, with
 * OnTaskAddressLoaded as the callback. Every path ends either in showAddress or in a "not found"
 * toast. The task is read before the map is requested, so onMapReady can rely on it.
 */
package com.alteren.osmobile.maps;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.alteren.osmobile.R;
import com.alteren.osmobile.Utils;
import com.alteren.osmobile.communication.googleservices.model.Localizacao;
import com.alteren.osmobile.communication.googleservices.model.geocode.ResultRequestGeocode;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.util.MapUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Map of the address of the task being executed, opened from a step's MAP action. The task's own
 * coordinates are used when it has them; otherwise its address text is geocoded through
 * AddressLoader (cache first). One marker, titled "address" with the address as snippet.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Google Maps zoom level passed to newLatLngZoom. A higher number zooms closer.
     */
    private static final int ZOOM_ADDRESS = 15;
    /**
     * Same rule as the tasks shown on the map tab: "0.0" counts as no coordinate.
     */
    private static final String NO_COORDINATE = "0.0";

    /**
     * Read once in onCreate and never refreshed while the screen is open.
     */
    private Task task;
    /**
     * Null until onMapReady, so showAddress must not run before the map is ready.
     */
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_task_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.prepareActionBar(toolbar, this, getString(R.string.map));

        // The step screen that sends "instanceID" holds this task as the current one.
        task = ApplicationModel.getOsApplicationInstance().getTask();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady is called later on the main thread.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home button simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        // Hides the map toolbar and turns on the zoom buttons.
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        String latitude = task.getLatitude();
        String longitude = task.getLongitude();
        // Both values must pass. For example, latitude "-22.9" with longitude "0.0" goes to
        // geocoding. Text that passes but isn't numeric, such as "abc", makes parseDouble throw
        // NumberFormatException.
        if (hasCoordinate(latitude) && hasCoordinate(longitude)) {
            showAddress(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
        } else {
            // The loader gets the application context, and the activity is reached only through
            // the weak reference inside the callback.
            AddressLoader.loadAddressByCacheOrHttpRequest(getApplicationContext(), task.getAddress(true),
                    new OnTaskAddressLoaded(this));
        }
    }

    private boolean hasCoordinate(String coordinate) {
        // The zero test is an exact text match. "0.0" counts as missing, but "0" or "0.00" pass
        // and are plotted at that point. Null and whitespace-only text count as missing.
        return coordinate != null && !coordinate.trim().isEmpty() && !NO_COORDINATE.equals(coordinate);
    }

    private void showAddress(LatLng latLng) {
        // The info window opens at once, so the address snippet shows without a tap.
        map.addMarker(MapUtils.getMarkerTarget(latLng, getString(R.string.address), task.getAddress(true)))
                .showInfoWindow();
        // Jumps the camera straight to the point, with no animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_ADDRESS));
    }

    private void showAddressNotFound() {
        Toast.makeText(this, R.string.no_results_are_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Places the first geocode result. Held weakly so a late answer does not keep a closed screen.
     */
    private static final class OnTaskAddressLoaded implements OnAddressLoaded {

        private final WeakReference<MapActivity> mapActivityWeakReference;

        OnTaskAddressLoaded(MapActivity mapActivity) {
            this.mapActivityWeakReference = new WeakReference<>(mapActivity);
        }

        @Override
        public void onLoad(AddressRequestResult addressRequestResult) {
            MapActivity mapActivity = mapActivityWeakReference.get();
            // When the screen has already been collected, the answer is simply dropped.
            if (mapActivity == null) {
                return;
            }
            List<ResultRequestGeocode> results = addressRequestResult.getResultCompleteGeocode().getResults();
            // An empty list shows the "not found" toast. Otherwise only the first result is
            // plotted, and any others are ignored.
            if (results.isEmpty()) {
                mapActivity.showAddressNotFound();
            } else {
                Localizacao localizacao = results.get(0).getLocalizacaoInfo().getLocalizacao();
                mapActivity.showAddress(new LatLng(localizacao.getLat(), localizacao.getLng()));
            }
        }

        @Override
        public void onError() {
            // A load error shows the same toast as an empty answer.
            MapActivity mapActivity = mapActivityWeakReference.get();
            if (mapActivity != null) {
                mapActivity.showAddressNotFound();
            }
        }
    }
}
