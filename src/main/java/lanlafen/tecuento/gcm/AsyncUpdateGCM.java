/*
 * Reports a phone id and a push registration id to the offers web service on a background thread,
 * then saves the service's "ok" value in the "Misdatos" preferences under "id_ofertas_clientes".
 * The caller builds the task with both ids, runs it, and can poll getIsCarga. That flag turns true
 * only after doInBackground has ended and onPostExecute has run on the UI thread. Failures are
 * caught inside the worker, so the flag still turns true and the stored value stays as it was.
 */
package lanlafen.tecuento.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.json.JSONManager;

public class AsyncUpdateGCM extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private SharedPreferences prefs;
	private String regidString, telidString;
	private Boolean isCarga = false;
	
	public AsyncUpdateGCM(Context mContext, String regidString, String telidString) {
		super();
		this.mContext = mContext;
		this.mContext.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		
		this.regidString = regidString;
		this.telidString = telidString;
	}

	 @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        // Set on the UI thread after the background work, whether or not the request
	        // succeeded.
	        isCarga = true;
	    }
	 
	 @Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	 
	 public Boolean getIsCarga() {
		return isCarga;
	}
	 
	 public void setIsCarga(Boolean isCarga) {
		this.isCarga = isCarga;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		
		
		try {
			
			JSONObject json = JSONManager.getJSONfromURL(mContext.getResources().getString(R.string.url_webservices) + "service.ofertasUpdateGCMv2.php?tel="+telidString+"&registration_id="+regidString);
			
			if(json!=null){
				JSONArray jArray= json.getJSONArray("Ofertas meapunto");
				
				// Each entry overwrites the same key, so the last entry's "ok" is what stays
				// stored; an empty array stores nothing.
				for (int i=0; i < jArray.length(); i++) 
		        {
		        	
		         JSONObject oneObject = jArray.getJSONObject(i);
		         // Pulling items from the array
		         int ok = oneObject.getInt("ok");

		         System.out.println("Oferta update"+telidString+", "+regidString+" ok: "+ok);
		         
		         prefs = mContext.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		         
		 		SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("id_ofertas_clientes", ok);
				
				editor.commit();
		        }
			}
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
}
