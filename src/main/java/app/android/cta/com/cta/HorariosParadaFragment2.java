/*
 * Lets the user pick a date and then either hands that date to the host activity, or, once the
 * checkbox switches to direct mode, looks up one stop's timetable by the number typed in. In
 * direct mode a click parses the stop number, shows a blocking progress dialog and starts
 * HorariosTask. That task calls a SOAP service off the main thread, builds a HorarioVO array and,
 * back on the UI thread, either passes a bundle to the host or shows an alert. The fields
 * selectedDate, paradaId and directMode are shared by the click handler, the checkbox, the task
 * and onResume, so the date must be built before the task reads it.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cta.android.app.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HorariosParadaFragment2 extends Fragment implements View.OnClickListener {

    private DatePicker datePicker;
    private ProgressDialog progressDialog;
    private EditText paradaInput;
    private LinearLayout ubicacionLayout;
    /**
     * Stop id sent to the service; 0 means no direct search is pending, and onResume treats any
     * value above 0 as a finished direct search whose form must be reset.
     */
    private Integer paradaId = 0;
    /**
     * Date as two-digit day, two-digit month and year joined by slashes, built on each accept
     * click and read later by the background task and the result bundle.
     */
    private String selectedDate;
    private HorariosListener listener;
    private Button acceptButton;
    private android.widget.CheckBox separadaCheckBox;
    private int locationPermission;
    /**
     * Set only by the checkbox listener and cleared by onResume; picks which branch the accept
     * click takes.
     */
    private boolean directMode = false;

    /**
     * Contract the host activity must fulfil: onDateSelected receives the bundle key FECHA, and
     * onHorariosLoaded receives HORARIOS, ID_PARADA and FECHA.
     */
    public interface HorariosListener {
        public void onDateSelected(Bundle args);
        public void onHorariosLoaded(Bundle args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host is required to implement HorariosListener; a failed cast is rethrown with
            // the host's name in the message.
            listener = (HorariosListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {

        // Only the accept button registers this fragment as its click listener, so this id check
        // is the only path in.
        if(v.getId() == R.id.btn_localiza_parada)
        {
            String month;

            // DatePicker months are zero-based, hence the +1, and both month and day are padded to
            // two digits, e.g. day 5 with month index 2 gives "05/03/" followed by the year.
            if((datePicker.getMonth()+1) < 10)
                month = "0" + Integer.toString(datePicker.getMonth()+1);
            else
                month = Integer.toString(datePicker.getMonth()+1);

            String day;

            if(datePicker.getDayOfMonth() < 10)
                day = "0" + Integer.toString(datePicker.getDayOfMonth());
            else
                day = Integer.toString(datePicker.getDayOfMonth());

            this.selectedDate = day + "/" + month + "/" + Integer.toString(datePicker.getYear());

            // Direct mode asks the service for the typed stop; otherwise the host decides what to
            // do with the date alone.
            if(this.directMode)
            {
                try {
                    // parseInt throws on empty or non-numeric text, which the catch turns into a
                    // toast before any dialog is shown or task started.
                    paradaId = Integer.parseInt(paradaInput.getText().toString());
                    this.progressDialog = new ProgressDialog(getActivity());
                    this.progressDialog.setMessage("Buscando horarios...");
                    this.progressDialog.setCancelable(false);
                    this.progressDialog.show();
                    // An empty String[] is passed so that it becomes the varargs array itself,
                    // which lets doInBackground cast it back to String[].
                    new HorariosTask().execute(new String[0]);
                }catch(Exception ex)
                {
                    // an invalid stop number is not searched
                    Toast.makeText(getActivity(), "Introduce un número de parada válido.", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // Clearing the stop id keeps onResume from resetting the form after a date-only
                // search.
                this.paradaId = 0;
                Bundle args = new Bundle();
                args.putString("FECHA", selectedDate);
                listener.onDateSelected(args);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(
                R.layout.fragment_form_inicio_horarios_parada, container, false);

        if (view != null) {
            this.acceptButton = (Button) view.findViewById(R.id.btn_localiza_parada);
            this.datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            this.separadaCheckBox = (android.widget.CheckBox) view.findViewById(R.id.chk_separada);
            this.paradaInput = (EditText) view.findViewById(R.id.txt_numparada);
            this.ubicacionLayout = (LinearLayout) view.findViewById(R.id.ll_mensaje_ubicacion);
            this.acceptButton.setOnClickListener(this);
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back is handled on the root view, which needs focus in touch mode to receive key events,
        // so the title and home state are restored before the activity's own back handling runs.
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK)
                {
                    ((InicioActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.title_section1));
                    ((InicioActivity)getActivity()).restaurarInicio();
                    getActivity().onBackPressed();
                    // Returning true consumes the key so it is not handled a second time.
                    return true;
                }
                return false;
            }
        } );

        // Checking the box hides the location message, shows the stop number field and relabels
        // the button for a direct search; unchecking restores the location layout.
        this.separadaCheckBox.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((android.widget.CheckBox)v).isChecked()) {
                    ubicacionLayout.setVisibility(View.GONE);
                    paradaInput.setVisibility(View.VISIBLE);
                    acceptButton.setText(R.string.btn_aceptar_horarios_directo);
                    directMode = true;
                }
                else
                {
                    ubicacionLayout.setVisibility(View.VISIBLE);
                    paradaInput.setVisibility(View.GONE);
                    acceptButton.setText(R.string.btn_aceptar_horarios);
                    directMode = false;
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means callbacks after detach would find null, which is why
        // onPostExecute checks isAdded first.
        listener = null;
    }

    /**
     * Raw AsyncTask: the network call runs in doInBackground, and the results are handed over on
     * the UI thread in onPostExecute.
     */
    private class HorariosTask extends AsyncTask{

        /**
         * Text shown by the failure alert; every path that leaves the result false sets it.
         */
        private String message;
        /**
         * Filled only when the service returns at least one record; read by showResult on success.
         */
        HorarioVO[] horarios;

        /**
         * Returns true only when the response holds one or more records; every other outcome,
         * including exceptions, returns false with message set.
         */
        protected Boolean fetchHorarios(String... params) {
            Boolean result = false;

            AppUtils appUtils = new AppUtils();

            final String methodName = "ConsultaHorarios";

            SoapObject request = new SoapObject("http://transport.example/", methodName);

            // Parameters sent are a token from AppUtils, the stop id, an empty stop name and the
            // selected date, all read from the enclosing fragment's fields.
            request.addProperty("identificador", appUtils.generateToken());
            request.addProperty("id", paradaId);
            request.addProperty("parada", "");
            request.addProperty("fechaE", selectedDate);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet mode makes the ksoap2 envelope serialize the request in the form an ASMX
            // service expects.
            envelope.dotNet = true;
            HttpTransportSE androidHttpTransport = new HttpTransportSE(
                    "http://www.transport.example:30070/WSapp/Service.asmx");

            try {
                // this is the actual part that will call the webservice
                androidHttpTransport.call("http://transport.example/"+methodName, envelope);

                // Get the SoapResult from the envelope body.
                SoapObject response = (SoapObject) envelope.getResponse();

                // The wording of the empty-result message depends on whether the chosen date
                // matches AppUtils.currentDate(): equal gives "hoy", anything else gives "el "
                // plus the date.
                String fecha = "";
                if(!selectedDate.equals(AppUtils.currentDate()))
                    fecha = "el " + selectedDate;
                else
                    fecha = "hoy";

                if(response != null)
                {
                    if(response.getPropertyCount() == 0)
                    {
                        this.message = "No hay horarios disponibles para "+fecha+" en ésta parada.";
                        result = false;
                    }
                    else
                    {
                        // Each top-level property of the response is one timetable record, so the
                        // array size matches the record count.
                        horarios = new HorarioVO[response.getPropertyCount()];

                        for(int i=0; i<horarios.length; i++)
                        {
                            // Record fields are read by fixed position 0 to 10, so a change in the
                            // service's field order maps values to the wrong setters.
                            SoapObject record = (SoapObject)response.getProperty(i);

                            HorarioVO horario = new HorarioVO();
                            horario.setItinerario(record.getProperty(8).toString());
                            horario.setTipoDia(record.getProperty(7).toString());
                            // The parseInt calls on positions 0, 1 and 10 throw on non-numeric
                            // text, which lands in the generic catch below and leaves the result
                            // false.
                            horario.setIdExpedicion(Integer.parseInt(record.getProperty(0).toString()));
                            horario.setHora(record.getProperty(5).toString());
                            horario.setNumero(record.getProperty(3).toString());
                            horario.setDestino(record.getProperty(4).toString());
                            horario.setTrafico(Integer.parseInt(record.getProperty(1).toString()));
                            horario.setLinea(record.getProperty(6).toString());
                            horario.setEmpresa(record.getProperty(2).toString());
                            horario.setNombreParada(record.getProperty(9).toString());
                            horario.setCodigoParada(Integer.parseInt(record.getProperty(10).toString()));

                            horarios[i] = horario;
                        }
                        result = true;
                    }
                }
                else
                {
                    this.message = "No hay horarios disponibles para "+fecha+" en ésta parada.";
                    result = false;
                }


            }catch (IOException ex)
            {
                // Network failures produce a retry message; result keeps its initial false.
                this.message = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
            } catch (XmlPullParserException ex) {
                this.message = "XML";
            } catch (Exception ex)
            {
                this.message = "Ha ocurrido un error al intentar obtener los horarios.";
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on the worker thread and delegates to fetchHorarios, which boxes its result as
            // a Boolean for onPostExecute.
            return fetchHorarios((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The fragment may have been detached while the call ran, and then getActivity,
            // getResources and the listener would not be usable.
            if (!isAdded()) return;
            showResult((Boolean)result);
        }

        protected void showResult(Boolean ok) {
            if (ok) {

                Bundle args = new Bundle();
                args.putParcelableArray("HORARIOS", horarios);
                args.putString("ID_PARADA", paradaId.toString());
                args.putString("FECHA", selectedDate);
                // The progress dialog is dismissed before the host is called, because the host may
                // replace this fragment.
                progressDialog.cancel();
                listener.onHorariosLoaded(args);

            } else {
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage(this.message);
                builder.setTitle("ATENCIÓN");
                // mutate gives this icon its own drawable state, so the grey filter does not tint
                // other uses of the same resource.
                Drawable icono = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                icono.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(icono);
                builder.create().show();
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onViewCreated; an empty grants array means the
            // request was cancelled and falls into the toast branch.
            case 999: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.locationPermission = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION);

                } else {
                    Toast.makeText(getActivity(), "Son necesarios permisos de ubicación para funcionar correctamente", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // After a direct search the checkbox, mode flag and stop field are reset before the
        // fragment is shown again.
        if(this.paradaId > 0)
        {
            this.separadaCheckBox.setChecked(false);
            this.directMode = false;
            this.paradaInput.setText("");
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Request the location permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is only made when Android does not ask for a rationale; when a rationale
            // is due, nothing is requested.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 999);
            }
        }
    }

}
