/*
 * Lets the user choose the reason for a card incident from a radio group. onCreate reads an
 * IncidenciaVO from the arguments under "IncidenciaVO". On accept, the checked option maps to a
 * description string and a numeric type. The description is stored on the VO, and the VO and type
 * are passed to the host through onIncidenciaSelected. Any other choice, or none, shows an alert
 * that the card must be reviewed, and nothing is sent.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * Fragmento donde se seleccionan los motivos de la incidencia de los abonos.
 *
 */
public class IncidenciaAbonoFragment extends Fragment implements View.OnClickListener{

    private IncidenciaListener listener;
    /**
     * Stays null if the fragment was created without arguments.
     */
    private IncidenciaVO incidencia;
    private Bundle argumentos;
    private RadioGroup incidenciasGroup;


    public interface IncidenciaListener {

        void onIncidenciaSelected(Bundle args);
    }


    /**
     * Shown for any choice that cannot be handled here; it has a tinted, mutated icon and no
     * buttons.
     */
    private void mostrarAvisoRevision() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ATENCIÓN");
        builder.setMessage("No es posible resolver su incidencia telemáticamente, necesitamos " +
                "revisar su tarjeta. Puede enviárnosla mediante una Gestión de Incidencias, desde " +
                "cualquier punto de venta TPA.");

        Drawable dr = getResources().getDrawable(R.drawable.ic_sentiment_dissatisfied_white_24dp);
        Drawable myIcon = dr.mutate();
        myIcon.setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(myIcon);
        builder.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (IncidenciaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_aceptar) {

            String descripcion = "";
            // tipo stays 0 in the default branch, so the check below forwards only options that
            // matched a case. With nothing checked, the group returns -1 and takes the default
            // branch.
            int tipo = 0;

            switch (incidenciasGroup.getCheckedRadioButtonId()) {

                case R.id.opt_fuera_zona:
                    descripcion = getString(R.string.incidenciaAbonoFueraZona);
                    tipo = 23;
                    break;

                case R.id.opt_perdida:
                    descripcion = getString(R.string.incidenciaAbonoPerdida);
                    tipo = 21;
                    break;

                case R.id.opt_robada:
                    descripcion = getString(R.string.incidenciaAbonoSustraccion);
                    tipo = 22;
                    break;

                default:
                    mostrarAvisoRevision();
                    break;

            }

            if (tipo > 0) {
                incidencia.setTipoIncidencia(descripcion);
                Bundle args = new Bundle();
                // The host receives the updated VO and the numeric type under the keys
                // "IncidenciaVO" and "Tipo".
                args.putParcelable("IncidenciaVO", incidencia);
                args.putInt("Tipo", tipo);
                listener.onIncidenciaSelected(args);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The VO is read once here and changed in place by onClick before being passed on.
        if (getArguments() != null) {
            argumentos = getArguments();
            incidencia = (IncidenciaVO) argumentos.getParcelable("IncidenciaVO");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_form_incidencia_abono, container, false);

        if (view != null) {
            incidenciasGroup = (RadioGroup)view.findViewById(R.id.opt_incidencias);
            Button aceptar = (Button) view.findViewById(R.id.btn_aceptar);
            aceptar.setOnClickListener(this);
        }
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Set to null on detach, so the host is not held after the fragment leaves the activity.
        listener = null;
    }
}
