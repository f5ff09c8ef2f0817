/*
 * Requests sharing data for a book by its URL-encoded title and returns the book id and download
 * code, running the request on the calling thread. A null reply gives null, and a reply that is
 * not a success gives an object with no fields set.
 */
package lanlafen.tecuento.json;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.DatosLibroCompartido;
import lanlafen.tecuento.objetos.Libros;

public class JSONCompartirLibro {
	
	private Activity activity;
	private JSONObject jObject;
	boolean resultado;
	
	public JSONCompartirLibro(Activity activity) {
		this.activity = activity;
	}

	public DatosLibroCompartido run(Libros pLibro) throws JSONException {
		return loadJSON(pLibro);
	}
	
	private DatosLibroCompartido loadJSON(Libros pLibro) throws JSONException {
		DatosLibroCompartido res = null;
		String titulo = "";
		
		// UTF-8 form encoding makes the title query-safe, e.g. "Mi cuento" becomes "Mi+cuento"; if
		// encoding fails an empty title is sent.
		try {
			titulo = URLEncoder.encode(pLibro.getTitulo(), "UTF-8"); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"compartir_libro.php?nombre="+ titulo);
		
		if (jObject != null) {
			res = parseJSON(jObject);
		}
		
		return res;
	}
	
	private DatosLibroCompartido parseJSON(JSONObject json) throws JSONException {
		DatosLibroCompartido res = new DatosLibroCompartido();
		
		// id and codigo are copied only when resultado is 1 and each key is present and not null.
		if (!json.isNull("resultado")) {
			if (json.getInt("resultado") == 1) {
				if (!json.isNull("id")) {
					res.setId(json.getInt("id"));
				}
				if (!json.isNull("codigo")) {
					res.setCodigoDescarga(json.getString("codigo"));
				}
			}
		}
		
		return res;
	}
	
}
