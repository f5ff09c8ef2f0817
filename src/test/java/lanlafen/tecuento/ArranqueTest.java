package lanlafen.tecuento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import lanlafen.tecuento.principal.PrincipalActivity;

/**
 * The start, as the README's start command runs it: the launcher activity of the manifest, its
 * 3 s splash, then the main screen, saved as target/pantalla-principal.png with its texts printed.
 */
public class ArranqueTest extends PruebaApp {

	@Test
	@SuppressWarnings("unchecked")
	public void elSplashAbreLaPantallaPrincipalALosTresSegundos() throws Exception {
		guardarLibros(libroPropio("Mi primer cuento", "Mi primer cuento", "Había una vez"));
		Intent lanzador = contexto().getPackageManager().getLaunchIntentForPackage(contexto().getPackageName());
		Class<Activity> clase = (Class<Activity>) Class.forName(lanzador.getComponent().getClassName());
		long inicio = System.currentTimeMillis();
		Activity splash = Robolectric.buildActivity(clase, lanzador).setup().get();
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		// The timer's thread starts the main screen, then finishes the splash.
		esperar(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
		assertTrue(System.currentTimeMillis() - inicio >= 3000);

		PrincipalActivity principal = siguiente(splash, PrincipalActivity.class);
		esperar(() -> rejilla(principal).getAdapter() != null);
		ListView cajon = (ListView) principal.findViewById(R.id.lista);
		assertEquals(8, cajon.getAdapter().getCount());
		// Online, the newest help video comes first, then the own stories.
		assertEquals("Cómo compartir un cuento", titulos(principal).get(0));
		assertEquals("Mi primer cuento", titulos(principal).get(1));

		View ventana = principal.getWindow().getDecorView();
		Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
		ventana.draw(new Canvas(imagen));
		File png = new File("target", "pantalla-principal.png");
		try (FileOutputStream salida = new FileOutputStream(png)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Pantalla principal: " + png.getAbsolutePath());
		System.out.println("Textos: " + textos(ventana) + " " + titulos(principal));
		for (int i = 0; i < cajon.getAdapter().getCount(); i++) {
			System.out.println("Cajón: " + ((lanlafen.tecuento.objetos.Item_objct) cajon.getAdapter().getItem(i)).getTitulo());
		}
	}
}
