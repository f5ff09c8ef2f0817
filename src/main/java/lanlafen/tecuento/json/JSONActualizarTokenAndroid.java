/*
 * Sends an Android push token to the token web service on a background thread and records in the
 * resultado field whether the service accepted it. ActualizarTokenAndroid starts an inner
 * AsyncTask. Its worker calls readJSONToken, which fetches the reply and hands it to
 * parseJSONToken to set the field.
 */
package lanlafen.tecuento.json;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.CambiarTokenAndroid;

public class JSONActualizarTokenAndroid {
	
	private Activity activity;
	private JSONObject jObject;
	private Boolean resultado = false;
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			
		}
	};

	public JSONActualizarTokenAndroid(Activity mainactivity) {
		this.activity = mainactivity;
	}

	/**
	 * Returns the field's current value right away; the queued task writes the field later from
	 * its worker thread.
	 */
	public Boolean ActualizarTokenAndroid(CambiarTokenAndroid tokenAndroid) throws JSONException {
		new ActualizarTokenAsync().execute(tokenAndroid);
		return resultado;
	}

	private void readJSONToken(CambiarTokenAndroid tokenAndroid) throws JSONException {
		jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"service.token_android.php?reg_Id="+tokenAndroid.getToken_id_android());
		// A null reply leaves resultado unchanged.
		if (jObject != null) {
			parseJSONToken(jObject);
		}
	}

	private Boolean parseJSONToken(JSONObject jObject) throws JSONException {
		
		// Any non-zero "resultado", not only 1, counts as success; a missing key throws
		// JSONException, which doInBackground catches and prints.
		if(jObject.getInt("resultado")==0)
			resultado = false;
		else
			resultado = true;
		return resultado;
	}

	private class ActualizarTokenAsync extends AsyncTask<CambiarTokenAndroid, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(CambiarTokenAndroid... tokenAndroid) {

			try {
				readJSONToken(tokenAndroid[0]);
			} catch (Exception e) {
				System.out.println("ERROR JSONActualizarTokenAndroid: "
						+ e.toString());
			}
			return resultado;
		}

		@Override
		protected void onPostExecute(Boolean resultado) {
			super.onPostExecute(JSONActualizarTokenAndroid.this.resultado);
		}

	}

}
