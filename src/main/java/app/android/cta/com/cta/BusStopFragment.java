/*
 * Lets the user choose a point on a map, then asks a SOAP service for the bus stops near it. The
 * point can come from the device location, a long press on the map or a typed address. The stops
 * are drawn as markers, and on request the schedules of one chosen stop are fetched and handed to
 * the host activity. Every path ends in showLocation, which redraws the map around the point and
 * starts StopSearchTask; that task reads the shared latitude and longitude fields, so callers set
 * them first. A stop marker's title carries the stop id and name, which the info-window handler
 * splits back into stopId and stopName for ScheduleSearchTask, while typing in the address box
 * chains AutocompleteTask into PlacesTask to fill the suggestions.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cta.android.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own location callback target: GoogleApiClient reports connection events to this
 * fragment, and the fused location provider delivers fixes to onLocationChanged.
 */
public class BusStopFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; ScheduleSearchTask delivers
     * its result bundle through it.
     */
    private OnScheduleSelectedListener listener;
    Circle circle;
    private GoogleMap map;
    AutoCompleteTextView addressInput;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Coordinates of the point being searched, shared by every input path and read by
     * StopSearchTask on its worker thread; a latitude of 0.0 means no position yet, which the
     * timeout and onViewCreated both test.
     */
    private Double latitude, longitude;
    PlacesTask placesTask;
    AutocompleteTask autocompleteTask;
    private ProgressDialog progressDialog;
    ImageButton okButton;
    /**
     * Id and name of the stop whose info window was tapped last; ScheduleSearchTask sends both,
     * and the id goes back in the result bundle.
     */
    private Integer stopId = 0;
    /**
     * date comes from the FECHA argument and stays empty when the fragment was created without
     * arguments.
     */
    private String stopName = "", date = "";
    private Bundle arguments;
    /**
     * Fifteen-second guard started in onCreate and cancelled only in onDestroy.
     */
    private CountDownTimer timeOut;

    public BusStopFragment() {

    }

    /**
     * Returns null when the request fails with an I/O or protocol error, an empty JSONObject when
     * the body is not valid JSON, and the parsed reply otherwise; parseGeocodeResponse turns all
     * three failure shapes into false. It blocks the calling thread, and the OK button calls it on
     * the main thread, which the permitAll thread policy set in onCreate lets through.
     */
    public static JSONObject geocodeAddress(String address) {
        JSONObject objetoGeo = null;

        // Newlines are dropped before encoding so a multi-line entry becomes one query value, e.g.
        // "Main St\n5" becomes "Main St5" and then "Main%20St5".
        address = Uri.encode(address.replaceAll("\n", ""));
        HttpPost post = new HttpPost("https://maps.google.com/maps/api/geocode/json?address=" + address + "&language=es&region=es&key=YOUR_API_KEY");
        HttpEntity entity = null;
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // Expect-continue is turned off so the client sends the POST in one exchange instead of
        // first waiting for a 100 Continue reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        HttpClient httpClient = new DefaultHttpClient(params);

        try {
            HttpResponse response = httpClient.execute(post);
            entity = response.getEntity();

            // Assigned before parsing so a body that is not JSON leaves an empty object rather
            // than null.
            objetoGeo = new JSONObject();

            try {
                objetoGeo = new JSONObject(EntityUtils.toString(entity, "UTF-8"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

        return objetoGeo;
    }

    /**
     * Used for stop markers. The white pin is recoloured by drawing it onto a blank bitmap of the
     * same size and config through a SRC_ATOP filter, which paints the colour only where the
     * source has pixels and keeps its transparency, so the pin shape survives in the new colour.
     */
    private void addMarker(GoogleMap googleMap, double lat, double lon,
                           String title) {
        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_place_white_36dp);
        Bitmap bmpMutable = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(bmpMutable);
        Paint paint = new Paint();

        ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.rojo_prohibido),
                PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // The title is what onInfoWindowClick later splits on ':' to recover the stop id and name.
        googleMap.addMarker(new MarkerOptions().
                position(new LatLng(lat, lon)).
                title(title)).setIcon(BitmapDescriptorFactory.fromBitmap(bmpMutable));
    }

    /**
     * Takes results[0].geometry.location and stores lat and lng in the shared fields, returning
     * true; a null root, a missing key, an empty results array or an unparsable number all land in
     * the catch and return false.
     */
    private boolean parseGeocodeResponse(JSONObject jsonRoot) {
        try {
            String lng = ((JSONArray) jsonRoot.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
            latitude = Double.parseDouble(((JSONArray) jsonRoot.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat"));
            longitude = Double.parseDouble(lng);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Each stop is "id#name#lon#lat", stops separated by '|'
    private void drawStops(String response){
        // The separator must be escaped because split takes a regular expression and a bare '|'
        // would match the empty string everywhere.
        String[] stops = response.split("\\|");
        for(int i=0; i < stops.length; i++){
            String[] stop = stops[i].split("\\#");

            // Each record is read as lat from stop[3] and lon from stop[2], with decimal commas
            // turned into points first; "12#Plaza#-5,84#43,33" places a marker at 43.33, -5.84
            // titled "12: Plaza". A record with fewer than four parts throws
            // ArrayIndexOutOfBoundsException, which nothing here catches.
            this.addMarker(map,
                    Float.parseFloat(stop[3].toString().replace(",", ".")),
                    Float.parseFloat(stop[2].toString().replace(",", ".")),
                    stop[0].toString()+": "+stop[1].toString());
        }
    }
    /**
     * Reads the whole response body line by line and joins the lines without separators. Any error
     * while connecting or reading is logged and yields an empty string, so the only exception a
     * caller sees is one thrown while closing the stream in finally.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader brd = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while( ( line = brd.readLine()) != null){
                sb.append(line);
            }

            data = sb.toString();

            brd.close();

        }catch(Exception e){
            Log.d("Exc al descargar la URL", e.toString());
        }finally {
            // Runs on both paths, so the stream is closed and the connection released even when
            // reading failed part way.
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }

        return data;
    }

    /**
     * Implemented by the host activity, as onAttach enforces; it receives the bundle built by
     * ScheduleSearchTask with the keys HORARIOS, ID_PARADA and FECHA.
     */
    public interface OnScheduleSelectedListener{
        public void onHorariosLoaded(Bundle args);
    }

    /**
     * One task starts for each text change and fetches place predictions for the current text. Its
     * onPostExecute runs on the main thread and starts a PlacesTask to parse the reply, so the
     * parsing also stays off the main thread.
     */
    private class AutocompleteTask extends AsyncTask<String, Void, String> {

        // Fetching the data from web service
        @Override
        protected String doInBackground(String... place) {
            String data = "";

            String input="";
            try {
                // If encoding fails, input stays empty and the request goes out without an input
                // parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String types = "types=geocode";
            // Predictions are biased toward this fixed point within a 115000 metre radius, limited
            // to geocode results in country ES and returned in Spanish.
            String location = "location=43.331024,-5.840719";
            String radius= "115000";
            String language = "language=es";
            String components="components=country:ES";
            String parameters = input +"&"+ types +"&sensor=true"+"&" + location+"&"+"radius="+radius+"&"+language+"&"+components+"&"+"key=YOUR_API_KEY";
            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"+output+"?"+parameters;
            try{
                data = downloadUrl(url);
            }catch(Exception e){
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Even an empty result is passed on; PlacesTask then fails to parse it and yields an
            // empty list.
            placesTask = new PlacesTask();
            placesTask.execute(result);
        }
    }
    /**
     * Parses the autocomplete JSON with PredictionsParser in the background and turns the
     * description entry of each prediction map into one suggestion.
     */
    private class PlacesTask extends AsyncTask<String, Integer, List<HashMap<String,String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = new ArrayList<>();

            PredictionsParser placeJsonParser = new PredictionsParser();

            try{
                // An empty or malformed string throws here, and the task returns the empty list
                // created above, which gives the field an empty adapter.
                jObject = new JSONObject(jsonData[0]);

                places = placeJsonParser.parsePredictions(jObject);

            }catch(Exception e){
                Log.d("Exception",e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Replies that arrive after the fragment has left its activity are dropped, since the
            // adapter below needs getActivity.
            if (!isAdded()) return;

            List<String> descriptions = new ArrayList<>();
            for (HashMap<String, String> place : result) {
                descriptions.add(place.get("description"));
            }

            // Creating an ArrayAdapter of the descriptions for the AutoCompleteTextView
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, descriptions);

            // Setting the adapter
            if(addressInput.isFocused()) {
                // Only a field the user is still focused on gets the new suggestions; a reply that
                // arrives after focus has moved away is ignored.
                addressInput.setAdapter(adapter);
            }
        }
    }

    /**
     * Dismisses the search spinner, since no fix will arrive while the client is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        progressDialog.cancel();
    }

    /**
     * Uses the first fix only. It stores the fix in the shared fields, redraws the map and starts
     * the stop search through showLocation, then disconnects the client.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        showLocation(new LatLng(latitude, longitude));
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Asks for high-accuracy fixes every 2000 ms, but only when fine location permission is
     * already granted. Without it nothing is requested, and the 15 s timer from onCreate reports
     * the failure; exceptions are swallowed with the same outcome.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(2000L);
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }catch(Exception e){

        }
    }

    /**
     * Stops the spinner and tells the user that no position could be obtained.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        progressDialog.cancel();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("ATENCIÓN");
        dialog.setMessage("No se ha podido obtener ninguna posición válida.\nComprueba que tienes el GPS activado y con cobertura.");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
        drawable.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        dialog.setIcon(drawable);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Clears every marker and circle left by earlier searches, draws a 500 m circle and a tinted
     * person pin at the point, zooms the camera to level 15 and starts StopSearchTask. The task
     * sends the latitude and longitude fields rather than latLng, so each caller sets those fields
     * to the same point beforehand; the task's result cancels whatever dialog the progressDialog
     * field holds.
     */
    public void showLocation(LatLng latLng){
        map.clear();
        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .radius(500.0)  //meters
                .fillColor(285212927)
                .strokeColor(-7428677)
                .strokeWidth(2.0F);

        circle = map.addCircle(circleOptions);

        // The same SRC_ATOP tint as in addMarker, in another colour, marks the searched point
        // itself; unlike stop markers, this one has no title.
        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_person_pin_white_24dp);
        Bitmap bmpMutable = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(bmpMutable);
        Paint paint = new Paint();

        ColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.marcador),
                PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        map.addMarker(new MarkerOptions().
                position(new LatLng(latLng.latitude, latLng.longitude))).setIcon(BitmapDescriptorFactory.fromBitmap(bmpMutable));

        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng).zoom(15.0F)                   // Sets the center of the map to location user
                .build());
        map.animateCamera(update);

        StopSearchTask backgroundTask = new StopSearchTask();
        backgroundTask.execute();
    }

    /**
     * Throws ClassCastException when the host activity does not implement
     * OnScheduleSelectedListener, so schedule results always have a receiver while the fragment is
     * attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            listener = (OnScheduleSelectedListener)activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Builds the location client, reads the date argument and starts the timeout before any view
     * exists, so the 15 s window counts from creation rather than from connect.
     */
    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        // permitAll lifts the main-thread network check on API levels above GINGERBREAD; the OK
        // button handler relies on this when it calls geocodeAddress directly.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        latitude = 0.0;
        longitude = 0.0;
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if(getArguments()!=null){
            arguments = getArguments();
            date = arguments.getString("FECHA");
        }
        // Ticks are ignored. After 15 s, if latitude still holds the 0.0 sentinel, the spinner is
        // dismissed, an alert suggests a long press on the map instead, and the client is
        // disconnected; a position set earlier by long press, address or GPS makes onFinish do
        // nothing.
        timeOut = new CountDownTimer(15000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if(latitude == 0.0){
                    progressDialog.cancel();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("ATENCIÓN");
                    dialog.setMessage("No se ha podido obtener ninguna posición válida.\nComprueba que tienes el GPS activado y con cobertura.\n\nRecuerda que puedes ubicarte en el mapa manteniéndolo pulsado durante dos segundos.");
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                    drawable.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                    dialog.setIcon(drawable);
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                    apiClient.disconnect();
                }

            }
        }.start();


    }
    /**
     * Inflates the form, finds the map and wires four inputs: a long press, an info-window tap,
     * text changes and the OK button. Each of them ends in a search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View layout = inflater.inflate(R.layout.fragment_form_mapa_horarios_parada, container, false);
        if(layout != null){
            okButton = (ImageButton)layout.findViewById(R.id.btn_ok_manual);
            addressInput = (AutoCompleteTextView)layout.findViewById(R.id.txt_ubicacion_manual);
            // The dropdown opens only after two characters, although onTextChanged below starts a
            // request for every change.
            addressInput.setThreshold(2);

            // Above KITKAT_WATCH the map fragment is found through the child fragment manager, and
            // otherwise through the activity's; onDestroyView uses the same split to remove it.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                map = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
            } else {
                map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
            }
        }
        // A long press sets the search point directly. It shows the spinner that StopSearchTask
        // will cancel and stores the point in the shared fields before calling showLocation.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Buscando paradas cercanas...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                latitude = point.latitude;
                longitude = point.longitude;

                showLocation(point);
            }
        });
        // Recovers the id and name from an "id: name" title. For "12: Plaza", stopId becomes 12
        // and stopName becomes " Plaza" with the leading space kept; both are set before the user
        // answers, so Yes always searches the last tapped stop.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(marker.getTitle());
                dialog.setMessage("¿Mostrar los horarios disponibles para ésta parada?");
                String[] datos = marker.getTitle().toString().split(":");
                stopId = Integer.parseInt(datos[0]);
                stopName = datos[1];
                // Yes shows a spinner and starts ScheduleSearchTask, which reads stopId, stopName
                // and date from the fragment fields.
                dialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage("Buscando horarios...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            ScheduleSearchTask backgroundTask = new ScheduleSearchTask();
                            backgroundTask.execute();
                        }catch(Exception e){

                        }
                    }
                });
                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });
        // Every keystroke starts its own AutocompleteTask without cancelling the earlier ones, and
        // whichever PlacesTask finishes last sets the adapter.
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                autocompleteTask = new AutocompleteTask();
                autocompleteTask.execute(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Geocodes the typed address on the main thread and does nothing for an empty field. On
        // success parseGeocodeResponse has already filled latitude and longitude, which is why the
        // point is built from those fields.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!addressInput.getText().toString().matches("")) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Buscando paradas cercanas...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    JSONObject json = geocodeAddress(addressInput.getText().toString());

                    // A failed lookup cancels the spinner shown just above and leaves the map as
                    // it was.
                    if (!parseGeocodeResponse(json)) {
                        progressDialog.cancel();
                        Toast.makeText(getActivity(), "No se ha podido localizar la dirección indicada.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LatLng point = new LatLng(latitude, longitude);
                    showLocation(point);
                }
            }
        });

    return layout;
    }

    /**
     * Removes the map fragment, found the same way as in onCreateView. commitAllowingStateLoss
     * lets the removal go through even after the activity has saved its state, where a plain
     * commit would throw.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        Fragment fragment = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? (getChildFragmentManager().findFragmentById(R.id.map)) :
                (getFragmentManager().findFragmentById(R.id.map));
        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
        // No more locations without the view; onViewCreated connects again while none has arrived
        apiClient.disconnect();
    }

    /**
     * Stops the 15 s timer so onFinish cannot run for a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timeOut.cancel();
    }

    /**
     * Clearing the listener here pairs with the isAdded checks in the tasks, which return before
     * they reach it.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * When a position is already known from an earlier view, it is redrawn and searched again at
     * once. Otherwise the spinner is shown, the camera pans to a fixed overview point at zoom 8,
     * and the client connects only when Play services reports SUCCESS; the spinner then ends
     * through StopSearchTask, onConnectionFailed, onConnectionSuspended or the timeout.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        if(latitude != 0){
            LatLng coord = new LatLng(latitude, longitude);
            showLocation(coord);
        }else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Buscando paradas cercanas...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            map.getUiSettings().setZoomControlsEnabled(false);

            int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            LatLng asturias = new LatLng(43.354150, -5.867974);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(asturias, 8.0F));
            if (response != ConnectionResult.SUCCESS) {
                progressDialog.cancel();
                Toast toastSinGPS = Toast.makeText(getActivity(), "No se ha podido conectar con el proveedor GPS", Toast.LENGTH_LONG);
                toastSinGPS.show();
            } else {
                apiClient.connect();
            }
        }
    }

    /**
     * Sends the shared coordinates and a token from AppUtils to the ConsultaParada operation and
     * keeps the raw reply for drawStops. "E" means a service error, "SIN_PARADAS" means no stops
     * nearby, a null response is treated as no stops, and anything else is a stop list; every
     * failure leaves ok false and fills message for the alert.
     */
    private class StopSearchTask extends AsyncTask<String, Integer, Boolean> {

        private String responses = "", message = "";
        private boolean locationPending = false;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ok = false;
            String NAMESPACE = "http://transit-service.example/";
            String METHOD_NAME = "ConsultaParada";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            AppUtils util = new AppUtils();

            request.addProperty("identificador", util.generateToken());

            //Approximate Location
            request.addProperty("latitud", latitude.toString());
            request.addProperty("longitud", longitude.toString());

            //Create envelope
            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialize the request in the form ASP.NET web services expect,
            // which this .asmx endpoint needs in order to read the parameters.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String url = "http://www.transit-service.example:30070/WSapp/Service.asmx";
            HttpTransportSE transportSE = new HttpTransportSE(url);

            //Invoke web service
            try {
                // The first argument is the SOAPAction header and matches the operation name in
                // the request object.
                transportSE.call("http://transit-service.example/ConsultaParada", envelope);
                //Get the response
                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();

                if (result != null) {
                    String response = result.toString();
                    if(response.equals("E")){
                        message="Disculpa las molestias, no ha sido posible obtener las paradas. Inténtalo de nuevo más tarde.";
                        ok = false;
                    }else{
                        responses = result.toString();
                        if(responses.equals("SIN_PARADAS")){
                            message="No se ha encontrado ninguna parada en tu ubicación.";
                            ok = false;
                        }else ok = true;
                    }
                } else {
                    //Handle unsuccessful request
                    if(locationPending){
                        message = "No se ha podido establecer tu ubicación. Comprueba la cobertura GPS e inténtalo de nuevo.";
                        ok = false;
                    }else{
                        responses = "SIN_PARADAS";
                        message = "No se ha encontrado ninguna parada en tu ubicación.";
                        ok = false;
                    }

                }
            }catch(IOException ioe){
                // Exceptions leave ok false; each kind only selects the message shown to the user.
                message="No se ha podido conectar con el servidor. Vuelve a intentarlo";
            } catch (XmlPullParserException e) {
                message="XML";
            }catch (Exception e){
                message = "Ha ocurrido un error al intentar obtener las paradas";
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            // A result that arrives after the fragment has left its activity is discarded, since
            // the dialog and resources below need getActivity.
            if (!isAdded()) return;

            if(response == true){
                // The stop markers are added on top of the circle and pin that showLocation drew,
                // because drawStops never clears the map.
                drawStops(responses);
                progressDialog.cancel();
            }else{

                progressDialog.cancel();
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("ATENCIÓN");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                drawable.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                dialog.setIcon(drawable);
                dialog.setMessage(message);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

            }
        }
    }
    /**
     * Sends the selected stop's id and name plus date to ConsultaHorarios and maps each returned
     * row into a HorarioVO. An empty or null response becomes a no-schedules message that says hoy
     * when date equals AppUtils.currentDate() and "el " followed by the date otherwise.
     */
    private class ScheduleSearchTask extends AsyncTask<String, Integer, Boolean> {
        HorarioVO[] horariosVO;
        private String message;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ok = false;
            String NAMESPACE = "http://transit-service.example/";
            String METHOD_NAME = "ConsultaHorarios";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            AppUtils utilidades = new AppUtils();

            //Autenticacion
            request.addProperty("identificador", utilidades.generateToken());

            //id_request
            request.addProperty("id", stopId);

            request.addProperty("parada", stopName);

            //fecha
            request.addProperty("fechaE", date);

            //Create envelope
            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String url = "http://www.transit-service.example:30070/WSapp/Service.asmx";
            HttpTransportSE transportSE = new HttpTransportSE(url);

            //Invoke web service
            try {
                transportSE.call("http://transit-service.example/ConsultaHorarios", envelope);
                //Get the response
                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject resultsRequest;
                String fechaReq  = "el "+date;
                if(date.equals(AppUtils.currentDate())) fechaReq = "hoy";
                if (result != null) {
                    if(result.getPropertyCount()==0){
                        message = "No hay horarios disponibles para "+fechaReq+" en ésta parada.";
                        ok = false;
                    }else {
                        // Rows are read by position, not by name: 0 idExpedicion, 1 trafico, 2
                        // empresa, 3 numero, 4 destino, 5 hora, 6 linea, 7 tipoDia, 8 itinerario,
                        // 9 nombreParada, 10 codigoParada. Indexes 0, 1 and 10 must be integer
                        // text, or the whole task falls into the generic error message.
                        horariosVO = new HorarioVO[result.getPropertyCount()];

                        for (int i = 0; i < horariosVO.length; i++) {
                            resultsRequest = (SoapObject) result.getProperty(i);
                            HorarioVO horario = new HorarioVO();
                            horario.setItinerario(resultsRequest.getProperty(8).toString());
                            horario.setTipoDia(resultsRequest.getProperty(7).toString());
                            horario.setIdExpedicion(Integer.parseInt(resultsRequest.getProperty(0).toString()));
                            horario.setHora(resultsRequest.getProperty(5).toString());
                            horario.setNumero(resultsRequest.getProperty(3).toString());
                            horario.setDestino(resultsRequest.getProperty(4).toString());
                            horario.setTrafico(Integer.parseInt(resultsRequest.getProperty(1).toString()));
                            horario.setLinea(resultsRequest.getProperty(6).toString());
                            horario.setEmpresa(resultsRequest.getProperty(2).toString());
                            horario.setNombreParada(resultsRequest.getProperty(9).toString());
                            horario.setCodigoParada(Integer.parseInt(resultsRequest.getProperty(10).toString()));
                            horariosVO[i] = horario;
                        }
                        ok = true;
                    }
                } else {
                    //Handle unsuccessful request
                    message = "No hay horarios disponibles para "+fechaReq+" en ésta parada.";
                    ok = false;
                }
            }catch(IOException ioe){
                message="No se ha podido conectar con el servidor. Vuelve a intentarlo";
            } catch (XmlPullParserException e) {
                message="XML";
            }catch (Exception e){
                message = "Ha ocurrido un error al intentar obtener los horarios.";
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            if (!isAdded()) return;

            if(response == true){
                // On success the schedules, the stop id as text and the date go back to the
                // activity through the listener, after the spinner is cancelled.
                Bundle args = new Bundle();
                args.putParcelableArray("HORARIOS", horariosVO);
                args.putString("ID_PARADA", stopId.toString());
                args.putString("FECHA", date);
                progressDialog.cancel();
                listener.onHorariosLoaded(args);
            }else{

                // On failure the spinner is cancelled, and an alert shows the message chosen in
                // doInBackground.
                progressDialog.cancel();
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(message);
                dialog.setTitle("ATENCIÓN");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                drawable.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                dialog.setIcon(drawable);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        }
    }
}
