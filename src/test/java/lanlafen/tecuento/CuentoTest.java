package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

/** Jobs 5 and 6: making a story and editing one, with their page tools and reordering. */
public class CuentoTest extends PruebaApp {

	static final Path FOTO = Paths.get("stubs", "server", "datos", "archivos", "portada_luna.png");

	static EditText texto(Activity editor) {
		return (EditText) editor.findViewById(R.id.editText1);
	}

	static void botonDeBarra(AppCompatActivity editor, int id) {
		editor.getSupportActionBar().getCustomView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> textos(Libros libro) {
		List<String> textos = new ArrayList<String>();
		for (Pagina pagina : libro.getPaginas()) {
			textos.add(pagina.getTexto());
		}
		return textos;
	}

	/** A long press on page de, a drag over page a and the drop, then Back to the editor. */
	static void reordenar(Activity editor, Class<? extends Activity> pantalla, int de, int a) {
		ShadowActivity.IntentForResult pedido = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(pantalla.getName(), pedido.intent.getComponent().getClassName());
		Activity ordenar = Robolectric.buildActivity(pantalla, pedido.intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView rejilla = rejilla(ordenar);
		rejilla.getOnItemLongClickListener().onItemLongClick(rejilla, rejilla.getChildAt(de), de, de);
		View destino = rejilla.getChildAt(a);
		float x = destino.getLeft() + destino.getWidth() / 2f;
		float y = destino.getTop() + destino.getHeight() / 2f;
		rejilla.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		rejilla.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		ordenar.onBackPressed();
		shadowOf(editor).receiveResult(pedido.intent, shadowOf(ordenar).getResultCode(), shadowOf(ordenar).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unCuentoNuevoConFotoDeLaGaleriaYVariasPaginasQuedaEnLaBiblioteca() throws Exception {
		PrincipalActivity principal = abrirPrincipal();
		PrincipalTest.elegir(principal, 1);
		NuevoActivity2 nuevo = siguiente(principal, NuevoActivity2.class);
		texto(nuevo).setText("Mi cuento");

		nuevo.findViewById(R.id.imageButton1).performClick();
		ShadowActivity.IntentForResult galeria = shadowOf(nuevo).getNextStartedActivityForResult();
		File elegida = new File(contexto().getCacheDir(), "elegida.png");
		Files.copy(FOTO, elegida.toPath());
		shadowOf(nuevo).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegida)));
		ShadowActivity.IntentForResult recorte = shadowOf(nuevo).getNextStartedActivityForResult();
		assertEquals("com.soundcloud.android.crop.CropImageActivity", recorte.intent.getComponent().getClassName());
		Uri recortada = recorte.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(FOTO, Paths.get(recortada.getPath()));
		shadowOf(nuevo).receiveResult(recorte.intent, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, recortada));

		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Había una vez");
		botonDeBarra(nuevo, R.id.imageView2);
		botonDeBarra(nuevo, R.id.imageView3);
		botonDeBarra(nuevo, R.id.imageView6);
		responder(DialogInterface.BUTTON_POSITIVE);

		Libros guardado = aplicacionGuardada().getListaMisLibros().get(0);
		assertEquals("Mi cuento", guardado.getTitulo());
		assertEquals(asList("Mi cuento", "Había una vez"), textos(guardado));
		assertTrue(new File(guardado.getImagenString()).isFile());
		nuevo.onBackPressed();
		responder(DialogInterface.BUTTON_NEGATIVE);
		PrincipalActivity biblioteca = siguiente(nuevo, PrincipalActivity.class);
		esperar(() -> rejilla(biblioteca).getAdapter() != null);
		assertEquals(asList(PrincipalTest.AYUDA_NUEVA, "Mi cuento"), titulos(biblioteca));
	}

	@Test
	public void unaPaginaNuevaTomaFotoYVideoDeLaCamara() throws Exception {
		NuevoActivity2 nuevo = Robolectric.buildActivity(NuevoActivity2.class).setup().visible().get();
		texto(nuevo).setText("Con cámara");
		nuevo.findViewById(R.id.imageButton2).performClick();
		ShadowActivity.IntentForResult camara = shadowOf(nuevo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		Uri foto = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(FOTO, new File(contexto().getExternalCacheDir(), foto.getLastPathSegment()).toPath());
		shadowOf(nuevo).receiveResult(camara.intent, Activity.RESULT_OK, null);

		nuevo.findViewById(R.id.imageButton3).performClick();
		ShadowActivity.IntentForResult grabacion = shadowOf(nuevo).getNextStartedActivityForResult();
		Uri video = grabacion.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] grabado = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
		Files.write(new File(contexto().getExternalCacheDir(), video.getLastPathSegment()).toPath(), grabado);
		shadowOf(nuevo).receiveResult(grabacion.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, nuevo.findViewById(R.id.videoView1).getVisibility());

		botonDeBarra(nuevo, R.id.imageView6);
		responder(DialogInterface.BUTTON_POSITIVE);
		Pagina pagina = aplicacionGuardada().getListaMisLibros().get(0).getPaginas().get(0);
		assertTrue(new File(pagina.getUrl_imagen()).length() > 0);
		assertArrayEquals(grabado, Files.readAllBytes(Paths.get(pagina.getUrl_videoString())));
	}

	@Test
	public void ordenarLasPaginasDeUnCuentoNuevoLasIntercambia() {
		NuevoActivity2 nuevo = Robolectric.buildActivity(NuevoActivity2.class).setup().visible().get();
		texto(nuevo).setText("Portada");
		botonDeBarra(nuevo, R.id.imageView2);
		texto(nuevo).setText("Segunda");
		botonDeBarra(nuevo, R.id.imageView1);
		reordenar(nuevo, OrdenarNuevoActivity.class, 0, 1);
		assertEquals("Segunda", texto(nuevo).getText().toString());
	}

	@Test
	public void editarUnCuentoCambiaSuTextoYElOrdenDeSusPaginas() {
		guardarLibros(libroPropio("Viejo título", "Viejo título", "Dos", "Tres"));
		PrincipalActivity principal = abrirPrincipal();
		PrincipalTest.elegir(principal, 2);
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		EditarActivity editar = siguiente(principal, EditarActivity.class);
		assertEquals("Viejo título", texto(editar).getText().toString());
		texto(editar).setText("Nuevo título");
		botonDeBarra(editar, R.id.imageView1);
		reordenar(editar, OrdenarActivity.class, 1, 2);
		botonDeBarra(editar, R.id.imageView6);
		responder(DialogInterface.BUTTON_POSITIVE);
		Libros guardado = aplicacionGuardada().getListaMisLibros().get(0);
		assertEquals("Nuevo título", guardado.getTitulo());
		assertEquals(asList("Nuevo título", "Tres", "Dos"), textos(guardado));
	}
}
