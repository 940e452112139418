/*
 * First step of an online card top-up. The user picks a ticket type in a spinner, enters a card
 * number and, for non-standard types, an identity document; a switch can fill both from a stored
 * card. The next button validates the fields locally, shows a progress dialog and runs
 * CardValidationTask, which calls a SOAP service to check the card and learn its zone count. On
 * success it starts PriceFetchTask, which stores all prices in the PRECIOS table and then hands a
 * Bundle to the host activity through CardSelectionListener. Both tasks share the fragment's
 * progressDialog, codigoTitulo, tipoTitulo and abonoJoven fields.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;
import com.validacion.dni.ValidadorDni;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class RecargaTarjetaFragment extends Fragment implements View.OnClickListener {

    private Spinner spinner;
    private EditText cardField;
    private EditText dniField;
    /**
     * Host activity, set in onViewCreated. It supplies the stored card number, type and identity
     * document used by the switch.
     */
    InicioActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Set in onAttach and cleared in onDetach; it receives the final Bundle.
     */
    private CardSelectionListener listener;

    // Variables para el envio.
    private String tipoTitulo;
    /**
     * Ticket type code sent to the service: the spinner position plus one, so 1 is the first,
     * standard type. It stays null until the spinner reports its first selection.
     */
    private Integer codigoTitulo;
    /**
     * Set to true by CardValidationTask when the server answers with status 3, and reset when each
     * validation task is created.
     */
    private Boolean abonoJoven = false;

    /**
     * Raised by the saved-card switch just before it changes the spinner selection, so that the
     * next onItemSelected keeps the filled-in fields instead of clearing them. That handler lowers
     * it again.
     */
    private Boolean prefilled = false;
    private Switch savedCardSwitch;
    private SeekBar seekBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (CardSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_form_recarga_online_tarjeta, container, false);

        if (rootView != null) {
            seekBar = (SeekBar) rootView.findViewById(R.id.sbBar);
            spinner = (Spinner) rootView.findViewById(R.id.spinner666);
            savedCardSwitch = (Switch) rootView.findViewById(R.id.switch1);
            cardField = (EditText) rootView.findViewById(R.id.txt_tarjeta);
            dniField = (EditText) rootView.findViewById(R.id.txt_dni);

            Button next = (Button) rootView.findViewById(R.id.btn_siguiente);
            next.setOnClickListener(this);
        }

        // Returning true consumes every touch, so the user cannot drag the bar.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // disable touch
            }
        });

        // The root view takes focus so that its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On back, the host's title is reset to the first section and restaurarInicio runs
                // before the normal back handling.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {

                    InicioActivity activity = (InicioActivity) getActivity();
                    activity.getSupportActionBar().setTitle(getString(R.string.title_section1));
                    activity.restaurarInicio();

                    getActivity().onBackPressed();

                    return true;
                }
                return false;
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // A selection made by the user clears both fields and unchecks the switch. A
                // selection caused by the switch (prefilled true) keeps the stored data the switch
                // just wrote.
                if (!prefilled) {

                    dniField.setText("");
                    cardField.setText("");
                    savedCardSwitch.setChecked(false);
                }

                // Position 0 is the standard type, which needs no identity document, so its field
                // is hidden and emptied.
                if (pos > 0) { // si no es el normal

                    dniField.setVisibility(View.VISIBLE);
                } else {
                    dniField.setVisibility(View.GONE);
                    dniField.setText("");
                }

                prefilled = false;
                tipoTitulo = parent.getItemAtPosition(pos).toString();
                // For example, position 2 gives code 3. validateFields and validateCard ask for
                // the document only when this code is greater than 1.
                codigoTitulo = pos + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        savedCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // prefilled is set before setSelection so the resulting onItemSelected does not
                // wipe the fields. The stored type is 1-based like codigoTitulo, hence the minus
                // one.
                if (isChecked) {

                    prefilled = true;
                    spinner.setSelection(activity.getTipoTarjeta() - 1);
                    cardField.setText(activity.getNumeroTarjeta());
                    dniField.setText(activity.getDni());
                }
                else {

                    cardField.setText("");
                    dniField.setText("");
                }
            }
        });

        return rootView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * Checks run in order: the card must not be empty; then, only for codes above 1, the document
     * must not be empty and ValidadorDni.validar must return a positive value. The first failure
     * sets the message, a centred custom toast shows it, and the method returns false. matches("")
     * is true only for the empty string.
     */
    private boolean validateFields() {

        String toastMessage = "";

        String tarjeta = cardField.getText().toString();
        String dni = dniField.getText().toString();

        // Comprueba el numero de la tarjeta
        if (tarjeta.matches("")) {

            toastMessage = "El campo tarjeta está vacío.";
        }

        // Comprueba el campo del DNI/NIE si existe y no es el abono normal.
        else if (codigoTitulo > 1) {

            if (dni.matches("")) {

                toastMessage = "El campo D.N.I/N.I.E está vacío.";
            }
            else {

                // Comprueba la validez del DNI.
                ValidadorDni validator = new ValidadorDni();
                int validez = validator.validar(dni);

                // A result of zero or less counts as an invalid document.
                if (validez <= 0) {


                    toastMessage = "El D.N.I/N.I.E no es correcto.\nLa letra debe ser mayúscula y no debes incluir guión";
                }
            }
        }

        // Si hay un error, lo muestra.
        if (!toastMessage.equals("")) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(toastMessage);

            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();

            return false;
        }
        else {

            return true;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The view's context is cast to InicioActivity, so this fragment only works inside that
        // activity.
        activity = (InicioActivity) view.getContext();

        // With no stored card number, the switch is disabled and can never fill the fields with
        // empty values.
        if (activity.getNumeroTarjeta().equals("")) {
            savedCardSwitch.setEnabled(false);
        }

        // Crea el adaptador y lo pasa al Spinner.
        ArrayAdapter<CharSequence> titulos = ArrayAdapter.createFromResource(getActivity(),
                R.array.titulos_cta,
                android.R.layout.simple_spinner_item);

        titulos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(titulos);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

        // Only the next button is handled here.
        switch (v.getId()) {

            case R.id.btn_siguiente:
                if (validateFields()) {

                    // The dialog cannot be cancelled by the user and stays open through both
                    // tasks. It is closed on CardValidationTask's failure path or by
                    // PriceFetchTask.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Validando tarjeta...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The card and document text are captured now, on the UI thread. The empty
                    // String array is what doInBackground casts back.
                    new CardValidationTask(cardField.getText().toString(), dniField.getText().toString()).execute(new String[0]);
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface CardSelectionListener {
        /**
         * Receives the Bundle built by PriceFetchTask, with the keys TARJETA, TIPO_TITULO,
         * CODIGO_TITULO, ABONO_JOVEN and ZONAS_TARJETA.
         */
        public void onCardSelected(Bundle bundle);
    }

    /**
     * Clase asincrona que valida una tarjeta.
     */
    private class CardValidationTask extends AsyncTask {

        private String tarjeta;
        private String dni;
        private String mensaje;

        /**
         * Zone count parsed from the validation response and passed on to PriceFetchTask.
         */
        private int zonas = 0;

        /**
         * abonoJoven is reset here, on the UI thread, so a young-pass answer from an earlier run
         * cannot carry into this one.
         */
        public CardValidationTask(String tarjeta, String dni) {
            abonoJoven = false;
            this.tarjeta = tarjeta;
            this.dni = dni;
        }

        /**
         * Builds a SOAP 1.1 request with a token, the card, the type code and the document, which
         * is sent empty for the standard type. The response text is split on '#': the first field
         * is a status code and the second is the zone count. For example, "3#2" gives true,
         * abonoJoven true and zonas 2, while "1#0" gives false with the card-error message. Any
         * exception leaves result false and picks a message by its kind.
         */
        protected Boolean validateCard(String... params) {

            boolean result = false;

            final String NAMESPACE = "http://transit.example/";
            final String METHOD_NAME = "ValidarTarjeta2";
            final String SOAP_ACTION = "http://transit.example/ValidarTarjeta2";
            final String URL = "http://www.transit.example:30070/WSapp/Service.asmx";

            // Obtiene un token de autenticacion.
            String token = new AppUtils().generateToken();

            // Inicializa el objeto.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Añade los parametros.
            request.addProperty("identificador", token);
            request.addProperty("tarjeta", tarjeta);
            request.addProperty("tipoTitulo", codigoTitulo);

            // Si busca alguno diferente al normal se envia el dni, en caso contrario no.
            if (codigoTitulo > 1) {
                request.addProperty("dni", dni);
            } else {
                request.addProperty("dni", "");
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // dotNet makes ksoap2 serialize the request in the form that ASP.NET services expect.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Resultado.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                if (response != null) {
                    // The regex "\\#" matches a literal '#'.
                    String[] respuesta = response.toString().split("\\#");

                    /* Posibles resultados.
                     * 1 = Error en tarjeta.
                     * 2 = Existe una recarga pendiente.
                     * 3 = Abono joven.
                     * 4 = Tarjeta sin activar.
                     * Otro = Abono correcto.
                     */

                    if (Integer.parseInt(respuesta[0]) == 1) {

                        result = false;
                        mensaje = "Tarjeta errónea o no existe en la base de datos.";

                    } else if (Integer.parseInt(respuesta[0]) == 2) {

                        result = false;
                        mensaje = "Existe una recarga pendiente de activar para esta tarjeta.";

                    } else if (Integer.parseInt(respuesta[0]) == 3) {

                        result = true;
                        abonoJoven = true;

                    } else if (Integer.parseInt(respuesta[0]) == 4) {

                        result = false;
                        mensaje = "Por favor, debes activar la tarjeta en un punto de venta antes de proceder a su primera recarga.";
                    } else {

                        result = true;
                    }

                    // Nos quedamos con el numero de zonas.
                    zonas = Integer.parseInt(respuesta[1]);

                } else {

                    // A null response is treated as a failed validation with a generic message.
                    result = false;
                    mensaje = "Error al validar la tarjeta";
                }

            } catch (IOException e) {

                mensaje = "No se ha podido conectar con el servidor. Vuelve a intentarlo";

            } catch (XmlPullParserException e) {

                mensaje = "El servidor ha devuelto una respuesta no válida. Inténtalo de nuevo más tarde.";

            } catch (Exception e) {

                mensaje = "Ha ocurrido un error al intentar validar los datos de la tarjeta";
            }

            return result;
        }

        /**
         * On success the same dialog changes its message and the price task starts with the zone
         * count. On failure the dialog is closed and an alert shows mensaje.
         */
        protected void showResult(Boolean result) {

            if (result) {

                progressDialog.setMessage("Obteniendo precios...");

                // Se pasan el numero de las zonas para poder calcular los
                // precios validos despues en el segundo fragment.
                new PriceFetchTask(zonas).execute(new String[0]);

            } else {

                progressDialog.cancel();

                // Crea el constructor para el mensaje de error
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Inicializa el mensaje y el titulo
                builder.setTitle("ATENCIÓN");
                builder.setMessage(mensaje);

                Drawable d = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                // mutate keeps the grey tint on this drawable instead of changing the shared
                // resource state.
                d.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(d);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the empty String array passed to execute, and validateCard ignores its
            // contents.
            return validateCard((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Sin la pantalla (giro o salida) no queda a quién mostrar el resultado
            if (!isAdded()) return;
            showResult((Boolean) result);
        }
    }

    /**
     * Clase asincrona que obtiene todos los precios y los guarda en una BD.
     */
    private class PriceFetchTask extends AsyncTask {

        private String mensaje;
        /**
         * Zone count received from CardValidationTask and passed through unchanged to the Bundle.
         */
        private int zonas = 0;

        public PriceFetchTask(int zonas) {
            this.zonas = zonas;
        }

        /**
         * Same SOAP setup as validateCard, but with only the token. Each child of the response
         * carries three properties, parsed as ticket id, zone count and price; for example, a
         * child (3, 2, 25.5) becomes the row IDABONO 3, ZONAS 2, PRECIO 25.5. A null response or
         * one with no children returns false with a no-prices message.
         */
        protected Boolean fetchPrices(String... params) {

            boolean result = false;

            final String NAMESPACE = "http://transit.example/";
            final String METHOD_NAME = "ConsultaPrecios";
            final String SOAP_ACTION = "http://transit.example/ConsultaPrecios";
            final String URL = "http://www.transit.example:30070/WSapp/Service.asmx";

            // Obtiene un token de autenticacion.
            String token = new AppUtils().generateToken();

            // Inicializa el objeto.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Añade el parametro
            request.addProperty("identificador", token);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Resultado.
                SoapObject response = (SoapObject) envelope.getResponse();

                // Si no hay precios.
                if (response == null) {

                    mensaje = "No hay precios disponibles";
                    result = false;

                } else {

                    if (response.getPropertyCount() == 0) {

                        mensaje = "No hay precios disponibles.";
                        result = false;

                    } else {

                        // Conecta con la base de datos.
                        PreciosDbHelper dbHelper = new PreciosDbHelper(getActivity(), "DB3", null, Integer.parseInt(getString(R.string.versionBD3)));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        /*** INSERTAR LOS PRECIOS ***/

                        if (db != null) {

                            // Elimina todos los precios que hubiese en la tabla.
                            db.execSQL("DELETE FROM PRECIOS");

                            // Recorre la lista de precios de la respuesta.
                            for (int i = 0; i < response.getPropertyCount(); i++) {

                                // Obtiene el precio.
                                SoapObject child = (SoapObject) response.getProperty(i);

                                // Inserta el precio en la base de datos.
                                db.execSQL("INSERT INTO PRECIOS (IDABONO, ZONAS, PRECIO) VALUES (" +
                                        Integer.parseInt(child.getProperty(0).toString()) + ", " + // abono
                                        Integer.parseInt(child.getProperty(1).toString()) + ", " + // zonas
                                        Double.parseDouble(child.getProperty(2).toString()) + ")"); // precio
                            }
                        }

                        // Cerramos la conexion con la base de datos.
                        db.close();

                        // True is set only after the whole loop and close have finished without an
                        // exception.
                        result = true;
                    }
                }

            } catch (IOException e) {

                mensaje = "No se ha podido conectar con el servidor.";

            } catch (XmlPullParserException e) {

                mensaje = "El servidor ha devuelto una respuesta no válida. Inténtalo de nuevo más tarde.";

            } catch (Exception e) {

                mensaje = "Ha ocurrido un error al intentar obtener los precios.";
            }

            return result;
        }

        protected void showResult(Boolean result) {

            // The Bundle takes the card from the field and the type data from the fragment's
            // fields. The type code travels as a string and the zone count as an int.
            if (result) {
                // Crea un Bundle con los datos recogidos.
                Bundle b = new Bundle();
                b.putString("TARJETA", cardField.getText().toString());
                b.putString("TIPO_TITULO", tipoTitulo);
                b.putString("CODIGO_TITULO", codigoTitulo.toString());
                b.putBoolean("ABONO_JOVEN", abonoJoven);
                b.putInt("ZONAS_TARJETA", zonas);

                // The dialog is closed before control passes to the host through the listener.
                progressDialog.cancel();

                // Y se lo pasa a la otra actividad con el listener.
                listener.onCardSelected(b);

            } else {

                progressDialog.cancel();

                // Crea el constructor para el mensaje de error
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(mensaje);

                // Inicializa el titulo
                builder.setTitle("ATENCIÓN");

                Drawable d = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                d.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(d);

                // Ventana de error
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same empty parameter array as in CardValidationTask; fetchPrices does not read it.
            return fetchPrices((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Sin la pantalla (giro o salida) no queda a quién mostrar el resultado
            if (!isAdded()) return;
            showResult((Boolean) result);
        }
    }
}
