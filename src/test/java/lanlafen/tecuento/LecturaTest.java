/*
 * Checks the reader ReproducirActivity on stored stories, store stories and help videos, the store
 * preview screen after rotation, downloading a store video to watch offline, and the full-screen
 * player. Books are stored before the main screen opens, and then a grid cell is tapped and the
 * reader is taken from the intent that tap started. Page turns, panel buttons and downloads are
 * checked through the views and through each video view's shadow, which records the URI it was
 * given.
 */
package lanlafen.tecuento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lanlafen.tecuento.descarga.ReproducirDescargaActivity;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.principal.PrincipalActivity;
import lanlafen.tecuento.reproducir.FullScreen;
import lanlafen.tecuento.reproducir.ReproducirActivity;

/** Reading a story, keeping a store video offline, and the help videos. */
public class LecturaTest extends PruebaApp {

	/**
	 * Base URL joined to each help and store video file name that the tests expect a video view to
	 * receive.
	 */
	static final String VIDEOS = "http://127.0.0.1:8089/portadas/";

	static String texto(ReproducirActivity lector, int id) {
		return ((TextView) lector.findViewById(id)).getText().toString();
	}

	static VideoView video(ReproducirActivity lector) {
		return (VideoView) lector.findViewById(R.id.videoView1);
	}

	@Test
	public void elLectorPasaPaginasConSuTextoImagenYVideoYCambiaLosPaneles() throws Exception {
		File imagen = new File(contexto().getFilesDir(), "pagina1.png");
		Files.copy(CuentoTest.FOTO, imagen.toPath());
		Libros libro = libroPropio("El viaje", "Érase una vez", "Fin del viaje");
		libro.getPaginas().get(0).setUrl_imagen(imagen.getAbsolutePath());
		libro.getPaginas().get(1).setUrl_videoString("/videos/fin.mp4");
		guardarLibros(libro);
		PrincipalActivity principal = abrirPrincipal();
		// Cell 0 holds the newest help entry, so the stored story is cell 1.
		pulsarEnCelda(principal, 1, R.id.imageView1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		View barra = lector.getSupportActionBar().getCustomView();
		assertEquals("1/2", ((TextView) barra.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Érase una vez", texto(lector, R.id.textView1));
		// The casts alone require the picture to be loaded as a bitmap drawable.
		assertNotNull(((BitmapDrawable) ((ImageView) lector.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
		// Page 1 has no video, so the video view is hidden.
		assertEquals(View.GONE, video(lector).getVisibility());

		barra.findViewById(R.id.imageView5).performClick();
		// The page change is posted, so the looper runs before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fin del viaje", texto(lector, R.id.textView1));
		// The stored absolute path reaches the video view as a file: URI.
		assertEquals("file:///videos/fin.mp4", shadowOf(video(lector)).getVideoURIString());
		// imageButton1 switches between panel 1 and panel 3, and imageButton2 brings up panel 2;
		// the last click shows panel 1 again.
		lector.findViewById(R.id.imageButton1).performClick();
		assertEquals(View.GONE, lector.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals(View.VISIBLE, lector.findViewById(R.id.relativeLayout3).getVisibility());
		lector.findViewById(R.id.imageButton2).performClick();
		assertEquals(View.VISIBLE, lector.findViewById(R.id.relativeLayout2).getVisibility());
		lector.findViewById(R.id.imageButton1).performClick();
		assertEquals(View.VISIBLE, lector.findViewById(R.id.relativeLayout1).getVisibility());

		lector.getSupportActionBar().getCustomView().findViewById(R.id.imageView4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Érase una vez", texto(lector, R.id.textView1));
		barraEnPantalla(lector, pantalla -> botonDeBarra(pantalla, R.id.imageView5),
				R.id.iimgshr, R.id.imageView4, R.id.imageView5, R.id.imageView6);
	}

	@Test
	public void alGirarLaPantallaElLectorYLaVistaPreviaSiguenMostrandoElCuento() {
		guardarLibros(libroPropio("El viaje", "Érase una vez"));
		PrincipalActivity principal = abrirPrincipal();
		pulsarEnCelda(principal, 1, R.id.imageView1);
		// Built from the intent the main screen started, so recreate runs the whole lifecycle
		// again with the same extras, as a rotation does.
		ActivityController<ReproducirActivity> lector = Robolectric
				.buildActivity(ReproducirActivity.class, shadowOf(principal).getNextStartedActivity()).setup().visible();
		lector.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Érase una vez", texto(lector.get(), R.id.textView1));

		// Drawer entry 3 is the download section; the preview of its first cell is checked in the
		// same way.
		PrincipalTest.elegir(principal, 3);
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		ActivityController<ReproducirDescargaActivity> vista = Robolectric
				.buildActivity(ReproducirDescargaActivity.class, shadowOf(principal).getNextStartedActivity()).setup().visible();
		vista.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The description is searched for anywhere in the window instead of in one view.
		assertTrue(textos(vista.get().getWindow().getDecorView())
				.contains("Un dragón que no quería despertarse y el pueblo que cantó para él."));
	}

	@Test
	public void unVideoDeLaTiendaSeDescargaParaVerloSinConexion() {
		Libros tienda = libroPropio("El dragón dormilón", "Un dragón que no quería despertarse");
		tienda.setTipoLibro(2);
		tienda.getPaginas().get(0).setUrl_videoString(VIDEOS + "video_dragon.mp4");
		guardarLibros(tienda);
		PrincipalActivity principal = abrirPrincipal();
		pulsarEnCelda(principal, 1, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		// Asks to download the page's video, and Yes confirms.
		botonDeBarra(lector, R.id.linearLayout1);
		responder(DialogInterface.BUTTON_POSITIVE);
		// The download runs off the main thread, so the test waits for the stored flag.
		esperar(() -> aplicacionGuardada().getListaMisLibros().get(0).isDescargado());
		File guardado = new File(aplicacionGuardada().getListaMisLibros().get(0).getDescargadoURL());
		assertTrue(guardado.length() > 0);
		assertEquals(lector.getString(R.string.descarga_completa), ShadowToast.getTextOfLatestToast());
		// Once saved, the reader plays the local file instead of the remote URL.
		assertEquals(android.net.Uri.fromFile(guardado).toString(), shadowOf(video(lector)).getVideoURIString());
		barraEnPantalla(lector, pantalla -> { }, R.id.iimgshr, R.id.linearLayout1, R.id.imageView6);
	}

	@Test
	public void unVideoBajadoDesdeUnaBusquedaMarcaSoloEseCuento() {
		Libros tienda = libroPropio("El dragón dormilón", "Un dragón que no quería despertarse");
		tienda.setTipoLibro(2);
		tienda.getPaginas().get(0).setUrl_videoString(VIDEOS + "video_dragon.mp4");
		guardarLibros(libroPropio("Diario de Lola", "Diario de Lola"), tienda);
		PrincipalActivity principal = abrirPrincipal();
		// The search leaves only the store story, so it becomes cell 0 while it is index 1 in the
		// stored list.
		PrincipalTest.buscar(principal.getWindow().getDecorView()).setQuery("dragón", false);
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		botonDeBarra(lector, R.id.linearLayout1);
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> aplicacionGuardada().getListaMisLibros().get(1).isDescargado());
		// Only the stored entry matching the tapped story is marked, not whichever book sits at
		// the filtered position.
		assertFalse(aplicacionGuardada().getListaMisLibros().get(0).isDescargado());
	}

	@Test
	public void cadaVideoDeAyudaReproduceElSuyoYSeVeAPantallaCompleta() {
		PrincipalActivity principal = abrirPrincipal();
		// Drawer entry 4 is the help video section, with three videos.
		PrincipalTest.elegir(principal, 4);
		assertEquals(3, rejilla(principal).getAdapter().getCount());
		assertEquals("Cómo ordenar las páginas", titulos(principal).get(1));
		pulsarEnCelda(principal, 2, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		assertEquals(VIDEOS + "ayuda_crear.mp4", shadowOf(video(lector)).getVideoURIString());

		// The position is set before going full screen, so the check below can see it carried
		// over.
		video(lector).seekTo(400);
		lector.findViewById(R.id.imageButton2).performClick();
		// The full-screen request carries the video URL in the "Url" extra.
		Intent completa = shadowOf(lector).getNextStartedActivityForResult().intent;
		assertEquals(VIDEOS + "ayuda_crear.mp4", completa.getStringExtra("Url"));
		FullScreen pantalla = Robolectric.buildActivity(FullScreen.class, completa).setup().get();
		// The player is the first child of the content view.
		VideoView reproductor = (VideoView) ((ViewGroup) pantalla.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(VIDEOS + "ayuda_crear.mp4", shadowOf(reproductor).getVideoURIString());
		// The position comes from the reader, and playback starts on its own.
		assertEquals(400, reproductor.getCurrentPosition());
		assertTrue(reproductor.isPlaying());
	}

	@Test
	public void elVideoDeAyudaMasNuevoDeLaBibliotecaAbreElMasNuevo() {
		PrincipalActivity principal = abrirPrincipal();
		// Library cell 0 is the newest help entry, AYUDA_NUEVA.
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		assertEquals(VIDEOS + "ayuda_compartir.mp4", shadowOf(video(lector)).getVideoURIString());
	}
}
