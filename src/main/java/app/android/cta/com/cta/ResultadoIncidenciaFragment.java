/*
 * Shows a confirmation screen with a name and a request number taken from the NOMBRE and
 * IDSOLICITUD arguments. They are read in onCreate and written into the labels in onViewCreated,
 * after onCreateView has found those labels.
 */
package app.android.cta.com.cta;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cta.android.app.R;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class ResultadoIncidenciaFragment extends Fragment {


    private TextView lblNombre;
    private TextView lblNumGestion;
    private ImageView imgOk;

    private String nombre;
    private String idSolicitud;

    private Bundle arguments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            arguments = getArguments();
            nombre = arguments.getString("NOMBRE");
            idSolicitud = arguments.getString("IDSOLICITUD");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_resultado_incidencia, container, false);

        lblNombre = (TextView)root.findViewById(R.id.txt_nombre_f);
        lblNumGestion = (TextView)root.findViewById(R.id.txt_num_gestion);
        imgOk = (ImageView)root.findViewById(R.id.img_incidencia_ok);

        // mutate() gives this image its own drawable state, so the selected-option tint does not
        // spread to other views sharing the same background.
        imgOk.getBackground().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // String concatenation turns a missing argument into the text "null", which shows as
        // "null," or "#null".
        lblNombre.setText(nombre+",");
        lblNumGestion.setText("#"+idSolicitud);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
