/*
 * Builds the settings screen, which has a volume slider for the music stream and two buttons that
 * clear stored stories. onCreate gets the audio service and the font, and onCreateView uses them
 * to wire the slider, style the labels and hook each button to a confirmation dialog. On "yes",
 * each dialog walks the shared Aplicacion book list, deletes files from disk, changes the list,
 * and then writes the whole object as JSON to SharedPreferences so the change survives a restart.
 */
package lanlafen.tecuento.principal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;

public class AjustesFragment extends Fragment {
		
	/**
	 * Shared app data whose book list both delete dialogs read and change; it is either passed in
	 * or fetched from PrincipalActivity in onCreateView.
	 */
	private Aplicacion myAplicacion;
	
	private Typeface tf;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4;
	private TextView textView5;
	
	private ImageView imageView1;
	private ImageView imageView2;
	private GridView list;
	
	private SeekBar seekbar1 = null;
	/**
	 * Set in onCreate and used by initBar and by the slider listener to read and set the music
	 * stream volume.
	 */
	private AudioManager mgr = null;

	public AjustesFragment(){
	}
	

	public AjustesFragment(int valor){
		
	}
	
	/**
	 * Only this constructor sets myAplicacion, and both delete dialogs need it; when the system
	 * re-creates the fragment, onCreateView takes it from PrincipalActivity. The list is the
	 * caller's instance, so removals here change it too.
	 */
	public AjustesFragment(Aplicacion misdatos){
		myAplicacion = new Aplicacion();
		this.myAplicacion = misdatos;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the audio manager and the font are created here because onCreateView, which runs
		// after onCreate, uses them at once.
		mgr=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		tf  = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),"albertus.ttf");
		
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		

	}
	
	@Override 
	public View onCreateView (LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ajustes_fragment1, container, false); 
		// The fragment may have been built with a constructor that leaves this null, so the data
		// is fetched from the hosting activity, which must be a PrincipalActivity or the cast
		// fails.
		if (myAplicacion == null)
			myAplicacion = ((PrincipalActivity) getActivity()).getAplicacion();
		
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
		
		
		
		
		
		int actionBarHeight = obtainActionBarHeight();
		
		// The top padding equals the action bar height, so the content starts below the bar.
		v.setPadding(0, actionBarHeight, 0, 0);
		
		seekbar1 = (SeekBar)v.findViewById(R.id.seekBar1);
		
		// Binds the slider to the music stream, the stream that media playback uses.
		initBar(seekbar1,AudioManager.STREAM_MUSIC);
		
		textView1 = (TextView) v.findViewById(R.id.textView1);
		textView1 .setTypeface(tf);
		
		textView2 = (TextView) v.findViewById(R.id.textView2);
		textView2 .setTypeface(tf);
		
		textView3 = (TextView) v.findViewById(R.id.textView3);
		textView3 .setTypeface(tf);
		
		textView4 = (TextView) v.findViewById(R.id.textView4);
		textView4 .setTypeface(tf);
		
		textView5 = (TextView) v.findViewById(R.id.textView5);
		textView5 .setTypeface(tf);
		
		imageView1 = (ImageView) v.findViewById(R.id.imageView3);
		imageView1.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mensajeBorrarMisCuentos();
			}
		});
		
		imageView2 = (ImageView) v.findViewById(R.id.imageView4);
		imageView2.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mensajeBorrarMisDescargas();
			}
		});
		
		
		
		return v; 
	}
	
	/**
	 * Sets the range to 0..maximum volume and the thumb to the current volume before the listener
	 * is attached, so this first setProgress never writes the volume back. After that, each
	 * change, whether from the user or from code, sets the stream volume and plays the feedback
	 * sound.
	 */
	private void initBar(SeekBar bar,final int stream) {
	    bar.setMax(mgr.getStreamMaxVolume(stream));
	    bar.setProgress(mgr.getStreamVolume(stream));
	    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener (){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mgr.setStreamVolume(stream, progress,
		                		AudioManager.FLAG_PLAY_SOUND);
					
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	    		
	    });
	}
	
	/**
	 * Reads the theme's actionBarSize attribute in pixels; if it is not defined,
	 * getDimensionPixelSize returns the default of -1.
	 */
	private int obtainActionBarHeight() {
		
		
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity().obtainStyledAttributes(
				tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		
		

		return actionBarHeight;
	}
	
	
	/**
	 * Asks for confirmation, then deletes every book whose type is 1, together with its pages'
	 * video and image files. "No" and "Cancel" both just close the dialog.
	 */
	public void mensajeBorrarMisCuentos(){
		AlertDialog.Builder constructor = new AlertDialog.Builder(getActivity());
	    constructor.setMessage(getActivity().getResources().getText(R.string.borrar1));
	    
	    constructor.setPositiveButton(getActivity().getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int id) { 
	            // cierra la caja de dialogo 
	            dialog.dismiss();
	         // se borran los archivos
	            getActivity().getDir("Libros", Context.MODE_PRIVATE);
	            int a=0;
	            for(int i=0;i<myAplicacion.getListaMisLibros().size();i++){
	    			// Type 1 marks these books. Downloaded books, type 2, are handled by
	    			// mensajeBorrarMisDescargas instead.
	    			if(myAplicacion.getListaMisLibros().get(i).getTipoLibro()==1){
	    				for (int j = 0; j < myAplicacion.getListaMisLibros().get(i).getPaginas().size(); j++) {
	    					// The try wraps one page, so a bad path on one page is logged and the
	    					// loop moves on to the next page. A missing file is skipped without
	    					// error.
	    					try {
	    						// EL VIDEO
	    						Uri fileUri = Uri.fromFile(new File(myAplicacion.getListaMisLibros().get(i).getPaginas().get(j).getUrl_videoString()));
			    				File fileFoto = new File(fileUri.getPath());
			    				if (fileFoto.exists()) {
			    					if (fileFoto.delete()) {
			    						System.out.println("video Deleted :" + fileUri.getPath());
			    					} else {
			    						System.out.println("video not Deleted :" + fileUri.getPath());
			    					}
			    				}
			    				
	    						// LA IMAGEN
			    				fileUri = Uri.fromFile(new File(myAplicacion.getListaMisLibros().get(i).getPaginas().get(j).getUrl_imagen()));
			    				fileFoto = new File(fileUri.getPath());
			    				if (fileFoto.exists()) {
			    					if (fileFoto.delete()) {
			    						System.out.println("imagen Deleted :" + fileUri.getPath());
			    					} else {
			    						System.out.println("imagen not Deleted :" + fileUri.getPath());
			    					}
			    				}
			    			}
	    					catch(Exception e){
			    				Log.e("tag", "" + e.getMessage());
			    			}
	    				}
	    				// The book leaves the list even if some of its files could not be deleted.
	    				// Stepping i back one keeps the next book, which has shifted into this
	    				// index, from being skipped. For example, with types [1,1,2], index 0 is
	    				// removed twice and the type-2 book is kept, so a ends as 2.
	    				myAplicacion.getListaMisLibros().remove(i);
	    				i=i-1;
	    				a++;
	    			}
	            }
	            // Persists the shortened list; without this the removed books would come back the
	            // next time the saved JSON is loaded.
	            guardarAplicacionParaPreferences(myAplicacion,getActivity());
	            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.cuentos_borrados) + a,250).show();
	          
	        } 
	    });
	    constructor.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) { 
	        //cierra la caja de dialogo 
	        dialog.dismiss(); 
	        } 
	    });	    
	    constructor.setNeutralButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
	                  
	        public void onClick(DialogInterface dialog, int id) { 
	        //cierra la caja de dialogo 
	        dialog.dismiss(); 
	        } 
	    }); 
	    
	    
	    AlertDialog alerta = constructor.create();
	    alerta.show();
	}
	
	/**
	 * Asks for confirmation, then deletes the downloaded file of each type-2 book. The book stays
	 * in the list but is marked as not downloaded.
	 */
	public void mensajeBorrarMisDescargas(){
		AlertDialog.Builder constructor = new AlertDialog.Builder(getActivity());
		constructor.setMessage(getActivity().getResources().getText(R.string.borrar_todas));
		
		constructor.setPositiveButton(getActivity().getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
		    	
		        public void onClick(DialogInterface dialog, int id) { 
		            // cierra la caja de dialogo 
		            dialog.dismiss();
		         // se borran los archivos
		            getActivity().getDir("Libros", Context.MODE_PRIVATE);
		            int a=0;
		            for(int i=0;i<myAplicacion.getListaMisLibros().size();i++){
		    			if(myAplicacion.getListaMisLibros().get(i).getTipoLibro()==2){
		    				try {
		    					 Uri fileUri = Uri.fromFile(new File(myAplicacion.getListaMisLibros().get(i).getDescargadoURL()));
				    				File fileFoto = new File(fileUri.getPath());
				    				if (fileFoto.exists()) {
				    					if (fileFoto.delete()) {
				    						// Only files that were actually deleted are counted,
				    						// so a book whose file was already missing still gets
				    						// reset but does not raise the number shown in the
				    						// toast.
				    						a++;
				    						System.out.println("descarga Deleted :" + fileUri.getPath());
				    					} else {
				    						System.out.println("descarga not Deleted :" + fileUri.getPath());
				    					}
				    				}
		    				
			    			}
		    				catch(Exception e){
			    				Log.e("tag", "" + e.getMessage());
			    			}
		    				// This runs after the try, so the flag is cleared even when deleting
		    				// the file failed or threw.
		    				myAplicacion.getListaMisLibros().get(i).setDescargado(false);
		    				
		    			}
		            }
		            guardarAplicacionParaPreferences(myAplicacion,getActivity());
		            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.descargas_borrados) + a,250).show();
		          
		        } 
			});
			constructor.setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) { 
		        //cierra la caja de dialogo 
		        dialog.dismiss(); 
		        } 
		    });	    
			constructor.setNeutralButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
		                  
		        public void onClick(DialogInterface dialog, int id) { 
		        //cierra la caja de dialogo 
		        dialog.dismiss(); 
		        } 
		    }); 
		    
		    
		  AlertDialog alerta = constructor.create();
		  alerta.show();
	}
	
    /**
     * Serialises the whole Aplicacion with Gson and stores it under the key "aplicacion" in the
     * private "Misdatos" preferences. commit writes synchronously on the calling thread, here the
     * UI thread.
     */
    public void guardarAplicacionParaPreferences(Aplicacion misDatos, Activity activity) {

        Gson gson = new Gson();
        String jsonData = gson.toJson(misDatos);

        SharedPreferences preferences = activity.getSharedPreferences(
                "Misdatos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("aplicacion", jsonData);
        editor.commit();
    }
}
