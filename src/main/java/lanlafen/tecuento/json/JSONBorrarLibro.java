/*
 * Asks the web service to delete a book by id and reports whether it succeeded, running the
 * request on the calling thread.
 */
package lanlafen.tecuento.json;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;

public class JSONBorrarLibro {
	
	private Activity activity;
	private JSONObject jObject;
	boolean resultado;
	
	public JSONBorrarLibro(Activity activity) {
		this.activity = activity;
	}

	public boolean run(int pIdLibro) throws JSONException {
		return loadJSON(pIdLibro);
	}
	
	private boolean loadJSON(int pIdLibro) throws JSONException {
		boolean res = false;
		
		jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"borrar_libro.php?id_cuento="+pIdLibro);
		
		if (jObject != null) {
			res = parseJSON(jObject);
		}
		
		return res;
	}
	
	/**
	 * Only a "resultado" equal to 1 gives true; a null reply, a missing or null key, or any other
	 * number all give false.
	 */
	private boolean parseJSON(JSONObject json) throws JSONException {
		boolean res = false;
		
		if (!json.isNull("resultado")) {
			if (json.getInt("resultado") == 1) {
				res = true;
			} else {
				res = false;
			}
		}
		
		return res;
	}
	
}
