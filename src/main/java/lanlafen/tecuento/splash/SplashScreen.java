/*
 * Shows the splash layout and, three seconds later, opens PrincipalActivity and closes itself,
 * using a one-shot Timer instead of any user input.
 */
package lanlafen.tecuento.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import lanlafen.tecuento.R;
import lanlafen.tecuento.principal.PrincipalActivity;

public class SplashScreen extends Activity {
	private Thread t;
	private Handler mRunOnUi = new Handler();
	ImageView cmdLogo;
	ImageView cmdLogo1;
	ImageView cmdLogo2;
	ImageView cmdLogo3;

	Context contexto = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		TimerTask tarea = new TimerTask() {
			public void run() {
				Intent iPrincipal = new Intent().setClass(SplashScreen.this,
						PrincipalActivity.class);
				startActivity(iPrincipal);
				finish();
			}
		};
		Timer tiempo = new Timer();
		// The task fires once, 3000 ms after onCreate, on the Timer's own background thread;
		// finish() closes the splash so Back from the next screen does not return to it.
		tiempo.schedule(tarea, 3000);
	}
}
