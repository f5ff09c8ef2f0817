package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.principal.PrincipalActivity;
import servidor.ServidorCuentos;

/**
 * What the tests share: the stand-in server on this machine, started once in the test JVM, and
 * ways to wait for the app's background threads, answer its dialogs and follow its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	protected static ServidorCuentos servidor;

	@Before
	public void arrancarServidor() throws Exception {
		if (servidor == null) {
			servidor = new ServidorCuentos(Paths.get("stubs", "server", "datos"), 8089);
			servidor.iniciar();
		}
	}

	protected static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper, its clock going on 20 ms a turn, until the condition holds; the app's
	 * threads run meanwhile.
	 */
	protected static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < limite) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condicion.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("La condición no se cumplió a tiempo");
	}

	protected static Libros libroPropio(String titulo, String... textos) {
		Libros libro = new Libros();
		for (String texto : textos) {
			Pagina pagina = new Pagina();
			pagina.setNumPagina(libro.getPaginas().size() + 1);
			pagina.setTexto(texto);
			libro.getPaginas().add(pagina);
		}
		libro.setTitulo(titulo);
		libro.setNumPaginasTotales(textos.length);
		return libro;
	}

	protected static void guardarLibros(Libros... libros) {
		Aplicacion aplicacion = new Aplicacion();
		for (Libros libro : libros) {
			aplicacion.getListaMisLibros().add(libro);
		}
		contexto().getSharedPreferences("Misdatos", Context.MODE_PRIVATE).edit()
				.putString("aplicacion", new Gson().toJson(aplicacion)).commit();
	}

	protected static Aplicacion aplicacionGuardada() {
		return new Gson().fromJson(contexto().getSharedPreferences("Misdatos", Context.MODE_PRIVATE)
				.getString("aplicacion", null), Aplicacion.class);
	}

	/** PrincipalActivity as the splash screen starts it, once its library grid has loaded. */
	protected static PrincipalActivity abrirPrincipal() {
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().visible().get();
		esperar(() -> rejilla(principal).getAdapter() != null);
		return principal;
	}

	protected static GridView rejilla(Activity actividad) {
		return (GridView) actividad.findViewById(R.id.gridView_biblioteca);
	}

	/** The titles the grid on screen shows, in order. */
	protected static List<String> titulos(Activity actividad) {
		GridView rejilla = rejilla(actividad);
		List<String> titulos = new ArrayList<String>();
		for (int i = 0; i < rejilla.getAdapter().getCount(); i++) {
			View celda = rejilla.getAdapter().getView(i, null, rejilla);
			titulos.add(((TextView) celda.findViewById(R.id.textView1)).getText().toString());
		}
		return titulos;
	}

	/** Taps a view of grid cell i, as getView builds it with its listeners. */
	protected static void pulsarEnCelda(Activity actividad, int i, int id) {
		GridView rejilla = rejilla(actividad);
		rejilla.getAdapter().getView(i, null, rejilla).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void responder(int boton) {
		dialogo().getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last, built and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T siguiente(Activity actividad, Class<T> clase) {
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().visible().get();
	}

	/** Taps a control of the screen's action bar. */
	protected static void botonDeBarra(AppCompatActivity pantalla, int id) {
		pantalla.getSupportActionBar().getCustomView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a TextView in the screen's action bar. */
	protected static String enBarra(AppCompatActivity pantalla, int id) {
		return ((TextView) pantalla.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
	}

	/** The view is shown and lies whole within the drawn window. */
	protected static void enPantalla(View vista) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] xy = new int[2];
		vista.getLocationInWindow(xy);
		View ventana = vista.getRootView();
		assertTrue(vista + " en " + xy[0] + "," + xy[1], vista.isShown() && vista.getWidth() > 0 && xy[0] >= 0 && xy[1] >= 0
				&& xy[0] + vista.getWidth() <= ventana.getWidth() && xy[1] + vista.getHeight() <= ventana.getHeight());
	}

	/**
	 * After preparar, each control of the screen's action bar lies whole within the window, at the
	 * default 320 dp, then on the same screen opened anew on a window 411 dp wide; tests call it last.
	 */
	protected static <T extends AppCompatActivity> void barraEnPantalla(T pantalla, Consumer<T> preparar, int... ids) {
		for (T actividad : asList(pantalla, null)) {
			if (actividad == null) {
				RuntimeEnvironment.setQualifiers("w411dp");
				@SuppressWarnings("unchecked")
				Class<T> clase = (Class<T>) pantalla.getClass();
				actividad = Robolectric.buildActivity(clase, pantalla.getIntent()).setup().visible().get();
				assertEquals(411, actividad.getWindow().getDecorView().getWidth());
			}
			preparar.accept(actividad);
			for (int id : ids) {
				enPantalla(actividad.getSupportActionBar().getCustomView().findViewById(id));
			}
		}
	}

	/** A finger drags up the screen from y = 400 to y = 100, as a user scrolls down. */
	protected static void deslizarHaciaArriba(Activity actividad) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View ventana = actividad.getWindow().getDecorView();
		long inicio = SystemClock.uptimeMillis();
		ventana.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, 160, 400, 0));
		for (int y = 380; y >= 100; y -= 20) {
			ventana.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 400 - y, MotionEvent.ACTION_MOVE, 160, y, 0));
		}
		ventana.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio + 400, MotionEvent.ACTION_UP, 160, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Every text on screen under this view, in order. */
	protected static List<String> textos(View vista) {
		List<String> textos = new ArrayList<String>();
		if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().length() > 0) {
			textos.add(((TextView) vista).getText().toString());
		}
		if (vista instanceof ViewGroup && !(vista instanceof GridView)) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				textos.addAll(textos(((ViewGroup) vista).getChildAt(i)));
			}
		}
		return textos;
	}
}
