/*
 * Drives the app through Robolectric against a local story server to check sharing, re-sharing,
 * downloading by code and deleting a shared story. Each test saves stories to preferences, opens
 * the main screen, presses buttons in grid cells and answers dialogs. It then waits, with esperar,
 * for the server, for the "CodigoDescargaCuento" preferences or for the on-screen panel, because
 * uploads and downloads finish off the main thread. Cell 0 of the library holds the newest help
 * video, so the first own story is cell 1.
 */
package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.principal.PrincipalActivity;
import lanlafen.tecuento.reproducir.ReproducirActivity;
import servidor.ServidorCuentos;

/** Sharing a story, downloading one by code, and the shared story panel. */
public class CompartirTest extends PruebaApp {

	/**
	 * Written as the second page's video; the download test compares the downloaded file's length
	 * with VIDEO.length.
	 */
	static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' };

	/** A story of two pages: the first with a picture, the second with a video. */
	static Libros cuentoConFotoYVideo(String titulo) throws Exception {
		// Files are named after the title. Files.copy fails if the target already exists, so a
		// title can be used only once while the files folder keeps its contents.
		File imagen = new File(contexto().getFilesDir(), titulo + ".png");
		Files.copy(CuentoTest.FOTO, imagen.toPath());
		File video = new File(contexto().getFilesDir(), titulo + ".mp4");
		Files.write(video.toPath(), VIDEO);
		// The later arguments are used as page texts, as the assertions on the uploaded and
		// downloaded pages show.
		Libros libro = libroPropio(titulo, titulo, "Y colorín colorado");
		libro.getPaginas().get(0).setUrl_imagen(imagen.getAbsolutePath());
		// The cover uses the same file as the first page's picture, which the download test checks
		// again.
		libro.setImagenString(imagen.getAbsolutePath());
		libro.getPaginas().get(1).setUrl_videoString(video.getAbsolutePath());
		return libro;
	}

	/**
	 * The assertions read the last shared story's "codigo" and "idCuento" from here.
	 */
	static SharedPreferences compartido() {
		return contexto().getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
	}

	static String codigoEnPanel(Activity pantalla) {
		esperar(() -> pantalla.findViewById(R.id.lyCodigo).getVisibility() == View.VISIBLE);
		return ((TextView) pantalla.findViewById(R.id.txtCodigo)).getText().toString();
	}

	/**
	 * Presses share in the given cell, confirms, and returns the code once the code panel is
	 * visible.
	 */
	static String compartirDesdeBiblioteca(PrincipalActivity principal, int celda) {
		pulsarEnCelda(principal, celda, R.id.share);
		responder(DialogInterface.BUTTON_POSITIVE);
		return codigoEnPanel(principal);
	}

	@Test
	public void compartirUnCuentoSubeSusPaginasYDaUnCodigoQueSeCopia() throws Exception {
		guardarLibros(cuentoConFotoYVideo("Caperucita"));
		PrincipalActivity principal = abrirPrincipal();
		String codigo = compartirDesdeBiblioteca(principal, 1);
		// A download code is six characters long.
		assertEquals(6, codigo.length());
		assertEquals(codigo, compartido().getString("codigo", ""));
		// Pages may still be reaching the server when the code shows, so the test waits for both
		// of them.
		esperar(() -> servidor.cuento(compartido().getInt("idCuento", 0)).paginas.size() == 2);
		ServidorCuentos.Cuento subido = servidor.cuento(compartido().getInt("idCuento", 0));
		assertEquals("Caperucita", subido.titulo);
		assertEquals("Y colorín colorado", subido.paginas.get(1).texto);
		assertTrue(subido.paginas.get(0).imagen.length() > 0);
		// The video is waited for apart from the page list, since its file can arrive after the
		// page itself.
		esperar(() -> subido.paginas.get(1).video.length() > 0);

		principal.findViewById(R.id.lyCopiar).performClick();
		ClipboardManager portapapeles = (ClipboardManager) contexto().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(codigo, portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(principal.getString(R.string.codigo_copiado), ShadowToast.getTextOfLatestToast());
		// Copying closes the whole overlay, not only the code panel.
		assertEquals(View.GONE, principal.findViewById(R.id.lyDis).getVisibility());
	}

	/** From the library and from the reader: 21 pages end on their code; a lost picture ends on the error. */
	@Test
	public void unCuentoLargoDaSuCodigoYUnaFotoPerdidaAvisaDelError() {
		String[] textos = new String[21];
		for (int i = 0; i < textos.length; i++) {
			textos[i] = "Página " + (i + 1);
		}
		Libros perdida = libroPropio("Sin foto", "Sin foto");
		// Points to a file that is never created, so sharing this story must fail.
		perdida.getPaginas().get(0).setUrl_imagen(new File(contexto().getFilesDir(), "borrada.png").getAbsolutePath());
		guardarLibros(libroPropio("Largo", textos), perdida);
		PrincipalActivity principal = abrirPrincipal();
		String codigo = compartirDesdeBiblioteca(principal, 1);
		assertEquals(codigo, compartido().getString("codigo", ""));
		assertEquals(21, servidor.cuento(compartido().getInt("idCuento", 0)).paginas.size());
		// Cleared so that the next share is not taken as a story already shared.
		compartido().edit().clear().commit();
		// Cell 2 is the story with the missing picture, after the help video and "Largo".
		pulsarEnCelda(principal, 2, R.id.share);
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> principal.getString(R.string.error_compartiendo_cuento).equals(mensaje()));
		// After the error, the overlay is closed.
		assertEquals(View.GONE, principal.findViewById(R.id.lyDis).getVisibility());

		for (int celda = 1; celda <= 2; celda++) {
			compartido().edit().clear().commit();
			// The same two stories are shared again from the reader: cell 1 must give a new code
			// and cell 2 the same error.
			pulsarEnCelda(principal, celda, R.id.imageButton1);
			ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
			botonDeBarra(lector, R.id.iimgshr);
			responder(DialogInterface.BUTTON_POSITIVE);
			if (celda == 1) {
				String nuevo = codigoEnPanel(lector);
				assertEquals(nuevo, compartido().getString("codigo", ""));
				// The reader's share makes a new code, distinct from the one the library gave.
				assertNotEquals(codigo, compartido().getString("codigo", ""));
			} else {
				esperar(() -> lector.getString(R.string.error_compartiendo_cuento).equals(mensaje()));
				assertEquals(View.GONE, lector.findViewById(R.id.lyDis).getVisibility());
			}
		}
	}

	@Test
	public void unCuentoYaCompartidoMuestraSuCodigoOLoSustituye() throws Exception {
		guardarLibros(cuentoConFotoYVideo("Pulgarcito"));
		PrincipalActivity principal = abrirPrincipal();
		String primero = compartirDesdeBiblioteca(principal, 1);
		int idPrimero = compartido().getInt("idCuento", 0);

		pulsarEnCelda(principal, 1, R.id.share);
		responder(DialogInterface.BUTTON_POSITIVE);
		// The second share of the same story offers a three-button choice; the negative button
		// carries option 2.
		esperar(() -> dialogo().isShowing() && dialogo().getButton(DialogInterface.BUTTON_NEUTRAL) != null
				&& principal.getString(R.string.cuento_ya_compartido_opcion2)
						.equals(dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
		// Option 2 keeps the existing share: the panel shows the old code with the story's title.
		responder(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(primero, codigoEnPanel(principal));
		assertEquals("Pulgarcito", ((TextView) principal.findViewById(R.id.txtTitulo)).getText().toString());

		pulsarEnCelda(principal, 1, R.id.share);
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> principal.getString(R.string.cuento_ya_compartido_opcion1)
				.equals(dialogo().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()) && dialogo().isShowing());
		// Option 1 replaces the share: a new code is stored and the old story is deleted from the
		// server.
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> !primero.equals(compartido().getString("codigo", primero)));
		esperar(() -> servidor.cuento(idPrimero) == null);
		assertNotNull(servidor.cuento(compartido().getInt("idCuento", 0)));
		// The new code shows once the last upload has reported: none of its posts is left for the next test.
		assertEquals(compartido().getString("codigo", ""), codigoEnPanel(principal));
	}

	@Test
	public void unCodigoDescargaElCuentoConSusPaginasEImagenes() throws Exception {
		guardarLibros(cuentoConFotoYVideo("Hansel"));
		PrincipalActivity principal = abrirPrincipal();
		String codigo = compartirDesdeBiblioteca(principal, 1);
		esperar(() -> servidor.cuento(compartido().getInt("idCuento", 0)).paginas.get(1).video.length() > 0);

		PrincipalTest.elegir(principal, 5);
		((EditText) principal.findViewById(R.id.txtCodigo)).setText(codigo.toLowerCase());
		principal.findViewById(R.id.btnDescargar).performClick();
		// The own story plus the downloaded one.
		esperar(() -> aplicacionGuardada().getListaMisLibros().size() == 2);
		Libros descargado = aplicacionGuardada().getListaMisLibros().get(1);
		assertTrue(descargado.isCuentoDescargadoCodigo());
		assertEquals("Hansel", descargado.getTitulo());
		Pagina portada = descargado.getPaginas().get(0);
		Pagina segunda = descargado.getPaginas().get(1);
		assertEquals(asList("Hansel", "Y colorín colorado"), asList(portada.getTexto(), segunda.getTexto()));
		assertTrue(new File(portada.getUrl_imagen()).length() > 0);
		assertEquals(portada.getUrl_imagen(), descargado.getImagenString());
		assertEquals(VIDEO.length, new File(segunda.getUrl_videoString()).length());
		esperar(() -> principal.getString(R.string.cuento_descargado_ok).equals(mensaje()));
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> rejilla(principal) != null && rejilla(principal).getAdapter() != null);
		// The library lists the help video, then the original story, then its downloaded copy.
		assertEquals(asList(PrincipalTest.AYUDA_NUEVA, "Hansel", "Hansel"), titulos(principal));
	}

	/** The screen turned, then left for the library while the story downloads: the story still arrives. */
	@Test
	public void trasGirarLaPantallaYDejarlaUnCodigoTambienDescargaElCuento() {
		guardarLibros(libroPropio("Pinocho", "Pinocho"));
		// Built directly rather than through abrirPrincipal, so that the controller can re-create
		// the activity.
		ActivityController<PrincipalActivity> pantalla = Robolectric.buildActivity(PrincipalActivity.class).setup().visible();
		esperar(() -> rejilla(pantalla.get()).getAdapter() != null);
		String codigo = compartirDesdeBiblioteca(pantalla.get(), 1);
		PrincipalTest.elegir(pantalla.get(), 5);
		// Re-creates the activity as a rotation would, while the code section is showing.
		pantalla.recreate();
		PrincipalActivity principal = pantalla.get();
		((EditText) principal.findViewById(R.id.txtCodigo)).setText(codigo);
		principal.findViewById(R.id.btnDescargar).performClick();
		// Leaves for the library right after starting the download; the story and the closed
		// overlay must still arrive.
		PrincipalTest.elegir(principal, 0);
		esperar(() -> aplicacionGuardada().getListaMisLibros().size() == 2
				&& principal.findViewById(R.id.lyDis).getVisibility() == View.GONE);
		assertEquals("Pinocho", aplicacionGuardada().getListaMisLibros().get(1).getTitulo());
	}

	static String mensaje() {
		// The message of the latest dialog, or null when none has been shown.
		return dialogo() == null ? null : shadowOf(dialogo()).getMessage().toString();
	}

	@Test
	public void unCodigoVacioOQueNoExisteSeRechaza() {
		PrincipalActivity principal = abrirPrincipal();
		PrincipalTest.elegir(principal, 5);
		// With an empty field, the prompt shows at once, without waiting.
		principal.findViewById(R.id.btnDescargar).performClick();
		assertEquals(principal.getString(R.string.escribe_codigo_descarga), mensaje());
		((EditText) principal.findViewById(R.id.txtCodigo)).setText("ZZZZZZ");
		principal.findViewById(R.id.btnDescargar).performClick();
		esperar(() -> principal.getString(R.string.codigo_descarga_error).equals(mensaje()));
		// Nothing may have been saved at all, so a missing Aplicacion also passes.
		assertTrue(aplicacionGuardada() == null || aplicacionGuardada().getListaMisLibros().isEmpty());
	}

	@Test
	public void elPanelDelCuentoCompartidoDesdeElLectorLoBorraDelServidor() throws Exception {
		guardarLibros(cuentoConFotoYVideo("Blancanieves"));
		PrincipalActivity principal = abrirPrincipal();
		pulsarEnCelda(principal, 1, R.id.imageButton1);
		ReproducirActivity lector = siguiente(principal, ReproducirActivity.class);
		// The reader's share button sits in the custom view of its action bar.
		lector.getSupportActionBar().getCustomView().findViewById(R.id.iimgshr).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		String codigo = codigoEnPanel(lector);
		int id = compartido().getInt("idCuento", 0);
		assertEquals("Blancanieves", servidor.cuento(id).titulo);

		PrincipalTest.elegir(principal, 5);
		// Section 5 shows the code of the story last shared.
		assertEquals(codigo, ((TextView) principal.findViewById(R.id.txtCodigoCuento)).getText().toString());
		principal.findViewById(R.id.imgBorrar).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		esperar(() -> principal.getString(R.string.cuento_compartido_borrado).equals(mensaje()));
		assertNull(servidor.cuento(id));
		// Once deleted, the section shows its "no shared story" panel.
		assertEquals(View.VISIBLE, principal.findViewById(R.id.lyNoCuentoCompartido).getVisibility());
	}
}
