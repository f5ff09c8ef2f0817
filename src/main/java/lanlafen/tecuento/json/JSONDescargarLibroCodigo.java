/*
 * Downloads a shared book's content by code on the calling thread. It builds a
 * LibroDescargaCodigoDatos with the id, the title and one DatosPagina per element of the "paginas"
 * array. A null reply returns null, and a reply without resultado 1 returns an object with nothing
 * filled in.
 */
package lanlafen.tecuento.json;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.LibroDescargaCodigoDatos;

public class JSONDescargarLibroCodigo {
	
	private Activity activity;
	private JSONObject jObject;
	boolean resultado;
	
	public JSONDescargarLibroCodigo(Activity activity) {
		this.activity = activity;
	}

	public LibroDescargaCodigoDatos run(String pCodigo) throws JSONException {
		return loadJSON(pCodigo);
	}
	
	private LibroDescargaCodigoDatos loadJSON(String pCodigo) throws JSONException {
		LibroDescargaCodigoDatos res = null;
		
		jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"descargar_libro.php?codigo="+pCodigo);
		
		if (jObject != null) {
			res = parseJSON(jObject);
		}
		
		return res;
	}
	
	private LibroDescargaCodigoDatos parseJSON(JSONObject json) throws JSONException {
		LibroDescargaCodigoDatos res = new LibroDescargaCodigoDatos();
		
		if (!json.isNull("resultado")) {
			if (json.getInt("resultado") == 1) {
				if (!json.isNull("id")) {
					res.setId(json.getInt("id"));
				}
				if (!json.isNull("titulo")) {
					res.setTitulo(json.getString("titulo"));
				}
				if (!json.isNull("paginas")) {
					JSONArray jsonArray = json.getJSONArray("paginas");
					
					// Every page entry must hold titulo, url_imagen, url_video and num_pagina. A
					// missing one throws JSONException out of run, and the pages parsed so far are
					// lost along with the result.
					for(int i=0; jsonArray.length()>i; i++){
						
						LibroDescargaCodigoDatos.DatosPagina pagina = new LibroDescargaCodigoDatos.DatosPagina();
		
						pagina.setTitulo(jsonArray.getJSONObject(i).getString("titulo"));
	            		pagina.setUrl_imagen(jsonArray.getJSONObject(i).getString("url_imagen"));
	            		pagina.setUrl_video(jsonArray.getJSONObject(i).getString("url_video"));
	            		pagina.setNumPagina(jsonArray.getJSONObject(i).getInt("num_pagina"));
	                  
	            		// Pages are appended in array order, not sorted by num_pagina.
	            		res.getPaginas().add(pagina);
	            		
					}
				}
			}
		}
		
		return res;
	}
	
}
