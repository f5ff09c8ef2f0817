/*
 * Checks a share code with the web service and returns the matching book id and title, running the
 * request on the calling thread; it returns null when no reply arrives.
 */
package lanlafen.tecuento.json;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.DatosLibroCompartido;

public class JSONComprobarCodigoLibro {
	
	private Activity activity;
	private JSONObject jObject;
	boolean resultado;
	
	public JSONComprobarCodigoLibro(Activity activity) {
		this.activity = activity;
	}

	public DatosLibroCompartido run(String pCodigo) throws JSONException {
		return loadJSON(pCodigo);
	}
	
	private DatosLibroCompartido loadJSON(String pCodigo) throws JSONException {
		DatosLibroCompartido res = null;
		
		jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"comprobar_codigo_libro.php?codigo="+pCodigo);
		
		if (jObject != null) {
			res = parseJSON(jObject);
		}
		
		return res;
	}
	
	private DatosLibroCompartido parseJSON(JSONObject json) throws JSONException {
		DatosLibroCompartido res = new DatosLibroCompartido();
		// -1 marks "no book" and stays when resultado is missing or not 1, or when the id key is
		// null. For example, {"resultado":1,"id":7} gives id 7 with no title set, while
		// {"resultado":0} keeps -1.
		res.setId(-1);
		
		if (!json.isNull("resultado")) {
			if (json.getInt("resultado") == 1) {
				if (!json.isNull("id")) {
					res.setId(json.getInt("id"));
				}
				if (!json.isNull("titulo")) {
					res.setTitulo(json.getString("titulo"));
				}
			}
		}
		
		return res;
	}
	
}
