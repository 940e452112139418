/*
 * Lets the user pick a destination zone by long-pressing a zone map, after an origin zone and
 * municipality arrive as arguments. A touch listener stores where the finger went down. The
 * long-press handler turns that point into a zone number, lists the zone's municipalities from the
 * local database and asks for confirmation. On confirmation a background task sends both
 * municipalities to a SOAP service. Its reply goes to the host activity as a bundle, or appears as
 * an error dialog.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cta.android.app.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ZoneDestinationFragment extends Fragment implements  View.OnLongClickListener, View.OnTouchListener {

    private SubsamplingScaleImageView mapView;
    private ImageView zonaImage;
    private SeekBar seekBar;
    private TextView zonaOrigenLabel;
    private OnDestinationZoneSelectedListener listener;
    /**
     * Coordinates of the last finger-down on the map, in view pixels. onLongClick reads them
     * because the long-click callback carries no position.
     */
    private int touchX, touchY;
    private ProgressDialog progressDialog;
    /**
     * municipioDestino is filled from the database in onLongClick and sent to the service together
     * with municipioOrigen.
     */
    private String municipioOrigen, municipioDestino;
    private Bundle args;
    /**
     * zonaDestino holds the confirmed zone number as text and is passed on in the result bundle.
     */
    private String zonaOrigen = "", zonaDestino = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The host activity must implement OnDestinationZoneSelectedListener, otherwise
            // attaching fails with a ClassCastException naming the activity.
            listener = (ZoneDestinationFragment.OnDestinationZoneSelectedListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            args = getArguments();
            // These are the same keys ZoneOriginFragment puts in its selection bundle.
            zonaOrigen = args.getString("ZONA_ORIGEN");
            municipioOrigen = args.getString("UN_MUNICIPIO_ORIGEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form_calculadora_zonas_destino, container, false);
        if (rootView != null)
        {
            seekBar = rootView.findViewById(R.id.sbBar);
            zonaOrigenLabel = rootView.findViewById(R.id.lbl_zona_origen);
            zonaImage = rootView.findViewById(R.id.img_zona);
            mapView = rootView.findViewById(R.id.mapazonas);
            mapView.setImage(ImageSource.resource(R.drawable.mapazonas));
            // The map gets both listeners. onTouch only records the position and returns false, so
            // the map still pans, zooms and detects the long press.
            mapView.setOnTouchListener(this);
            mapView.setOnLongClickListener(this);
        }

        seekBar.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the user from dragging the seek bar.
                return true; // the listener has consumed the event
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to the activity. The task calls the
        // listener only while the fragment is added.
        listener = null;
    }

    @Override
    public boolean onLongClick(View view) {

        AppUtils appUtils = new AppUtils();
        // pixelAt samples the map colour under the stored touch point, and colorToTypeCode turns
        // that colour into a zone number. A result of 0 means the point lies in no zone, and then
        // nothing happens.
        final int color = appUtils.pixelAt(view.getWidth(), view.getHeight(), touchX, touchY, mapView);
        final int zona = appUtils.colorToTypeCode(color, view, touchX, touchY, mapView);

        if (zona != 0)
        {
            MunicipioDbHelper municipioDbHelper = new MunicipioDbHelper(getActivity(), "DB", null, Integer.parseInt(getString(R.string.versionBD)));
            SQLiteDatabase db = municipioDbHelper.getReadableDatabase();

            String municipios = "";
            zonaDestino = Integer.toString(zona);

            if (db != null)
            {
                // zona is an int, so concatenating it into the query adds only digits.
                Cursor c = db.rawQuery("SELECT nombre FROM municipios WHERE zona=" + zona, null);
                if (c.moveToFirst())
                {
                    do {
                        // All names are listed, one per line, but municipioDestino keeps only the
                        // last row's name. If the zone has no rows, it keeps whatever it held
                        // before, which is null at first.
                        municipios += c.getString(0) + "\n";
                        municipioDestino = c.getString(0);
                    } while(c.moveToNext());
                }
                c.close();
            }
            db.close();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("ZONA DESTINO: " + Integer.toString(zona));
            builder.setMessage("Municipios adscritos:\n" + municipios + "\n¿Deseas continuar?");
            builder.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try
                            {
                                dialog.dismiss();
                                // Kept in a field so the task can close it when it finishes. It is
                                // not cancelable, so only the task closes it.
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage("Calculando las zonas necesarias...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // Any exception here is ignored, which leaves the user at the map
                                // with no message.
                                new CalculateZonesTask().execute();
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            // Looked up only after show(), because the dialog's views exist only once it is shown.
            // The title background then takes the sampled zone colour.
            TextView textView= (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
            textView.setBackgroundColor(color);
            if (zona == 8 || zona == 27)
            {
                textView.setTextColor(getResources().getColor(R.color.gris_control));
            }
            else
            {
                textView.setTextColor(Color.WHITE);
            }
        }

        // Always reports the long click as handled, even when no zone was hit.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is recorded, so the long press uses where the finger first landed, not
        // where it moved later.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            touchX = (int) motionEvent.getX();
            touchY = (int) motionEvent.getY();
        }
        // Returning false lets the map keep handling the gesture, including the long click.
        return false;
    }

    public interface OnDestinationZoneSelectedListener {
        void onDestinationZoneSelected(Bundle datosRuta);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        zonaOrigenLabel.setText("Zona de origen seleccionada: " + zonaOrigen);
        // COLOR_ZONA_ORIGEN holds the origin zone's ARGB colour as a signed decimal string. For
        // example, "-16776961" parses back to 0xFF0000FF, opaque blue.
        zonaImage.setBackgroundColor(Integer.parseInt(args.getString("COLOR_ZONA_ORIGEN")));
    }

    /**
     * Runs calculate off the main thread and reports back on the main thread. The params are
     * ignored, since execute is called with none.
     */
    private class CalculateZonesTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * zonesResult and errorMessage are filled in the background and read only in
         * onPostExecute, after the background work has ended.
         */
        private MunicipioVO zonesResult = new MunicipioVO();
        private String errorMessage;

        protected Boolean calculate(String... params) {
            boolean result;
            //Identificador del método del WS a utilizar
            SoapObject request = new SoapObject("http://transit.example/", "CalculadoraZonas");

            AppUtils appUtils = new AppUtils();

            // The request carries a token from AppUtils plus the names of the origin and
            // destination municipalities.
            request.addProperty("identificador", appUtils.generateToken());
            request.addProperty("municipioOrigen", municipioOrigen);
            request.addProperty("municipioDestino", municipioDestino);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialise the request the way an ASP.NET .asmx service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            //El Transport a utilizar a la hora de invocar al webservice
            //La opción de la versión se indica al crear el envelope
            //Invocamos al WebService
            HttpTransportSE transport = new HttpTransportSE("http://www.transit.example:30070/WSapp/Service.asmx");
            try {
                transport.call("http://transit.example/CalculadoraZonas", envelope);
                //Obtener la respuesta
                SoapObject resultados = (SoapObject) envelope.getResponse();
                //Si hay respuesta
                if (resultados != null)
                {
                    // Properties are read by position: 1 and 2 as text, 3 as an integer, 4 to 6 as
                    // doubles, and property 0 is not read. A missing property or a value that
                    // fails to parse ends in the general catch with its message.
                    zonesResult.setNombre(resultados.getProperty(1).toString());
                    zonesResult.setDescripcion(resultados.getProperty(2).toString());
                    zonesResult.setZonaId(Integer.valueOf(Integer.parseInt(resultados.getProperty(3).toString())));
                    zonesResult.setLatitud(Double.valueOf(Double.parseDouble(resultados.getProperty(4).toString())));
                    zonesResult.setLongitud(Double.valueOf(Double.parseDouble(resultados.getProperty(5).toString())));
                    zonesResult.setAltitud(Double.valueOf(Double.parseDouble(resultados.getProperty(6).toString())));
                    result = true;
                }
                else
                {
                    errorMessage = "No se han encontrado resultados";
                    result = false;
                }
            } catch (IOException io) {
                errorMessage = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
                result =  false;
            } catch (XmlPullParserException e) {
                errorMessage = "XML";
                result =  false;
            } catch (Exception ex)
            {
                errorMessage = "Ha ocurrido un error al intentar obtener las zonas necesarias para tu ruta";
                result =  false;
            }

            // Every path assigns result and errorMessage consistently, so a false result always
            // comes with a message to show.
            return result;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return calculate(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sin la pantalla (giro o salida) solo se quita el diálogo de espera
            if (!isAdded()) {
                // When the fragment is no longer added, only the progress dialog is closed and the
                // result is dropped, since the activity and the listener can no longer be used.
                progressDialog.cancel();
                return;
            }
            handleResult(result);
        }

        private void handleResult(Boolean result) {

            if (result)
            {
                Bundle bundle = new Bundle();
                bundle.putString("ZONA_ORIGEN", zonaOrigen);
                bundle.putString("ZONA_DESTINO", zonaDestino);
                // ZonaId, Latitud, Longitud and Altitud from the reply are passed on under ZONAS,
                // BONO_10, ABONO_CTA and ABONO_JOVEN, each as its toString text.
                bundle.putString("ZONAS", zonesResult.getZonaId().toString());
                bundle.putString("BONO_10", zonesResult.getLatitud().toString());
                bundle.putString("ABONO_CTA", zonesResult.getLongitud().toString());
                bundle.putString("ABONO_JOVEN", zonesResult.getAltitud().toString());
                // Closed before the listener runs, so the dialog is gone whichever screen the
                // activity shows next.
                progressDialog.cancel();
                listener.onDestinationZoneSelected(bundle);
            }
            else
            {
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("ATENCIÓN");
                builder.setMessage(errorMessage);

                // mutate gives this icon its own state, so the grey colour filter does not tint
                // other uses of the same drawable.
                Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp).mutate();
                icon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(icon);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

    }
}
