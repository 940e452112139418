/*
 * Lets the user pick an origin zone by long-pressing a zone map. onTouch stores where the finger
 * went down, and onLongClick turns that point into a zone number, lists the zone's municipalities
 * from the local database and asks for confirmation. On "Si" the zone, its colour and one
 * municipality go to the host activity in a bundle. The Back key instead restores the start screen
 * of the hosting InicioActivity.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cta.android.app.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ZoneOriginFragment extends Fragment implements  View.OnLongClickListener, View.OnTouchListener {


    private SubsamplingScaleImageView mapView;
    private SeekBar seekBar;
    private OnOriginZoneSelectedListener listener;
    private int touchX, touchY;
    /**
     * Filled from the database in onLongClick. After the loop it holds the last municipality of
     * the chosen zone.
     */
    private String municipioOrigen;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The host activity must implement OnOriginZoneSelectedListener, otherwise attaching
            // fails with a ClassCastException.
            listener = (ZoneOriginFragment.OnOriginZoneSelectedListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form_calculadora_zonas_origen, container, false);
        if (rootView != null)
        {
            seekBar = rootView.findViewById(R.id.sbBar);
            mapView = rootView.findViewById(R.id.mapazonas);
            mapView.setImage(ImageSource.resource(R.drawable.mapazonas));
            mapView.setOnTouchListener(this);
            mapView.setOnLongClickListener(this);
        }

        // The root view must be focusable in touch mode and hold focus, or it would not receive
        // the Back key handled below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Requires the host to be InicioActivity. It restores the title and the start
                    // screen before the normal back handling runs.
                    InicioActivity myActivity = (InicioActivity)getActivity();
                    myActivity.getSupportActionBar().setTitle(getString(R.string.title_section1));
                    myActivity.restaurarInicio();
                    getActivity().onBackPressed();

                    return true;
                }
                return false;
            }
        } );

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
        listener = null;
    }

    @Override
    public boolean onLongClick(View view) {
        AppUtils appUtils = new AppUtils();
        final int color = appUtils.pixelAt(view.getWidth(), view.getHeight(), touchX, touchY, mapView);
        // A zone of 0 means the touch hit no zone, and then no dialog appears.
        final int zona = appUtils.colorToTypeCode(color, view, touchX, touchY, mapView);

        if (zona != 0)
        {
            MunicipioDbHelper municipioDbHelper = new MunicipioDbHelper(getActivity(), "DB", null, Integer.parseInt(getString(R.string.versionBD)));
            SQLiteDatabase db = municipioDbHelper.getReadableDatabase();

            String municipios = "";
            // Declared final so the confirmation handler can capture it.
            final String zonaOrigen = Integer.toString(zona);

            if (db != null)
            {
                Cursor c = db.rawQuery("SELECT nombre FROM municipios WHERE zona=" + zona, null);
                if (c.moveToFirst())
                {
                    do {
                        municipios += c.getString(0) + "\n";
                        // Only the last row's name survives. With no rows, the field keeps its
                        // previous value.
                        municipioOrigen = c.getString(0);
                    } while(c.moveToNext());
                }
                c.close();
            }
            db.close();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("ZONA ORIGEN: " + Integer.toString(zona));
            builder.setMessage("Municipios adscritos:\n" + municipios + "\n¿Deseas continuar?");
            builder.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("ZONA_ORIGEN", zonaOrigen);
                                // These keys match the ones ZoneDestinationFragment reads. The
                                // colour travels as a signed decimal string: 0xFF0000FF becomes
                                // "-16776961", which Integer.parseInt turns back into the same
                                // colour.
                                bundle.putString("COLOR_ZONA_ORIGEN", Integer.toString(color));
                                bundle.putString("UN_MUNICIPIO_ORIGEN", municipioOrigen);
                                listener.onOriginZoneSelected(bundle);
                            }
                            catch(Exception ex)
                            {

                            }
                            // Runs even if the listener threw, since that exception is ignored
                            // above.
                            dialog.dismiss();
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

            // Looked up after show(), because the dialog's views exist only once it is shown. The
            // title background then takes the zone colour.
            TextView textView= (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
            textView.setBackgroundColor(color);
            if (zona == 8 || zona == 27)
            {
                textView.setTextColor(getResources().getColor(R.color.negro));
            }
            else
            {
                textView.setTextColor(Color.WHITE);
            }
        }

        // Always consumes the long click, even when no zone was hit.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is kept, so the long press uses where the finger landed. Returning
        // false lets the map handle the gesture itself.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            touchX = (int) motionEvent.getX();
            touchY = (int) motionEvent.getY();
        }
        return false;
    }

    public interface OnOriginZoneSelectedListener {
        void onOriginZoneSelected(Bundle datosRuta);
    }
}
