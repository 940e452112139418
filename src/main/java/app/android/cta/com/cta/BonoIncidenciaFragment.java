/*
 * Lets the user pick what is wrong with a bono and passes that choice on to the host activity.
 * onAttach binds the activity as OnBonoRequestListener, onCreate reads the IncidenciaVO from the
 * fragment arguments, and onCreateView wires the accept button. On accept, onClick maps the
 * checked option to a type string and a numeric code, writes the string into the incidencia and
 * forwards both in a Bundle. Any other choice shows a dialog saying the card must be checked in
 * person, and nothing is forwarded.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cta.android.app.R;

public class BonoIncidenciaFragment extends Fragment implements View.OnClickListener {

    private OnBonoRequestListener listener;
    private RadioGroup opcionesGroup;
    private IncidenciaVO incidencia;
    private Bundle arguments;

    /**
     * Shown when the chosen option cannot be resolved remotely. mutate() gives this icon its own
     * drawable state, so the grey tint does not spread to other users of the same resource.
     */
    private void showCardRequiredDialog(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle("ATENCIÓN");
        builder.setMessage("No es posible resolver su incidencia telemáticamente, necesitamos revisar su tarjeta. Puede enviárnosla mediante una Gestión de Incidencias, desde cualquier punto de venta CTA.");
        Drawable icon = getResources().getDrawable(R.drawable.ic_sentiment_dissatisfied_white_24dp);
        icon.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(icon);

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // El activity debe implementar los eventos del fragment
        try {
            // The cast fails at attach time if the host activity does not implement
            // OnBonoRequestListener, so the activity's lifecycle surfaces the problem instead of
            // the first click.
            listener = (OnBonoRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_aceptar) {

            String tipoIncidencia = "";
            int tipo = 0;

            // Only the two handled options produce a code. Any other checked button, and -1 when
            // nothing is checked, reaches the default branch.
            switch (opcionesGroup.getCheckedRadioButtonId()) {
                case R.id.opt_faltan_viajes:
                    tipoIncidencia = getString(R.string.IncidenciaBonoFaltanViajes);
                    tipo = 11;
                    break;
                case R.id.opt_fuera_zona:
                    tipoIncidencia = getString(R.string.IncidenciaBonoFueraZona);
                    tipo = 14;
                    break;
                default:
                    showCardRequiredDialog();
                    break;
            }

            // tipo stays 0 on the default branch, so the dialog is shown and no Bundle is sent.
            if(tipo>0){
                // This changes the same incidencia object read from the arguments before it is put
                // into the new Bundle under "IncidenciaVO" with the code under "Tipo".
                incidencia.setTipoIncidencia(tipoIncidencia);
                Bundle argumentos = new Bundle();
                argumentos.putParcelable("IncidenciaVO", incidencia);
                argumentos.putInt("Tipo", tipo);
                listener.onBonoRequested(argumentos);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            arguments = getArguments();
            incidencia = arguments.getParcelable("IncidenciaVO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_incidencia_bono, container, false);

        if (view != null) {
            // Referencias a los controles
            opcionesGroup = (RadioGroup) view.findViewById(R.id.opt_incidencias);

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


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnBonoRequestListener {
        public void onBonoRequested(Bundle argumentos);
    }
}
