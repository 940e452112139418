/*
 * Lets the user choose whether to locate sales points, tótems or both, and hands that choice to
 * the host activity through PuntosVentaListener as "SI"/"NO" strings. The locate button's enabled
 * state follows the two check boxes. The back key is caught on the root view, which restores the
 * start screen before the activity goes back. Once the view exists, fine location permission is
 * requested if it has not been granted.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.cta.android.app.R;

public class PuntosVentaFragment2 extends Fragment
    implements View.OnClickListener {

  private PuntosVentaListener listener;

  private Button btnLocaliza;
  private CheckBox chkTotems;
  private CheckBox chkPvs;
  private int permissionResult;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement PuntosVentaListener fails here at attach time, with the
      // activity named in the message.
      listener = (PuntosVentaListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  public void onClick(View v) {
    if (v.getId() == R.id.btn_localiza_pv) {
      Bundle bundle = new Bundle();
      // Both flags are written on every press, as "SI" or "NO", so the receiver never finds a
      // missing key.
      if (chkPvs.isChecked()) {
        bundle.putString("PVS", "SI");
      } else {
        bundle.putString("PVS", "NO");
      }
      if (chkTotems.isChecked()) {
        bundle.putString("TOTEMS", "SI");
      } else {
        bundle.putString("TOTEMS", "NO");
      }
      listener.onLocalizar(bundle);
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
            R.layout.fragment_form_puntos_venta, container, false);

    if (rootView != null) {
      btnLocaliza = (Button) rootView.findViewById(R.id.btn_localiza_pv);
      chkTotems =(CheckBox)rootView.findViewById(R.id.chk_totems);
      chkPvs =(CheckBox)rootView.findViewById(R.id.chk_pvs);
      btnLocaliza.setOnClickListener(this);
    }

    // The root view must be focusable in touch mode and hold focus, or its key listener never
    // receives the back key.
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();
    rootView.setOnKeyListener( new View.OnKeyListener() {
      @Override
      public boolean onKey( View v, int keyCode, KeyEvent event ) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
          // The host is cast to InicioActivity so its title and start screen can be reset before
          // the normal back action; returning true keeps the key from reaching other handlers.
          InicioActivity ia = (InicioActivity) getActivity();
          ia.getSupportActionBar().setTitle(getString(R.string.title_section1));
          ia.restaurarInicio();
          getActivity().onBackPressed();
          return true;
        }
        return false;
      }
    } );

    // The two check box listeners act as an OR: ticking either box enables the button, and
    // unticking one disables it only when the other is also unticked.
    chkTotems.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.isChecked()) {
          btnLocaliza.setEnabled(true);
          btnLocaliza.setBackgroundResource(R.drawable.btn_ok_css);
        } else {
          if(!chkPvs.isChecked()) {
            btnLocaliza.setEnabled(false);
            btnLocaliza.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
          }
        }
      }
    });

    chkPvs.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.isChecked()) {
          btnLocaliza.setEnabled(true);
          btnLocaliza.setBackgroundResource(R.drawable.btn_ok_css);
        } else {
          if(!chkTotems.isChecked()) {
            btnLocaliza.setEnabled(false);
            btnLocaliza.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
          }
        }
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public interface PuntosVentaListener {
    public void onLocalizar(Bundle bundle);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    // Asks for fine location only when it is not granted, using request code 999, which
    // onRequestPermissionsResult matches. The toast appears beforehand only when the system says a
    // rationale should be shown.
    if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
              Manifest.permission.ACCESS_FINE_LOCATION)){
        Toast.makeText(getActivity(), "Son necesarios permisos de ubicación para funcionar correctamente", Toast.LENGTH_SHORT).show();
      }
      ActivityCompat.requestPermissions(getActivity(),
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              999);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 999:{
        // An empty grantResults is treated like a denial and shows the same toast.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
          Toast.makeText(getActivity(), "Son necesarios permisos de ubicación para funcionar correctamente", Toast.LENGTH_SHORT).show();
        }
        return;
      }
    }
  }
}
