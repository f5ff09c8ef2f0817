/*
 * Drives the two story editors, NuevoActivity2 for a new story and EditarActivity for a stored
 * one, through typing, gallery and camera media, adding and deleting pages, saving, and the
 * reorder screens. Outside screens such as the gallery, crop and camera never run here: the
 * helpers take the editor's next started-for-result intent from its shadow and answer it with
 * receiveResult, so each helper must come right after the click that started that screen. The
 * reorder helpers build the reorder screen from the intent the editor queued, send touch events to
 * its grid, and then return its result code and intent to the editor. Each test checks its outcome
 * by reading back the saved application state.
 */
package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import lanlafen.tecuento.nuevo.EditarActivity;
import lanlafen.tecuento.nuevo.NuevoActivity2;
import lanlafen.tecuento.nuevo.OrdenarActivity;
import lanlafen.tecuento.nuevo.OrdenarNuevoActivity;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.principal.PrincipalActivity;

/** Making a story and editing one, with their page tools and reordering. */
public class CuentoTest extends PruebaApp {

	/**
	 * Paths relative to the working directory; tests use two different pictures so a byte
	 * comparison can tell which one ended up on a page.
	 */
	static final Path FOTO = Paths.get("stubs", "server", "datos", "archivos", "portada_luna.png");
	static final Path OTRA_FOTO = Paths.get("stubs", "server", "datos", "archivos", "portada_dragon.png");

	static EditText texto(Activity editor) {
		return (EditText) editor.findViewById(R.id.editText1);
	}

	/** Guardar, and Sí to its question. */
	static void guardar(AppCompatActivity editor) {
		botonDeBarra(editor, R.id.imageView6);
		responder(DialogInterface.BUTTON_POSITIVE);
	}

	/** The page's picture from the gallery, through the crop screen. */
	static void elegirDeLaGaleria(Activity editor, Path foto) throws Exception {
		// The click queues a gallery request, and the next line takes it off the shadow's queue so
		// the crop request can be read after it.
		editor.findViewById(R.id.imageButton1).performClick();
		ShadowActivity.IntentForResult galeria = shadowOf(editor).getNextStartedActivityForResult();
		// A real file in the cache directory gives the editor a file Uri it can open, as a gallery
		// pick would.
		File elegida = File.createTempFile("elegida", ".png", contexto().getCacheDir());
		Files.copy(foto, elegida.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(editor).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegida)));
		// Answering the gallery makes the editor start the crop screen straight away.
		ShadowActivity.IntentForResult recorte = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("com.soundcloud.android.crop.CropImageActivity", recorte.intent.getComponent().getClassName());
		// The editor chooses where the cropped picture goes and passes that Uri as EXTRA_OUTPUT.
		Uri recortada = recorte.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop screen does not run, so the picture is written to the editor's output path by
		// hand before the result is sent back with the same Uri.
		Files.copy(foto, Paths.get(recortada.getPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(editor).receiveResult(recorte.intent, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, recortada));
	}

	/** On a page with a picture and a video, a swipe brings the page tools on screen, and Galería opens the gallery. */
	static void herramientasAlAlcance(Activity editor) {
		// Precondition: the page already has a video, so the video view is showing.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.videoView1).getVisibility());
		deslizarHaciaArriba(editor);
		// Each tool has to be on screen after the swipe, not only inside the layout.
		for (int id : new int[] { R.id.editText1, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3 }) {
			enPantalla(editor.findViewById(id));
		}
		editor.findViewById(R.id.imageButton1).performClick();
		// Reading the request also takes it off the queue, so no gallery request is left pending
		// for later helpers.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Page texts in stored order, cover first, so a whole book can be compared with one list.
	 */
	static List<String> textos(Libros libro) {
		List<String> textos = new ArrayList<String>();
		for (Pagina pagina : libro.getPaginas()) {
			textos.add(pagina.getTexto());
		}
		return textos;
	}

	/** A finger's long press on page de of the reorder screen and its drag over page a, the finger still down. */
	static MotionEvent arrastrar(Activity ordenar, int de, int a) {
		// Idling first lets the grid lay out its cells; getChildAt returns visible children only,
		// so de and a count from the first visible cell.
		shadowOf(Looper.getMainLooper()).idle();
		GridView rejilla = rejilla(ordenar);
		View origen = rejilla.getChildAt(de);
		View destino = rejilla.getChildAt(a);
		long inicio = SystemClock.uptimeMillis();
		// The press lands at the cell's horizontal centre, a third of the way down from its top.
		rejilla.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN,
				origen.getLeft() + origen.getWidth() / 2f, origen.getTop() + origen.getHeight() / 3f, 0));
		// Advancing the main looper clock by one second lets the long-press timeout fire, so the
		// grid has started a drag before the move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The move reuses the press's down time so the grid handles both as one gesture; it is
		// returned so the caller can either lift the finger at the same point or leave it down.
		MotionEvent movimiento = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
				destino.getLeft() + destino.getWidth() / 2f, destino.getTop() + destino.getHeight() / 3f, 0);
		rejilla.dispatchTouchEvent(movimiento);
		return movimiento;
	}

	/** The reorder screen that the editor opened last, built and shown. */
	static Activity ordenar(Activity editor, Class<? extends Activity> pantalla) {
		// Peeking leaves the request on the queue so volver can still take it and match the result
		// to it.
		Intent pedido = shadowOf(editor).peekNextStartedActivityForResult().intent;
		assertEquals(pantalla.getName(), pedido.getComponent().getClassName());
		return Robolectric.buildActivity(pantalla, pedido).setup().visible().get();
	}

	/** The reorder screen's result reaches the editor. */
	static void volver(Activity editor, Activity ordenar) {
		// receiveResult sends the reorder screen's result code and intent back to the editor
		// against the request it started.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
				shadowOf(ordenar).getResultCode(), shadowOf(ordenar).getResultIntent());
		// The editor may post its redraw, so the looper is run before any check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A drag of page de over page a and the drop, then Back to the editor. */
	static void reordenar(Activity editor, Class<? extends Activity> pantalla, int de, int a) {
		Activity ordenar = ordenar(editor, pantalla);
		MotionEvent movimiento = arrastrar(ordenar, de, a);
		// The last move is turned into an ACTION_UP at the same point, which drops the page there.
		movimiento.setAction(MotionEvent.ACTION_UP);
		rejilla(ordenar).dispatchTouchEvent(movimiento);
		// Back is what ends the reorder screen and sets the result the editor receives.
		ordenar.onBackPressed();
		volver(editor, ordenar);
	}

	@Test
	public void unCuentoNuevoConFotoDeLaGaleriaYVariasPaginasQuedaEnLaBiblioteca() throws Exception {
		PrincipalActivity principal = abrirPrincipal();
		// Drawer entry 1 starts the new-story editor instead of showing a section.
		PrincipalTest.elegir(principal, 1);
		NuevoActivity2 nuevo = siguiente(principal, NuevoActivity2.class);
		// Page 1 is the cover; its text becomes the story's title.
		texto(nuevo).setText("Mi cuento");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Había una vez");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Fin");
		// The picture goes on page 3, "Fin", which moves to index 1 once page 2 is deleted below.
		elegirDeLaGaleria(nuevo, OTRA_FOTO);
		// Back to the cover: its title and picture change there, and are saved from there.
		botonDeBarra(nuevo, R.id.imageView4);
		botonDeBarra(nuevo, R.id.imageView4);
		texto(nuevo).setText("Mi gran cuento");
		elegirDeLaGaleria(nuevo, FOTO);
		guardar(nuevo);
		// Page 2 of 3 is deleted: the cover shows again.
		botonDeBarra(nuevo, R.id.imageView5);
		botonDeBarra(nuevo, R.id.imageView3);
		// The counter shows page 1 of 2: page 2 is gone and the view has gone back to the cover.
		assertEquals("1/2", enBarra(nuevo, R.id.textView1));
		assertEquals("Mi gran cuento", texto(nuevo).getText().toString());
		guardar(nuevo);

		// This is the only story saved, so it is at index 0.
		Libros guardado = aplicacionGuardada().getListaMisLibros().get(0);
		assertEquals("Mi gran cuento", guardado.getTitulo());
		assertEquals(asList("Mi gran cuento", "Fin"), textos(guardado));
		// Each page keeps a picture file of its own.
		assertNotEquals(-1, Files.mismatch(Paths.get(guardado.getImagenString()), Paths.get(guardado.getPaginas().get(1).getUrl_imagen())));
		nuevo.onBackPressed();
		// No to the question on leaving takes the editor back to the library.
		responder(DialogInterface.BUTTON_NEGATIVE);
		PrincipalActivity biblioteca = siguiente(nuevo, PrincipalActivity.class);
		// The library grid gets its adapter asynchronously, so the test waits for it.
		esperar(() -> rejilla(biblioteca).getAdapter() != null);
		// The newest help entry always comes first in the library, before the stories.
		assertEquals(asList(PrincipalTest.AYUDA_NUEVA, "Mi gran cuento"), titulos(biblioteca));
	}

	@Test
	public void unaPaginaNuevaTomaFotoYVideoDeLaCamara() throws Exception {
		// Built without extras, the editor opens directly on an empty cover.
		NuevoActivity2 nuevo = Robolectric.buildActivity(NuevoActivity2.class).setup().visible().get();
		texto(nuevo).setText("Con cámara");
		nuevo.findViewById(R.id.imageButton2).performClick();
		ShadowActivity.IntentForResult camara = shadowOf(nuevo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		Uri foto = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the editor's output Uri; the test puts the file in the external
		// cache under the Uri's last path segment, where the editor reads it back. Files.copy
		// fails if that name already exists.
		Files.copy(FOTO, new File(contexto().getExternalCacheDir(), foto.getLastPathSegment()).toPath());
		// The result carries no data, so the editor has to use the output Uri it chose itself.
		shadowOf(nuevo).receiveResult(camara.intent, Activity.RESULT_OK, null);

		nuevo.findViewById(R.id.imageButton3).performClick();
		ShadowActivity.IntentForResult grabacion = shadowOf(nuevo).getNextStartedActivityForResult();
		Uri video = grabacion.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Arbitrary bytes, compared byte for byte after saving.
		byte[] grabado = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
		Files.write(new File(contexto().getExternalCacheDir(), video.getLastPathSegment()).toPath(), grabado);
		shadowOf(nuevo).receiveResult(grabacion.intent, Activity.RESULT_OK, null);
		// The tools are checked only once the page has both a picture and a video.
		herramientasAlAlcance(nuevo);

		guardar(nuevo);
		Pagina pagina = aplicacionGuardada().getListaMisLibros().get(0).getPaginas().get(0);
		assertTrue(new File(pagina.getUrl_imagen()).length() > 0);
		// The saved page's video path has to point to a file with exactly the bytes the camera
		// wrote.
		assertArrayEquals(grabado, Files.readAllBytes(Paths.get(pagina.getUrl_videoString())));
	}

	@Test
	public void ordenarLasPaginasDeUnCuentoNuevoLasIntercambia() {
		NuevoActivity2 nuevo = Robolectric.buildActivity(NuevoActivity2.class).setup().visible().get();
		texto(nuevo).setText("Portada");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Segunda");
		// Opens the reorder screen from page 2.
		botonDeBarra(nuevo, R.id.imageView1);
		// Dropping page 0 onto page 1 swaps them, so the cover is now "Segunda" and the editor
		// shows it.
		reordenar(nuevo, OrdenarNuevoActivity.class, 0, 1);
		assertEquals("Segunda", texto(nuevo).getText().toString());
		// The new cover has no video, so its video view is hidden.
		assertEquals(View.GONE, nuevo.findViewById(R.id.videoView1).getVisibility());
		barraEnPantalla(nuevo, editor -> botonDeBarra(editor, R.id.imageView2),
				R.id.imageView4, R.id.imageView5, R.id.imageView2, R.id.imageView3, R.id.imageView1, R.id.imageView6);
	}

	@Test
	public void alOrdenarBorrarUnaPaginaRenumeraLasDemasYLaFlechaGuardaElArrastre() {
		NuevoActivity2 nuevo = Robolectric.buildActivity(NuevoActivity2.class).setup().visible().get();
		texto(nuevo).setText("Portada");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Segunda");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Tercera");
		botonDeBarra(nuevo, R.id.imageView1);
		Activity ordenar = ordenar(nuevo, OrdenarNuevoActivity.class);
		// Deletes the first cell, "Portada", after Yes to the question.
		rejilla(ordenar).getChildAt(0).findViewById(R.id.imageButton2).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		// The two remaining cells are numbered again from 1, so the second one now reads "Página
		// 2".
		assertEquals("Página 2", ((TextView) rejilla(ordenar).getChildAt(1).findViewById(R.id.textView2)).getText().toString());
		// With the finger still on the page, Up in the bar.
		arrastrar(ordenar, 1, 0);
		ArrayList<View> flecha = new ArrayList<View>();
		// The Up arrow has no id of its own here, so it is found by appcompat's content
		// description for it.
		ordenar.getWindow().getDecorView().findViewsWithText(flecha,
				ordenar.getString(android.support.v7.appcompat.R.string.abc_action_bar_up_description),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		flecha.get(0).performClick();
		volver(nuevo, ordenar);
		guardar(nuevo);
		// The order from the unfinished drag is kept: "Tercera" comes before "Segunda" and the
		// deleted cover is gone.
		assertEquals(asList("Tercera", "Segunda"), textos(aplicacionGuardada().getListaMisLibros().get(0)));
	}

	@Test
	public void editarUnCuentoCambiaSuTextoYElOrdenDeSusPaginas() throws Exception {
		// Title followed by the four page texts; the cover text matches the title.
		Libros libro = libroPropio("Viejo título", "Viejo título", "Dos", "Tres", "Cuatro");
		File portada = new File(contexto().getFilesDir(), "portada.png");
		Files.copy(FOTO, portada.toPath());
		libro.getPaginas().get(0).setUrl_imagen(portada.getAbsolutePath());
		// A video path is enough for the video view to show, which herramientasAlAlcance requires.
		libro.getPaginas().get(0).setUrl_videoString("/videos/portada.mp4");
		guardarLibros(libro);
		PrincipalActivity principal = abrirPrincipal();
		// Drawer entry 2 is the edit section; tapping imageButton1 on its first cell opens the
		// editor for that story.
		PrincipalTest.elegir(principal, 2);
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		EditarActivity editar = siguiente(principal, EditarActivity.class);
		assertEquals("Viejo título", texto(editar).getText().toString());
		herramientasAlAlcance(editar);
		texto(editar).setText("Nuevo título");
		botonDeBarra(editar, R.id.imageView1);
		// Dragging page 2 onto page 3 and dropping gives Viejo título, Tres, Dos, Cuatro.
		reordenar(editar, OrdenarActivity.class, 1, 2);
		assertEquals("Editar", enBarra(editar, R.id.textView_actionbar_titulo));
		// Moves from the cover to page 2, now "Tres".
		botonDeBarra(editar, R.id.imageView5);
		texto(editar).setText("Tres y más");
		elegirDeLaGaleria(editar, OTRA_FOTO);
		guardar(editar);
		// On page 3 of 4 ("Dos"), delete: page 2 shows, and it is the page that is edited.
		botonDeBarra(editar, R.id.imageView5);
		botonDeBarra(editar, R.id.imageView3);
		// Page 3 of 4 is deleted, leaving 3 pages, and the view stays on page 2.
		assertEquals("2/3", enBarra(editar, R.id.textView1));
		assertEquals("Editar", enBarra(editar, R.id.textView_actionbar_titulo));
		assertEquals("Tres y más", texto(editar).getText().toString());
		guardar(editar);
		Libros guardado = aplicacionGuardada().getListaMisLibros().get(0);
		assertEquals("Nuevo título", guardado.getTitulo());
		// Only page 2's picture was changed, so the cover keeps its original file path.
		assertEquals(portada.getAbsolutePath(), guardado.getImagenString());
		assertEquals(asList("Nuevo título", "Tres y más", "Cuatro"), textos(guardado));
		// The edited page's picture bytes are kept to check that the new story below does not
		// overwrite them.
		Path editada = Paths.get(guardado.getPaginas().get(1).getUrl_imagen());
		byte[] foto = Files.readAllBytes(editada);
		// A new story's picture on its page 2 leaves the edited story's picture as it was.
		PrincipalTest.elegir(principal, 1);
		NuevoActivity2 nuevo = siguiente(principal, NuevoActivity2.class);
		botonDeBarra(nuevo, R.id.imageView2);
		elegirDeLaGaleria(nuevo, FOTO);
		assertArrayEquals(foto, Files.readAllBytes(editada));
		// The edit screen still works after the other editor and still shows its own title.
		botonDeBarra(editar, R.id.imageView2);
		assertEquals("Editar", enBarra(editar, R.id.textView_actionbar_titulo));
		barraEnPantalla(editar, editor -> botonDeBarra(editor, R.id.imageView5),
				R.id.imageView4, R.id.imageView5, R.id.imageView2, R.id.imageView3, R.id.imageView1, R.id.imageView6);
	}
}
