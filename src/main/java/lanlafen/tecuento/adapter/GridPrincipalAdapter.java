/*
 * Fills a grid of books, with a title and a cover chosen by each book's type in every cell, and
 * routes taps to PrincipalActivity to play, edit or delete a book; in play mode a type 1 book also
 * offers sharing. A share starts with a confirmation dialog. It then checks any download code
 * stored in the "CodigoDescargaCuento" preferences against the server, sends the book to get an id
 * and a new code, and uploads each page's picture or text, plus the video of any page that has
 * one, each on its own worker thread. Every worker posts its result through a Handler to the
 * thread that started the share, where pctgEnvio, pctgFinal and errorSubidaCuento are kept and the
 * progress overlay is updated. When the last report arrives with the error flag set, the code
 * stored before the share is written back and an error dialog is shown.
 */
package lanlafen.tecuento.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import lanlafen.tecuento.R;
import lanlafen.tecuento.json.JSONBorrarLibro;
import lanlafen.tecuento.json.JSONCompartirLibro;
import lanlafen.tecuento.json.JSONComprobarCodigoLibro;
import lanlafen.tecuento.objetos.DatosLibroCompartido;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;
import lanlafen.tecuento.principal.PrincipalActivity;

/**
 * Builds one cell per book and holds the state of the share in progress; only one share's counters
 * and saved code are kept at a time, and a new share resets them.
 */
public class GridPrincipalAdapter extends BaseAdapter{

	/**
	 * Books shown, in grid order; the positions passed to PrincipalActivity index this list.
	 */
	private List<Libros> ofertas;
	/**
	 * Every tap and dialog handler casts it to PrincipalActivity, so it must be one.
	 */
	private Activity activity;
	private static LayoutInflater inflater = null;
	/**
	 * Views of the most recently built cell only; each getView call overwrites them, and the click
	 * listeners capture their own position and type instead of reading these.
	 */
	private TextView textView, textView2;
	private ImageView imageView;
	private ImageButton imageButton, imageButton2, imageButton3;
	Typeface tf;
	/**
	 * True shows the edit and delete buttons and sends taps to the editor; false shows the play
	 * button and hides delete.
	 */
	private Boolean editar = false;
	/**
	 * Set when the server refuses the share or any page or video upload fails; it is read when the
	 * share's last progress report arrives.
	 */
	private boolean errorSubidaCuento=false;
	/**
	 * Placeholder and memory and disk cache settings for covers loaded through ImageLoader, that
	 * is types 2 and 3.
	 */
	private DisplayImageOptions options;
	/**
	 * Percentage of the current share reported so far; a page adds its whole slice, or half when
	 * it has a video, and the video adds the other half.
	 */
	private int pctgEnvio=0;
	/** What pctgEnvio adds up to once every page and video of the share has reported. */
	private int pctgFinal=0;
	/**
	 * Code, title and story id stored before the current share, written back to the preferences if
	 * the share fails.
	 */
	private String codigoAnterior;
	private String tituloAnterior;
	private int idCuentoAnterior;
	/**
	 * True when the list is a filtered view; a tap then looks the book up again by title.
	 */
	private boolean datosFiltrados = false;
	private boolean datosDescargados = false;
	private int posicionFiltro = 0; 
	
	/**
	 * Play mode over an unfiltered list: editar and datosFiltrados keep their false defaults.
	 */
	public GridPrincipalAdapter(Activity activity,
			List<Libros> ofertas) {
		super();
		this.activity = activity;
		this.ofertas = ofertas;
		this.inflater = (LayoutInflater) this.activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// One font, loaded from the app's assets, for both title views.
		tf = Typeface.createFromAsset(activity.getApplicationContext()
				.getAssets(), "albertus.ttf");	
		// While loading, for an empty URI and on failure, types 2 and 3 show the default loading
		// drawable.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imagen_carga_defecto)
		.showImageForEmptyUri(R.drawable.imagen_carga_defecto)
		.showImageOnFail(R.drawable.imagen_carga_defecto).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
	}
	
	
	/**
	 * Lets the caller choose edit mode and whether the list is a filtered one.
	 */
	public GridPrincipalAdapter(Activity activity,
			List<Libros> ofertas, Boolean editar, boolean datosFiltrados) {
		super();
		this.activity = activity;
		this.ofertas = ofertas;
		this.inflater = (LayoutInflater) this.activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		tf = Typeface.createFromAsset(activity.getApplicationContext()
				.getAssets(), "albertus.ttf");		
		this.editar = editar;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imagen_carga_defecto)
		.showImageForEmptyUri(R.drawable.imagen_carga_defecto)
		.showImageOnFail(R.drawable.imagen_carga_defecto).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
		this.datosFiltrados = datosFiltrados;
	}

	@Override
    public int getCount() {
        // A null list gives an empty grid rather than an error.
        return ofertas != null ? ofertas.size() : 0;
    }
 
	/**
	 * Returns the position itself, boxed, not the book; 0 when there is no list.
	 */
	@Override
    public Object getItem(int posicion) {
		if (ofertas!=null)
			return posicion;
		return 0;
    }
 
    /**
     * Ids are plain positions, so they shift whenever the list changes.
     */
    @Override
    public long getItemId(int posicion) {
        return posicion;
    }
     
	 /**
	  * Each call inflates a new cell from the layout, sets the cover by type, then sets the
	  * buttons by mode.
	  */
	 @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        vi = inflater.inflate(R.layout.localizaciones_grid_item_gridadapter, null);

        textView = (TextView) vi.findViewById(R.id.textView1);
        textView.setText(ofertas.get(position).getTitulo());
        textView.setTypeface(tf);
        
        textView2 = (TextView)vi.findViewById(R.id.textView2);
        textView2.setTypeface(tf);
        
        
        
        final ImageView imageViewCompartir = (ImageView)vi.findViewById(R.id.share);
        // The share icon starts hidden; only type 1 shows it below, and edit mode or a book
        // downloaded by code hides it again.
        imageViewCompartir.setVisibility(View.GONE);
        imageView = (ImageView) vi.findViewById(R.id.imageView1);
		PhotoUtils photo = new PhotoUtils(activity);
		
		// Kept final so the click listeners below can capture it.
		final int tipo = ofertas.get(position).getTipoLibro();
		// Types 0 to 3 hide textView2; any other type leaves the image and textView2 as the layout
		// has them.
		switch  (ofertas.get(position).getTipoLibro())
		{
		   // Type 0: the cover is an asset file named by getImagenString; if it can't be opened
		   // the stack trace is printed and the layout's image stays.
		   case 0:
			   try {
				imageView.setImageBitmap(BitmapFactory.decodeStream(activity.getResources().getAssets().open(ofertas.get(position).getImagenString())));
			   } catch (IOException e) {
				
				e.printStackTrace();
			   }
			   textView2.setVisibility(View.GONE);
			   break;
		   // Type 1: the cover is a file on the device, read through PhotoUtils; only this type
		   // gets the share icon and its dialog.
		   case 1:
			   Uri takenPhotoUri = Uri.fromFile(new File(ofertas.get(position).getImagenString()));
			   imageView.setImageBitmap(photo.getImage(takenPhotoUri));
			   textView2.setVisibility(View.GONE);
			   imageViewCompartir.setVisibility(View.VISIBLE);
			   imageViewCompartir.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					mostrarDialogoCompartir(position);			
				}
			});
			   
			   break;
		   // Types 2 and 3 load the cover from getImagenString through the shared ImageLoader
		   // instance, with the options set in the constructor.
		   case 2:
			   ImageLoader.getInstance().displayImage(ofertas.get(position).getImagenString(), imageView, options);
			   textView2.setVisibility(View.GONE);
			   break;
		   case 3:
			   ImageLoader.getInstance().displayImage(ofertas.get(position).getImagenString(), imageView, options);   
			   textView2.setVisibility(View.GONE);
			   break;
		}
		
        imageButton = (ImageButton) vi.findViewById(R.id.imageButton1);
        imageButton2 = (ImageButton) vi.findViewById(R.id.imageButton2);
        // Play mode: the first button plays and delete is removed; a book downloaded by code can't
        // be shared again.
        if (!editar) {
            imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.play));
            imageButton2.setVisibility(View.GONE);
            if (ofertas.get(position).isCuentoDescargadoCodigo()){
            	imageViewCompartir.setVisibility(View.GONE);
            }
		}
		else {
        		// Edit mode never offers sharing; for a book downloaded by code the edit button
        		// turns INVISIBLE, keeping its space, while delete stays available.
        		imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.editar));
        		imageButton2.setVisibility(View.VISIBLE);
        		imageViewCompartir.setVisibility(View.GONE);
        		if (ofertas.get(position).isCuentoDescargadoCodigo()){
                	imageButton.setVisibility(View.INVISIBLE);
                	imageViewCompartir.setVisibility(View.INVISIBLE);            	
                }
        }
		// The whole cell, the first button, the cover and the title all open the book the same
		// way, passing the position both as index and as real index.
		RelativeLayout rlayout = (RelativeLayout) vi.findViewById(R.id.RelativeLayout1);
		rlayout.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
			     abrirCuento(tipo,position,position);
			  }
		});
        
        
        imageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            	abrirCuento(tipo,position,position);                          
            }
        });
		
        imageView.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View view) {
            	abrirCuento(tipo,position,position);            
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View view) {            	
            	
            	abrirCuento(tipo,position,position);              
            }
        });
		
        // Delete asks for confirmation first; the dialog's message depends on the type.
        imageButton2.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View arg0) {
                    if (editar){
                         mensajeSalir(position,tipo);
                    }
            }
        }); 
        return vi;
    }
    
    /**
     * Not cancelable by back or an outside touch: the user must accept, cancel or open the privacy
     * policy.
     */
    private void mostrarDialogoCompartir(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(activity.getString(R.string.dialogo_compartir_titulo));
    	builder.setMessage(activity.getString(R.string.dialogo_compartir));
    	builder.setCancelable(false);
    	builder.setPositiveButton(activity.getResources().getString(R.string.aceptar), 
    		new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
    		
    				// Accept starts the share for the book at this position.
    				subirCuento(position);
						
    			}
    	});
    	builder.setNegativeButton(activity.getResources().getString(R.string.cancelar), null);
    	builder.setNeutralButton(activity.getResources().getString(R.string.politica_privacidad),
        	new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		// Opens the policy URL from resources in whatever app handles ACTION_VIEW; the
            		// share dialog closes without sharing.
            		Uri uri = Uri.parse(activity.getString(R.string.url_politica_privacidad));
            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);                    
            		activity.startActivity(intent);
            } 
    	});
    	 
    	builder.show();		
	}
    
    /**
     * Linear search by exact title; returns the first match, or null when no book has that title.
     */
    private Libros devolverLibroFiltrado(String tituloLibro){
    	int i = 0;
    	for (i=0;i<ofertas.size();i++){
    		if (ofertas.get(i).getTitulo().equals(tituloLibro))
    			return ofertas.get(i);
    	}
    	
    	return null;
    }
    
/**
 * Index of the first book with that title; setting i to the size ends the loop after that match.
 * Both a match at 0 and no match at all return 0.
 */
private int devolverPosicionLibroFiltrado(String tituloLibro){
    	int i = 0;
    	int posicion = 0;
    	for (i=0;i<ofertas.size();i++){
    		if (ofertas.get(i).getTitulo().equals(tituloLibro)){
    			posicion = i;
    			i=ofertas.size();
    		}
    	}
    	
    	return posicion;
    }
	
	/**
	 * getView passes the same value for both indexes; posicionReal is used to read the book,
	 * position is what PrincipalActivity receives.
	 */
	private void abrirCuento(int tipo, int position, int posicionReal){
		if(!editar){
			if (!datosFiltrados){
	       	    ((PrincipalActivity) this.activity).MostrarReproducirActivity(position,tipo, ofertas.get(posicionReal).isCuentoDescargadoCodigo());
			}
			else{
				// The filtered case finds the book again by title in this same list, so with
				// duplicate titles the first one's type and download flag are used, and
				// PrincipalActivity gets the title rather than an index.
				Libros libroPosicion = devolverLibroFiltrado(ofertas.get(posicionReal).getTitulo());
				((PrincipalActivity) this.activity).MostrarReproducirActivityFiltrado(ofertas.get(posicionReal).getTitulo(),libroPosicion.getTipoLibro(),libroPosicion.isCuentoDescargadoCodigo());
			}
       	}
       	else{    
       		
       		// Type 2 books and books downloaded by code can't be edited; they get a toast instead.
       		if (tipo!=2 && !ofertas.get(posicionReal).isCuentoDescargadoCodigo())
       			((PrincipalActivity) this.activity).MostrarEditarActivity(position);
       		else
       			Toast.makeText(activity, activity.getResources().getString(R.string.cuento_descargado_no_editar), 150).show();
       	}
    }
	
    /**
     * One-argument delete dialog: the confirm button reuses the message text as its label, and
     * both "No" and cancel only dismiss.
     */
    public void mensajeSalir(final int posicion){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(activity.getResources().getString(R.string.eliminar_titulo));
    	builder.setMessage(activity.getResources().getText(R.string.eliminar1));  	
    	
		builder.setPositiveButton(activity.getResources().getText(R.string.eliminar1), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {
            	((PrincipalActivity) GridPrincipalAdapter.this.activity).GuardarEliminarLibro(posicion);
            	notifyDataSetChanged();
				dialogo.dismiss();
           }  
       });

    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {  
            	dialogo.dismiss();
            }  
    	});  
        
        builder.setNeutralButton(activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {
            	dialogo.dismiss();

           }  
       });
    	
    	builder.create().show();
    	
    }
    
    /**
     * Type 2 books get a different message; otherwise it works like the one-argument version, with
     * a yes label on the confirm button.
     */
    public void mensajeSalir(final int posicion, final int tipo){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(activity.getResources().getString(R.string.eliminar_titulo));
    	if (tipo==2)
    		builder.setMessage(activity.getResources().getText(R.string.comprado1)); 
    	else
    		builder.setMessage(activity.getResources().getText(R.string.eliminar1));  
    	
		builder.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {
            	
            	((PrincipalActivity) GridPrincipalAdapter.this.activity).GuardarEliminarLibro(posicion);
            	notifyDataSetChanged();
            	dialogo.dismiss();
                
           }  
       });

    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {  
            	dialogo.dismiss();
            }  
    	});  
        
        builder.setNeutralButton(activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogo, int id) {

            	dialogo.dismiss();

           }  
       });
    	
    	builder.create().show();
    	
    }
    
    /**
     * Returns the list itself, so changes made through it show after notifyDataSetChanged.
     */
    public List<Libros> getItemList() {
        return ofertas;
    }
 
    /**
     * Replaces the list without notifying; the grid changes only after notifyDataSetChanged is
     * called.
     */
    public void setItemList(List<Libros> itemList) {
        this.ofertas = itemList;
    }
 
    /**
     * Empties the list object that was passed in, which the caller also holds, then redraws an
     * empty grid.
     */
    public void clear() {
    	ofertas.clear();
        notifyDataSetChanged();
    }
	
	/**
	 * Shows the loading overlay with the title, then either checks the stored code first or
	 * uploads straight away.
	 */
	private void subirCuento(int position){			

		
		
		final Libros libro = ofertas.get(position);

		PrincipalActivity.mostrarDialogoCarga(libro.getTitulo() + activity.getString(R.string.dialogo_envio_cuento_2));
			
		ProgressDialog progreso = new ProgressDialog(activity);
			progreso.setIndeterminate(true);
    		progreso.setMessage(activity.getResources().getString(R.string.compartiendo_cuento));
    		progreso.setCancelable(false);
    		progreso.setCanceledOnTouchOutside(false);

		
		// The preferences hold a single code, saved by the last successful share of any book, not
		// one code per book.
		final SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
		String codigoDescarga = settings.getString("codigo", null);
		
		// An empty string is treated the same as no stored code.
		if (codigoDescarga!=null && codigoDescarga.length()>0){
			comprobarCodigoEnServidor(codigoDescarga, libro);
			
		}
		else{
			subirLibro(libro);
		}
	}	
	
	 /**
	  * Uploads one page to upload.php and posts its progress back; pctgPagina is the page's slice
	  * of 100 and indicePagina its 0-based place in the book.
	  */
	 private void enviarPaginaBackground(final Pagina pagina, final int id, final int pctgPagina, final int indicePagina){
		String nombre = ""; 	
		
		
		// A page with a picture sends it as a multipart body; a page without one sends the same
		// request with no body.
		if (pagina.getUrl_imagen().length()>0){
			
			final HttpClient httpclient = new DefaultHttpClient();
		    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			final File file1 = new File(pagina.getUrl_imagen());

			try {
				// The page text goes into the query as nombre; if encoding failed it would stay
				// empty.
				nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			
			// The page is identified by story id and page number; for story 7, the third page
			// gives id_cuento=7&num_pagina=2.
			final String urlString = activity.getResources().getString(R.string.url_webservices)
	                  + "upload.php?nombre=" + nombre + "&id_cuento=" + id + "&num_pagina=" + indicePagina;
			final HttpPost httppost = new HttpPost(urlString);					            
		        
		
			
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Decoded with power-of-two sampling to at most 2048 pixels on its longer side, then
			// re-encoded as JPEG at quality 100 and sent as part "image" of field "archivo".
			Bitmap rotatedBitmap = extraerImagen(file1, 2048);
			// A picture that is missing or can't be decoded is not sent, and fails the share.
			final boolean imagenLeida = rotatedBitmap != null;
			if (imagenLeida)
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			final byte[] data = bos.toByteArray();	
			final ByteArrayBody bab = new ByteArrayBody(data,"image/jpeg", "image");
			
			final MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
			multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); 
			multipartEntity.addPart("archivo", bab);
			httppost.setEntity(multipartEntity.build());
			
						
			// Created on the calling thread, so the runnable posted below runs there and not on
			// the worker.
			final Handler handler = new Handler();
			// upload.php answers "resultado" 1 once it has stored the page.
			final boolean[] paginaSubida = {false};
			// The network call runs off the calling thread; the response is read as ISO-8859-1
			// lines before being parsed as JSON.
			Thread enviarInformacionHilo = new Thread() {
				@Override
				public void run() {
				    super.run();
				    				    
				    
		        	try {
									
							final HttpResponse resp = httpclient.execute(httppost);
							final HttpEntity ent = resp.getEntity();
							final InputStream is = ent.getContent();
							final BufferedReader reader = new BufferedReader(new InputStreamReader(
	                        is, "iso-8859-1"), 8);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							is.close();
							// Success needs both a decoded picture and resultado 1; optInt gives 0
							// for a missing key, and any exception leaves the flag false.
							paginaSubida[0] = imagenLeida && new JSONObject(sb.toString()).optInt("resultado") == 1;
							
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	} catch (UnsupportedEncodingException e) {
		        		e.printStackTrace();
		        	} catch (ClientProtocolException e) {
		        		e.printStackTrace();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}    
		        
		            
		            // Progress and the error flag change only on the Handler's thread, one report
		            // at a time.
		            handler.post(new Runnable() {
		            	public void run() { 		   
		            		if (!paginaSubida[0])
		            			errorSubidaCuento = true;
		            		// With a video, only half the slice counts now and the video upload
		            		// starts; its own report adds the other half. A slice of 33 adds 16
		            		// here and 16 later.
		            		if (pagina.getUrl_videoString().length()>0){
		            			pctgEnvio=pctgEnvio+pctgPagina/2;	            			
		            			PrincipalActivity.mostrarDialogoCarga(pctgEnvio);
		            			upLoad2Server(pagina, id, pctgPagina);		            			
		            			}
		            		else{
		            			pctgEnvio=pctgEnvio+pctgPagina;
		            			PrincipalActivity.mostrarDialogoCarga(pctgEnvio);
		            		}
		            		
		            		// pctgFinal is reached at the share's last report; a page with a video
		            		// still waits for its video here.
		            		if (pctgEnvio >= pctgFinal){		            			
		            			PrincipalActivity.ocultarDialogoCarga();
		            			if (errorSubidaCuento)
		            				errorCompartiendo();
		            		}
		            		
		        		}
		            });
		        }
		    };
		    enviarInformacionHilo.start(); 

		    }
		    
		else{
			// Text-only page: same URL and query but no body, so only the JSON resultado decides
			// success.
			final HttpClient httpclient = new DefaultHttpClient();
		    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			
				try {
					nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			
			final String urlString = activity.getResources().getString(R.string.url_webservices)
	                  + "upload.php?nombre=" + nombre + "&id_cuento=" + id + "&num_pagina=" + indicePagina;
			final HttpPost httppost = new HttpPost(urlString);
			final Handler handler = new Handler();
			final boolean[] paginaSubida = {false};
			Thread enviarInformacionHilo = new Thread() {
				@Override
				public void run() {
				    super.run();
				    				    
				    
		        	try {
									
					// resultado must be 1; a missing key, a body that is not JSON or a network
					// error leaves the flag false.
					paginaSubida[0] = new JSONObject(EntityUtils.toString(httpclient.execute(httppost).getEntity())).optInt("resultado") == 1;
									
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	} catch (UnsupportedEncodingException e) {
		        		e.printStackTrace();
		        	} catch (ClientProtocolException e) {
		        		e.printStackTrace();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}    
		            
		            // Same progress and completion handling as the picture branch.
		            handler.post(new Runnable() {
		            	public void run() { 	
		            		if (!paginaSubida[0])
		            			errorSubidaCuento = true;
		            		if (pagina.getUrl_videoString().length()>0){
		            			pctgEnvio=pctgEnvio+pctgPagina/2;	            			
		            			PrincipalActivity.mostrarDialogoCarga(pctgEnvio);
		            			upLoad2Server(pagina, id, pctgPagina);	            			
		            			}
		            		else{
		            			pctgEnvio=pctgEnvio+pctgPagina;
		            			PrincipalActivity.mostrarDialogoCarga(pctgEnvio);
		            		}
		            		
		            		if (pctgEnvio >= pctgFinal){		            			
		            			PrincipalActivity.ocultarDialogoCarga();
		            			if (errorSubidaCuento)
		            				errorCompartiendo();
		            		}
		            		
		            	}
		            });
		        }
		    };
		    enviarInformacionHilo.start();
			
 
		    }
		    	
			
	  }
	 
	 /**
	  * Sends a page's video to upload_video.php and adds the second half of the page's slice once
	  * the answer arrives. It is called from a page's report, so its Handler is on the thread that
	  * owns the counters.
	  */
	 private void upLoad2Server(final Pagina pagina, final int idCuento, final int pctgPagina) {
		 
		 
		 
		 final HttpClient httpclient = new DefaultHttpClient();
		 httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		 
		 String nombre = "";
		 try {
			nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8")	;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// No page number is sent for a video; only the page text and the story id go in the query.
		final String urlString = activity.getResources().getString(R.string.url_webservices)+"upload_video.php?nombre="+nombre+"&id_cuento="+idCuento;

		final HttpPost httppost = new HttpPost(urlString);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		File file1 = new File(pagina.getUrl_videoString());
		// The whole video is read into one array sized to the file's length, so that length must
		// fit in an int.
		byte[] data=new byte[(int) file1.length()];;
		 
		try {
			FileInputStream ins=new FileInputStream(file1);
			ins.read(data);
			ins.close();
			} catch (FileNotFoundException e1) {
	e1.printStackTrace();
			} catch (IOException e) {
	e.printStackTrace();
			}
		
		// Sent as part "video" of field "archivo", with a generic binary content type.
		final ByteArrayBody bab = new ByteArrayBody(data,"binary/octet-stream", "video");
		
		final MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create(); 
		multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); 
		 
		multipartEntity.addPart("archivo", bab);
		httppost.setEntity(multipartEntity.build());
		
		// One-element arrays let the worker and the posted runnable share the response text and
		// the parsed object.
		final String[] resultado = {""};
 		final JSONObject[] json = {null};
		final Handler handler = new Handler();
		Thread enviarInformacionHilo = new Thread() {
			@Override
			public void run() {
			super.run();
			
			try {
			
				final HttpResponse resp = httpclient.execute(httppost);
				final HttpEntity ent = resp.getEntity();
				final InputStream is = ent.getContent();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(
                      is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
					// Lines are joined with no separator to form the text parsed as JSON.
					resultado[0] += line;
				}
				is.close();
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// If the request failed, resultado stays empty, parsing throws, json stays null and
			// the video counts as failed.
			handler.post(new Runnable() {
				public void run() {	 
					
					try {
						json[0] = new JSONObject(resultado[0]);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
		        		 
		        		// Only a present, non-null resultado is read here; every other case sets
		        		// the error in the else branch.
		        		if(json[0] != null && !json[0].isNull("resultado")){		        			
		        			try {
								// A result of 0 means failure. A body that is not JSON, or that
								// has no "resultado", is also treated as failure in the else
								// branch.
								// One failed page or video fails the whole share, so a success
								// leaves the flag as it is.
								if (json[0].getInt("resultado")==0){
									errorSubidaCuento = true;
								}	
								
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
		        		}
		        		else{
		        			
		        			errorSubidaCuento = true;		        			
		        		}
		        	
		            // Added whether the video succeeded or not, so the share still reaches its end
		            // after a failure.
		            pctgEnvio=pctgEnvio+pctgPagina/2;
		            PrincipalActivity.mostrarDialogoCarga(pctgEnvio);	            			
					
					// This report may be the share's last; the error path then matches
					// errorCompartiendo but also closes the loading overlay itself.
					if (pctgEnvio >= pctgFinal){
						if (errorSubidaCuento){
							PrincipalActivity.ocultarDialogoCarga();
	    	        		PrincipalActivity.ocultarCodigoDescarga();
	    	        		PrincipalActivity.ocultarDialogoCargaError();
	    	        		// Writes back the code, title and id that subirLibro saved before this
	    	        		// share, so the failed share's code is not kept.
	    	        		final SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
	    	        		SharedPreferences.Editor editor = settings.edit();
	    					editor.putString("codigo", codigoAnterior);
	    					editor.putString("titulo", tituloAnterior);
	    					editor.putInt("idCuento", idCuentoAnterior);
	    					editor.commit();
	    	        		
							AlertDialog.Builder builderError = new AlertDialog.Builder(activity);
	    	        		
	    	        		builderError.setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento));
	    	        		
	    	        		String dismiss = activity.getResources().getString(R.string.cerrar);
	    	                builderError.setPositiveButton(dismiss, new DialogInterface.OnClickListener() {
	    	                    public void onClick(DialogInterface dialog, int id) {
	    	     
	    	                    }
	    	                });
	    	                
	    	                
	    	                builderError.show(); 
						}
						else{
							PrincipalActivity.ocultarDialogoCarga();	
						}
		        		
		        			
		    			 
		    		}
		    		
					
				}
					
			});

			}
		};
		enviarInformacionHilo.start(); 
		     
	}
	 
	/**
	 * A page of the share failed: the overlay closes, the code stored before this share is put
	 * back, and the user is told, as for a failed video.
	 */
	private void errorCompartiendo() {
		// Its caller has already closed the loading overlay, so only the code panel and the error
		// overlay are hidden here.
		PrincipalActivity.ocultarCodigoDescarga();
		PrincipalActivity.ocultarDialogoCargaError();
		activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE).edit().putString("codigo", codigoAnterior)
				.putString("titulo", tituloAnterior).putInt("idCuento", idCuentoAnterior).commit();
		new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento))
				.setPositiveButton(activity.getResources().getString(R.string.cerrar), null).show();
	}

	/**
	 * Decodes a picture file scaled down by a power of two so that its longer side is at most
	 * ancho; returns null if the file can't be opened or decoded. With ancho 2048 and a 5000 by
	 * 3000 picture, 2048/5000 is about 0.41, log base 0.5 of that is about 1.29, its ceiling is 2,
	 * so scale is 4 and the result is about 1250 by 750.
	 */
	public static Bitmap extraerImagen(File mFil,int ancho)
     {
         // Decode image size
         BitmapFactory.Options o = new BitmapFactory.Options();
         // The first pass reads only the dimensions into o, allocating no pixels.
         o.inJustDecodeBounds = true;
         FileInputStream streamImagen = null;
         try {
             streamImagen = new FileInputStream(mFil);
         } catch (FileNotFoundException e) {
             e.printStackTrace();
             // No picture to read: the caller gets null, as for data it can't decode.
             return null;
         }

         BitmapFactory.decodeStream(streamImagen, null, o);
         try {
             streamImagen.close();
         } catch (IOException e) {
             e.printStackTrace();
         }


         // The new size we want to scale to
         final int REQUIRED_SIZE = ancho;

         // Find the correct scale value. It should be the power of 2.
         int scale = 1;
         // A picture already within ancho on both sides keeps scale 1.
         if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
             scale = (int) Math.pow(2.0, (int) Math.ceil(Math.log((double) REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
         }

         // Decode with inSampleSize
         BitmapFactory.Options o2 = new BitmapFactory.Options();
         o2.inSampleSize = scale;
         
         try {
             // The stream is opened again because the first pass consumed the first one.
             streamImagen = new FileInputStream(mFil);
         } catch (FileNotFoundException e) {
             e.printStackTrace();
         }
         Bitmap bitmap = BitmapFactory.decodeStream(streamImagen, null, o2);

         try {
             streamImagen.close();

         } catch (IOException e) {
             e.printStackTrace();
         }
   

         return bitmap;
         

     }
	
	/**
	 * Asks the server about the stored code on a worker thread, then decides on the calling
	 * thread: no data or an id of 0 or less uploads at once, while a positive id asks the user
	 * what to do.
	 */
	private void comprobarCodigoEnServidor(final String codigo, final Libros libro){
	    final Handler handler = new Handler();
	    Thread enviarInformacionHilo = new Thread() {
	        public void run() {
	            super.run();
	            JSONComprobarCodigoLibro json = new JSONComprobarCodigoLibro(activity);
	    		DatosLibroCompartido libroRun = new DatosLibroCompartido();
	            	try {
	    				// If run throws, the empty DatosLibroCompartido made above is kept instead
	    				// of null, and its id decides the branch.
	    				libroRun = json.run(codigo);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		final DatosLibroCompartido fDatos = libroRun;
				handler.post(new Runnable() {
	                public void run() {
	                	if (fDatos == null)
	            		{
	                		subirLibro(libro);
	            		}
	                	else 
	                	{
	                		// The stored code still refers to a share the server knows.
	                		if(fDatos.getId()>0)
	                		{
	                			PrincipalActivity.ocultarDialogoCarga();
	                			PrincipalActivity.ocultarCodigoDescarga();
	                			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	                	builder.setTitle(activity.getString(R.string.cuento_ya_compartido_titulo));
	    	                	builder.setMessage(activity.getString(R.string.cuento_ya_compartido_mensaje));
	    	                	builder.setPositiveButton(activity.getString(R.string.cuento_ya_compartido_opcion1), new DialogInterface.OnClickListener() {
	    	                		@Override
	    							public void onClick(DialogInterface dialog, int which) {
	    	                			
	    	                			// Replace: the old share is deleted and the book uploaded
	    	                			// again; the delete runs on its own thread and is not
	    	                			// waited for.
	    	                			PrincipalActivity.mostrarDialogoCarga(pctgEnvio);
	    	                			borrarLibro(fDatos.getId());			                	            			
	    	                	        subirLibro(libro);                  	        
	    			                	
	    	                    		
	    	            		}
	    	                })
	    	                .setNegativeButton(activity.getString(R.string.cuento_ya_compartido_opcion2), new DialogInterface.OnClickListener() {
	    	                	@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    	                		
	    	                		// Keep: the existing code and its title are shown again and
	    	                		// nothing is uploaded.
	    	                		PrincipalActivity.codigoDescarga(codigo, activity, fDatos.getTitulo());
	    	                		
	    	                }

	                })
	                .setNeutralButton(activity.getResources().getString(R.string.cancelar),null)
	                .show();
	                		}
	                	else
	                	{
	                		subirLibro(libro);
	                	}
	                		
	                	}
	                }
	            });
	        }
	    };
	    enviarInformacionHilo.start(); 
	}

	
	/**
	 * Sends the book to the server on a worker thread; back on the Handler's thread, a positive id
	 * starts one upload per page, shows the new code and swaps it into the preferences.
	 */
	private void subirLibro(final Libros libro){
		final Handler handler = new Handler();
	    Thread enviarInformacionHilo = new Thread() {
	        public void run() {
	        	// The error flag is reset when a new share starts. A share the server refuses, or
	        	// a page or video upload that fails, sets it back to true.
	        	errorSubidaCuento=false;
	            super.run();
	            JSONCompartirLibro json = new JSONCompartirLibro(activity);
	    		DatosLibroCompartido libroRun = new DatosLibroCompartido();
	            	try {
	    				libroRun = json.run(libro);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		final DatosLibroCompartido fDatos = libroRun;
				handler.post(new Runnable() {
	                public void run() {

			            	// Each page gets an equal integer slice of 100, so 3 pages give 33
			            	// each; the book must have at least one page.
			            	int division = 100/libro.getPaginas().size();			            	
			                // The counters restart for each share; the page reports all run later
			                // on this same thread, so pctgFinal is complete before any of them is
			                // handled.
			                pctgEnvio = 0;
			                pctgFinal = 0;
			                // A share that the server did not take gives no id to upload the pages
			                // under: nothing is sent and the error is shown.
			                errorSubidaCuento = fDatos == null || fDatos.getId() <= 0;
			                
			                // Example: with 3 pages and a video on the second, pctgFinal is 33 +
			                // 32 + 33 = 98, reached once the reports 33, 16, 16 and 33 have all
			                // arrived, in any order.
			                int i=0;
			            	if (!errorSubidaCuento)
			            	for (final Pagina pagina : libro.getPaginas())
			            	{
			            		// A page with a video reports twice, each time half its share.
			            		pctgFinal += pagina.getUrl_videoString().length()>0 ? division/2*2 : division;
			            		// The page uploads start before the preferences are updated below,
			            		// but their reports are queued behind this runnable, so the saved
			            		// values are in place before any report reads them.
			            		enviarPaginaBackground(pagina,fDatos.getId(),division,i);     
			                    i++;
			            	}
			                   
			                   // Page uploads run on their own threads and report back later
			                   // through the Handler. At this point none of their results have
			                   // arrived, so this flag tells only whether the server took the share.
			                   if (errorSubidaCuento){
			                  		PrincipalActivity.ocultarCodigoDescarga();
			                  		AlertDialog.Builder builderError = new AlertDialog.Builder(activity);
			        	        		
			      	        		builderError.setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento));
		    	        		
		    	        		String dismiss = activity.getResources().getString(R.string.cerrar);
		    	                builderError.setPositiveButton(dismiss, new DialogInterface.OnClickListener() {
		    	                    public void onClick(DialogInterface dialog, int id) {
		    	                    }
		    	                });
		    	                builderError.show();
		    	            }
			                	else
			                	{
			                		// The new code is shown before the pages finish; a later
			                		// failure hides it and restores the old one.
			                		PrincipalActivity.codigoDescarga(fDatos.getCodigoDescarga(), activity);
			            
				                	final SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
				                	// Saved before being overwritten so a failed page or video can
				                	// put them back; the defaults are "" and 0 when nothing was
				                	// stored.
				                	codigoAnterior = settings.getString("codigo", "");
				                	tituloAnterior = settings.getString("titulo", "");
				                	idCuentoAnterior = settings.getInt("idCuento", 0);
				                	
				                	SharedPreferences.Editor editor = settings.edit();
									editor.putString("codigo", fDatos.getCodigoDescarga());
									editor.putString("titulo", libro.getTitulo());
									editor.putInt("idCuento", fDatos.getId());
									editor.commit();
				                	
				                	
			                	}
               	
	            }
	            });
	        }
	    };
	    enviarInformacionHilo.start(); 
		
	
	}
	
	/**
	 * Asks the server to delete the share with this id on a worker thread; the result is not read,
	 * and a JSONException is only printed.
	 */
	private void borrarLibro(final int id){
	    Thread enviarInformacionHilo = new Thread() {
	        public void run() {
	            super.run();
	            JSONBorrarLibro json = new JSONBorrarLibro(activity);
	    		
	            	try {
	    				json.run(id);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
					
	        }
	    };
	    enviarInformacionHilo.start(); 
	}

}
