/*
 * Checks the main screen PrincipalActivity: each drawer section, the library grid and what a tap
 * opens, the offline case, search filtering, deleting a story, the help text, the settings for
 * volume and deletion, rotation, and push registration and notification. elegir and buscar are
 * also used by the other test classes, to pick a drawer entry and to reach the search box. Stories
 * are stored before the screen opens, and results are read back from the screen and from the saved
 * application state.
 */
package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import lanlafen.tecuento.descarga.DescargaFragment;
import lanlafen.tecuento.gcm.GcmIntentService;
import lanlafen.tecuento.nuevo.NuevoActivity2;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.principal.AjustesFragment;
import lanlafen.tecuento.principal.AyudaFragment;
import lanlafen.tecuento.principal.DescargaCodigoFragment;
import lanlafen.tecuento.principal.EditarFragment;
import lanlafen.tecuento.principal.HomeFragment;
import lanlafen.tecuento.principal.PrincipalActivity;
import lanlafen.tecuento.reproducir.ReproducirActivity;
import lanlafen.tecuento.videosayuda.Videosayuda;

/** The main screen, its sections, search and push. */
public class PrincipalTest extends PruebaApp {

	/**
	 * Title of the newest help entry, which leads the unfiltered library and is found by a search
	 * for "compartir".
	 */
	static final String AYUDA_NUEVA = "Cómo compartir un cuento";

	/** Taps drawer entry i and waits for a section that loads its grid. */
	static void elegir(PrincipalActivity principal, int i) {
		ListView cajon = (ListView) principal.findViewById(R.id.lista);
		// getView builds the row that performItemClick receives for entry i.
		cajon.performItemClick(cajon.getAdapter().getView(i, null, cajon), i, i);
		// A section without a grid passes at once because rejilla is null; one with a grid passes
		// once its adapter is set, since it loads asynchronously.
		esperar(() -> rejilla(principal) == null || rejilla(principal).getAdapter() != null);
	}

	/**
	 * The fragment currently shown in the content frame.
	 */
	static Fragment enPantalla(PrincipalActivity principal) {
		return principal.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void cadaEntradaDelCajonAbreSuPantalla() {
		PrincipalActivity principal = abrirPrincipal();
		// Indexes follow the drawer order; entry 1 starts an activity and is not a fragment.
		Class<?>[] pantallas = { HomeFragment.class, NuevoActivity2.class, EditarFragment.class, DescargaFragment.class,
				Videosayuda.class, DescargaCodigoFragment.class, AjustesFragment.class, AyudaFragment.class };
		String[] titulos = principal.getResources().getStringArray(R.array.nav_options);
		// Walks from the last entry to the first, so every section is reached from another one and
		// Home is checked after it has been left.
		for (int i = pantallas.length - 1; i >= 0; i--) {
			elegir(principal, i);
			if (i == 1) {
				Intent nuevo = shadowOf(principal).getNextStartedActivity();
				assertEquals(NuevoActivity2.class.getName(), nuevo.getComponent().getClassName());
				// The new-story editor is started with the "aplicacion" extra.
				assertTrue(nuevo.hasExtra("aplicacion"));
			} else {
				assertEquals(pantallas[i], enPantalla(principal).getClass());
				// The bar title is the entry's own string from nav_options.
				assertEquals(titulos[i], enBarra(principal, R.id.textView_actionbar_titulo));
			}
		}
	}

	@Test
	public void laBibliotecaMuestraLosCuentosYAbreElQueSeToca() {
		guardarLibros(libroPropio("Cuento A", "Cuento A", "Segunda"), libroPropio("Cuento B", "Cuento B"));
		PrincipalActivity principal = abrirPrincipal();
		// The help entry comes first, then the stories in stored order, so cell 2 is "Cuento B".
		assertEquals(asList(AYUDA_NUEVA, "Cuento A", "Cuento B"), titulos(principal));
		pulsarEnCelda(principal, 2, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		assertEquals("Cuento B", enBarra(lector, R.id.textView_actionbar_titulo));
	}

	@Test
	public void sinConexionLaBibliotecaAvisaYMuestraSoloLosCuentosPropios() {
		ConnectivityManager red = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected, so no network at all is reported.
		for (int tipo : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(red).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					tipo, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		guardarLibros(libroPropio("Cuento A", "Cuento A"));
		PrincipalActivity principal = abrirPrincipal();
		// Offline, the help entry is gone and only the stored stories show, with a toast saying
		// so.
		assertEquals(asList("Cuento A"), titulos(principal));
		assertEquals(principal.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laBusquedaFiltraLaBibliotecaYAlBorrarlaVuelveTodo() {
		Libros gato = libroPropio("El gato", "El gato");
		Libros vaca = libroPropio("La vaca", "La vaca");
		vaca.setDescripcion("Una vaca y un gato");
		guardarLibros(gato, vaca, libroPropio("El perro", "El perro"));
		PrincipalActivity principal = abrirPrincipal();
		SearchView busqueda = buscar(principal.getWindow().getDecorView());
		// "GATO" matches "El gato" by title and "La vaca" by description, whatever the case; the
		// other story and the help entry are hidden.
		busqueda.setQuery("GATO", false);
		assertEquals(asList("El gato", "La vaca"), titulos(principal));
		pulsarEnCelda(principal, 1, R.id.imageButton1);
		Intent lector = shadowOf(principal).getNextStartedActivity();
		// A tap in a filtered list marks the reader's intent as filtered and passes the story's
		// title.
		assertTrue(lector.getBooleanExtra("filtrado", false));
		assertEquals("La vaca", lector.getStringExtra("titulo"));
		// An empty query brings back the full list, help entry included.
		busqueda.setQuery("", false);
		assertEquals(asList(AYUDA_NUEVA, "El gato", "La vaca", "El perro"), titulos(principal));
		busqueda.setQuery("compartir", false);
		assertEquals(asList(AYUDA_NUEVA), titulos(principal));
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		ReproducirActivity ayuda = siguiente(principal, ReproducirActivity.class);
		assertEquals(LecturaTest.VIDEOS + "ayuda_compartir.mp4", shadowOf(LecturaTest.video(ayuda)).getVideoURIString());
	}

	static SearchView buscar(View vista) {
		// Depth-first search that returns the first SearchView in child order, or null if there is
		// none; the loop ends at once for a view that is not a ViewGroup.
		if (vista instanceof SearchView) {
			return (SearchView) vista;
		}
		for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
			SearchView encontrada = buscar(((ViewGroup) vista).getChildAt(i));
			if (encontrada != null) {
				return encontrada;
			}
		}
		return null;
	}

	@Test
	public void borrarUnCuentoDesdeEditarDuraTrasReiniciar() {
		guardarLibros(libroPropio("Uno", "Uno"), libroPropio("Dos", "Dos"));
		PrincipalActivity principal = abrirPrincipal();
		// Drawer entry 2 is the edit section, where imageButton2 deletes the cell's story after
		// Yes.
		elegir(principal, 2);
		pulsarEnCelda(principal, 0, R.id.imageButton2);
		responder(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Dos"), titulos(principal));
		// A fresh main screen reads the stored stories again, so the deletion has to have been
		// saved.
		assertEquals(asList(AYUDA_NUEVA, "Dos"), titulos(abrirPrincipal()));
	}

	@Test
	public void laAyudaExplicaLaApp() {
		PrincipalActivity principal = abrirPrincipal();
		// Drawer entry 7 is the help section.
		elegir(principal, 7);
		assertEquals(principal.getString(R.string.ayuda_texto),
				((TextView) principal.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void losAjustesCambianElVolumenYBorranCuentosYVideos() throws Exception {
		File video = new File(contexto().getDir("Libros", Context.MODE_PRIVATE), "videoTienda.mp4");
		// createNewFile returns true only if the file was not already there.
		assertTrue(video.createNewFile());
		Libros tienda = libroPropio("De la tienda", "De la tienda");
		tienda.setTipoLibro(2);
		tienda.setDescargado(true);
		tienda.setDescargadoURL(video.getAbsolutePath());
		guardarLibros(libroPropio("Mío", "Mío"), tienda);
		PrincipalActivity principal = abrirPrincipal();
		elegir(principal, 6);

		((SeekBar) principal.findViewById(R.id.seekBar1)).setProgress(3);
		assertEquals(3, ((AudioManager) contexto().getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		// imageView3 deletes the user's own stories and keeps the store story.
		principal.findViewById(R.id.imageView3).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, aplicacionGuardada().getListaMisLibros().size());
		assertEquals("De la tienda", aplicacionGuardada().getListaMisLibros().get(0).getTitulo());

		// imageView4 removes downloaded videos: the file is deleted and the story's downloaded
		// flag is cleared.
		principal.findViewById(R.id.imageView4).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		assertFalse(video.exists());
		assertFalse(aplicacionGuardada().getListaMisLibros().get(0).isDescargado());
	}

	@Test
	public void trasGirarLaPantallaLosAjustesBorranLosCuentos() {
		guardarLibros(libroPropio("Mío", "Mío"));
		ActivityController<PrincipalActivity> pantalla = Robolectric.buildActivity(PrincipalActivity.class).setup().visible();
		// The library is waited for before switching to settings, entry 6.
		esperar(() -> rejilla(pantalla.get()).getAdapter() != null);
		elegir(pantalla.get(), 6);
		// The buttons below are found on the recreated activity, so the settings screen has to
		// come back after rotation.
		pantalla.recreate();
		pantalla.get().findViewById(R.id.imageView3).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		assertTrue(aplicacionGuardada().getListaMisLibros().isEmpty());
	}

	@Test
	public void registraElPushEnviaElIdYUnMensajeAvisaConUnaNotificacion() {
		abrirPrincipal();
		SharedPreferences prefs = contexto().getSharedPreferences("PrincipalActivity", Context.MODE_PRIVATE);
		// The registration id is stored in the "PrincipalActivity" preferences when registration
		// finishes; the server then has to have received that same id.
		esperar(() -> prefs.getString("registration_id", "").length() > 0);
		String id = prefs.getString("registration_id", "");
		esperar(() -> servidor.tokens().contains(id));

		// The app is granted the C2DM SEND permission before the push broadcast is sent.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		// A push broadcast for this package, carrying the title and "id_ads" extras.
		contexto().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("lanlafen.tecuento")
				.putExtra("id_titulo", "Hay un cuento nuevo en la tienda").putExtra("id_ads", "7"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast has to start GcmIntentService, which is then run by hand.
		Intent servicio = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, servicio).create().startCommand(0, 1);
		NotificationManager avisos = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected; its text is the pushed title and tapping it opens
		// PrincipalActivity.
		esperar(() -> shadowOf(avisos).getAllNotifications().size() == 1);
		Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
		assertEquals("Hay un cuento nuevo en la tienda", shadowOf(aviso).getContentText().toString());
		assertEquals(PrincipalActivity.class.getName(),
				shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
