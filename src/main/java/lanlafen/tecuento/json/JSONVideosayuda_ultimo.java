/*
 * Loads a list of help videos from the service.videosayuda_ultimo.php endpoint. cargarTodos blocks
 * on an AsyncTask whose doInBackground fetches the JSON through JSONManager.getJSONfromURL.
 * readJSONTodosLibros hands the "libros" array to parseJSONLibros. Each element becomes a Libros
 * of type 3 carrying one page and one photo derived from its cover and video paths, appended to
 * the shared listaLibros field. That field is what the task returns and what cargarTodos hands to
 * its caller.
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

public class JSONVideosayuda_ultimo {
	
	private JSONObject jObject;
        private Runnable runReadAndParseJSON;
	
	/**
	 * One list instance, cleared and refilled on every load and returned by reference to callers.
	 */
	private List<Libros> listaLibros = new ArrayList<Libros>() ;
	
        private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        			}
        };
	
  
    private Activity activity;
		
	/**
	 * Every URL is built from this activity's string resources.
	 */
	public JSONVideosayuda_ultimo(Activity act)
	{
		activity  = act;
		
	}
        
	
	public List<Libros> cargarTodos() throws JSONException
        {
            // Created anew each time, as an AsyncTask instance cannot be executed twice.
            CargarLibrosAsync cargarLibrosAsync = new CargarLibrosAsync();
            try {
                
                // Blocks until the background parse ends. Parse errors are caught inside the task,
                // so this returns the list rather than throwing.
                listaLibros = cargarLibrosAsync.execute().get();  
                
             } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                 e.printStackTrace();
            }
            return listaLibros;
        }

	private void readJSONTodosLibros() throws JSONException {
           
            	
		     // The url_webservices resource plus "service.videosayuda_ultimo.php". A null result
		     // means the request or the parse of the body failed.
		     jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"service.videosayuda_ultimo.php");  
		     if(jObject != null)
		     {
		    	 // Throws JSONException when the object has no "libros" array; doInBackground
		    	 // catches it.
		    	 parseJSONLibros(jObject.getJSONArray("libros"));
		     }  
        }
        
	
	private List<Libros> parseJSONLibros(JSONArray array) throws JSONException
        {
            // Cleared first, so after an exception the list holds only the items already added.
            listaLibros.clear();
           
        	for(int i = 0; i < array.length(); i++)
	    	{
	    		Libros libros = new Libros();
                        
	    		// Each field is set only if the key is present and not JSON null. A wrong type,
	    		// such as a non-numeric id, throws and aborts the loop.
	    		if(!array.getJSONObject(i).isNull("id")){  libros.setId(array.getJSONObject(i).getInt("id")); }
                        if(!array.getJSONObject(i).isNull("ad_headline")){  libros.setTitulo(array.getJSONObject(i).getString("ad_headline")); }
                        if(!array.getJSONObject(i).isNull("ad_imagenportada")){  libros.setImagenString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_imagenportada")); }
                        if(!array.getJSONObject(i).isNull("date_created")){  libros.setFechaString(array.getJSONObject(i).getString("date_created")); }

                        // The trailer is the ad_video path behind the urlImagenPortada prefix,
                        // matching the page video below.
                        if(!array.getJSONObject(i).isNull("ad_video")){  libros.setTrailerUrl(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_video")); }
                        
                        // Every item gets type 3 and exactly one page, numbered 1.
                        libros.setTipoLibro(3);
                        libros.setNumPaginasTotales(1);
                        Pagina unapagina = new Pagina();
                        unapagina.setNumPagina(1);
                        // The page image reuses the prefixed cover URL set above.
                        unapagina.setUrl_imagen(libros.getImagenString());
                        if(!array.getJSONObject(i).isNull("ad_text")){ 
                            }
                        
                        if(!array.getJSONObject(i).isNull("ad_video")){  
                            unapagina.setUrl_videoString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_video")); 
                            }
                        
                        libros.setUnaPagina(unapagina);   
                        
                        //JALO FOTOS
                            Foto miFoto = new Foto();
                            // One photo at index 0 whose three sizes are all the cover under the
                            // gallery prefix. A missing ad_imagenportada leaves just the prefix.
                            miFoto.setIndex(0);
                            // optString tolerates a missing cover, so this step cannot abort the
                            // item.
                            miFoto.setImage(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                            miFoto.setThumbnail(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                            miFoto.setMedium(activity.getResources().getString(R.string.urlImagenGaleria)+array.getJSONObject(i).optString("ad_imagenportada")); 
                              
                            // The item's only photo.
                            libros.setUnaFotos(miFoto);
                           
                        
            		// Appended only after all fields, the page and the photo are set.
            		listaLibros.add(libros);
                  System.out.println("libros id: "+libros.getId()+" ad_headline: "+libros.getTitulo()+" ad_imagenportada: "+libros.getImagenString()+" date_created: "+libros.getFechaString()
                        +" ad_text: "+unapagina.getTexto()+" ad_video: "+unapagina.getUrl_videoString());
	    	}	
        	return listaLibros;  
        }
	
	/**
	 * Shares the outer listaLibros and activity as a non-static inner class.
	 */
	private class CargarLibrosAsync extends AsyncTask<Void, Void, List<Libros>>
        {
        
		@Override
                protected List<Libros> doInBackground(Void... arg0)
                {
                    try {
                    // All exceptions are caught and printed here, so a failure surfaces only as a
                    // shorter or unchanged list.
                    readJSONTodosLibros();
                    } catch (Exception e) {
                         System.out.println("ERROR JSONVideosayuda_ultimo: "+e.toString());
                    }
                    // The same field object, whatever state the parse left it in.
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
