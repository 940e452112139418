// The start command (see README): Robolectric launches LoadingActivity as the device would, with the
// replacement servers listening on this machine, lets the splash finish and prints the home screen.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.android.cta.com.cta.InicioActivity;
import app.android.cta.com.cta.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws InterruptedException {
        Servidores.arrancar();
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent siguiente = null;
        for (int i = 0; i < 400 && siguiente == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            siguiente = shadowOf(splash).getNextStartedActivity();
        }
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class, siguiente).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + inicio.getSupportActionBar().getTitle());
        imprimir(inicio.findViewById(com.cta.android.app.R.id.container));
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
