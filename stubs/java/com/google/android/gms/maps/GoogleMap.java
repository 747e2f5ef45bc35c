/*
 * Stand-in for the Google Maps SDK's GoogleMap (play-services-maps), whose map renderer and Play
 * services host can't be had here. Nothing is drawn: the map keeps the markers the app adds and
 * its camera, and hands the app's listeners what a user does on its
 * panel. A tap near a marker's point is a marker click (by default showing its info window at the
 * top of the panel, whose tap is an info window click), a tap elsewhere a map click, a long press
 * a map long click at the pressed point; a tap near the device's last known position, with my
 * location on, is a my-location click. Panel points and coordinates are related by the Web
 * Mercator projection around the camera target (256 dp for the world at zoom 0, no bearing).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float TOUCH_RADIUS_DP = 24;

    private final FrameLayout panel;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final View zoomControls;
    private final View myLocationButton;
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindow;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationClickListener onMyLocationClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(FrameLayout panel) {
        this.panel = panel;
        Context context = panel.getContext();
        density = context.getResources().getDisplayMetrics().density;
        panel.setBackgroundColor(0xffe8e4d8);
        panel.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return false;
        });
        panel.setOnClickListener(v -> onTap(touchedPoint()));
        panel.setOnLongClickListener(v -> {
            if (onMapLongClickListener != null) {
                onMapLongClickListener.onMapLongClick(fromPanel(touchedPoint()));
            }
            return true;
        });

        // The map's own controls: zoom buttons (id 1) and the my-location button (id 2), which
        // the app may move within their layout.
        RelativeLayout controls = new RelativeLayout(context);
        LinearLayout zoom = new LinearLayout(context);
        zoom.setId(1);
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.addView(zoomButton(context, "+", 1));
        zoom.addView(zoomButton(context, "\u2212", -1));
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(zoom, zoomParams);
        ImageButton myLocation = new ImageButton(context);
        myLocation.setId(2);
        myLocation.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocation.setOnClickListener(v -> {
            Location location = lastKnownLocation();
            if (location != null) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
            }
        });
        RelativeLayout.LayoutParams myLocationParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocation, myLocationParams);
        panel.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        zoomControls = zoom;
        myLocationButton = myLocation;
        updateControls();
    }

    private Button zoomButton(Context context, String text, int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> moveCamera(new CameraUpdate(current ->
                new CameraPosition(current.target, Math.max(0, current.zoom + step), current.tilt, current.bearing))));
        return button;
    }

    void updateControls() {
        zoomControls.setVisibility(uiSettings.zoomControlsEnabled ? View.VISIBLE : View.GONE);
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled
                ? View.VISIBLE : View.GONE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /**
     * The options are ignored: this method and the next two return empty shapes and draw nothing,
     * while the real map draws each shape and returns an object carrying the options' values.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon();
    }

    /** Takes a marker off the map (what its remove() calls). */
    public void remove(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
    }

    /**
     * The camera jumps at once, as with moveCamera; the real map animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The camera is where the update puts it at once; the callback hears of the end after the duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            // onCancel is never called in this stub; the real map calls it when a later camera
            // change interrupts the animation.
            handler.postDelayed(callback::onFinish, durationMs);
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Always true, and the style is ignored; the real map returns false when it can't parse the
     * style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateControls();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The listener is kept but never called, because a long press always goes to the map
     * long-click listener; the real map lets the user drag a draggable marker.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        onMyLocationClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Shows the marker's info window at the top of the panel (what Marker.showInfoWindow calls). */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(panel.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            text.setBackgroundColor(0xffffffff);
            text.setTextColor(0xff202020);
            int padding = Math.round(8 * density);
            text.setPadding(padding, padding, padding, padding);
            view = text;
        }
        view.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        panel.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindowMarker = marker;
        infoWindow = view;
    }

    /** Hides the marker's info window if it is the one shown (what Marker.hideInfoWindow calls). */
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            panel.removeView(infoWindow);
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    private void onTap(float[] point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && isNear(point, marker.getPosition())) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    showInfoWindow(marker);
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        hideInfoWindow(infoWindowMarker);
        Location myLocation = myLocationEnabled ? lastKnownLocation() : null;
        if (myLocation != null && onMyLocationClickListener != null
                && isNear(point, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))) {
            onMyLocationClickListener.onMyLocationClick(myLocation);
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromPanel(point));
        }
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) panel.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The last touched panel point, or the panel's center (the camera target) if none. */
    private float[] touchedPoint() {
        if (Float.isNaN(touchX)) {
            return new float[]{panel.getWidth() / 2f, panel.getHeight() / 2f};
        }
        return new float[]{touchX, touchY};
    }

    private boolean isNear(float[] point, LatLng latLng) {
        float[] other = toPanel(latLng);
        return Math.hypot(point[0] - other[0], point[1] - other[1]) <= TOUCH_RADIUS_DP * density;
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private static double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360;
    }

    private static double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float[] toPanel(LatLng latLng) {
        double size = worldSize();
        return new float[]{
                (float) ((worldX(latLng) - worldX(camera.target)) * size + panel.getWidth() / 2.0),
                (float) ((worldY(latLng) - worldY(camera.target)) * size + panel.getHeight() / 2.0)};
    }

    private LatLng fromPanel(float[] point) {
        double size = worldSize();
        double x = worldX(camera.target) + (point[0] - panel.getWidth() / 2.0) / size;
        double y = worldY(camera.target) + (point[1] - panel.getHeight() / 2.0) / size;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360 - 180);
    }
}
