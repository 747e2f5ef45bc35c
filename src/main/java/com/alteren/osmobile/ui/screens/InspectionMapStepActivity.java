/*
 * Runs one inspection step on a satellite map: the user either picks an existing element's marker
 * or long-presses to drop a new marker, and the choice is handed to the current step as the
 * result. Fused location updates drive the screen. The first fix after each resume centres the
 * camera and builds marker and polyline options from the step's elements and segments. Each fix
 * then redraws element markers near the user once they have moved far enough. The four hash maps
 * hold the prepared options and the placed markers and polylines, keyed by element or segment
 * name. The filter checkboxes and the selection handlers read these maps, and location fixes are
 * ignored until onMapReady has set the map.
 */
package com.alteren.osmobile.ui.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.gson.Gson;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.InspectionMapStep;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.ui.mapStep.Element;
import com.alteren.osmobile.ui.mapStep.InspectionMapResult;
import com.alteren.osmobile.ui.mapStep.ItemElement;
import com.alteren.osmobile.ui.mapStep.Segment;
import com.alteren.osmobile.util.DistanceUtils;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class InspectionMapStepActivity extends BaseStepActivity<InspectionMapStep> implements OnMapReadyCallback, GoogleMap.CancelableCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationClickListener
{

    private static final long INTERVAL_CAPTURE_LOCATION = 2000; //Update location every 2 seconds
    private static final int MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES = 5; //Minimum movement in meters
    /**
     * Radius in metres, used twice: to filter markers around the user and as the distance the user
     * must move before markers are redrawn.
     */
    private static final int RADIUS_TO_SHOW_ELEMENTS = 200;
    /**
     * Alpha for an unselected map-mode button; the selected button and the generated checkboxes
     * use the alpha below.
     */
    public static final float NOT_SELECTED_ITEM_ALPHA = 0.26f;
    public static final float SELECTED_ITEM_ALPHA = 0.54f;
    private static final int VIBRATE_TIME = 250;
    private InspectionMapStep inspectionMapStep;
    private LocationManager locationManager;
    private ProgressDialog mProgressDialog;
    private Location lastLocationUpdateElements = null;
    private GoogleMap map = null;
    private boolean firstUserLocation = true;
    private ActivityResultLauncher<Intent> settingsResultLauncher;
    private View layoutMapFilters;
    /**
     * Marker of the existing element the user tapped last; null until one is tapped, and read by
     * executeTask.
     */
    private Marker currentClickedMarker = null;
    /**
     * The single marker placed by a long press; a new long press removes it and replaces it.
     */
    private Marker newMark = null;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    /**
     * Markers currently placed on the map, keyed by element name; each redraw replaces the list
     * for every name.
     */
    private final HashMap<String, List<Marker>> hashMapElements = new HashMap<String, List<Marker>>();
    /**
     * Marker options built once per element from the step data; the Element keys also carry the
     * filter-by-distance flag the checkboxes toggle.
     */
    private final HashMap<Element, List<MarkerOptions>> hashMapMarkerOptions = new HashMap<Element, List<MarkerOptions>>();
    /**
     * Polylines placed on the map, keyed by segment name; the filters toggle their visibility.
     */
    private final HashMap<String, List<Polyline>> hashMapSegments = new HashMap<String, List<Polyline>>();
    /**
     * Polyline options keyed by segment name, one entry per part of the segment's coordinates.
     */
    private final HashMap<String, List<PolylineOptions>> hashMapPolylineOptions = new HashMap<String, List<PolylineOptions>>();

    public InspectionMapStepActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen is reported to Crashlytics and sends the user back
        // to the main menu instead of leaving a half-built map.
        try {
            setContentView(R.layout.map_step_layout);
            inspectionMapStep = this.getBasicStep();
            prepareAndConfigureLocationService();
            configureBackButtom();
            loadDialogProgress();
            // The dialog stays up until loadInfoToShowOnMap dismisses it on the first usable
            // location fix.
            mProgressDialog.show();

            if (MapUtils.checkIfMapsIsOk(this)){
                // The screen is kept on only when the maps check passes, since only then is the
                // map set up.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.verifyGpsAndSetUpMap();
            }
        } catch (Exception ex)
        {
            FirebaseCrashlyticsUtils.saveException(ex);
            this.goToMainMenu();
        }
    }

    private void loadDialogProgress()
    {

        mProgressDialog = DialogBuilder.createDialogProgressSimple(this, this.getString(R.string.please_wait), true, new DialogBuilder.ProgressCallback() {
            @Override
            protected void onCancel(DialogInterface dialog) {
        }
        });

        mProgressDialog.setIndeterminate(false);
    }

    @Override
    public void onResume()
    {
        // The request is made with a null looper, so results arrive on the main thread's looper.
        // Resetting firstUserLocation makes the next fix re-centre the camera and rebuild the map
        // data after every resume.
        startLocationCapture();
        firstUserLocation = true;
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Paired with onResume so no location callbacks run while the activity is paused.
        stopLocationUpdates();
        super.onPause();
    }

    @SuppressLint("VisibleForTests")
    private void prepareAndConfigureLocationService() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // Every delivered batch is reduced to its most recent location before it reaches
        // onLocationChanged.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    onLocationChanged(locationResult.getLastLocation());
                }
            }
        };
    }

    private void configureBackButtom()
    {
        View view = findViewById(R.id.button_back_to_menu);
        // The back button goes to the main menu rather than to the previous step.
        view.setOnClickListener(v -> this.goToNextScreen(MainMenuBottomNavigation.class));
    }

    private void verifyGpsAndSetUpMap()
    {

        // Without GPS the map is never requested, so map stays null and onLocationChanged ignores
        // all fixes.
        if (this.isGPSEnable()){
            setUpMap();
        } else {
            this.showErrorGps();
        }

    }

    public boolean isGPSEnable()
    {
        // Only the GPS provider is checked; network-based location alone does not count as
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("VisibleForTests")
    private void startLocationCapture()
    {
        LocationRequest locationRequest = createLocationRequest();
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @SuppressLint("VisibleForTests")
    private void stopLocationUpdates()
    {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Asks for high-accuracy fixes about every 2 s, delivered only after the device has moved at
     * least 5 m.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(INTERVAL_CAPTURE_LOCATION);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(MINIMUM_DISPLACEMENT_BETWEEN_LOCATION_UPDATES);
        return locationRequest;
    }

    protected void setUpMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // onMapReady is called back on the main thread once the map is ready.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        try {
            // map is assigned only here; until then onLocationChanged returns early. A failure
            // while configuring is shown as a toast and leaves map null.
            map = configureMap(googleMap);
            loadFilters();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private GoogleMap configureMap(GoogleMap map) {
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMyLocationClickListener(this);
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        map.setMyLocationEnabled(true);
        positionMyLocationButton();
        // Click handlers follow the step action: inserting also enables the long press that places
        // a new marker, selecting only enables marker taps, and any other action leaves the map
        // read-only.
        switch (inspectionMapStep.getSettings().getAction()) {
            case ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT:
                map.setOnMapLongClickListener(this);
                map.setOnMarkerClickListener(this);
                break;
            case ACTION_SELECT_ELEMENT:
                map.setOnMarkerClickListener(this);
                break;
            default:
                break;
        }
        return map;
    }

    /**
     * Moves the my-location button from the top to the bottom-right corner. It finds the button by
     * numeric view ids inside the map fragment's view and edits its RelativeLayout rules in place.
     */
    private void positionMyLocationButton() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        View fragmentMap = mapFragment.getView();
        View inclusedView = (View) fragmentMap.findViewById(Integer.parseInt("1")).getParent();
        View btnLocation = inclusedView.findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnLocation.getLayoutParams();
        // A value of 0 removes the top-alignment rule, which would otherwise conflict with bottom
        // alignment.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.setMargins(0, 0, 30, 30);
    }

    @Override
    public void onMyLocationClick(@NonNull Location location)
    {
        // Re-centres on the tapped location, keeps the current zoom and rotates the map to the
        // device bearing over 2 s.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .bearing(location.getBearing())
                .zoom(map.getCameraPosition().zoom)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
    }

    /**
     * Turns each element's items into marker options. The item id becomes the title and the item
     * properties become the snippet, which executeTask later reads back from the tapped marker.
     */
    private void prepareElementsForTheMap()
    {
        for (Element element : inspectionMapStep.getListElements())
        {
            List<ItemElement> listItemElements = element.getItems();
            List<MarkerOptions> markerOptionsList = new ArrayList<>();
            // Icon cache per element: items that share a colour reuse one bitmap instead of
            // building a new one each time.
            HashMap<String, Bitmap> cacheColorsBitmap = new HashMap<>();
            for (ItemElement itemElement : listItemElements)
            {
                String color = element.getElementDefaultColor();
                // An item's own icon colour overrides the element's default colour.
                if (itemElement.getIconColor() != null){
                    color = itemElement.getIconColor();
                }
                Bitmap bitmap;
                if (cacheColorsBitmap.containsKey(color)){
                    bitmap = cacheColorsBitmap.get(color);
                } else {
                    bitmap = itemElement.getBitmapIcon(element.getElementIcon(), color);
                    cacheColorsBitmap.put(color, bitmap);
                }

                MarkerOptions basicMarker = this.getBasicMarker(BitmapDescriptorFactory.fromBitmap(bitmap), itemElement.getId(), itemElement.getProperties());
                basicMarker.position(new LatLng(itemElement.getCoordinates().get(ItemElement.LATITUDE), itemElement.getCoordinates().get(ItemElement.LONGITUDE)));
                markerOptionsList.add(basicMarker);
            }
            // The element is updated before it is stored as a key, so its distance flag is already
            // set when markers are first filtered.
            element = customElementTreeForCemig(element);
            hashMapMarkerOptions.put(element, markerOptionsList);
        }
    }

    private Element customElementTreeForCemig(Element element) {
        // Elements of type "8" are always drawn in full, ignoring the distance radius, until a
        // checkbox changes the flag.
        if (element.getElementType().equalsIgnoreCase("8")) {
            element.setFilterByDistance(false);
        }
        return element;
    }

    /**
     * Segment coordinates nest three deep: a list of parts, each a list of points, each a pair
     * indexed by Segment.LATITUDE and Segment.LONGITUDE. Each part becomes its own polyline, so a
     * segment with two parts yields two polylines under one name. A later segment with the same
     * name replaces the earlier entry.
     */
    private void prepareSegmentsForTheMap()
    {
        for (Segment segment : inspectionMapStep.getListSegments())
        {
            List<List<List<Double>>> coordinates = segment.getCoordinates();
            List<PolylineOptions> polylineOptionsList = new ArrayList<>();
            for (List<List<Double>> coordinateParts : coordinates){
                List<LatLng> listPoints = new ArrayList<>();
                for (List<Double> pointLatLong : coordinateParts)
                {
                    LatLng latLng = new LatLng(pointLatLong.get(Segment.LATITUDE), pointLatLong.get(Segment.LONGITUDE));
                    listPoints.add(latLng);
                }
                PolylineOptions polylineOptions = createPolylineOptions(listPoints, segment.getColor());
                polylineOptionsList.add(polylineOptions);
            }
            hashMapPolylineOptions.put(segment.getName(), polylineOptionsList);
        }
    }

    private PolylineOptions createPolylineOptions(List<LatLng> listPoints, String strColor) {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (LatLng latLng : listPoints)
        {
            polylineOptions.add(latLng);
        }
        polylineOptions.startCap(new SquareCap());
        polylineOptions.endCap(new SquareCap());
        polylineOptions.width(4);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException otherwise; loadInfoToShowOnMap catches that and shows it as a
        // toast.
        polylineOptions.color(Color.parseColor(strColor));
        return polylineOptions;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        String workflowName = inspectionMapStep.getWorkflowRuntime().getWorkflowName();
        getSupportActionBar().setTitle(workflowName);
    }

    @Override
    public void executeTask()
    {
        // The step action decides the result format: JSON from InspectionMapResult, the bare
        // marker title, or an empty string when the action needs no choice from the map.
        switch (inspectionMapStep.getSettings().getAction())
        {
            case ACTION_INSERT_NEW_MARKER_SELECT_ELEMENT:
                executeTaskWithNewMarkerAndOrSelectElement();
                break;
            case ACTION_SELECT_ELEMENT:
                executeTaskWithSelectElement();
                break;
            default:
                this.getApplicationModel().getActualStep().executeCurrentStep("",this);
                break;
        }
    }

    /**
     * Either choice is enough. When both a new marker and a tapped element exist, both go into the
     * same JSON result.
     */
    private void executeTaskWithNewMarkerAndOrSelectElement() {
        if (this.hasNewMarker() || this.hasElementSelected()) {
            InspectionMapResult resultStep = new InspectionMapResult();
            if (this.hasNewMarker()){
                // The position is read from the marker, so a drag of the new marker is reflected
                // in the stored coordinates.
                ArrayList<Double> coordinates = new ArrayList<>(List.of(newMark.getPosition().latitude, newMark.getPosition().longitude));
                resultStep.getNewMark().setCoordinates(coordinates);
            }
            if (this.hasElementSelected()){
                ArrayList<Double> coordinates = new ArrayList<>(List.of(currentClickedMarker.getPosition().latitude, currentClickedMarker.getPosition().longitude));
                resultStep.getItemElement().setCoordinates(coordinates);
                // Title and snippet carry the item id and properties set in
                // prepareElementsForTheMap.
                resultStep.getItemElement().setId(currentClickedMarker.getTitle());
                resultStep.getItemElement().setProperties(currentClickedMarker.getSnippet());
                resultStep.getItemElement().setTreeKindId(getTreeKindIdByProprerties(currentClickedMarker.getSnippet()));
            }

            String strResultStep = new Gson().toJson(resultStep);
            this.getApplicationModel().getActualStep().executeCurrentStep(strResultStep,this);
        } else {
            this.showMessageAlertWithConfirmation(R.string.need_add_new_element_or_select);
        }
    }

    /**
     * Reads the integer after the last ", Espécie:" label; the label is 10 characters, so pos +=
     * 10 points just past it. For "Altura: 5, Espécie:12" the result is 12. The method returns
     * null when the label is missing or sits at index 0. Text after the label that is not a bare
     * integer (a leading space, for instance) makes parseInt throw NumberFormatException.
     */
    private Integer getTreeKindIdByProprerties(String propeties) {
        int pos = propeties.lastIndexOf(", Espécie:");
        Integer result = null;
        if (pos > 0) {
            pos += 10;
            result = Integer.parseInt(propeties.substring(pos));
        }
        return result;
    }

    private void executeTaskWithSelectElement()
    {
        if (this.hasElementSelected()){
            // In select-only mode the result is just the item id held in the marker title.
            this.getApplicationModel().getActualStep().executeCurrentStep(currentClickedMarker.getTitle(),this);
        } else {
            this.showMessageAlertWithConfirmation(R.string.need_a_selected_element);
        }
    }

    private Boolean hasNewMarker(){
        return (newMark != null);
    }

    private Boolean hasElementSelected(){
        return (currentClickedMarker != null);
    }

    @Override
    public boolean onMarkerClick(final Marker marker)
    {
        // The long-press marker is titled with the new-element string, so tapping it never counts
        // as selecting an element.
        if (!marker.getTitle().contentEquals(this.getString(R.string.new_element_add)) )
        {
            currentClickedMarker = marker;
            View textViewElementSelected = findViewById(R.id.linear_layout_element_selected);
            textViewElementSelected.setVisibility(View.VISIBLE);
            TextView textViewElement = findViewById(R.id.text_view_element_selected);
            textViewElement.setText(String.format("%s: %s", this.getString(R.string.selected_element), currentClickedMarker.getTitle()));
        }
        // Returning false keeps the map's default tap behaviour of centring on the marker and
        // opening its info window.
        return false;
    }

    public void onLocationChanged(Location location)
    {
        if (map == null)
            return;
        // Building the map data waits for the first fix, so the camera and elements start near the
        // user. The flag is cleared afterwards so this runs once per resume.
        if (firstUserLocation) {
            updateUserMarker(location);
            loadInfoToShowOnMap();
            firstUserLocation = false;
        }
        updateElementsOnMap(location);
    }

    private void updateUserMarker(@NonNull Location location) {
        LatLng latLngLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom 19 over 900 ms; this activity gets the onFinish and onCancel callbacks for the
        // animation.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngLocation, 19), 900, this);
    }

    private void loadInfoToShowOnMap()
    {
        try
        {
            prepareElementsForTheMap();
            prepareSegmentsForTheMap();
            // Polylines are drawn here and element markers only in updateElementsOnMap, which
            // needs the location to filter by radius.
            showSegmentsOnMap();
        } catch (Exception exception) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Dismissed even after a failure so the dialog cannot block the screen.
        mProgressDialog.dismiss();
    }

    private void updateElementsOnMap(@NonNull Location location)
    {
        boolean displayElementsOnMap = false;
        // Elements are drawn on the first fix after creation, and redrawn once the user has moved
        // beyond the display radius from where they were last placed.
        if (lastLocationUpdateElements == null) {
            displayElementsOnMap = true;
        } else if (DistanceUtils.getDistanceInMeters(location,lastLocationUpdateElements) > RADIUS_TO_SHOW_ELEMENTS) {
            displayElementsOnMap = true;
        }

        if (displayElementsOnMap)
        {
            // Existing markers are hidden before new ones are added; putMarkersOnMap then replaces
            // the list under each name.
            hashMapElements.keySet().forEach(name -> changeVisibleElements(name, false));
            showElementsOnMap(location);
            lastLocationUpdateElements = location;
        }
    }

    private void showElementsOnMap(Location location)
    {
        hashMapMarkerOptions.forEach((element, markerOptionsList) -> filterAndShowElementsOnRadius(element, markerOptionsList, location));
        // The element checkboxes are rebuilt after every redraw so they match the new marker
        // lists, all checked again.
        loadElementsFilters();
    }

    private void filterAndShowElementsOnRadius(Element element, List<MarkerOptions> markerOptionsList, Location location) {
        List<MarkerOptions> markerOptionsListFiltered = markerOptionsList;
        // Elements flagged to filter by distance keep only the markers within the radius of the
        // location; the others show every marker.
        if (element.getFilterByDistance()){
            markerOptionsListFiltered = inspectionMapStep.filterElementsByDistance(markerOptionsList, location, RADIUS_TO_SHOW_ELEMENTS);
        }
        putMarkersOnMap(element.getName(), markerOptionsListFiltered);
    }

    private void putMarkersOnMap(String elementName, List<MarkerOptions> markerOptionsList) {
        List<Marker> markers = new ArrayList<>();
        for (MarkerOptions markerOptions : markerOptionsList)
        {
            Marker mapItem = map.addMarker(markerOptions);
            // Markers are made visible explicitly, since a redraw follows hiding every earlier
            // marker.
            mapItem.setVisible(true);
            markers.add(mapItem);
        }
        hashMapElements.put(elementName, markers);
    }

    private void showSegmentsOnMap()
    {
        // Options are rebuilt on every resume, but polylines are added only while none exist yet,
        // so segments are drawn once and their checkboxes are created once.
        if (hashMapSegments.isEmpty())
        {
            Set<String> setNames = hashMapPolylineOptions.keySet();
            List<String> listSetNames =  new ArrayList<>(setNames);
            for (String segmentName : listSetNames)
            {
                putPolylineOnMap(segmentName, hashMapPolylineOptions.get(segmentName));
            }
            loadSegmentsFilters();
        }
    }

    private void putPolylineOnMap(String segmentName, List<PolylineOptions> polylineOptions)
    {
        List<Polyline> segments = new ArrayList<>();
        for (PolylineOptions polylineOption : polylineOptions)
        {
            Polyline segment = map.addPolyline(polylineOption);
            segments.add(segment);
        }
        hashMapSegments.put(segmentName, segments);
    }

    private void showErrorGps()
    {
        // AndroidX requires launchers to be registered before the activity is started; this works
        // because it is reached from onCreate.
        this.settingsResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        this::gpsResult);

        DialogBuilder.createDialog(this, this.getString(R.string.action_settings), "", "", this.getString(R.string.please_enable_gps), new DialogBuilder.ButtonCallback() {
            @Override
            protected void onPositive(DialogInterface dialog)
            {
                super.onPositive(dialog);
                settingsResultLauncher.launch(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                // The activity closes right after opening the location settings, so the user comes
                // back to the step again rather than to this map.
                finish();
            }
        });
    }

    private void gpsResult(ActivityResult result) {

    }

    private void loadFilters()
    {
        layoutMapFilters = findViewById(R.id.layout_map_step_filters);
        View imageActionFilters = findViewById(R.id.view_action_map_filters);
        // The filter icon toggles the filter panel between shown and gone.
        imageActionFilters.setOnClickListener(view -> {
            if (layoutMapFilters.getVisibility() == View.VISIBLE){
                layoutMapFilters.setVisibility(View.GONE);
            } else {
                layoutMapFilters.setVisibility(View.VISIBLE);
            }
        });

        View layoutNormalMode = findViewById(R.id.layout_mode_normal);
        layoutNormalMode.setOnClickListener(view -> {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            selectOrDeselectMapModeButton();
        });

        View layoutSateliteMode = findViewById(R.id.layout_mode_satelite);
        layoutSateliteMode.setOnClickListener(view -> {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            selectOrDeselectMapModeButton();
        });

        selectOrDeselectMapModeButton();
    }

    private void selectOrDeselectMapModeButton() {
        // Only satellite and normal types change the buttons; any other map type leaves their
        // alpha as it is.
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                findViewById(R.id.layout_mode_normal).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                findViewById(R.id.layout_mode_satelite).setAlpha(SELECTED_ITEM_ALPHA);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                findViewById(R.id.layout_mode_normal).setAlpha(SELECTED_ITEM_ALPHA);
                findViewById(R.id.layout_mode_satelite).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                break;
        };
    }

    private void loadElementsFilters()
    {
        // With no elements placed, the whole element filter section is hidden.
        if (hashMapElements.size() == 0){
            View view = findViewById(R.id.linear_layout_elements_filters);
            view.setVisibility(View.GONE);
        } else {
            LinearLayout layoutCheckBox = findViewById(R.id.linear_layout_elements_checkbox);
            // Clearing first is required because this runs on every redraw and would otherwise
            // stack duplicate checkboxes.
            layoutCheckBox.removeAllViewsInLayout();
            for (String elementName : hashMapElements.keySet())
            {
                Element selectedElement = getElementByNameOnHashMap(elementName);
                CheckBox checkBox = generateCheckBox(elementName);
                CheckBox checkBoxFilterByDistance = generateCheckBoxFilterByDistance(selectedElement.getFilterByDistance());
                // The visibility checkbox also enables or disables its distance checkbox, so the
                // radius filter cannot be changed for a hidden element.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    String nameElement = (String) checkBox.getText();
                    changeVisibleElements(nameElement, isChecked);
                    checkBoxFilterByDistance.setEnabled(isChecked);
                });
                layoutCheckBox.addView(checkBox);
                // The distance checkbox sits in an indented vertical layout under its element's
                // checkbox.
                checkBoxFilterByDistance.setOnCheckedChangeListener((buttonView, isChecked) -> changeFilterByDistance(elementName, isChecked));
                LinearLayout linearLayout = generateLinearLayout();
                linearLayout.addView(checkBoxFilterByDistance);
                layoutCheckBox.addView(linearLayout);
            }
        }
    }
    private void loadSegmentsFilters()
    {
        // Unlike the element filters, these checkboxes are not cleared first; showSegmentsOnMap
        // calls this only once.
        if (hashMapSegments.size() == 0){
            View view = findViewById(R.id.linear_layout_segments_filters);
            view.setVisibility(View.GONE);
        } else {
            for (String segmentName : hashMapSegments.keySet())
            {
                CheckBox checkBox = generateCheckBox(segmentName);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    String nameElement = (String) checkBox.getText();
                    changeVisibleSegments(nameElement, isChecked);
                });
                LinearLayout layoutCheckBox = findViewById(R.id.linear_layout_segments_checkbox);
                layoutCheckBox.addView(checkBox);
            }
        }
    }

    private CheckBox generateCheckBoxFilterByDistance(Boolean filterByDistance) {
        CheckBox result = generateCheckBox(this.getString(R.string.filter_by_distance));
        result.setChecked(filterByDistance);
        result.setPadding(8,16,8, 8);
        return result;
    }

    @NonNull
    private CheckBox generateCheckBox(String text) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(text);
        checkBox.setChecked(true);
        checkBox.setAlpha(SELECTED_ITEM_ALPHA);
        checkBox.setPadding(8,16,8, 8);
        checkBox.setTextSize(16f);
        return checkBox;
    }

    @NonNull
    private LinearLayout generateLinearLayout()
    {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(48,0,8, 8);
        return linearLayout;
    }

    private void changeVisibleElements(String nameElement, boolean isChecked)
    {
        // Names without placed markers are ignored, so the call is harmless for elements with
        // nothing drawn.
        if (hashMapElements.containsKey(nameElement)){
            List<Marker> markers = hashMapElements.get(nameElement);
            for (Marker marker : markers)
            {
                marker.setVisible(isChecked);
            }
        }
    }

    /**
     * Hides the element's current markers, stores the new flag on the Element key and redraws
     * around the last redraw location. With the flag off, every marker of the element is shown
     * again.
     */
    private void changeFilterByDistance(String nameElement, boolean isChecked) {
        hashMapMarkerOptions.forEach((element, markerOptionsList) -> {
            if (element.getName().contentEquals(nameElement)){
                changeVisibleElements(nameElement, false);
                element.setFilterByDistance(isChecked);
                filterAndShowElementsOnRadius(element, markerOptionsList, lastLocationUpdateElements);
            }
        });
    }

    /**
     * Linear scan over the Element keys by name; when no key matches, a new Element is returned
     * instead of null.
     */
    private Element getElementByNameOnHashMap(String nameElement)
    {
        Set<Element> setNames = hashMapMarkerOptions.keySet();
        for (Element element : setNames)
        {
            if (element.getName().contentEquals(nameElement)){
                return element;
            }
        }
        return new Element();
    }

    private void changeVisibleSegments(String nameSegment, boolean isChecked)
    {
        if (hashMapSegments.containsKey(nameSegment)){
            List<Polyline> segments = hashMapSegments.get(nameSegment);
            for (Polyline segment : segments)
            {
                segment.setVisible(isChecked);
            }
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng)
    {
        // Only one new marker may exist at a time, so the previous one is removed first.
        if (newMark != null)
        {
            newMark.remove();
        }
        String coordinates = formaterLatLngToShow(latLng);
        // The title marks this marker as the new one for onMarkerClick; the snippet holds the
        // formatted coordinates that the label shows.
        MarkerOptions basicMarker = this.getBasicMarker(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_36dp), this.getString(R.string.new_element_add), coordinates);
        basicMarker.position(latLng);
        basicMarker.draggable(true);
        Marker mark = map.addMarker(basicMarker);
        animateMarker(mark);
        newMark = mark;
        vibrate();
        View textViewElementSelected = findViewById(R.id.linear_layout_new_element);
        textViewElementSelected.setVisibility(View.VISIBLE);
        TextView textViewElement = findViewById(R.id.text_view_new_element);
        textViewElement.setText(String.format("%s: %s", this.getString(R.string.new_element_label), mark.getSnippet()));
    }

    private String formaterLatLngToShow(LatLng latLng)
    {
        // Casting to float keeps about seven significant digits for display, so a latitude such as
        // -19.91912345 shows roughly as -19.919123; the marker keeps the full LatLng.
        return ((float) latLng.latitude) +", "+ ((float) latLng.longitude);
    }

    @NonNull
    protected MarkerOptions getBasicMarker(BitmapDescriptor bitmapDescriptor, String title, String coordinates)
    {
        MarkerOptions markOption = new MarkerOptions();
        markOption.icon(bitmapDescriptor);
        markOption.snippet(coordinates);
        markOption.title(title);
        markOption.draggable(false);

        return markOption;
    }

    @Override
    public void onFinish()
    {
        Log.i("DATA", "finish animate");
    }

    @Override
    public void onCancel()
    {
        Log.i("DATA", "cancel animate");
    }

    /**
     * Drops the marker in with a bounce over 1500 ms by moving its vertical anchor. Anchor 1 puts
     * the marker's bottom on the point, and larger values draw it higher.
     */
    private void animateMarker(final Marker marker) {

        if (marker == null) {
            return;
        }

        final long duration = 1500;

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                // At the start t is 0, so alpha is 1 and the anchor is 3, drawing the marker two
                // heights above its point. As t reaches 1, alpha falls to 0 and the anchor settles
                // at 1.
                float alpha = Math.max(1 - t, 0f);
                float anchor = 1f + 2f * alpha;
                marker.setAnchor(0.5f, anchor);

                if (alpha > 0.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    protected void vibrate()
    {
        // Uses the application context and vibrates for 250 ms to confirm the long press.
        Vibrator vibrator = (Vibrator) ApplicationContext.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_TIME);
    }

}
