/*
 * Shows a Google map of the user's position, the not-finished tasks stored on the device, customer
 * and agent markers downloaded from a web service, and address markers added by search or long
 * press. onViewCreated wires the views and asks for the map; onMapReady sets the listeners and
 * draws the tasks; the inherited onLocationChanged moves the user's marker and, on the first fix,
 * downloads the other markers. A marker tap fills a toolbar whose menu actions read the shared
 * currentClickedMarker, clickedTask and currentCustomerClickedMarker fields. When a parameter
 * enables it, nearby tasks open in a list and the first starts after a ten-second countdown.
 * Geocoding and marker downloads reply through listeners that hold the fragment only weakly.
 */
package com.alteren.osmobile.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.CustomerEntry;
import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.MapHelper;
import com.alteren.osmobile.MapInfoAdapter;
import com.alteren.osmobile.OfflineModelList;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TaskListMapAdapter;
import com.alteren.osmobile.communication.RestWebServiceGetMarkers;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.communication.googleservices.model.Localizacao;
import com.alteren.osmobile.communication.googleservices.model.geocode.ResultRequestGeocode;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.PrimeMarker;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.AutocheckStepService;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.DistanceUtils;
import com.alteren.osmobile.util.TaskExecuterUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MapFragment extends MapBaseFragment implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener {

    /**
     * Request code for the customer entry screen; onActivityResult uses it to send the returned
     * customer to createPrimeMarkerByCustomer.
     */
    private static final int REQUEST_NEW_CUSTOMER = 13;
    /**
     * Used both as the request code of createTaskOffline and as the value stored in its extras
     * under the REQUEST_CODE key.
     */
    public static final int REQUEST_TASK_OFFLINE_FROM_MAP = 12;
    public static final String REQUEST_CODE = "requestCode";
    /**
     * Result codes the offline task screen returns: both remove the toolbar and the clicked
     * address marker, and the second also runs the task that comes back in the extras.
     */
    public static final int RESULT_TASK_OFFLINE_CREATE = 1201;
    public static final int RESULT_TASK_OFFLINE_CREATE_AND_EXECUTE = 1202;
    /**
     * Radius in meters used by filterListMarkersByDistance; it applies only to markers whose type
     * is not 0, so agent markers are kept at any distance.
     */
    private static final int RADIUS_SIZE_SHOW_MARKERS = 3000;

    protected GoogleMap map;
    /**
     * Reloaded by each markTasksOnMap call and searched by title in getTaskByName; it stays null
     * until the first load in onMapReady.
     */
    private List<Task> allTasks;
    /**
     * Markers added by address search or long press; isAddressMarker compares marker ids against
     * this list to choose the address toolbar menu.
     */
    private final List<Marker> listMarkAddress = new ArrayList<>();

    /**
     * Downloaded markers of type 1, filled by putMarker and shown or hidden by the customer check
     * box.
     */
    private final List<PrimeMarker> customerMarkers = new ArrayList<>();
    /**
     * Downloaded markers of every type other than 1, filled by putMarker and toggled together with
     * the accuracy circles by the user check box.
     */
    private final List<PrimeMarker> userMarkers = new ArrayList<>();

    /**
     * One map marker per distinct task position. When several tasks share a position, the first
     * task stays here and the same marker also becomes a key of hashMapGroupTasks.
     */
    private final HashMap<Marker, Task> hashMapMarkerTask = new HashMap<>();
    /**
     * Group lists for markers that carry more than one task; each list holds the marker's first
     * task followed by the later ones at the same position.
     */
    private final HashMap<Marker, List<Task>> hashMapGroupTasks = new HashMap<>();
    /**
     * Accuracy circles drawn around agent markers; they are shown and hidden together with the
     * user markers.
     */
    private final List<Circle> circlesMap = new ArrayList<>();
    /**
     * Task resolved from the last tapped marker title by onInfoWindowTask; the public executeOS()
     * and the task toolbar title read it.
     */
    private Task clickedTask;
    private View loadingView;
    private View viewButtonMapMode;
    private View viewButtonHelper;
    private View viewButtonSearch;
    private TextView textViewLoading;
    /**
     * Set on every marker tap; the route, customer, offline task and cancel actions all work on
     * this marker.
     */
    private Marker currentClickedMarker;
    /**
     * The user's own position marker, created on the first location fix and moved afterwards; taps
     * on it only keep the default map behaviour.
     */
    private Marker myMarker;
    /**
     * Shared icon generator whose colour and text style are reset on every call to
     * createBitmapDescriptorByColor.
     */
    private IconGenerator iconFactory;
    private Toolbar toolbar = null;
    private CheckBox checkBoxMarkerTask;
    /**
     * Cleared on the first changed location, so the camera centring and the marker download happen
     * only once per fragment instance.
     */
    private boolean firstTimeLoadMap = true;
    /**
     * Last accepted location; hasLocationChanged compares new fixes against it and the marker
     * download filters by distance from it.
     */
    private Location lastLocationCaptured;
    /**
     * Set only when the tapped marker is a customer marker, so createTaskOffline can attach that
     * customer to the new task.
     */
    private PrimeMarker currentCustomerClickedMarker;
    /**
     * The list the grouped task adapter was built over; it is cleared and refilled in place,
     * followed by notifyDataSetChanged.
     */
    private final List<Task> currentGroupTask = new ArrayList<>();
    private TextView textViewTitleToolbar;
    private View layoutToolbar;
    private EditText editTextSearch;
    private View imageViewSearch;
    private View imageViewCancelSearch;
    private TextView textViewTask;
    private Chronometer chronometer;
    private View viewChronometerTask;
    private TaskListMapAdapter taskListAdapter;
    private View layoutMapMode;
    private View groupedTaskLayout;
    private MotionLayout motionLayout;
    /**
     * Downloaded or created markers mapped to their map markers; putMarkersOnMap moves an existing
     * map marker instead of adding a new one when an equal PrimeMarker key is already present.
     */
    private final HashMap<PrimeMarker, Marker> hashMapPrimeMarker = new HashMap<>();
    /**
     * Markers whose countdown was cancelled or ran out; hasToIgnoreMarkers skips a nearby set only
     * when every marker in it is already here.
     */
    HashSet<Marker> ignoredMarkers = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only; all wiring happens in onViewCreated.
        return inflater.inflate(R.layout.maps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an authenticated record the login screen opens, the activity finishes, and the
        // early return leaves every view and the map unwired.
        if (isNotAuthenticated()) {
            ((MainMenuBottomNavigation) getActivity()).goToNextScreen(LoginActivity.class);
            getActivity().finish();
            return;
        }
        viewChronometerTask = view.findViewById(R.id.chronometer_layout);
        textViewTask = (TextView) view.findViewById(R.id.text_view_chronometer_label);
        chronometer = (Chronometer) view.findViewById(R.id.chronometer);
        loadingView = view.findViewById(R.id.loading_layout);
        textViewLoading = (TextView) view.findViewById(R.id.loading_textview);
        motionLayout = view.findViewById(com.alteren.osmobile.microcity.R.id.motion_layout);

        CheckBox checkBoxMarkerUser = (CheckBox) view.findViewById(R.id.check_box_marker_user);
        checkBoxMarkerTask = (CheckBox) view.findViewById(R.id.check_box_marker_task);
        CheckBox checkBoxMarkerCustomer = (CheckBox) view.findViewById(R.id.check_box_marker_customer);

        // The user box also toggles circlesMap, because circles are drawn only for non-customer
        // markers that have a positive precision.
        checkBoxMarkerUser.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (PrimeMarker marker : userMarkers) {
                hashMapPrimeMarker.get(marker).setVisible(isChecked);
            }
            for (Circle c : circlesMap) {
                c.setVisible(isChecked);
            }
        });
        // Acts on hashMapMarkerTask keys, which include group markers, so a group marker hides
        // with the single task markers.
        checkBoxMarkerTask.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setVisibleMarkersOnMap(hashMapMarkerTask.keySet(), isChecked);
        });
        // Looks each map marker up through hashMapPrimeMarker, so every entry in customerMarkers
        // must have a matching key there.
        checkBoxMarkerCustomer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (PrimeMarker marker : customerMarkers) {
                hashMapPrimeMarker.get(marker).setVisible(isChecked);
            }
        });


        groupedTaskLayout = view.findViewById(R.id.grouped_task_list);
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // The adapter position indexes currentGroupTask directly, which works because the adapter
        // was built over that same list; the task runs and then the list panel closes.
        final TaskListMapAdapter.OnDataSelected onDataSelected = (view1, adapterPosition) -> {
            Task task = currentGroupTask.get(adapterPosition);
            executeOS(task);
            dismissGroupedTaskLayoutIfNecessary();
        };
        mRecyclerView.setAdapter(taskListAdapter = new TaskListMapAdapter(onDataSelected, currentGroupTask));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        iconFactory = new IconGenerator(mContext);

        layoutMapMode = view.findViewById(R.id.layout_map_mode);
        textViewTitleToolbar = (TextView) view.findViewById(R.id.title_toolbar);

        // The toolbar becomes the action bar with an empty title, because the tapped marker's name
        // is shown in textViewTitleToolbar instead.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        // The three map type buttons use map, which is only assigned in onMapReady, and then
        // refresh the button alphas to mark the chosen type.
        view.findViewById(R.id.layout_mode_normal).setOnClickListener(v -> {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            selectOrDeselectMapModeButton();
        });
        view.findViewById(R.id.layout_mode_satelite).setOnClickListener(v -> {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            selectOrDeselectMapModeButton();
        });
        view.findViewById(R.id.layout_mode_terrain).setOnClickListener(v -> {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            selectOrDeselectMapModeButton();
        });

        layoutToolbar = view.findViewById(R.id.layout_toolbar);
        editTextSearch = (EditText) view.findViewById(R.id.edit_text_search);
        imageViewSearch = view.findViewById(R.id.image_view_search);
        imageViewCancelSearch = view.findViewById(R.id.image_view_cancel_search);
        // Clearing the text also fires afterTextChanged with length 0, which brings back the help
        // and map mode buttons.
        imageViewCancelSearch.setOnClickListener(v -> {
            editTextSearch.setText("");
            hideKeyBoard(editTextSearch);
        });

        viewButtonHelper = view.findViewById(R.id.view_action_help);
        viewButtonHelper.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, MapHelper.class);
            startActivity(intent);
        });
        viewButtonMapMode = view.findViewById(R.id.view_action_map_mode);
        // Toggles the map type panel; onMapClick and dismissMapOptionsReturnIfHasChange also close
        // it.
        viewButtonMapMode.setOnClickListener(v -> {
            if (layoutMapMode.getVisibility() == View.VISIBLE) {
                layoutMapMode.setVisibility(View.GONE);
            } else {
                layoutMapMode.setVisibility(View.VISIBLE);
            }
        });
        viewButtonSearch = view.findViewById(R.id.view_action_search);
        // Builds address marker options titled with the query, then geocodes the query
        // asynchronously; the marker appears only when OnAddressLoadedListener gets a result.
        viewButtonSearch.setOnClickListener(v -> {
            hideKeyBoard(editTextSearch);
            String query = editTextSearch.getText().toString();
            MarkerOptions marker = getMarkerAddress(query);
            putAddressMarkerOnMaps(marker, query);
        });
        // Until the first location fix creates myMarker, the button only shows a toast; after that
        // it centres the camera at zoom 15 and bounces the marker.
        view.findViewById(R.id.fab).setOnClickListener(v -> {
            if(myMarker==null){
                Toast.makeText(mContext, R.string.we_still_not_capture_your_location, Toast.LENGTH_SHORT).show();
            }else{
                moveCameraToMeWithoutValidationMapFree();
                animateMarker(myMarker);
            }
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length > 0) {
                    if (viewButtonSearch.getVisibility() == View.GONE) {
                        viewButtonHelper.setVisibility(View.GONE);
                        viewButtonMapMode.setVisibility(View.GONE);
                        viewButtonSearch.setVisibility(View.VISIBLE);
                        imageViewCancelSearch.setVisibility(View.VISIBLE);
                        imageViewSearch.setVisibility(View.GONE);
                    }
                } else {
                    imageViewSearch.setVisibility(View.VISIBLE);
                    viewButtonHelper.setVisibility(View.VISIBLE);
                    viewButtonMapMode.setVisibility(View.VISIBLE);
                    viewButtonSearch.setVisibility(View.GONE);
                    imageViewCancelSearch.setVisibility(View.GONE);
                }
            }
        });
        // The map is ready only in the onMapReady callback, which starts the task drawing.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
    }

    /**
     * Sets the visibility of each marker in the given set; used for task markers by the check box
     * and after every task reload.
     */
    private void setVisibleMarkersOnMap(Set<Marker> markers, boolean visible) {
        for (Marker marker : markers) {
            marker.setVisible(visible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            markTasksOnMap();
        }
    }

    /**
     * True when no authentication record is stored or the stored one is not marked authenticated.
     */
    private boolean isNotAuthenticated() {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository()
                .retrieveAuthentication();
        return authentication == null || !authentication.isAuthenticated();
    }

    /*
     * @see com.google.android.gms.maps.OnMapReadyCallback#onMapReady(com.google.android
     * .gms.maps.GoogleMap)
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is assigned first because setUpMap, selectOrDeselectMapModeButton and
        // markTasksOnMap all dereference it.
        this.map = googleMap;
        motionLayout.transitionToEnd();
        setUpMap();
        selectOrDeselectMapModeButton();
        markTasksOnMap();
    }

    /**
     * Logic to initialize the map.
     */
    private void setUpMap() {
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnInfoWindowClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerDragListener(this);
        map.setOnMarkerClickListener(this);
    }

    /**
     * Runs the task chosen by the last marker tap through clickedTask; the execute menu item calls
     * it.
     */
    public void executeOS() {
        executeOS(clickedTask);
    }

    /**
     * Hides the marker toolbar if a marker was tapped, then hands the task to TaskExecuterUtil.
     */
    private void executeOS(Task task) {
        if (currentClickedMarker != null) {
            removeLayoutToolbar();
        }
        TaskExecuterUtil.execOs(getActivity(), task, true);
    }

    /**
     * The listener keeps only a weak reference, so a reply that arrives after the fragment is gone
     * is dropped.
     */
    private void downloadAndShowMarkerOnMaps() {
        RestWebServiceGetMarkers.getMarkers(new MarkerResponseEnveloperListener(this));
    }

    /**
     * Customer markers carry the customer id as their id, so the id lookup yields the customer
     * record.
     */
    private Customer getCustomerByPrimeMarkerId(int primeMarkerId) {
        return RepositoryFactory.getInstance().createCustomerRepository().findCustomerByCustomerId(primeMarkerId);
    }

    /**
     * Keeps type 0 markers whatever the distance and others only if closer than radius. With a
     * radius of 3000, a customer 3500 m away is dropped and one 2900 m away is kept.
     */
    private List<PrimeMarker> filterListMarkersByDistance(List<PrimeMarker> markerList, Location lastLocationCaptured, int radius) {
        List<PrimeMarker> filtredList = new ArrayList<>();
        for (PrimeMarker marker : markerList) {
            if (marker.getType() == 0) {// agent/user
                filtredList.add(marker);
            } else {
                if (DistanceUtils.getDistanceInMeters(lastLocationCaptured, marker.getLatitude(),
                        marker.getLongitude()) < radius) {
                    filtredList.add(marker);
                }
            }
        }
        return filtredList;
    }

    /**
     * Existing entries are moved to the new position; the put afterwards stores the same map
     * marker again under the key. New entries are drawn by putMarker.
     */
    private void putMarkersOnMap(List<PrimeMarker> listPrimeMarkers) {
        for (PrimeMarker primeMarker : listPrimeMarkers) {
            if (hashMapPrimeMarker.containsKey(primeMarker)) {
                Marker markerToUpdate = hashMapPrimeMarker.get(primeMarker);
                markerToUpdate.setPosition(primeMarker.retrieveLatLng());
                hashMapPrimeMarker.put(primeMarker, markerToUpdate);
            } else {
                putMarker(primeMarker);
            }
        }
    }

    /**
     * Draws one downloaded or created marker with a coloured label icon, bounces it, files it
     * under customer or user lists by type, and records it in hashMapPrimeMarker.
     */
    private void putMarker(PrimeMarker primeMarker) {
        String idMarker = primeMarker.retrieveIdentifier();
        BitmapDescriptor bitmapDescriptor = createBitmapByCanvasUserOrClients(primeMarker.getType(), idMarker, primeMarker.getColor());
        MarkerOptions markerOptions = getBasicMarker(bitmapDescriptor, primeMarker.getDescription(),
                primeMarker.retrieveSnippet());

        markerOptions.position(primeMarker.retrieveLatLng());
        Marker marker = map.addMarker(markerOptions);
        double latitude = primeMarker.getLatitude();
        double longitude = primeMarker.getLongitude();
        double radiusCircle = primeMarker.getPrecision();
        animateMarker(marker);
        // Type 1 is a customer; every other type is treated as an agent, which may get an accuracy
        // circle.
        if (primeMarker.getType() == 1) {// customer
            customerMarkers.add(primeMarker);
        } else {
            userMarkers.add(primeMarker);
            // A circle is drawn only for a positive precision, used as the circle radius;
            // createPrimeMarker sets precision 0, so created customers never get one.
            if (radiusCircle > 0) {
                CircleOptions circleOptions = createCircleOptions(new LatLng(latitude, longitude),
                        radiusCircle);
                Circle c = map.addCircle(circleOptions);
                circlesMap.add(c);
            }
        }
        hashMapPrimeMarker.put(primeMarker, marker);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener#onInfoWindowClick(com.
     * google.android.gms.maps.model.Marker)
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_cancel_marker:
                cancelMarker();
                break;
            case R.id.action_create_os:
                createTaskOffline();
                break;
            case R.id.action_execute_os:
                executeOS();
                break;
            case R.id.action_entry_client:
                createNewCustomer();
                break;
            case R.id.action_route:
                executeRoute();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds "lat,lng" from the tapped marker and opens a navigation link. If the package looked
     * up by getPackageInfo is installed its deep link is used; otherwise the lookup throws
     * NameNotFoundException and a Google Maps directions link is used. Without a tapped marker
     * nothing happens.
     */
    public void executeRoute() {
        if (currentClickedMarker != null) {
            removeLayoutToolbar();
            String latLngClicadoView = currentClickedMarker.getPosition().latitude + ","
                    + currentClickedMarker.getPosition().longitude;
            String uri;
            try {
                Objects.requireNonNull(getActivity()).getPackageManager().getPackageInfo("com.waze", 0);
                uri = "https://waze.com/ul?q=" + latLngClicadoView + "&navigate=yes";
            } catch (PackageManager.NameNotFoundException e) {
                uri = "https://www.google.com/maps/dir/?api=1&destination=" + latLngClicadoView;
            }
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            startActivity(intent);
        }
    }

    /**
     * Passes the tapped marker's coordinates in a Location under the "Location" key to the
     * customer entry screen; the result comes back to onActivityResult with REQUEST_NEW_CUSTOMER.
     */
    public void createNewCustomer() {
        double latitude = currentClickedMarker.getPosition().latitude;
        double longitude = currentClickedMarker.getPosition().longitude;

        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        Intent intent = new Intent(mContext, CustomerEntry.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("Location", location);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_NEW_CUSTOMER);
    }

    /**
     * Removes the tapped marker from the address list and the map, then hides the marker toolbar.
     */
    public void cancelMarker() {
        listMarkAddress.remove(this.currentClickedMarker);
        this.currentClickedMarker.remove();
        layoutToolbar.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.
     * android.gms.maps.model.Marker)
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        this.currentClickedMarker = marker;
        return defaultMarkerClickBehavior(marker);
    }

    /**
     * Collects the tasks of every nearby marker into a HashSet, so a task reached through both
     * maps is listed once, then sorts them so index 0 is the task the countdown starts.
     */
    private void openListVariousTasks(HashSet<Marker> markerCloseUser) {
        groupedTaskLayout.setVisibility(View.VISIBLE);
        currentGroupTask.clear();
        HashSet<Task> taskHashSet = new HashSet<>();
        for (Marker marker : markerCloseUser) {
            if (hashMapGroupTasks.containsKey(marker)) {
                taskHashSet.addAll(hashMapGroupTasks.get(marker));
            }
            if (hashMapMarkerTask.containsKey(marker)) {
                taskHashSet.add(hashMapMarkerTask.get(marker));
            }
        }
        putModelOnTaskIfNecessary(taskHashSet);
        currentGroupTask.addAll(taskHashSet);
        Collections.sort(currentGroupTask);
        taskListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the group of the tapped marker in its insertion order, first task at that spot first.
     */
    private void openListGroupedTask(Marker marker) {
        groupedTaskLayout.setVisibility(View.VISIBLE);
        currentGroupTask.clear();
        List<Task> tasks = hashMapGroupTasks.get(marker);
        putModelOnTaskIfNecessary(tasks);
        currentGroupTask.addAll(tasks);
        taskListAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the workflow data of each task through the task repository before the list shows them.
     */
    private void putModelOnTaskIfNecessary(Collection<Task> groupTasks) {
        for (Task task : groupTasks) {
            RepositoryFactory.getInstance().createTaskRepository().putWorkflowRuntimeAtTaskIfNecessary(task);
        }
    }

    /*
     * Ao clicar no marcador do meu local, ele somente centraliza o mapa e nao realiza outro
     * comportamento. Retorna true se for um marcador de grupo de tarefas
     */
    private boolean defaultMarkerClickBehavior(Marker marker) {
        boolean grouped = false;
        if (myMarker == null || !marker.getId().equals(myMarker.getId())) {
            toolbar.getMenu().clear();
            currentCustomerClickedMarker = null;
            if (isGroupedMarker(marker)) {
                grouped = true;
                openListGroupedTask(marker);
            } else {
                showIn(layoutToolbar);
                textViewTitleToolbar.setVisibility(View.VISIBLE);
                if (isAddressMarker(marker)) {
                    toolbar.inflateMenu(R.menu.menu_maps_normal_marker);
                    LatLng latLng = marker.getPosition();
                    textViewTitleToolbar.setText(latLng.toString());
                } else if (isPrimeMarker(marker)) {
                    configurePrimeMarkerToolbar(marker);
                } else {
                    onInfoWindowTask(marker);
                    toolbar.inflateMenu(R.menu.menu_maps_visit_marker);
                    String taskName = clickedTask.getWorkflowRuntime().getWorkflowName();
                    textViewTitleToolbar.setText(taskName);
                }
            }
        }
        return grouped;
    }

    /**
     * Picks the customer or agent menu by PrimeMarker type and titles the toolbar with the marker
     * title; only the customer case keeps currentCustomerClickedMarker set for createTaskOffline.
     */
    private void configurePrimeMarkerToolbar(Marker marker) {
        onInfoWindowTask(marker);
        PrimeMarker primeMarker = getPrimeMarkerByMarkerOnHashMap(marker);
        if (primeMarker.getType() == 1) {// customer
            currentCustomerClickedMarker = primeMarker;
            toolbar.inflateMenu(R.menu.menu_maps_customer_marker);
        } else {
            currentCustomerClickedMarker = null;
            toolbar.inflateMenu(R.menu.menu_maps_primes_marker);
        }
        String title = marker.getTitle();
        textViewTitleToolbar.setText(title);
    }

    /**
     * Linear search of the map's values; true for any marker drawn by putMarker and still
     * recorded.
     */
    private boolean isPrimeMarker(Marker marker) {
        return hashMapPrimeMarker.containsValue(marker);
    }

    /**
     * Matches by the PrimeMarker description against the marker title, which putMarker used as the
     * title; the first match in hash order wins, and null means no match.
     */
    private PrimeMarker getPrimeMarkerByMarkerOnHashMap(Marker marker) {
        for (HashMap.Entry<PrimeMarker, Marker> entry : hashMapPrimeMarker
                .entrySet()) {
            PrimeMarker primeMarker = entry.getKey();
            if (primeMarker.getDescription().equals(marker.getTitle())) {
                return primeMarker;
            }
        }
        return null;
    }

    /**
     * Only positions holding two or more tasks have an entry in hashMapGroupTasks.
     */
    private boolean isGroupedMarker(Marker marker) {
        return hashMapGroupTasks.containsKey(marker);
    }

    /**
     * Opens the offline task model list with the tapped position, a came-from-map flag and, for a
     * customer marker, that customer's record; the result returns to onActivityResult.
     */
    public void createTaskOffline() {
        Intent intent = new Intent(mContext, OfflineModelList.class);
        Bundle bundle = new Bundle();
        Location location = new Location("");
        location.setLatitude(currentClickedMarker.getPosition().latitude);
        location.setLongitude(currentClickedMarker.getPosition().longitude);
        bundle.putParcelable("Location", location);
        bundle.putBoolean("CAME_FROM_MAP_PARAM", true);
        if (currentCustomerClickedMarker != null) {
            int primeMarkerId = currentCustomerClickedMarker.getId();
            bundle.putSerializable("Customer", getCustomerByPrimeMarkerId(primeMarkerId));
        }
        bundle.putInt(REQUEST_CODE, REQUEST_TASK_OFFLINE_FROM_MAP);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_TASK_OFFLINE_FROM_MAP);
    }

    /**
     * Shows the loading view, then looks the query up through AddressLoader either from cache or
     * by HTTP; OnAddressLoadedListener hides the loading view afterwards.
     */
    private void putAddressMarkerOnMaps(final MarkerOptions markerOptions, String query) {
        loadingView.setVisibility(View.VISIBLE);
        textViewLoading.setText(R.string.loading);
        OnAddressLoaded onAddressLoaded = new OnAddressLoadedListener(this, markerOptions);

        AddressLoader.loadAddressByCacheOrHttpRequest(mContext, query, onAddressLoaded);
    }

    /**
     * The same options object is moved to each result and added again, so one marker is drawn per
     * geocode result. The camera ends on the last one: zoom 15 for a single hit, zoom 5 with a
     * toast when there are several. An empty list never gets here.
     */
    private void markAddressOnMap(final MarkerOptions markerOptions, List<ResultRequestGeocode> list) {
        LatLng latLng = null;
        for (ResultRequestGeocode rr : list) {
            latLng = generateLatLngByGeoLocationEntity(rr);
            markerOptions.position(latLng);
            Marker marker = map.addMarker(markerOptions);
            listMarkAddress.add(marker);
        }
        if (list.size() == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        } else {
            Toast.makeText(mContext, R.string.more_than_one_address_was_found, Toast.LENGTH_LONG).show();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
        }
    }

    private LatLng generateLatLngByGeoLocationEntity(ResultRequestGeocode rr) {
        Localizacao localizacao = rr.getLocalizacaoInfo().getLocalizacao();
        return toLatLng(localizacao);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.android.gms.maps.GoogleMap.OnMapLongClickListener#onMapLongClick(com.
     * google.android.gms.maps.model.LatLng)
     */
    @Override
    public void onMapLongClick(LatLng currentLatLng) {
        String title = getString(R.string.custom_marker);
        MarkerOptions markerOptions = getMarkerAddress(title);
        markerOptions.position(currentLatLng);
        Marker marker = map.addMarker(markerOptions);
        animateMarker(marker);
        listMarkAddress.add(marker);
        vibrate();
    }

    @Override
    public void onMarkerDragEnd(Marker arg0) {

    }

    @Override
    public void onMarkerDragStart(Marker arg0) {
        Toast.makeText(mContext, R.string.drag_marker_to_point, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMarkerDrag(Marker arg0) {
    }

    @Override
    public void onLocationChanged(Location location) {

        if (hasLocationChanged(location)) {
            this.lastLocationCaptured = location;
            atualizeMyMarker(location);
            if (firstTimeLoadMap) {
                firstTimeLoadMap = false;
                this.moveCameraToMeWithoutValidationMapFree();
                downloadAndShowMarkerOnMaps();
            }

            Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
            if (parameter.isGpsOpenTask() && !AutocheckStepService.isAutoCheckServiceActive(mContext)) {
                executeTaskIfNearAndIfHasPriority(location, parameter);
            }
        }
    }

    /**
     * True for the first fix, or when the new fix is more than 10 m from the last one. A move of 8
     * m returns false and 12 m returns true.
     */
    private boolean hasLocationChanged(Location location) {
        return lastLocationCaptured == null ||
                DistanceUtils.getDistanceInMeters(new LatLng(lastLocationCaptured.getLatitude(), lastLocationCaptured.getLongitude()),
                        new LatLng(location.getLatitude(), location.getLongitude())) > 10;
    }

    /**
     * Checks single and group task markers against the user, with each marker counted once through
     * the set, and passes the nearby ones on.
     */
    private void executeTaskIfNearAndIfHasPriority(Location location, Parameter parameter) {
        Set<Marker> markerTaskSet = new HashSet<>();
        markerTaskSet.addAll(hashMapMarkerTask.keySet());
        markerTaskSet.addAll(hashMapGroupTasks.keySet());
        HashSet<Marker> markerCloseUser = new HashSet<>();
        for (Marker marker : markerTaskSet) {
            if (isItCloseToATask(marker, location, parameter)) {
                markerCloseUser.add(marker);
            }
        }
        openTaskByLocation(markerCloseUser);
    }

    /**
     * Compares the straight-line distance in meters with the configured open range; a marker
     * exactly at the range limit still counts.
     */
    private boolean isItCloseToATask(Marker marker, Location lastLocationCaptured, Parameter parameter) {
        LatLng latLng = marker.getPosition();
        float distanceInMeters = DistanceUtils.getDistanceInMeters(
                new LatLng(lastLocationCaptured.getLatitude(), lastLocationCaptured.getLongitude()), latLng);
        return distanceInMeters <= parameter.getGpsOpenTaskRange();
    }

    /**
     * @param markerCloseUser Deixar open view a aguarda 10 segundos antes de auto abrir o mais
     *                        importante( esta nas extremidade o user ou nao compensa comparar)
     */
    private void openTaskByLocation(HashSet<Marker> markerCloseUser) {
        // The cancel button is bound first, and the list must be filled before startChronometer,
        // which reads element 0 of currentGroupTask.
        if (hasToIgnoreMarkers(markerCloseUser)) return;

        setUpCancelButton(markerCloseUser);
        openListVariousTasks(markerCloseUser);
        startChronometer(markerCloseUser);
    }

    /**
     * Skips an empty set, any set while a countdown is on screen, and a set whose markers were all
     * ignored before; a set with even one new marker starts a new countdown.
     */
    private boolean hasToIgnoreMarkers(HashSet<Marker> markerCloseUser) {
        return markerCloseUser.isEmpty() || viewChronometerTask.getVisibility() == View.VISIBLE
                || ignoredMarkers.containsAll(markerCloseUser);
    }

    /**
     * The ignore button ends the countdown without running anything, adds these markers to the
     * ignored set and closes the list.
     */
    private void setUpCancelButton(final HashSet<Marker> markers) {
        getView().findViewById(R.id.button_ignore).setOnClickListener(v -> {
            stopChronometerForever(markers);
            dismissGroupedTaskLayoutIfNecessary();
        });
    }

    /**
     * Restarts the clock from now and checks it on each tick. The difference is cut to whole
     * seconds, so 9.9 s counts as 9; at the first tick with 10 s or more, the countdown stops, the
     * first listed task runs and the list closes.
     */
    private void startChronometer(final HashSet<Marker> markers) {
        viewChronometerTask.setVisibility(View.VISIBLE);
        textViewTask.setText(getString(R.string.begin_in_ten_seconds, currentGroupTask.get(0).toString()));
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        chronometer.setOnChronometerTickListener(chronometer -> {

            long elapsedRealtime = SystemClock.elapsedRealtime();
            long startRealtime = chronometer.getBase();
            long diffTime = (elapsedRealtime - startRealtime) / 1000;
            long secondsEsperando = 10;
            if (diffTime >= secondsEsperando) {
                stopChronometerForever(markers);
                executeOS(currentGroupTask.get(0));
                dismissGroupedTaskLayoutIfNecessary();
            }
        });
    }

    /**
     * Adds the markers to ignoredMarkers so the same nearby set does not start again, then hides
     * and stops the countdown.
     */
    private void stopChronometerForever(final HashSet<Marker> markers) {
        ignoredMarkers.addAll(markers);
        viewChronometerTask.setVisibility(View.GONE);
        chronometer.stop();
    }

    /**
     * Adiciona ou atualiza o marcador do usuario no mapa
     */
    private void atualizeMyMarker(Location location) {
        atualizeMyMarker(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Creates the user's marker on the first call and only moves it afterwards, so at most one
     * user marker exists.
     */
    private void atualizeMyMarker(LatLng userLatLng) {
        if (myMarker == null) {
            MarkerOptions myOptions = getMyMarkerOptions(userLatLng);
            myMarker = map.addMarker(myOptions);
        } else {
            myMarker.setPosition(userLatLng);
        }
    }

    /**
     * Does nothing before the first fix, since the position comes from myMarker.
     */
    private void moveCameraToMeWithoutValidationMapFree() {
        if (myMarker != null) {
            LatLng latLng = myMarker.getPosition();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /**
     * Rebuilds all task markers from the repository: clears old markers and groups, draws each
     * task, sets the info window adapter on the task map and applies the task check box state.
     */
    private void markTasksOnMap() {
        allTasks = RepositoryFactory.getInstance().createTaskRepository().retrieveAllNotFinishedWithLocations(false);
        List<Task> lista = new ArrayList<>(allTasks.size());
        lista.addAll(allTasks);

        clearHashMapMarkerTask();
        markAddress(new LinkedList<>(lista));
        map.setInfoWindowAdapter(new MapInfoAdapter(mContext, hashMapMarkerTask));
        setVisibleMarkersOnMap(hashMapMarkerTask.keySet(), checkBoxMarkerTask.isChecked());

    }

    /**
     * Group markers are also keys of hashMapMarkerTask, so removing those keys removes every task
     * marker from the map before both maps are emptied.
     */
    private void clearHashMapMarkerTask() {
        for (Marker marker : hashMapMarkerTask.keySet()) {// remove os markers mapa
            marker.remove();
        }
        hashMapMarkerTask.clear();
        hashMapGroupTasks.clear();
    }

    /**
     * Takes one task off the front and putTaskOnMap calls back here, so the tasks are drawn one by
     * one in repository order, one call deep per task.
     */
    private void markAddress(LinkedList<Task> tasks) {
        if (!tasks.isEmpty()) {
            Task task = tasks.pop();
            putTaskOnMap(task, tasks);
        }
    }

    /**
     * Positions come from the task's latitude and longitude accessors; the options are built
     * before the same-position check decides between a new marker and a group.
     */
    private void putTaskOnMap(Task task, LinkedList<Task> tasks) {
        double latitude = task.getLatitudeFromHashmap();
        double longitude = task.getLongitudeFromHashmap();
        LatLng latLng = new LatLng(latitude, longitude);
        MarkerOptions marker = getMarkerTask(task);
        createMarkerAddress(marker, latLng, task);
        markAddress(tasks);
    }

    /**
     * Task markers show the address as snippet and the title as title; getTaskByName later finds
     * the task by that title.
     */
    private MarkerOptions getMarkerTask(Task task) {
        MarkerOptions markerOptions = new MarkerOptions();
        /* icone da tarefa ou a prioridade da tarefa */
        markerOptions.icon(createBitmapDescriptor(task));
        markerOptions.snippet(task.getAddress(false));
        markerOptions.title(task.getTitle());
        markerOptions.draggable(true);
        return markerOptions;
    }

    /**
     * Tasks with no priority get the plain task icon; others get a coloured label such as "#3" for
     * priority 3.
     */
    private BitmapDescriptor createBitmapDescriptor(Task task) {
        BitmapDescriptor iconeTask;
        int priority = task.retrievePriority();
        if (priority == Task.NO_PRIORITY) {
            iconeTask = BitmapDescriptorFactory.fromResource(R.drawable.ic_os_36dp);
        } else {
            iconeTask = createBitmapByCanvas("#" + priority);
        }
        return iconeTask;
    }

    /**
     * A second task at exactly the same position joins the first task's marker as a group instead
     * of getting its own marker.
     */
    private void createMarkerAddress(MarkerOptions markerOptions, LatLng latLng, Task task) {
        Marker markerTask = getMarkerTaskFromSameLocationOrReturnNull(latLng);
        if (markerTask == null) {
            createTaskMarkerOnMap(markerOptions, latLng, task);
        } else {
            putTaskOnGroup(markerTask, task);
        }
    }

    /**
     * On the first join the list starts with the marker's original task. For a third task at one
     * spot, the list goes from two to three and the icon is redrawn with a label of 3 followed by
     * the tasks text.
     */
    private void putTaskOnGroup(Marker marker, Task task) {
        List<Task> lisTasks = hashMapGroupTasks.get(marker);
        if (lisTasks == null) {
            lisTasks = new ArrayList<>();
            lisTasks.add(hashMapMarkerTask.get(marker));
        }
        lisTasks.add(task);
        hashMapGroupTasks.put(marker, lisTasks);
        int quantity = lisTasks.size();
        // icone de varios pontos da mesma localizacao
        marker.setIcon(createBitmapByCanvasGroupMarker(quantity + " " + getString(R.string.tasks)));
    }

    /**
     * The camera jumps to each new task marker at zoom 15, so after a full load it rests on the
     * last distinct position drawn.
     */
    private void createTaskMarkerOnMap(MarkerOptions markerOptions, LatLng latLng, Task task) {
        markerOptions.position(latLng);
        Marker marker = map.addMarker(markerOptions);
        hashMapMarkerTask.put(marker, task);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Uses exact LatLng equality, so positions that differ in any decimal get separate markers.
     */
    private Marker getMarkerTaskFromSameLocationOrReturnNull(LatLng latLng) {
        for (Marker marker : hashMapMarkerTask.keySet()) {
            if (latLng.equals(marker.getPosition())) {
                return marker;
            }
        }
        return null;
    }

    private LatLng toLatLng(Localizacao localizacao) {
        return new LatLng(localizacao.getLat(), localizacao.getLng());
    }

    // caso tenha o layout visivel remove e retorna true, caso nao esteja visivel, retorna false
    private boolean removeLayoutToolbar() {
        if (layoutToolbar.getVisibility() == View.VISIBLE) {
            layoutToolbar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Compares by marker id against every address marker.
     */
    private boolean isAddressMarker(Marker marker) {
        for (Marker markerAdress : listMarkAddress) {
            if (marker.getId().equals(markerAdress.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the task by the marker title and fills its workflow data; when no task has that
     * title the exception is printed and the info window hidden, and clickedTask keeps its earlier
     * value.
     */
    private void onInfoWindowTask(Marker marker) {
        try {
            clickedTask = getTaskByName(marker.getTitle());
            putWorkflowRuntimeAtTaskIfNecessary(clickedTask);
        } catch (TaskNotFound e1) {
            e1.printStackTrace();
            marker.hideInfoWindow();
        }
    }

    /**
     * Returns the first loaded task whose title equals the name exactly; a missing title throws
     * TaskNotFound rather than returning null.
     */
    private Task getTaskByName(String name) throws TaskNotFound {
        for (Task task : allTasks) {
            if (task.getTitle().equals(name)) {
                return task;
            }
        }
        throw new TaskNotFound();
    }

    private void putWorkflowRuntimeAtTaskIfNecessary(Task task) {
        RepositoryFactory.getInstance().createTaskRepository().putWorkflowRuntimeAtTaskIfNecessary(task);
    }

    @Override
    public void onMapClick(LatLng arg0) {
        dismissMapOptionsReturnIfHasChange();
    }

    /**
     * Closes the marker toolbar, the grouped task list and the map type panel, checking all three
     * without stopping early, and returns true if any of them was open.
     */
    public boolean dismissMapOptionsReturnIfHasChange() {
        boolean hasConfigurationChange = false;
        if (removeLayoutToolbar()) {
            hasConfigurationChange = true;
        }
        if (groupedTaskLayout.getVisibility() == View.VISIBLE) {
            hasConfigurationChange = true;
            groupedTaskLayout.setVisibility(View.GONE);
        }
        if (layoutMapMode.getVisibility() == View.VISIBLE) {
            layoutMapMode.setVisibility(View.GONE);
            hasConfigurationChange = true;
        }
        return hasConfigurationChange;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_TASK_OFFLINE_FROM_MAP:
                if (resultCode == RESULT_TASK_OFFLINE_CREATE || resultCode == RESULT_TASK_OFFLINE_CREATE_AND_EXECUTE) {
                    removeLayoutToolbar();
                    // The tapped marker is removed after an offline task is created unless it is a
                    // customer marker, which stays on the map.
                    if (!isCustomerMarker(currentClickedMarker)) {
                        removeCustomMarker();
                    }
                }
                if (resultCode == RESULT_TASK_OFFLINE_CREATE_AND_EXECUTE) {
                    // The created task comes back in the extras under "Task" and runs with false
                    // as the last argument, unlike the true used by executeOS.
                    Task task = (Task) data.getExtras().getSerializable("Task");
                    TaskExecuterUtil.execOs(getActivity(), task, false);
                }
                break;
            case REQUEST_NEW_CUSTOMER:
                if (resultCode == Activity.RESULT_OK) {
                    removeLayoutToolbar();
                    createPrimeMarkerByCustomer(data);
                }
                break;
        }
    }

    /**
     * True only when a PrimeMarker with the marker's title exists and has type 1.
     */
    private boolean isCustomerMarker(Marker marker) {
        PrimeMarker primeMarker = getPrimeMarkerByMarkerOnHashMap(marker);
        return primeMarker != null && primeMarker.getType() == 1;
    }

    /**
     * Removes the tapped marker from the address list and the map without touching the toolbar.
     */
    private void removeCustomMarker() {
        listMarkAddress.remove(this.currentClickedMarker);
        this.currentClickedMarker.remove();
    }

    /**
     * Without extras nothing changes. Otherwise the long-pressed marker is removed, a customer
     * marker is built from the returned record, and an existing entry equal to it is removed from
     * map and table first so putMarker draws only one.
     */
    private void createPrimeMarkerByCustomer(Intent data) {
        if (data.getExtras() != null) {
            removeCustomMarker();

            Customer customer = (Customer) data.getExtras().getSerializable("Customer");
            PrimeMarker primeMarker = createPrimeMarker(customer);

            if (hashMapPrimeMarker.containsKey(primeMarker)) {
                hashMapPrimeMarker.get(primeMarker).remove();
                hashMapPrimeMarker.remove(primeMarker);
            }

            putMarker(primeMarker);
        }
    }

    /**
     * Coordinates are stored as strings on the customer address and parsed here; a non-numeric
     * value makes parseDouble throw NumberFormatException. Type 1 files the marker under customers
     * and precision 0 draws no circle.
     */
    private PrimeMarker createPrimeMarker(Customer customer) {
        PrimeMarker primeMarker = new PrimeMarker();
        primeMarker.setDescription(customer.getName());
        primeMarker.setLatitude(Double.parseDouble(customer.getAddress().getLatitude()));
        primeMarker.setLongitude(Double.parseDouble(customer.getAddress().getLongitude()));
        primeMarker.setId(customer.getId());
        primeMarker.setType(1); // customer type
        primeMarker.setPrecision(0);
        return primeMarker;
    }

    /**
     * Signals that no loaded task has the given title; onInfoWindowTask catches it.
     */
    private class TaskNotFound extends PrimeAndroidAppException {

        private static final long serialVersionUID = 1740157571987361088L;

    }

    /**
     * Static class with a weak reference, so a download in flight does not hold the fragment.
     */
    private static class MarkerResponseEnveloperListener implements HttpResponseListener<RestWebServiceGetMarkers.ResponseEnveloper> {
        WeakReference<MapFragment> mapFragmentWeakReference;

        public MarkerResponseEnveloperListener(MapFragment mapFragment) {
            this.mapFragmentWeakReference = new WeakReference<>(mapFragment);
        }

        @Override
        public void success(RestWebServiceGetMarkers.ResponseEnveloper data) {
            // Markers are drawn only when the reply reports a successful authentication and the
            // fragment still exists; other replies and errors change nothing.
            if (data.getAuthenticationStatus() == RestWebServiceGetMarkers.ResponseEnveloper.STATUS_AUTHENTICATION_SUCESS) {
                List<PrimeMarker> listPrimeMarkers = data.getMarkers();
                MapFragment mapFragment = mapFragmentWeakReference.get();
                if (mapFragment != null) {
                    listPrimeMarkers = mapFragment.filterListMarkersByDistance(listPrimeMarkers, mapFragment.lastLocationCaptured, RADIUS_SIZE_SHOW_MARKERS);
                    mapFragment.putMarkersOnMap(listPrimeMarkers);
                }
            }
        }

        @Override
        public void error(String erro) {
        }
    }

    /**
     * Bounces a marker by moving its anchor once per 16 ms frame. At the start the vertical anchor
     * is 3, halfway it is about 1.6, and once the bounce value reaches 1 the clamped valor is 0,
     * the anchor settles at 1 and no further frame is posted; a null marker is ignored.
     */
    private void animateMarker(final Marker marker) {
        if (marker == null) return;
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        final long duration = 1500;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = elapsed / (float) duration;
                float v = interpolator.getInterpolation(t);
                float valor = Math.max(1 - v, 0);
                marker.setAnchor(0.5f, 1 + 2 * (valor));

                // Repeat till progress is complete.
                if (valor > 0.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Task priority labels use the primary colour.
     */
    private BitmapDescriptor createBitmapByCanvas(String title) {
        return createBitmapByCanvas(R.color.ColorPrimary, title);
    }

    /**
     * Group labels use the dark accent colour, so groups stand apart from single tasks.
     */
    private BitmapDescriptor createBitmapByCanvasGroupMarker(String title) {
        return createBitmapByCanvas(R.color.accent_color_dark, title);
    }

    /**
     * A colour string sent with the marker overrides the type defaults; otherwise type 1 gets the
     * client colour and any other type the user colour. Color.parseColor throws
     * IllegalArgumentException for a string it cannot read.
     */
    private BitmapDescriptor createBitmapByCanvasUserOrClients(int type, String title, String color) {
        if (color != null) {
            return createBitmapByCanvas(color, title);
        }
        int colorId = type == 1 ? R.color.color_clients_maps : R.color.color_user_maps;
        return createBitmapByCanvas(colorId, title);
    }

    /**
     * Resolves a colour resource id to an int colour for the shared drawing step.
     */
    private BitmapDescriptor createBitmapByCanvas(int colorId, String title) {
        int color = ContextCompat.getColor(mContext, colorId);
        return createBitmapDescriptorByColor(color, title);
    }

    private BitmapDescriptor createBitmapByCanvas(String color, String title) {
        int colorIntValue = Color.parseColor(color);
        return createBitmapDescriptorByColor(colorIntValue, title);
    }

    /**
     * Colour and text style are set before every icon because the generator is shared by all
     * marker kinds.
     */
    private BitmapDescriptor createBitmapDescriptorByColor(int color, String title) {
        iconFactory.setColor(color);
        iconFactory.setTextAppearance(R.style.iconGenText);
        return BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(title));
    }

    /**
     * Changes visibility only when the view is not visible already.
     */
    private void showIn(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the chosen map type with full alpha and the others with the inherited unselected
     * alpha; with no view it returns, and other map types leave the alphas unchanged.
     */
    private void selectOrDeselectMapModeButton() {
        View parent = getView();
        if (parent == null) return;
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                parent.findViewById(R.id.layout_mode_normal).setAlpha(SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_satelite).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_terrain).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                parent.findViewById(R.id.layout_mode_normal).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_satelite).setAlpha(SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_terrain).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                parent.findViewById(R.id.layout_mode_normal).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_satelite).setAlpha(NOT_SELECTED_ITEM_ALPHA);
                parent.findViewById(R.id.layout_mode_terrain).setAlpha(SELECTED_ITEM_ALPHA);
                break;
        }
    }

    /**
     * Hides the grouped task list if it is open; used after a list task runs or the countdown
     * ends.
     */
    private void dismissGroupedTaskLayoutIfNecessary() {
        if (groupedTaskLayout.getVisibility() == View.VISIBLE) {
            groupedTaskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the geocode result for one search and keeps the marker options built from the query
     * until the reply arrives.
     */
    private static final class OnAddressLoadedListener implements OnAddressLoaded {


        private final WeakReference<MapFragment> weakReferenceMap;
        private final MarkerOptions markerOptions;


        public OnAddressLoadedListener(MapFragment mapFragment, MarkerOptions markerOptions) {
            this.weakReferenceMap = new WeakReference<>(mapFragment);
            this.markerOptions = markerOptions;
        }

        @Override
        public void onLoad(AddressRequestResult addressRequestResultCache) {
            // The list is read before the fragment check; an empty list shows a toast, otherwise
            // every result gets a marker.
            List<ResultRequestGeocode> list = addressRequestResultCache.getResultCompleteGeocode().getResults();
            MapFragment mapFragment = weakReferenceMap.get();
            // The listener holds the fragment only weakly, so a pending lookup does not keep a
            // destroyed fragment alive. Once the fragment is gone, the result is dropped.
            if (mapFragment == null) {
                return;
            }
            if (list.isEmpty()) {
                Toast.makeText(ApplicationContext.getAppContext(), R.string.no_results_are_found, Toast.LENGTH_SHORT).show();
            } else {
                mapFragment.markAddressOnMap(markerOptions, list);
            }
            // Both outcomes hide the loading view and clear the search text, which through the
            // TextWatcher restores the normal toolbar buttons.
            mapFragment.loadingView.setVisibility(View.INVISIBLE);
            mapFragment.editTextSearch.setText("");
        }

        @Override
        public void onError() {
            MapFragment mapFragment = weakReferenceMap.get();
            if (mapFragment == null) {
                return;
            }
            mapFragment.loadingView.setVisibility(View.INVISIBLE);
            mapFragment.editTextSearch.setText("");
            Toast.makeText(ApplicationContext.getAppContext(), R.string.no_results_are_found, Toast.LENGTH_SHORT).show();
        }
    }
}
