/*
 * Loads the book list from the web service by running an AsyncTask and waiting on its result.
 * cargarTodos starts CargarLibrosAsync, whose doInBackground calls readJSONTodosLibros. That
 * method fetches a JSONObject through JSONManager.getJSONfromURL and passes its "libros" array to
 * parseJSONLibros. The parser clears and refills the shared listaLibros field, turning each array
 * element into a Libros with one Pagina and one Foto per entry of its "images" array. Both the
 * task and cargarTodos hand back that same field, so callers hold the instance that the next load
 * will clear and refill.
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

public class JSONLibros {
	
	private JSONObject jObject;
        private Runnable runReadAndParseJSON;
	
	/**
	 * Written by parseJSONLibros on the background thread and read by cargarTodos after get()
	 * returns. cargarTodos also reassigns it to the task's result, which is this same object.
	 */
	private List<Libros> listaLibros = new ArrayList<Libros>() ;
	
        private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
        			}
        };
	
  
    private Activity activity;
		
	/**
	 * The activity supplies the resource strings that build every URL below, so it must be
	 * non-null before cargarTodos runs.
	 */
	public JSONLibros(Activity act)
	{
		activity  = act;
		
	}
        
	
	public List<Libros> cargarTodos() throws JSONException
        {
            // A new task is created on each call, since an AsyncTask instance can be executed only
            // once.
            CargarLibrosAsync cargarLibrosAsync = new CargarLibrosAsync();
            try {
                
                // get() blocks the calling thread until doInBackground finishes. On interruption
                // or failure the stack trace is printed and whatever listaLibros already holds
                // is returned.
                listaLibros = cargarLibrosAsync.execute().get();  
                
             } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                 e.printStackTrace();
            }
            // Errors inside the parse are caught in doInBackground, so get() still returns
            // normally. After a failure midway, the list holds the books added before the failing
            // element, because the parse clears the list first.
            return listaLibros;
        }

	private void readJSONTodosLibros() throws JSONException {
           
            	
		     // The endpoint is the url_webservices resource with "service.librosv2.php" appended.
		     // getJSONfromURL yields null when the request fails or the body is not a JSON object.
		     jObject = JSONManager.getJSONfromURL(activity.getResources().getString(R.string.url_webservices)+"service.librosv2.php");  
		     // On null the parse is skipped and listaLibros keeps its previous contents.
		     if(jObject != null)
		     {
		    	 // A response without a "libros" array throws JSONException here, which
		    	 // doInBackground catches and prints.
		    	 parseJSONLibros(jObject.getJSONArray("libros"));
		     }  
        }
        
	
	private List<Libros> parseJSONLibros(JSONArray array) throws JSONException
        {
            // Cleared so that a repeated load replaces the books instead of appending duplicates.
            listaLibros.clear();
           
        	for(int i = 0; i < array.length(); i++)
	    	{
	    		Libros libros = new Libros();
                    
	    		// Each optional field is copied only when isNull is false, which covers both an
	    		// absent key and a JSON null. A present value of the wrong kind, such as a
	    		// non-numeric "id", makes getInt throw and stops the whole loop.
	    		if(!array.getJSONObject(i).isNull("id")){  libros.setId(array.getJSONObject(i).getInt("id")); }
                        if(!array.getJSONObject(i).isNull("ad_headline")){  libros.setTitulo(array.getJSONObject(i).getString("ad_headline")); }
                        // Stored paths are relative: the urlImagenPortada resource is prepended,
                        // so a value "x.jpg" becomes that prefix followed by "x.jpg". The trailer
                        // below uses the same prefix.
                        if(!array.getJSONObject(i).isNull("ad_imagenportada")){  libros.setImagenString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_imagenportada")); }
                        if(!array.getJSONObject(i).isNull("date_created")){  libros.setFechaString(array.getJSONObject(i).getString("date_created")); }
                        if(!array.getJSONObject(i).isNull("ad_precioantes")){  libros.setPrecio(array.getJSONObject(i).getDouble("ad_precioantes")); }
                        if(!array.getJSONObject(i).isNull("ad_idgoogle")){  libros.setIdgoogle(array.getJSONObject(i).getInt("ad_idgoogle")); }
                        if(!array.getJSONObject(i).isNull("ad_trailer")){  libros.setTrailerUrl(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_trailer")); }
                        if(!array.getJSONObject(i).isNull("ad_edadminima")){  libros.setEdad_minima(array.getJSONObject(i).getInt("ad_edadminima")); }
                        if(!array.getJSONObject(i).isNull("ad_edadmaxima")){  libros.setEdad_maxima(array.getJSONObject(i).getInt("ad_edadmaxima")); }
                        if(!array.getJSONObject(i).isNull("ad_etiqueta")){  libros.setEtiqueta(array.getJSONObject(i).getString("ad_etiqueta")); }
                        
                        
                        if(!array.getJSONObject(i).isNull("ad_todospublicos")){  
                            // Only the exact string "Si" sets true; "si", "SI" or any other text
                            // sets false. An absent or null value leaves the setter uncalled.
                            if(array.getJSONObject(i).getString("ad_todospublicos").contentEquals("Si")){ 
                                libros.setTodosPublicos(true); 
                                }else
                                {
                                libros.setTodosPublicos(false); 
                                }
                            
                             }
                        
                       
                        
                        //inicializo descripcio y unapagina
                        
                        libros.setTipoLibro(2);
                        // Each book gets type 2 and a single page numbered 1. The page's image is
                        // the cover URL computed above.
                        libros.setNumPaginasTotales(1);
                        Pagina unapagina = new Pagina();
                        unapagina.setNumPagina(1);
                        unapagina.setUrl_imagen(libros.getImagenString());
                        
                        // ad_text feeds both the page text and the book description.
                        if(!array.getJSONObject(i).isNull("ad_text")){  
                            unapagina.setTexto(array.getJSONObject(i).getString("ad_text")); 
                            libros.setDescripcion(array.getJSONObject(i).getString("ad_text"));
                            }
                        
                        if(!array.getJSONObject(i).isNull("ad_video")){  
                            unapagina.setUrl_videoString(activity.getResources().getString(R.string.urlImagenPortada)+array.getJSONObject(i).getString("ad_video")); 
                            }
                        
                        libros.setUnaPagina(unapagina);   
                        
                        
                        
                        //JALO FOTOS
                        JSONArray jsonMainNode = array.getJSONObject(i).getJSONArray("images");
                        // Unlike the fields above, "images" is required. A missing array, or a
                        // photo lacking index, image, thumbnail or medium, throws and ends the
                        // whole parse.
                        for(int j = 0; j < jsonMainNode.length(); j++)
                        { 
                            Foto unafoto = new Foto();
                            
                            unafoto.setIndex(jsonMainNode.getJSONObject(j).getInt("index"));
                            // The three image sizes take the urlImagenGaleria prefix, not the
                            // cover prefix.
                            unafoto.setImage(activity.getResources().getString(R.string.urlImagenGaleria)+jsonMainNode.getJSONObject(j).getString("image")); 
                            unafoto.setThumbnail(activity.getResources().getString(R.string.urlImagenGaleria)+jsonMainNode.getJSONObject(j).getString("thumbnail"));
                            unafoto.setMedium(activity.getResources().getString(R.string.urlImagenGaleria)+jsonMainNode.getJSONObject(j).getString("medium"));
                            
                            // Called once per entry, in array order.
                            libros.setUnaFotos(unafoto);
                            
                            System.out.println("Foto "+j+" id: "+unafoto.getIndex()+" image: "+unafoto.getImage()+" thumbnail: "+unafoto.getThumbnail()+" medium: "+unafoto.getMedium());
                        }
                        
                        
                        
                        
                        
            		// A book is added only after all its photos have parsed, so a failing element
            		// is never half-added.
            		listaLibros.add(libros);
                        
                 System.out.println("libros id: "+libros.getId()+" ad_headline: "+libros.
                         getTitulo()+" ad_imagenportada: "+libros.getImagenString()+" date_created: "+libros.getFechaString()
                         +" ad_precioantes: "+libros.getPrecio()+" ad_text: "+unapagina.getTexto()+" ad_idgoogle: "+libros.getIdgoogle()+"ad_video: "+unapagina.getUrl_videoString());
	    	}	
        	return listaLibros;  
        }
	
	/**
	 * A non-static inner class, so it reads and writes the outer listaLibros and activity
	 * directly.
	 */
	private class CargarLibrosAsync extends AsyncTask<Void, Void, List<Libros>>
        {
        
		@Override
                protected List<Libros> doInBackground(Void... arg0)
                {
                    try {
                    // Catches every Exception, so JSONException and runtime errors never reach
                    // get() as an ExecutionException.
                    readJSONTodosLibros();
                    } catch (Exception e) {
                         System.out.println("ERROR JSONLibros: "+e.toString());
                    }
                    // Returns the field itself, which cargarTodos then assigns back to the same
                    // field.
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
