/*
 * Opens the main screen, switches it with PrincipalTest.elegir to the store catalogue that the
 * ServidorCuentos started by PruebaApp serves, and checks the cell texts. It then filters to one
 * book, opens that book's preview screen and confirms adding it. The test ends on a library screen
 * that holds the book. Each check reads a cell that the adapter's getView builds afresh, so the
 * texts come from the adapter's current data, not from views left on screen.
 */
package lanlafen.tecuento;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;

import lanlafen.tecuento.descarga.ReproducirDescargaActivity;
import lanlafen.tecuento.principal.PrincipalActivity;

/** The store catalogue, a book's preview, and getting it into the library. */
public class TiendaTest extends PruebaApp {

	/**
	 * Passes a null convertView so the cell is inflated anew, then reads the view with this id; a
	 * view of that id that is not a TextView throws ClassCastException.
	 */
	static String enCelda(PrincipalActivity principal, int i, int id) {
		GridView rejilla = rejilla(principal);
		return ((TextView) rejilla.getAdapter().getView(i, null, rejilla).findViewById(id)).getText().toString();
	}

	@Test
	public void laTiendaMuestraElCatalogoYUnLibroSeVeYSeConsigue() {
		PrincipalActivity principal = abrirPrincipal();
		PrincipalTest.elegir(principal, 3);
		assertEquals(asList("El dragón dormilón", "La luna de papel", "El bosque de los colores"), titulos(principal));
		assertEquals("Gratis", enCelda(principal, 0, R.id.textView2));
		assertEquals("De 3 a 6 años", enCelda(principal, 0, R.id.textView11));
		assertEquals("Aventura", enCelda(principal, 0, R.id.textView12));
		// The expected price is formatted with the JVM's default locale, so 1.99 takes that
		// locale's decimal separator, as in "1,99€" or "1.99€".
		assertEquals(String.format("%.2f", 1.99) + "€", enCelda(principal, 1, R.id.textView2));
		assertEquals("A partir de 4", enCelda(principal, 1, R.id.textView11));
		assertEquals("Todos los públicos", enCelda(principal, 2, R.id.textView11));

		// The query is set without submitting it. After it, the only match sits at position 0,
		// which the tap on the next line relies on.
		PrincipalTest.buscar(principal.getWindow().getDecorView()).setQuery("luna", false);
		assertEquals(asList("La luna de papel"), titulos(principal));
		pulsarEnCelda(principal, 0, R.id.imageButton1);
		ReproducirDescargaActivity vista = siguiente(principal, ReproducirDescargaActivity.class);
		View barra = vista.getSupportActionBar().getCustomView();
		assertEquals("La luna de papel (DEMO)",
				((TextView) barra.findViewById(R.id.textView_actionbar_titulo)).getText().toString());
		assertEquals(LecturaTest.VIDEOS + "trailer_luna.mp4",
				shadowOf((VideoView) vista.findViewById(R.id.videoView1)).getVideoURIString());
		vista.findViewById(R.id.imageView1).performClick();
		assertEquals(R.drawable.punto_verde,
				shadowOf(((ImageView) vista.findViewById(R.id.imageView5)).getDrawable()).getCreatedFromResId());
		vista.findViewById(R.id.imageButton1).performClick();
		vista.findViewById(R.id.imageButton1).performClick();
		assertEquals(View.VISIBLE, vista.findViewById(R.id.relativeLayout2).getVisibility());
		// Checks this screen's bar as it is at 320 dp, then a second copy opened from the same
		// intent at 411 dp; the steps below go on with the first copy's bar.
		barraEnPantalla(vista, pantalla -> { }, R.id.linearLayout1, R.id.imageView6);

		barra.findViewById(R.id.linearLayout1).performClick();
		responder(DialogInterface.BUTTON_POSITIVE);
		// Robolectric starts each test with empty preferences and this test stores no books of its
		// own, so the confirmed book is the first entry saved.
		assertEquals("La luna de papel", aplicacionGuardada().getListaMisLibros().get(0).getTitulo());
		PrincipalActivity biblioteca = siguiente(vista, PrincipalActivity.class);
		esperar(() -> rejilla(biblioteca).getAdapter() != null);
		// The library opened after the purchase lists PrincipalTest.AYUDA_NUEVA first and the new
		// book after it.
		assertEquals(asList(PrincipalTest.AYUDA_NUEVA, "La luna de papel"), titulos(biblioteca));
	}
}
