/*
 * Loads the help videos as Libros objects from the web service, running the request in an
 * AsyncTask and waiting for its result. cargarTodos starts CargarLibrosAsync, whose doInBackground
 * calls readJSONTodosLibros. That method fetches service.videosayuda.php through
 * JSONManager.getJSONfromURL and passes the "libros" array to parseJSONLibros. Each element
 * becomes a Libros of type 3 with one Pagina and one Foto, both built from the element's cover and
 * video fields. Each Libros is added to the shared listaLibros field that cargarTodos returns.
 */
package lanlafen.tecuento.json;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Foto;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;

public class JSONVideosayuda {
	
	private JSONObject jObject;
        private Runnable runReadAndParseJSON;
	
	/**
	 * Filled on the background thread by parseJSONLibros and returned by reference. Each load
	 * clears it first.
	 */
	private List<Libros> listaLibros = new ArrayList<Libros>() ;
	
        private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        			}
        };
	
  
    private Activity activity;
		
	/**
	 * The activity's resources supply the base URLs, so it must be non-null.
	 */
	public JSONVideosayuda(Activity act)
	{
		activity  = act;
		
	}
        
	
	public List<Libros> cargarTodos() throws JSONException
        {
            // A fresh task on each call, because an AsyncTask can run only once.
            CargarLibrosAsync cargarLibrosAsync = new CargarLibrosAsync();
            try {
                
                // Waits on the calling thread for doInBackground. Because that method catches its
                // own errors, get() normally returns listaLibros even after a failed download or
                // parse.
                listaLibros = cargarLibrosAsync.execute().get();  
                
             } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                 e.printStackTrace();
            }
            return listaLibros;
        }

	private void readJSONTodosLibros() throws JSONException {
           
            	
		     jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"service.videosayuda.php");  
		     // A null result (a failed request or a non-object body) skips parsing and leaves the
		     // previous list.
		     if(jObject != null)
		     {
		    	 // A missing "libros" key throws JSONException, which is caught and printed in
		    	 // doInBackground.
		    	 parseJSONLibros(jObject.getJSONArray("libros"));
		     }  
        }
        
	
	private List<Libros> parseJSONLibros(JSONArray array) throws JSONException
        {
            // Because the list is cleared first, a failure partway through leaves only the
            // elements parsed before it.
            listaLibros.clear();
           
        	for(int i = 0; i < array.length(); i++)
	    	{
	    		Libros libros = new Libros();
                        
	    		// Fields are copied only when present and non-null; absent ones leave the Libros
	    		// setters uncalled.
	    		if(!array.getJSONObject(i).isNull("id")){  libros.setId(array.getJSONObject(i).getInt("id")); }
                        if(!array.getJSONObject(i).isNull("ad_headline")){  libros.setTitulo(array.getJSONObject(i).getString("ad_headline")); }
                        if(!array.getJSONObject(i).isNull("ad_imagenportada")){  libros.setImagenString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_imagenportada")); }
                        if(!array.getJSONObject(i).isNull("date_created")){  libros.setFechaString(array.getJSONObject(i).getString("date_created")); }
                        
                        // The video path serves as the trailer URL, with the urlImagenPortada
                        // prefix prepended. The same value is set as the page video below.
                        if(!array.getJSONObject(i).isNull("ad_video")){  libros.setTrailerUrl(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_video")); }
                        
                        
                        
                        
                       
                        
                        //inicializo descripcio y unapagina
                        
                        libros.setTipoLibro(3);
                        // One page numbered 1, whose image is the cover URL. When ad_imagenportada
                        // is absent, the page gets whatever getImagenString returns by default.
                        libros.setNumPaginasTotales(1);
                        Pagina unapagina = new Pagina();
                        unapagina.setNumPagina(1);
                        unapagina.setUrl_imagen(libros.getImagenString());
                        
                        if(!array.getJSONObject(i).isNull("ad_text")){ 
                            }
                        
                        if(!array.getJSONObject(i).isNull("ad_video")){  
                            // The same prefixed video path as the trailer URL.
                            unapagina.setUrl_videoString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_video")); 
                            }
                        
                        libros.setUnaPagina(unapagina);   
                        
                        
                        //JALO FOTOS
                        
                        
                            Foto miFoto = new Foto();
                            // A single photo at index 0, with image, thumbnail and medium all
                            // pointing at the cover under the gallery prefix. A missing
                            // ad_imagenportada leaves just the prefix.
                            miFoto.setIndex(0);
                            // Uses optString rather than getString, so an absent cover never
                            // throws here, unlike the required photo fields a book element
                            // carries.
                            miFoto.setImage(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                            miFoto.setThumbnail(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                            miFoto.setMedium(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                              
                            // Exactly one Foto per video; no "images" array is read from the
                            // element.
                            libros.setUnaFotos(miFoto);
                           
                           
                        
                        
            		// Added after its page and photo are set, so an element that throws earlier is
            		// never added.
            		listaLibros.add(libros);
                        
                 // A debug line per item on standard output.
                 System.out.println("libros id: "+libros.getId()+" ad_headline: "+libros.getTitulo()+" ad_imagenportada: "+libros.getImagenString()+" date_created: "+libros.getFechaString()
                         +" ad_text: "+unapagina.getTexto()+" ad_video: "+unapagina.getUrl_videoString());
	    	}	
        	return listaLibros;  
        }
	
	/**
	 * An inner class, so it shares listaLibros and activity with the outer object.
	 */
	private class CargarLibrosAsync extends AsyncTask<Void, Void, List<Libros>>
        {
        
		@Override
                protected List<Libros> doInBackground(Void... arg0)
                {
                    try {
                    // Any Exception is caught and printed, so the task itself never fails.
                    readJSONTodosLibros();
                    } catch (Exception e) {
                         System.out.println("ERROR JSONVideosayuda: "+e.toString());
                    }
                    // Returns the same listaLibros field, filled or not.
                    return listaLibros;
                }
                
                @Override
                protected void onPreExecute()
                {
                
                    super.onPreExecute(); 
                }  
                
                @Override
                protected void onPostExecute( List<Libros> result )
                {
                    super.onPostExecute(result);
                   
                } 
	 }

	 

		
}
