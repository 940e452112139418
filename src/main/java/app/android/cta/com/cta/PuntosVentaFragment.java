/*
 * Shows a map with markers for the points and totems returned by a SOAP service, and moves the
 * camera once to the device's position. onCreate reads the PVS and TOTEMS flags and builds the
 * location client, and onCreateView finds the map. onViewCreated then opens a non-cancelable
 * progress dialog, centres the map, connects the client and starts ConsultaPuntosTask. The task
 * fetches points off the UI thread, then adds markers or shows an alert. The location callbacks
 * run alongside the task, and both paths may close the same shared progress dialog.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cta.android.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PuntosVentaFragment extends Fragment
        implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    // Mi interface
    private Callback listener;
    public interface Callback { }

    private Bundle args;
    private GoogleMap map;
    private ProgressDialog progressDialog;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    private String description;

    /**
     * Keeps its outcome in points and errorMessage for onPostExecute. result stays false on every
     * failure path, including all caught exceptions.
     */
    private class ConsultaPuntosTask extends AsyncTask<String, String, Boolean> {

        ResultadoInfo[] points;
        private String errorMessage = "";

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            String SOAP_ACTION = "http://soap-service.example/ConsultaPuntosVenta";
            String METHOD_NAME = "ConsultaPuntosVenta";
            String NAMESPACE = "http://soap-service.example/";
            String URL = "http://www.soap-service.example:30070/WSapp/Service.asmx";
            org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject(NAMESPACE,METHOD_NAME);

            // The request carries the token from generateToken, which is empty if building it
            // failed, plus the two flags exactly as read from the arguments.
            request.addProperty("identificador", new AppUtils().generateToken());
            request.addProperty("pvs", pvsFlag);
            request.addProperty("totems", totemsFlag);

            org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(URL);

            try
            {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                org.ksoap2.serialization.SoapObject response = (org.ksoap2.serialization.SoapObject)envelope.getResponse();
                if (response != null) {

                    // An empty response and a null one both produce the same message, built from
                    // the description that onCreate derived from the flags.
                    if (response.getPropertyCount() == 0) {

                        errorMessage = "Disculpa las molestias, no ha sido posible obtener los " + description + ". Inténtalo de nuevo más tarde.";
                        result = false;

                    } else {

                        // Builds one ResultadoInfo per response child, reading each child by
                        // position: 0 title, 1 subtitle, 2 latitude, 3 longitude, 4 code. A child
                        // with fewer than five properties throws and lands in the generic catch.
                        points = new ResultadoInfo[response.getPropertyCount()];
                        for (int i=0; i<points.length; i++) {

                            org.ksoap2.serialization.SoapObject obj = (org.ksoap2.serialization.SoapObject) response.getProperty(i);
                            ResultadoInfo punto = new ResultadoInfo();
                            punto.setTitle(obj.getProperty(0).toString());
                            punto.setSubtitle(obj.getProperty(1).toString());
                            punto.setLongitud(obj.getProperty(3).toString());
                            punto.setLatitud(obj.getProperty(2).toString());
                            punto.setCode(obj.getProperty(4).toString());
                            Bitmap icon;
                            // Code "PV" gets the store icon tinted azul_pv, and any other code
                            // gets the remote icon tinted rojo_prohibido. The base icon is drawn
                            // onto a blank bitmap of the same size through a SRC_ATOP filter. This
                            // replaces the colour only where the icon is opaque, so the shape is
                            // kept.
                            if (obj.getProperty(4).toString().equals("PV")) {
                                // getActivity() and getResources() run on the background thread.
                                // If the fragment has been detached by then, the resulting
                                // exception is caught below as a general error.
                                Bitmap baseIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_store_white_24dp);
                                icon = Bitmap.createBitmap(baseIcon.getWidth(), baseIcon.getHeight(), baseIcon.getConfig());
                                Canvas canvas = new Canvas(icon);
                                Paint paint = new Paint();
                                paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.azul_pv), PorterDuff.Mode.SRC_ATOP));
                                canvas.drawBitmap(baseIcon, 0, 0, paint);
                            } else {
                                Bitmap baseIcon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_settings_remote_white_24dp);
                                icon = Bitmap.createBitmap(baseIcon.getWidth(), baseIcon.getHeight(), baseIcon.getConfig());
                                Canvas canvas = new Canvas(icon);
                                Paint paint = new Paint();
                                paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.rojo_prohibido), PorterDuff.Mode.SRC_ATOP));
                                canvas.drawBitmap(baseIcon, 0, 0, paint);
                            }

                            punto.setImage(icon);
                            points[i] = punto;
                        }

                        result = true;

                    }
                } else {
                    errorMessage = "Disculpa las molestias, no ha sido posible obtener los " + description + ". Inténtalo de nuevo más tarde.";
                    result = false;
                }
            }
            catch (IOException e)
            {
                // Network failure, a malformed reply and any other error each get their own
                // message. result keeps its false value in all three cases.
                errorMessage = "No se ha podido conectar con el servidor";
            } catch (XmlPullParserException e) {
                errorMessage = "XML";
            } catch (Exception e) {
                errorMessage = "Ha ocurrido un error al intentar obtener los puntos de venta";
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread. On success, markers are added before the dialog closes. On
            // failure, the dialog is closed first, and the alert is skipped if the fragment is no
            // longer added, because building it needs the activity and resources.
            if (result) {

                addMarkers(points);

                progressDialog.cancel();

            } else {

                progressDialog.cancel();
                if (!isAdded()) return;
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("ATENCIÓN");
                Drawable alert_icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                alert_icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                dialog.setIcon(alert_icon);
                dialog.setMessage(errorMessage);
                dialog.create().show();

            }

        }

    }

    private String pvsFlag;
    private String totemsFlag;

    /**
     * Each marker's info window shows the title and snippet, and its icon is the tinted bitmap
     * built in the task.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon, String title, String snippet, String tipo, Bitmap icon) {
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lon))
                .title(title)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    private void addMarkers(ResultadoInfo[] puntos) {
        for (int i = 0; i < puntos.length; i++) {
            // Coordinates arrive as text that may use a decimal comma, so "43,35415" becomes
            // "43.35415" before parsing. They are parsed as float and widened to double, which
            // keeps about seven significant digits. Text that is still not a number throws
            // NumberFormatException.
            addMarker(map, Float.parseFloat(puntos[i].getLatitud().replace(",", ".")), Float.parseFloat(puntos[i].getLongitud().replace(",", ".")), puntos[i].getTitle(), puntos[i].getSubtitle(), puntos[i].getCode(), puntos[i].getImage());
        }

    }

    /**
     * A suspended connection closes the progress dialog even if the points request is still
     * running.
     */
    @Override
    public void onConnectionSuspended(int cause) { progressDialog.cancel(); }

    /**
     * Only the first fix is used: the camera zooms to level 15 on it and the client is
     * disconnected, which ends the updates requested in onConnected.
     */
    @Override
    public void onLocationChanged (Location location) {

        LatLng my_location = new LatLng(location.getLatitude(),location.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(my_location, 15));

        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Requests high-accuracy updates every 2000 ms once the client connects. Below Android M the
     * permission check always passes; from M on, either fine or coarse location is enough. Without
     * either, no updates are requested and the camera stays on the initial centre.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    public void onConnected(Bundle connectionHint) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(2000L);

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

            } catch (Exception ex) {

            }
        }

    }

    /**
     * Closes the progress dialog and explains that no position could be obtained, regardless of
     * how the points request is doing.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        progressDialog.cancel();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("ATENCIÓN");
        dialog.setMessage("No se ha podido obtener ninguna posición válida.\nComprueba que tienes el GPS activado y con cobertura.");
        Drawable alert_icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
        alert_icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        dialog.setIcon(alert_icon);
        dialog.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        description = "";

        // The client is only built here. It is connected in onViewCreated, and disconnected after
        // the first fix or in onDestroyView.
        this.apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // When arguments exist, both PVS and TOTEMS must be present, since each is compared with
        // equals. The description becomes "puntos de venta", "tótems", or "puntos de venta y los
        // tótems" when both are "SI", or stays empty. It is only used in the task's error text.
        if (getArguments() != null) {
            args = getArguments();
            pvsFlag = args.getString("PVS");
            totemsFlag = args.getString("TOTEMS");

            if (pvsFlag.equals("SI")) {
                description = "puntos de venta";
            }

            if (totemsFlag.equals("SI")) {
                if (description.equals("puntos de venta")) {
                    description += " y los ";
                }
                description += "tótems";
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resultado_puntos_venta, container, false);
        if (view != null) {
            // Above KITKAT_WATCH (API 21 and later) the map fragment is a child of this fragment;
            // on older versions it is found through the parent manager. onDestroyView repeats this
            // choice, so the two must stay in step.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                map = ((com.google.android.gms.maps.MapFragment) getChildFragmentManager().findFragmentById(R.id.map_pv)).getMap();
            } else {
                map = ((com.google.android.gms.maps.MapFragment) getFragmentManager().findFragmentById(R.id.map_pv)).getMap();
            }

            try {
                map.getUiSettings().setZoomControlsEnabled(true);

                // Only the fine location permission turns on the my-location layer here, while
                // onConnected also accepts coarse.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
            } catch (Exception ex) {
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the map fragment from the manager chosen in onCreateView, so a later inflation
        // of the layout does not meet an existing fragment with the map_pv id.
        // commitAllowingStateLoss lets this run after the state has been saved. Disconnecting
        // stops any location updates still pending.
        Fragment mapFragment;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            mapFragment = getChildFragmentManager().findFragmentById(R.id.map_pv);
        } else {
            mapFragment = getFragmentManager().findFragmentById(R.id.map_pv);
        }
        FragmentTransaction transaction = mapFragment.getFragmentManager().beginTransaction();
        transaction.remove(mapFragment);
        transaction.commitAllowingStateLoss();
        apiClient.disconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user cannot dismiss the dialog. Only the task's onPostExecute or a connection
        // callback closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Localizando puntos de venta...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            // Removes markers already on the map before this view's request adds its own.
            map.clear();
        } catch (Exception e) {
        }

        // Sets the initial view at zoom 8 on fixed coordinates. The first location fix later
        // replaces it with a zoom-15 view of the device's position.
        LatLng asturias_center = new LatLng(43.35415,-5.867974);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(asturias_center, 8));

        // Connecting leads to onConnected or onConnectionFailed. The points request starts right
        // after, so the two run at the same time.
        apiClient.connect();

        new ConsultaPuntosTask().execute();

    }

}
