/*
 * Shows a form where the user gives an origin and a destination and turns them into zone data for
 * a route. The origin can be typed, picked from place suggestions, or filled with the device's GPS
 * fix. Each keystroke in either field starts a PlacesAutocompleteTask, which downloads place
 * predictions and hands the JSON to PlacesParseTask to fill the focused field's dropdown. The GPS
 * menu item connects the GoogleApiClient, whose callbacks write the first fix into the origin
 * field and then disconnect. The map button runs RouteTask, which geocodes both points, finds
 * their municipalities, asks a SOAP service for zone data and passes it as a Bundle to the host's
 * FragmentListener, or opens directions in Google Maps when no zone comes back.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LlegaDestinoFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Set in onAttach and cleared in onDetach; RouteTask.onPostExecute calls it only after
     * checking isAdded().
     */
    private FragmentListener listener;
    AutoCompleteTextView origin;
    AutoCompleteTextView destination;
    /**
     * Written by RouteTask on its background thread from parseLocality, so it may hold "Sin
     * resultados" or a "[L]"-prefixed name.
     */
    String municipioOrigen = "";
    /**
     * Holds a "lat,lng" string (or the origin text as typed when it already looks like
     * coordinates); sent in the result Bundle and in the Maps fallback URL.
     */
    private String origenAddress = "";
    String municipioDestino = "";
    /**
     * Always the "lat,lng" of the destination geocode's first result, or "Error" when that result
     * has no location.
     */
    private String destinoAddress = "";
    /**
     * A new dialog is made on every valid map click and is cancelled in every branch of
     * RouteTask.onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Only the latest tasks are referenced; earlier ones keep running and are never cancelled.
     */
    PlacesParseTask placesTask;
    PlacesAutocompleteTask autocompleteTask;
    /**
     * Built in onCreate but not connected there; connected by the GPS menu item and disconnected
     * after the first fix, on the map click and in onStop.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;



    /**
     * Returns the municipality name from a geocode response in two passes over the first result's
     * address components. The first pass returns the first component whose first type is admin
     * level 4 or 3. Only if neither exists, the second pass returns a "locality" name prefixed
     * with "[L]". For example, components typed [route], [locality, political],
     * [administrative_area_level_2] give "[L]" plus the locality's long_name.
     */
    public static String parseLocality(JSONObject jsonObj) {
        String locality = "Sin resultados";
        try {
            // Throws JSONException when the response has no "results" key, which jumps to the
            // catch and returns "Sin resultados".
            jsonObj.getJSONArray("results");
            // getJSONObject(0) throws on an empty results array (as with an empty JSONObject from
            // requestGeocode), so the default value comes back.
            JSONArray jsonComponents = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i <= jsonComponents.length() - 1; i++) {
                JSONObject jsonLocality = jsonComponents.getJSONObject(i);
                JSONArray type = jsonLocality.getJSONArray("types");
                // Only the first entry of each component's "types" array is compared; a component
                // listing the level further down the array is skipped.
                if (type.getString(0).equals("administrative_area_level_4")) {
                    locality = jsonComponents.getJSONObject(i).getString("long_name");
                    // Keeps only the text before the first comma of long_name.
                    return locality.split(",")[0];
                } else if (type.getString(0).equals("administrative_area_level_3")) {
                    locality = jsonComponents.getJSONObject(i).getString("long_name");
                    return locality.split(",")[0];
                }
            }
            // Reached only when no admin level 3 or 4 component exists.
            for (int i = 0; i <= jsonComponents.length() - 1; i++) {
                JSONObject jsonLocality = jsonComponents.getJSONObject(i);
                JSONArray type = jsonLocality.getJSONArray("types");
                if (type.getString(0).equals("locality")) {
                    locality = jsonComponents.getJSONObject(i).getString("long_name");
                    return "[L]" + locality.split(",")[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "Sin resultados" when nothing matched or any lookup threw.
        return locality;
    }

    /**
     * Sends the address or coordinates to the geocoding service and returns the parsed JSON. It
     * returns null only on a transport failure and an empty JSONObject when the body is not valid
     * JSON. RouteTask treats null as a connection error. An empty object instead flows on and
     * makes parseLocality and extractLatLng return their default strings.
     */
    public static JSONObject requestGeocode(String direccion) {
        HttpClient httpclient; // Cliente HTTP
        HttpPost postMethod;  // Metodo de envio de paramtros POST
        HttpParams params; // Parametros HTTP
        HttpEntity httpResponse; // Respuesta del cliente HTTP
        JSONObject jo = null; // para guardar/crear el 'Object' JSON

        try {
            // Quitamos los saltos de línea y codificamos la dirección para la URL
            String temp = direccion.replaceAll("\n", "");
            // Uri.encode leaves digits and '.' untouched and turns the comma into %2C, so the dot
            // test below still sees the typed characters.
            temp = Uri.encode(temp);
            // Comprobamos si la direccion es de coordenadas o de direccion en texto
            if (temp.startsWith(".", 2)) {
                // Taken when the character at index 2 is '.', e.g. "43.33,-5.84" or "-5.84,…",
                // which is the shape written by onLocationChanged; this asks for a reverse geocode
                // by latlng. Text addresses without a dot there go to the address branch, biased
                // to region es.
                postMethod = new HttpPost("https://maps.google.com/maps/api/geocode/json?latlng=" + temp + "&language=es&sensor=true&key=YOUR_API_KEY");
            } else {
                postMethod = new HttpPost("https://maps.google.com/maps/api/geocode/json?address=" + temp + "&language=es&sensor=false&region=es&key=YOUR_API_KEY");
            }
            // Creamos los parametros HTTP
            params = new BasicHttpParams();
            // Le añadimos las opciones requeridas por el servicio
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            // Stops the client from sending an "Expect: 100-continue" header, so the request goes
            // out without waiting for an interim reply.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            // Creamos el cliente HTTP para conectar al servicio
            httpclient = new DefaultHttpClient(params);
            // Ejecutamos la llamada
            HttpResponse responsePOST = httpclient.execute(postMethod);
            // Leemos la respuesta
            httpResponse = responsePOST.getEntity();
            // Set before parsing so that a non-JSON body leaves an empty object rather than null.
            jo = new JSONObject();
            // Devolvemos un objeto JSON
            try {
                jo = new JSONObject(EntityUtils.toString(httpResponse, "UTF-8"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            // Both network failure types collapse to null; the caller cannot tell them apart.
            jo = null;
        } catch (IOException e) {
            jo = null;
        }
        return jo;
    }

    /**
     * Shows a short centred "searching" toast, then starts the client connection. The fix arrives
     * later through onConnected and onLocationChanged, not in this call.
     */
    private void showGpsSearching() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout_info, (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText("Buscando posición GPS...");
        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // connect() returns at once; failure is reported through onConnectionFailed.
        apiClient.connect();

    }

    /**
     * Builds "lat,lng" (latitude first) from the first result's geometry.location, the same shape
     * as the GPS text. Returns "Error" when results are empty or any key is missing.
     */
    public static String extractLatLng(JSONObject jsonObj) {
        String latlng = "Error";
        try {
            // Extraemos el array de resultados
            JSONArray results = (JSONArray) jsonObj.get("results");
            // Obtenemos el primer resultado
            JSONObject firstResult = results.getJSONObject(0);
            // Extraemos las coordenadas
            JSONObject geometry = firstResult.getJSONObject("geometry");
            JSONObject location = geometry.getJSONObject("location");
            // getString renders the numeric JSON values as text, so no number formatting is
            // applied here.
            String sLong = location.getString("lng");
            String sLat = location.getString("lat");

            // Las concatenamos
            latlng = sLat + "," + sLong;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return latlng;
    }


    /**
     * Second stage of autocomplete: parses the downloaded predictions JSON off the main thread,
     * then fills a suggestion adapter on the main thread.
     */
    private class PlacesParseTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        /**
         * Only used inside doInBackground.
         */
        JSONObject json;
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = new ArrayList<>();
            PredictionsParser placeParser = new PredictionsParser();

            try {

                // jsonData[0] is the raw body from PlacesAutocompleteTask; an empty string from a
                // failed download throws here and leaves the list empty.
                json = new JSONObject(jsonData[0]);
                // Ejecuta el metodo que extraera los datos del JSON
                places = placeParser.parsePredictions(json);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // The task can finish after the fragment is detached, when getActivity() would be null
            // and the views stale.
            if (!isAdded()) return;
            List<String> descriptions = new ArrayList<>();
            for (HashMap<String, String> place : result) {
                // Only the "description" entry of each parsed map is shown; a map without it adds
                // a null row.
                descriptions.add(place.get("description"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, descriptions);
            // The target field is chosen by focus when the task finishes, not when the text
            // changed, so results follow whichever field the user is in at that moment.
            if (origin.isFocused()) {
                origin.setAdapter(adapter);
            } else {
                destination.setAdapter(adapter);
            }
        }

    }

    /**
     * First stage of autocomplete: builds a Places autocomplete query for the typed text,
     * downloads it and chains the body into a PlacesParseTask.
     */
    private class PlacesAutocompleteTask extends AsyncTask<String, Integer, String> {

        // Descarga el contenido de la URL como cadena
        private String downloadUrl(String strUrl) throws IOException {
            // Returns the body with its line breaks dropped, or "" when opening or reading fails,
            // since those errors are caught and logged here. Only the close in finally can still
            // throw IOException.
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                iStream = urlConnection.getInputStream();
                // The reader uses the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
            } catch (Exception e) {
                Log.d("ERROR in downloadURL", e.toString());
            } finally {
                if (iStream != null) iStream.close();
                if (urlConnection != null) urlConnection.disconnect();
            }
            return data;
        }

        @Override
        protected String doInBackground(String... place) {
            // for storing data from web service
            String data;

            String input = "";

            try {
                // Form-encodes the text, e.g. "Av de" becomes "input=Av+de".
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // search filters
            String types = "types=geocode";

            // sensor enabled
            String sensor = "sensor=true";

            // Coordenadas para el centro del Principado de Asturias
            String location = "location=43.331024,-5.840719";

            // Distancia de búsqueda en metros alrededor del punto central
            String radius = "radius=115000";

            // Idioma
            String language = "language=es";
            // País
            String components = "components=country:ES";

            // The query limits results to geocode types in Spain and biases them to a 115000 m
            // radius around the given centre point, in Spanish.
            String key = "key=YOUR_API_KEY";

            // Concatenamos los parámetros
            String parameters = input + "&" + types + "&" + sensor + "&" + location + "&" + radius + "&" + language + "&" + components + "&" + key;
            // Concatenamos el servicio con los parámetros
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" + parameters;

            // downloadUrl already catches its own errors, so this catch only sees failures while
            // closing; either way an empty string is passed on.
            try {
                // Descarga el contenido de la URL como cadena
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
                data = "";
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A fresh PlacesParseTask is needed each time because an AsyncTask instance can only
            // be executed once.
            placesTask = new PlacesParseTask();
            placesTask.execute(result);
        }
    }

    /**
     * Detects the Maps app by asking the PackageManager for its application info;
     * NameNotFoundException means not installed.
     */
    private boolean isGoogleMapsInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns false and shows a long centred toast when a field is empty. The origin is checked
     * first, so only one message appears even when both are empty. matches("") is true only for an
     * empty string, so whitespace-only input passes.
     */
    private boolean validateInputs() {
        String toast = "";
        boolean ok = true;

        String txt_origen = origin.getText().toString();
        String txt_destino = destination.getText().toString();
        if (txt_origen.matches("")) {
            toast = "El origen está vacío.";
        } else if (txt_destino.matches("")) {
            toast = "El destino está vacío.";
        }

        if (!toast.equals("")) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_info, (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(toast);
            Toast t = new Toast(getActivity());
            t.setGravity(Gravity.CENTER, 0, 0);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(layout);
            t.show();
            ok = false;
        }
        return ok;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Writes the fix into the origin as "lat,lng", which also fires the origin TextWatcher and
     * starts an autocomplete for that string. Disconnecting right after stops further updates, so
     * only the first fix is used.
     */
    @Override
    public void onLocationChanged(Location location) {
        origin.setText(location.getLatitude() + "," + location.getLongitude());
        // Cliente activado y conectado
        if (apiClient.isConnected()) {
            // Método que detiene las actualizaciones de posición
            apiClient.disconnect();
        }
    }

    /**
     * Runs after apiClient.connect() succeeds. It asks for high-accuracy updates every 2000 ms and
     * subscribes this fragment as the listener. If neither the fine nor the coarse location
     * permission is granted, it does nothing further and no fix ever arrives.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Construida la petición a la API
        locationRequest = LocationRequest.create();
        // Configurada la precisión al máximo posible, a nivel de satélite
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Establecido el tiempo para la petición de la ubicación
        // (2000 milisegundos)
        locationRequest.setInterval(2000L);

        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        int permissionCheck2 = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED ||
                permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            // Método para inicializar las actualizaciones a la posición del dispositivo
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Shows the same warning dialog for every failure cause; connectionResult is not inspected.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ATENCIÓN");
        builder.setMessage("No se ha podido obtener ninguna posición válida.\nComprueba que tienes el GPS activado y con cobertura.");
        Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
        // mutate() gives this icon its own state, so the tint does not change other users of the
        // same drawable.
        icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(icon);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Host activities must implement this to receive the route Bundle built by RouteTask.
     */
    public interface FragmentListener {
        public void onRouteCalculated(Bundle results);

    }

    /**
     * Casts the host to FragmentListener and rethrows ClassCastException with a message when the
     * host does not implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * Only btn_mapa is handled. After validation a non-cancellable progress dialog covers the
     * screen until RouteTask or the missing-Maps branch cancels it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mapa:
                if (validateInputs()) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Calculando la ruta...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Stops location updates so a late GPS fix cannot overwrite the origin while
                    // the route is being worked out.
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                    // Si el teléfono tiene instalado Google Maps
                    if (isGoogleMapsInstalled()) {
                        // Ejecuta, fuera del hilo principal, los geocodes y la llamada al servicio de cálculo de la ruta
                        new RouteTask().execute(origin.getText().toString(), destination.getText().toString());
                    } else {

                        // Without Maps the route is not started; the dialog offers the store page
                        // instead.
                        progressDialog.cancel();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ATENCIÓN");
                        builder.setMessage("No tienes instalado Google Maps.");
                        Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                        icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                        builder.setIcon(icon);
                        builder.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // A market: URI opens the store listing for the Maps package.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }

    /**
     * Builds the location client here so it exists before the menu item or onStop can use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Se establece una política de hilo que permite todas las operaciones
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lets network calls on the main thread pass without StrictMode penalties;
            // the policy applies to the whole thread, not just this fragment.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.llega_destino, menu);
    }

    /**
     * Inflates the form, wires the map button and key handling, and attaches a TextWatcher to each
     * field that starts autocomplete on every change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_form_llega_destino, container, false);

        if (view != null) {
            origin = (AutoCompleteTextView) view.findViewById(R.id.txt_origen);
            destination = (AutoCompleteTextView) view.findViewById(R.id.txt_destino);

            // The dropdown appears only once at least 2 characters are typed.
            origin.setThreshold(2);
            destination.setThreshold(2);

            Button button = (Button) view.findViewById(R.id.btn_mapa);
            button.setOnClickListener(this);
        }

        // The root view must be focusable and focused to receive the back key in its
        // OnKeyListener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Needs the host to be InicioActivity; any other host throws ClassCastException at
                // this cast.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    InicioActivity act = (InicioActivity) getActivity();
                    act.getSupportActionBar().setTitle(getString(R.string.title_section1));
                    act.restaurarInicio();

                    getActivity().onBackPressed();
                    return true;
                } else {
                    // Returning false lets all other keys reach their normal handlers.
                    return false;
                }
            }
        });

        // Se ejecuta 1 funcion cada vez que cambia el valor de la cadena
        origin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Lanza la tarea de autocompletado
                autocompleteTask = new PlacesAutocompleteTask();
                // Runs on every change, including the programmatic setText from onLocationChanged;
                // earlier tasks are not cancelled.
                autocompleteTask.execute(text.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        // Se ejecuta 1 funcion cada vez que cambia el valor de la cadena
        destination.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Lanza la tarea de autocompletado
                autocompleteTask = new PlacesAutocompleteTask();
                autocompleteTask.execute(text.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        return view;
    }

    /**
     * Dropping the listener here is why RouteTask checks isAdded() before calling it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_gps:
                showGpsSearching();
                break;
        }
        // Returns true for every item, so selections here are always reported as handled.
        return true;
    }

    /**
     * Disconnecting here stops location updates while the fragment is not visible; the GPS item
     * reconnects it.
     */
    @Override
    public void onStop() {
        // Finalizamos la conexion cliente a la API
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Does the whole route calculation off the main thread: two geocodes, municipality lookup,
     * then a SOAP zone query. It returns false with errorMessage set on failure. The fields it
     * writes are read back in onPostExecute.
     */
    private class RouteTask extends AsyncTask<String, Bundle, Boolean> {
        /**
         * Filled only when the SOAP response is non-null; read in onPostExecute only on success.
         */
        private MunicipioVO zoneData = new MunicipioVO();
        /**
         * Either text shown to the user or a sentinel: "NO_MUNICIPIO" triggers the Maps fallback,
         * and "XML" is shown as it stands.
         */
        private String errorMessage;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ok = true;

            // Para obtener el municipio de los puntos de origen y destino
            // se analizan pidiendo el geocode a Google

            // Primer geocode
            JSONObject geocodeOrigen = requestGeocode(params[0]);

            // Segundo geocode
            JSONObject geocodeDestino = requestGeocode(params[1]);
            // Both requests always run before this check, even if the first already failed.
            if (geocodeOrigen == null || geocodeDestino == null) {
                errorMessage = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
                return false;
            }

            // Se piden los municipios de origen y destino usando el JSON anterior
            municipioOrigen = parseLocality(geocodeOrigen);

            // Same dot-at-index-2 rule as requestGeocode: coordinate text such as "43.36,-5.85" is
            // kept as typed. A text address is replaced by its first geocode result, e.g.
            // "43.36…,-5.84…".
            if (!params[0].startsWith(".", 2)) {
                origenAddress = extractLatLng(geocodeOrigen);
            } else {
                origenAddress = params[0];
            }

            municipioDestino = parseLocality(geocodeDestino);
            // The destination is always converted, even when typed as coordinates, so it becomes
            // the reverse geocode's first result location.
            destinoAddress = extractLatLng(geocodeDestino);

            // La clase SoapObject permite capturar la respuesta de la llamada al WS
            SoapObject call = null;
            // Indica la request con el namespace del WS y el método a llamar
            call = new SoapObject("http://transit.example/",
                    "CalculadoraZonas");
            // Parámetros de la llamada al WS, incluido el token identificador
            call.addProperty("identificador", (new AppUtils()).generateToken());
            // Municipality strings are sent as parsed, including "Sin resultados" or a "[L]"
            // prefix.
            call.addProperty("municipioOrigen", municipioOrigen);
            call.addProperty("municipioDestino", municipioDestino);
            // The CalculadoraZonas envelope
            SoapSerializationEnvelope envelope = null;
            // Creación del envelope de la llamada SOAP con la versión
            // indicada
            envelope = new SoapSerializationEnvelope(
                    SoapSerializationEnvelope.VER11);

            // dotNet = true makes ksoap2 encode the request in the form expected by .NET ASMX
            // services.
            envelope.dotNet = true;
            // La llamada y las propiedades se configuran dentro del objeto de envelope
            envelope.setOutputSoapObject(call);
            // Definicion del objeto de transmision HTTP
            HttpTransportSE androidHttpTransport = new HttpTransportSE(
                    "http://www.transit.example:30070/WSapp/Service.asmx");

            try {
                // Llamada al servicio
                androidHttpTransport
                        .call("http://transit.example/CalculadoraZonas",
                                envelope);
                // La estructura completa de la llamada con las propiedades y
                // respuesta se genera dentro del envelope.
                SoapObject result = (SoapObject) envelope.getResponse();
                // Se define la respuesta del WS si existiera alguna
                if (result != null) {
                    // Property 0 is not read; properties 1 to 6 are read by position. A number
                    // that fails to parse lands in the generic catch below.
                    zoneData.setNombre(result.getProperty(1).toString());
                    zoneData.setDescripcion(result.getProperty(2).toString());
                    zoneData.setZonaId(Integer.parseInt(result.getProperty(3)
                            .toString()));
                    zoneData.setLatitud(Double.parseDouble(result.getProperty(4)
                            .toString()));
                    zoneData.setLongitud(Double.parseDouble(result
                            .getProperty(5).toString()));
                    zoneData.setAltitud(Double.parseDouble(result
                            .getProperty(6).toString()));
                } else {
                    // A null response means the service returned no zone; onPostExecute opens Maps
                    // directions instead of showing an error.
                    errorMessage = "NO_MUNICIPIO";
                    ok = false;
                }
            } catch (IOException e) {
                errorMessage = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
                ok = false;
            } catch (XmlPullParserException e) {
                // The literal "XML" is the message the user sees in the dialog.
                errorMessage = "XML";
                ok = false;
            } catch (Exception e) {
                errorMessage = "Ha ocurrido un error al intentar obtener las zonas necesarias para tu ruta";
                ok = false;
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips all UI work if the fragment was detached while the task ran.
            if (!isAdded()) return;
            if (result) {
                // Origin and destination coordinates plus each zoneData value, all as strings
                // under the keys the listener reads.
                Bundle bundle = new Bundle();
                bundle.putString("ORIGEN", origenAddress);
                bundle.putString("DESTINO", destinoAddress);
                bundle.putString("MUNICIPIO_ORIGEN", zoneData.getNombre());
                bundle.putString("MUNICIPIO_DESTINO",
                        zoneData.getDescripcion());
                bundle.putString("ZONAS", zoneData.getZonaId()
                        .toString());
                bundle.putString("BONO_10", zoneData.getLatitud()
                        .toString());
                bundle.putString("ABONO_CTA", zoneData.getLongitud()
                        .toString());
                bundle.putString("ABONO_JOVEN", zoneData.getAltitud()
                        .toString());
                // Cancela el diálogo de progreso
                progressDialog.cancel();
                /* Llama al método implementado para añadir el panel con el contenido del mensaje recibido
                * Envía el objeto de datos devuelto por el WS al fragmento
                * */

                listener.onRouteCalculated(bundle);
            } else {
                progressDialog.cancel();
                if (errorMessage.equals("NO_MUNICIPIO")) {
                    // Se abre la ruta en Google Maps con la fecha y la hora actuales

                    Calendar c = Calendar.getInstance();
                    // Directions are requested for five minutes from now; Calendar.MONTH is
                    // zero-based, hence the +1 below.
                    c.add(Calendar.MINUTE, 5);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    int month = c.get(Calendar.MONTH) + 1;
                    int year = c.get(Calendar.YEAR);
                    String date = Integer.toString(day) + "/" + Integer.toString(month) + "/" + Integer.toString(year);

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);
                    // No zero padding is added, e.g. 14:58 plus five minutes gives "15:3".
                    String time = Integer.toString(hour) + ":" + Integer.toString(minutes);

                    Intent mapLoader = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://" +
                                    "maps.google.com/maps?saddr=" + origenAddress +
                                    "&daddr=" + destinoAddress + "&date=" + date + "&time=" + time + "&dirflg=r"
                            ));
                    // Se indica la actividad de Google Maps en el dispositivo
                    try {
                        // setClassName targets one specific Maps activity; if it is missing or
                        // disabled, ActivityNotFoundException is caught and a warning is shown.
                        mapLoader.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        // Arranca la aplicación
                        startActivity(mapLoader);
                    } catch (android.content.ActivityNotFoundException ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ATENCIÓN");
                        builder.setMessage("No tienes instalada o habilitada la aplicación de Google Maps.\nNo es posible continuar");
                        Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                        icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                        builder.setIcon(icon);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // Any other failure shows errorMessage as it stands.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("ATENCIÓN");
                    builder.setMessage(errorMessage);
                    Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                    icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                    builder.setIcon(icon);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

}
