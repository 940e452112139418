/*
 * Lets the user enter a card number and, for some card types, an identity document, checks them,
 * then queries a remote SOAP service off the main thread and hands the parsed result to the host
 * activity as a Bundle. The spinner listener sets tipoIndex to position + 1, and that value
 * decides whether the DNI field is shown, validated and sent. A switch can fill the form from card
 * data held by the host InicioActivity; the autoFilled flag stops the spinner listener from wiping
 * those values. onClick validates, shows a non-cancelable progress dialog and starts
 * ConsultaTarjetaTask. The task always closes the dialog, then either calls
 * ConsultaListener.onConsultaResult or shows an alert with the error text.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;
import com.validacion.dni.ValidadorDni;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragmento utilizado para consultar el saldo, fecha de validez y tipo de tarjeta presentada.
 *
 */
public class ConsultaSaldoFragment extends Fragment implements View.OnClickListener {

    /**
     * Host that receives the result Bundle; assigned in onAttach and set to null in onDetach.
     */
    private ConsultaListener listener;

    private Spinner spinner;
    private EditText tarjeta;
    private EditText dni;
    private Switch switchBox;

    /**
     * Host activity, taken from the view's context in onViewCreated; the switch listener reads the
     * saved card number, type and DNI from it.
     */
    InicioActivity activity;
    /**
     * Spinner text and index, written only by the spinner listener; tipoIndex is position + 1, so
     * the first entry is 1 and only values above 1 need a DNI. tipoIndex stays null until that
     * listener first runs.
     */
    private String tipoTitulo;
    private Integer tipoIndex;
    /**
     * Set to true by the switch just before it changes the spinner selection, so the next
     * onItemSelected keeps the filled fields; the listener then resets it to false.
     */
    private Boolean autoFilled = false;

    /**
     * Created and shown in onClick, and cancelled by mostrarResultado on both success and failure.
     */
    private ProgressDialog progressDialog;


    /**
     * The host activity must implement this; otherwise onAttach throws ClassCastException.
     */
    public interface ConsultaListener {
        void onConsultaResult(Bundle datos);
    }

    // Valida la información introducida por el usuario antes de realizar la consulta.
    private boolean validateFields() {
        // The first failed check sets mensaje, and an empty mensaje means the form is valid. The
        // card is checked first, and the DNI only when tipoIndex > 1: spinner position 1 gives
        // tipoIndex 2, so a DNI is required; position 0 gives 1, so it is not.
        boolean valid = false;
        String mensaje = "";
        String tarjetaNumero = tarjeta.getText().toString();
        String dniNumero = dni.getText().toString();
        // matches("") is true only for an empty string, so a value made only of spaces passes this
        // check.
        if (tarjetaNumero.matches("")) {
            mensaje = "El campo tarjeta está vacío.";

        } else if (tipoIndex > 1) {
            if (dniNumero.matches("")) {
                mensaje = "El campo D.N.I/N.I.E está vacío.";
            } else {
                // A validar result of zero or below is treated as an invalid document.
                if (new ValidadorDni().validar(dniNumero) <= 0) {
                    mensaje = "El D.N.I/N.I.E no es correcto.\nLa letra debe ser mayúscula y no debes incluir guión";
                }
            }
        }

        if (mensaje.equals("")) {
            valid = true;
        } else {
            // On failure a custom layout is inflated into a long, centred toast, and false is
            // returned so onClick never starts the query.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View layout = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(mensaje);

            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

        return valid;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails here, at attach time, rather than later when the result is delivered.
            listener = (ConsultaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the accept button is handled; other views that share this listener are ignored.
        if (v.getId() == R.id.btn_aceptar) {
            if (validateFields()) {
                // The dialog is non-cancelable, so the form cannot be touched until the task
                // cancels it. The task gets the field text as it is at the moment of the click.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Consultando tarjeta...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                new ConsultaTarjetaTask(tarjeta.getText().toString(), dni.getText().toString()).execute(new String[0]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment asks for the options menu, but onCreateOptionsMenu only delegates to super
        // and adds no items.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.fragment_form_consulta_saldo, container, false);

        if (view != null) {
            spinner = (Spinner) view.findViewById(R.id.spinner666);
            switchBox = (Switch) view.findViewById(R.id.switch1);
            tarjeta = (EditText) view.findViewById(R.id.txt_tarjeta);
            dni = (EditText) view.findViewById(R.id.txt_dni);
            Button aceptar = (Button) view.findViewById(R.id.btn_aceptar);
            aceptar.setOnClickListener(this);
        }


        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back restores the home title and state through the host, then lets the activity
                // go back. Returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button
                    InicioActivity main = ((InicioActivity) getActivity());

                    main.getSupportActionBar().setTitle(getString(R.string.title_section1));

                    main.restaurarInicio();
                    getActivity().onBackPressed();

                    return true;
                }

                return false;
            }
        });


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A manual selection clears the card, the DNI and the switch. After an autofill
                // the values are kept.
                if (!autoFilled) {
                    dni.setText("");
                    tarjeta.setText("");
                    switchBox.setChecked(false);
                }

                // Position 0 hides and clears the DNI field, and any later position shows it. This
                // matches the tipoIndex > 1 rule used by validation and the request.
                if (pos > 0) {
                    dni.setVisibility(View.VISIBLE);
                } else {
                    dni.setVisibility(View.GONE);
                    dni.setText("");
                }

                autoFilled = false;
                tipoTitulo = parent.getItemAtPosition(pos).toString();
                // For example, position 0 gives tipoIndex 1 and position 2 gives 3.
                tipoIndex = pos + 1;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The regex strips leading zeros but keeps one digit: "000123" becomes "123" and
                // "000" becomes "0". getTipoTarjeta() - 1 reverses the pos + 1 mapping. Unchecking
                // clears the card and DNI but leaves the spinner as it is.
                if (isChecked) {
                    autoFilled = true;
                    String numero = activity.getNumeroTarjeta().replaceFirst("^0+(?!$)", "");
                    spinner.setSelection(activity.getTipoTarjeta() - 1);
                    tarjeta.setText(numero);
                    dni.setText(activity.getDni());
                } else {
                    tarjeta.setText("");
                    dni.setText("");
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When no card number is saved (an empty string), the switch is disabled so there is
        // nothing to autofill.
        activity = (InicioActivity) view.getContext();
        if (activity.getNumeroTarjeta().equals("")) {
            switchBox.setEnabled(false);
        }

        // Once the adapter is set, the spinner reports its initial selection, which first sets
        // tipoTitulo and tipoIndex.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.titulos_cta, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

    /**
     * A raw AsyncTask: doInBackground runs consultarTarjeta on a worker thread, and onPostExecute
     * runs mostrarResultado on the main thread.
     */
    private class ConsultaTarjetaTask extends AsyncTask {

        private String numeroTarjeta;
        private String dni;
        /**
         * Filled only on the success path; mostrarResultado reads it only when the result is true.
         */
        private Tarjeta datos;
        /**
         * Set on every failure path and shown in the alert by mostrarResultado.
         */
        private String mensajeError;

        public ConsultaTarjetaTask(String numeroTarjeta, String dni) {
            datos = new Tarjeta();
            this.numeroTarjeta = numeroTarjeta;
            this.dni = dni;
        }

        /**
         * Builds the request from a fresh token, the card, and tipoIndex read from the fragment at
         * run time. A DNI is sent only when tipoIndex > 1, and an empty string otherwise.
         */
        protected Boolean consultarTarjeta(String... params) {
            boolean resultado = false;
            final String SOAP_ACTION = "http://servicio.example/ConsultaCaducidadTarjeta";
            final String OPERATION_NAME = "ConsultaCaducidadTarjeta";
            final String WSDL_TARGET_NAMESPACE = "http://servicio.example/";
            final String SOAP_ADDRESS = "http://www.servicio.example:30070/WSapp/ServiceApp.asmx";

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
            request.addProperty("identificador", new AppUtils().generateToken());
            request.addProperty("tarjeta", numeroTarjeta);
            request.addProperty("tipoTitulo", tipoIndex);
            if (tipoIndex > 1) {
                request.addProperty("dni", dni);
            } else {
                request.addProperty("dni", "");
            }

            // SOAP 1.1
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // The dotNet flag makes ksoap2 serialise the request in the form .NET (.asmx) services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The response fields are read by position, so the order of the service's
                // properties must not change.
                SoapObject result = (SoapObject) envelope.getResponse();

                if (result != null) {


                    // A value of 0 in property 5 is reported as missing data. The same property is
                    // stored as zonas on success: "2" gives zonas 2.
                    if (Integer.parseInt(result.getProperty(5).toString()) == 0) {
                        mensajeError = "Disculpe las molestias, en este momento no disponemos de " +
                                "datos suficientes en nuestro sistema que permitan calcular la fecha fin " +
                                "de validez de los viajes de su tarjeta, puede volver a intentarlo posteriormente.";
                        resultado = false;
                    } else {
                        datos.setNumber(numeroTarjeta);
                        // When property 1 is 3, the end date is the fixed text "Sin validar" and
                        // property 2 is not read.
                        if (Integer.parseInt(result.getProperty(1).toString()) == 3) {
                            datos.setFechaFin("Sin validar");
                        } else {
                            datos.setFechaFin(result.getProperty(2).toString());
                        }
                        // A non-numeric field throws NumberFormatException. The generic catch
                        // turns it into the generic message, and resultado stays false.
                        datos.setSaldo(Integer.parseInt(result.getProperty(3).toString()));
                        datos.setAmpliacion(Integer.parseInt(result.getProperty(4).toString()));
                        datos.setZonas(Integer.parseInt(result.getProperty(5).toString()));
                        datos.setFechaReferencia(result.getProperty(6).toString());
                        datos.setAbonoJoven(Boolean.parseBoolean(result.getProperty(7).toString()));
                        resultado = true;
                    }

                } else {
                    mensajeError = "No se han encontrado datos para esta tarjeta";
                    resultado = false;
                }

            } catch (IOException e) {
                // Every catch leaves resultado false. Connection failures, unparseable XML and any
                // other error, such as a bad cast or a missing property, each get their own
                // message.
                mensajeError = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
            } catch (XmlPullParserException e) {
                mensajeError = "El servidor ha devuelto una respuesta no válida. Inténtalo de nuevo más tarde.";
            } catch (Exception e) {
                mensajeError = "Ha ocurrido un error al intentar obtener los datos de la tarjeta";
            }

            return resultado;
        }

        /**
         * On success, each field is stored as a string under a fixed key. For example, ampliacion
         * 1 gives "Si" and anything else gives "No", and the abono joven flag replaces the spinner
         * title.
         */
        protected void mostrarResultado(Boolean resultado) {

            if (resultado) {

                Bundle args = new Bundle();
                args.putString("TARJETA", numeroTarjeta);
                args.putString("FECHA_FIN", datos.getFechaFin());
                args.putString("SALDO", datos.getSaldo().toString());
                if (datos.getAmpliacion() == 1) {
                    args.putString("AMPLIACION", "Si");
                } else {
                    args.putString("AMPLIACION", "No");
                }
                args.putString("ZONAS", datos.getZonas().toString());

                if (datos.isAbonoJoven()) {
                    args.putString("TIPO_TITULO", "Abono Joven TPA");
                } else {
                    args.putString("TIPO_TITULO", tipoTitulo);
                }

                args.putString("FECHA_REF", datos.getFechaReferencia());

                // The dialog is cancelled before the host is called, because the host may replace
                // this fragment.
                progressDialog.cancel();
                listener.onConsultaResult(args);
            } else {

                // The icon is mutated before tinting so the colour filter does not change other
                // users of the same drawable.
                progressDialog.cancel();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("ATENCIÓN");
                builder.setMessage(mensajeError);

                Drawable dr = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                Drawable myIcon = dr.mutate();
                myIcon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(myIcon);
                builder.create().show();


            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The array passed to execute is an empty String[], so this cast holds.
            // consultarTarjeta does not read the array.
            return consultarTarjeta((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Sin la pantalla (giro o salida) no queda a quién mostrar el resultado
            if (!isAdded()) return;
            // result is the Boolean returned by consultarTarjeta.
            mostrarResultado((Boolean) result);
        }
    }

}
