/*
 * Collects and checks the user's personal data for an incidencia, then registers it with a SOAP
 * web service on a background task. onCreateView fills the fields from the "DatosPersonalesCTA"
 * preferences, and a save dialog writes them back; it is opened from the menu, or offered after
 * validation when no name is stored. On accept, onClick reads the document type, validateForm
 * checks the fields, and the form values plus a guid are written into the incidencia from the
 * arguments. RegistrarIncidenciaTask then sends it and either hands the result to the host
 * activity or shows a warning. progressDialog is shared between onClick and the task and is
 * cancelled when the task finishes.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;

import java.io.IOException;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DatosPersonalesFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. It receives the Bundle built after a
     * successful registration.
     */
    private OnIncidenciaRegistradaListener listener;

    private EditText nombreInput, apellido1Input, apellido2Input, dniInput, telefono1Input,
            telefono2Input, emailInput, tarjetaInput, comentarioInput, direccionInput, codigoPostalInput,
            localidadInput, provinciaInput;

    private CheckBox autorizacionCheck;
    private RadioGroup documentosGroup;

    // Variables globales
    private boolean dniSelected = true;

    /**
     * Created and shown in onClick before the task starts; onPostExecute cancels it on every path.
     */
    private ProgressDialog progressDialog;
    /**
     * Parcelable read from the arguments under "IncidenciaVO". onClick writes the form values into
     * this same object, which the task then serializes.
     */
    private IncidenciaVO incidencia;
    private Bundle arguments;

    /**
     * Offers the save dialog only when the stored "nombre" is missing or empty, which is taken to
     * mean no data has been saved yet.
     */
    private void promptSaveData(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DatosPersonalesCTA", Context.MODE_PRIVATE);
        String nombre = sharedPreferences.getString("nombre","");
        if(nombre.equals("")){
            showSaveDataDialog("Si guardas tus datos personales no tendrás que volver a introducirlos la próxima vez.\n Si necesitas sobrescribirlos, pulsa sobre el icono del disquete");
        }
    }

    /**
     * The "Si" handler reads the fields when the button is pressed, not when the dialog opens. It
     * saves everything except tarjeta and comentario under the same keys that onCreateView reads
     * back.
     */
    private void showSaveDataDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GUARDAR DATOS PERSONALES");
        builder.setMessage(msg);
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try{
                    SharedPreferences preferences = getActivity().getSharedPreferences("DatosPersonalesCTA", Context.MODE_PRIVATE);
                    // Con los SharedPreferences creamos un editor
                    // , que es el encargado de modificar,
                    // añadir, actualizar los datos.
                    SharedPreferences.Editor editor = preferences.edit();
                    // Empezamos a colocar los datos
                    editor.putString("nombre", nombreInput.getText().toString());
                    editor.putString("apellido1", apellido1Input.getText().toString());
                    editor.putString("apellido2", apellido2Input.getText().toString());
                    editor.putString("dni", dniInput.getText().toString());
                    editor.putString("telefono1", telefono1Input.getText().toString());
                    editor.putString("telefono2", telefono2Input.getText().toString());
                    editor.putString("email", emailInput.getText().toString());
                    editor.putString("direccion", direccionInput.getText().toString());
                    editor.putString("cp", codigoPostalInput.getText().toString());
                    editor.putString("localidad", localidadInput.getText().toString());
                    editor.putString("provincia", provinciaInput.getText().toString());
                    // no te olvides de confirmar!
                    editor.commit();

                    // Preparar un elemento flotante (Toast)
                    Toast toast = Toast.makeText(getActivity(), "Se han guardado tus datos personales", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    // setDuration overrides the LENGTH_SHORT passed to makeText, so the
                    // confirmation stays on screen for the long duration.
                    toast.setDuration(Toast.LENGTH_LONG);
                    // Mostrar el mensaje.
                    toast.show();
                } catch (Exception ex){
                    // Preparar un elemento flotante (Toast)
                    Toast toast = Toast.makeText(getActivity(), "No se pudieron guardar los datos", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    // Mostrar el mensaje.
                    toast.show();
                }

                // Reached after either toast, so the dialog closes whether or not the save
                // succeeded.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each failing check overwrites mensaje, so only the last failure in this order is reported.
     * For example, an empty nombre together with an unchecked authorization shows only the
     * authorization message. The method returns true only when mensaje stays empty.
     */
    private boolean validateForm() {

        String nombre, apellido1, dni, telefono1, telefono2, tarjeta, email, comentario, mensaje, direccion, codigoPostal, localidad, provincia;
        // Accepts exactly nine digits: "612345678" passes, while "61234567" and "+34612345678"
        // fail.
        Pattern telefonoPattern = Pattern.compile("^\\d{8}\\d$");
        mensaje = "";
        AppUtils appUtils = new AppUtils();

        nombre = nombreInput.getText().toString();
        apellido1 = apellido1Input.getText().toString();
        String apellido2 = apellido2Input.getText().toString();
        dni = dniInput.getText().toString();
        direccion = direccionInput.getText().toString();
        localidad = localidadInput.getText().toString();
        provincia = provinciaInput.getText().toString();
        codigoPostal = codigoPostalInput.getText().toString();
        telefono1 = telefono1Input.getText().toString();
        telefono2 = telefono2Input.getText().toString();
        email = emailInput.getText().toString();
        tarjeta = tarjetaInput.getText().toString();
        comentario = comentarioInput.getText().toString();

        // ///////////////////////////////////////////////////
        // Check for a valid Nombre
        if (nombre.matches("")) {
            mensaje = "El campo nombre está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid Primer Apellido
        if (apellido1.matches("")) {
            mensaje = "El campo del primer apellido está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid DNI/NIE/Pasaporte
        // ///////////////////////////////////////////////////
        if (dni.matches("")) {
            mensaje = "El campo DNI/NIE/Pasaporte está vacío.";
        } else if(dniSelected){
            int validacionDni = new com.validacion.dni.ValidadorDni().validar(dni);
            // Any result of zero or below from validar counts as invalid; a positive result is
            // accepted.
            if(validacionDni <= 0){
                mensaje = "El D.N.I/N.I.E/Pasaporte no es correcto.\n" +
                        "La letra debe ser mayúscula y no debes incluir guión";
            }
        }

        // ///////////////////////////////////////////////////
        // Check for a valid DIRECCION
        if (direccion.matches("")) {
            mensaje = "El campo dirección está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid LOCALIDAD
        if (localidad.matches("")) {
            mensaje = "El campo localidad está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid PROVINCIA
        if (provincia.matches("")) {
            mensaje = "El campo provincia está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid CODIGO POSTAL
        if (codigoPostal.matches("")) {
            mensaje = "El campo código postal está vacío.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid Telefono1
        if (telefono1.matches("")) {
            mensaje = "El campo teléfono 1 está vacío.";
        } else if (!telefonoPattern.matcher(telefono1).matches()) {
            mensaje = "El campo teléfono 1 no es correcto.";
        }

        // ///////////////////////////////////////////////////
        // Check for a valid Telefono2
        if (!telefono2.matches("")) {
            if (!telefonoPattern.matcher(telefono2).matches()) {
                mensaje = "El campo teléfono 2 no es correcto.";
            }
        }

        // ///////////////////////////////////////////////////
        // Check for a valid EMAIL
        if (email.matches("")) {
            mensaje = "El campo email está vacío.";
        } else if (!appUtils.isValidEmail(email) ) {
            mensaje = "El email no es correcto.";
        }

        // ///////////////////////////////////////////////////
        // Check si acepta la autorizacion
        if (!autorizacionCheck.isChecked()) {
            mensaje = "La autorización es obligatoria.";
        }

        // ///////////////////////////////////////////////////
        // La tarjeta es obligatoria salvo en pérdida o sustracción
        if (!this.incidencia.getTipoIncidencia().equals(getString(R.string.incidenciaAbonoPerdida)) &&
                !this.incidencia.getTipoIncidencia().equals(getString(R.string.incidenciaAbonoSustraccion)) ) {
            if (tarjeta.matches("")) {
                mensaje = "El campo tarjeta es obligatorio.";
            }
        }


        // ///////////////////////////////////////////////////
        // Check for a valid COMENTARIO
        if (comentario.length() > 1000) {
            mensaje = "El campo comentario no puede superar los 1000 caracteres ("+comentario.length()+")";
        }

        boolean formOk = false;

        if (mensaje.equals("")) {
            formOk = true;
        } else {

            // Obtenemos el layaout inflado
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Uses the custom info layout so the error text is shown in a styled toast rather than
            // a plain one.
            View layout = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            // Obtenemos el texto donde se pondrá el mensaje
            TextView text = (TextView) layout.findViewById(R.id.text);
            // Ponemos el mensaje
            text.setText(mensaje);

            // A Toast built by hand is needed here to attach the inflated custom view with
            // setView.
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

        return formOk;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // El activity debe implementar los eventos del fragment
        try {
            listener = (OnIncidenciaRegistradaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_aceptar) {

            // Any other id, including -1 when nothing is checked, leaves dniSelected at its
            // previous value.
            switch (documentosGroup.getCheckedRadioButtonId()) {
                case R.id.opt_dni:
                    dniSelected = true;
                    break;
                case R.id.opt_pasaporte:
                    dniSelected = false;
                    break;
            }

            // Validar el formulario de registro
            if (validateForm()) {
                // The save prompt only opens a dialog, so registration starts straight away
                // without waiting for the user's answer.
                promptSaveData();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Registrando incidencia, espere por favor...");
                // Not cancelable, so the user cannot dismiss the wait dialog while the request is
                // running.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // settear todos los datos restantes del formulario dentro de la
                // incidencia
                incidencia.setNombre(nombreInput.getText().toString());
                incidencia.setApellido1(apellido1Input.getText().toString());
                incidencia.setApellidos2(apellido2Input.getText().toString());
                // The DNI is stored in upper case, and the guid below is built from this
                // upper-cased value.
                incidencia.setDni(dniInput.getText().toString().toUpperCase());
                incidencia.setDireccion(direccionInput.getText().toString());
                incidencia.setLocalidad(localidadInput.getText().toString());
                incidencia.setProvincia(provinciaInput.getText().toString());
                incidencia.setCp(codigoPostalInput.getText().toString());
                incidencia.setTelefono(telefono1Input.getText().toString());
                incidencia.setTelefono2(telefono2Input.getText().toString());
                incidencia.setEmail(emailInput.getText().toString());
                incidencia.setTarjeta(tarjetaInput.getText().toString());
                incidencia.setComentario(comentarioInput.getText().toString());

                AppUtils app = new AppUtils();
                // The guid is timestampId() followed directly by the DNI, for example the
                // timestamp text followed by "12345678Z".
                String token = app.timestampId()+incidencia.getDni();
                incidencia.setGuid(token);

                RegistrarIncidenciaTask registroTask = new RegistrarIncidenciaTask(incidencia);
                // Passing an explicit String[] makes the runtime array type String[], so the cast
                // in doInBackground succeeds.
                registroTask.execute(new String[0]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the save menu item appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            arguments = getArguments();
            incidencia = arguments.getParcelable("IncidenciaVO");
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu_datos_personales item from this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.datos_personales, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_incidencia_datos_personales, container, false);

        if (view != null) {
            // Referencias a los controles
            TextView txtProteccionDatos = (TextView) view.findViewById(R.id.txt_proteccionDatos);
            // Makes links inside the data-protection text respond to taps.
            txtProteccionDatos.setMovementMethod(LinkMovementMethod.getInstance());

            nombreInput = (EditText) view.findViewById(R.id.txt_nombre);
            apellido1Input = (EditText) view.findViewById(R.id.txt_apellido1);
            apellido2Input = (EditText) view.findViewById(R.id.txt_apellido2);
            dniInput = (EditText) view.findViewById(R.id.txt_dni);
            direccionInput = (EditText) view.findViewById(R.id.txt_direccion);
            localidadInput = (EditText) view.findViewById(R.id.txt_localidad);
            provinciaInput = (EditText) view.findViewById(R.id.txt_provincia);
            codigoPostalInput = (EditText) view.findViewById(R.id.txt_cp);
            telefono1Input = (EditText) view.findViewById(R.id.txt_telefono1);
            telefono2Input = (EditText) view.findViewById(R.id.txt_telefono2);
            emailInput = (EditText) view.findViewById(R.id.txt_email);
            tarjetaInput = (EditText) view.findViewById(R.id.txt_tarjeta);
            comentarioInput = (EditText) view.findViewById(R.id.txt_comentarios);
            autorizacionCheck = (CheckBox) view.findViewById(R.id.chk_autorizacion);
            documentosGroup = (RadioGroup) view.findViewById(R.id.opt_documentos);

            // Fills the fields from previously saved data; a missing key gives an empty field.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DatosPersonalesCTA", Context.MODE_PRIVATE);
            nombreInput.setText(sharedPreferences.getString("nombre",""));
            apellido1Input.setText(sharedPreferences.getString("apellido1",""));
            apellido2Input.setText(sharedPreferences.getString("apellido2",""));
            dniInput.setText(sharedPreferences.getString("dni",""));
            direccionInput.setText(sharedPreferences.getString("direccion",""));
            localidadInput.setText(sharedPreferences.getString("localidad",""));
            provinciaInput.setText(sharedPreferences.getString("provincia",""));
            codigoPostalInput.setText(sharedPreferences.getString("cp",""));
            telefono1Input.setText(sharedPreferences.getString("telefono1",""));
            telefono2Input.setText(sharedPreferences.getString("telefono2",""));
            emailInput.setText(sharedPreferences.getString("email",""));

            // The card field is pre-filled only when the incidencia already carries a non-empty
            // card; otherwise it keeps what the layout supplies.
            if(!this.incidencia.getTarjeta().equals("")){
                tarjetaInput.setText(this.incidencia.getTarjeta());
            }

            Button botonAceptar = (Button) view.findViewById(R.id.btn_aceptar);
            // EVENTOS DE LOS BOTONES
            botonAceptar.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Anulamos el listener
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item has an action, but the method returns true for every item, so all
        // selections are consumed here.
        switch (item.getItemId()) {
            case R.id.menu_datos_personales:
                showSaveDataDialog("Se sobrescribirán los datos personales anteriores");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity.
     */
    public interface OnIncidenciaRegistradaListener {
        public void onIncidenciaRegistrada(Bundle argumentos);
    }

    /**
     * doInBackground runs registrarIncidencia on a worker thread, and onPostExecute handles the
     * result on the UI thread. mensaje and idSolicitud are written during the call and read
     * afterwards in onRegistrationResult.
     */
    private class RegistrarIncidenciaTask extends AsyncTask {

        private IncidenciaVO incidencia;
        private String mensaje;
        /**
         * Holds the raw response text; it is forwarded only when the registration succeeds.
         */
        private String idSolicitud = "";

        public RegistrarIncidenciaTask(IncidenciaVO incidenciaParam) {
            super();
            this.incidencia = incidenciaParam;
        }

        /**
         * Sends the request with a fresh identificador token and the incidencia as a property,
         * then maps the reply. It fails with a message for replies -1 to -5, a null reply, or any
         * exception. Every other numeric reply, including 0 or -6, counts as success. params is
         * not used.
         */
        protected Boolean registrarIncidencia(String... params) {
            // Flag indicates if the process failed or succeeded
            boolean resultado = true;
            boolean erroneo = false;

            // Create request
            SoapObject request = new SoapObject("http://transportes.example/", "RegistrarIncidencia");

            // Agregar el identificador
            AppUtils app = new AppUtils();
            request.addProperty("identificador", app.generateToken());

            PropertyInfo propiedad = new PropertyInfo();
            propiedad.setName("incidencia"); //Se define el nombre de la propiedad.
            propiedad.setValue(this.incidencia); //Se establecen el valor para la propiedad.
            propiedad.setType(incidencia.getClass()); //Se define el tipo de la propiedad.
            request.addProperty(propiedad);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet adjusts ksoap2 serialization for .NET services such as this asmx endpoint,
            // and implicitTypes leaves out explicit type attributes on the written elements.
            envelope.dotNet = true;
            envelope.implicitTypes = true;

            // Add request
            envelope.setOutputSoapObject(request);

            // Set output SOAP object
            envelope.addMapping("http://transportes.example/", "incidencia", IncidenciaVO.class);

            // Create HTTP call object
            HttpTransportSE aht = new HttpTransportSE("http://www.transportes.example:30070/WSappCTA/ServiceCTA.asmx");

            try {
                // Invoke web service
                aht.call("http://transportes.example/RegistrarIncidencia", envelope);
                // Get the response
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                if(response != null){

                    // The reply text is parsed as an int. A non-numeric body throws
                    // NumberFormatException, which the generic catch turns into the generic error
                    // message. For example, "-3" gives the blacklist message, and "1234" succeeds
                    // with idSolicitud "1234".
                    if(Integer.parseInt(response.toString()) == -1){
                        erroneo = true;
                        mensaje = "La tarjeta introducida no es correcta";
                    } else if(Integer.parseInt(response.toString()) == -2){
                        erroneo = true;
                        mensaje = "No hay ningún abono asociado al documento de identidad";
                    } else if(Integer.parseInt(response.toString()) == -3){
                        erroneo = true;
                        mensaje = "Tu abono está en lista negra. Ponte en contacto con atención al usuario.";
                    } else if(Integer.parseInt(response.toString()) == -4){
                        erroneo = true;
                        mensaje = "Los Abonos Universitarios ya no están vigentes. Debes solicitar un nuevo Abono CTA.";
                    } else if (Integer.parseInt(response.toString()) == -5){
                        erroneo = true;
                        mensaje = "Ya ha registrado una incidencia. Por favor, espere a que se resuelva o póngase en contacto con nosotros.";
                    }

                    if (erroneo){
                        resultado = false;
                    }

                    // Set even on error replies, but onRegistrationResult reads it only on the
                    // success path.
                    idSolicitud = response.toString();

                } else {
                    // A null reply is treated as a failure with the generic message.
                    mensaje = "Ha ocurrido un error al intentar registrar la incidencia";
                    resultado = false;
                }

            } catch (IOException e) {
                // Catches IO error
                mensaje = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
                resultado = false;
            } catch (XmlPullParserException e) {
                mensaje = "XML";
                resultado = false;
                // Catches XML parsing error
            } catch (Exception e) {
                mensaje = "Ha ocurrido un error al intentar registrar la incidencia";
                resultado = false;
                // Catches other unknown error
            }

            return resultado;
        }

        /**
         * On success, the wait dialog is cancelled before the listener is called. The Bundle
         * carries IDSOLICITUD and NOMBRE built as name, first surname and second surname joined by
         * spaces, for example "Ana López Ruiz". On failure, mensaje is shown in a warning dialog.
         */
        protected void onRegistrationResult(Boolean resultado) {

            if (resultado) {
                Bundle argumentos = new Bundle();
                argumentos.putString("IDSOLICITUD", idSolicitud);
                // An empty second surname leaves a trailing space in NOMBRE.
                argumentos.putString("NOMBRE", DatosPersonalesFragment.this.incidencia.getNombre() + " " + DatosPersonalesFragment.this.incidencia.getApellido1() + " " + DatosPersonalesFragment.this.incidencia.getApellidos2());
                progressDialog.cancel();
                listener.onIncidenciaRegistrada(argumentos);
            } else {

                progressDialog.cancel();

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("ATENCIÓN");
                builder.setMessage(mensaje);
                Drawable icon = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(icon);

                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        // Implement the parent abstract method
        @Override
        protected Object doInBackground(Object[] params) {

            // execute was given a String[], so this cast matches the array that actually arrives
            // here.
            return registrarIncidencia((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Si ya no está en su activity (giro, otra pantalla) solo se quita el diálogo de espera
            if (!isAdded()) {
                progressDialog.cancel();
                return;
            }
            onRegistrationResult((Boolean)result);
        }
    }

}
