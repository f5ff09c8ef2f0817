/*
 * Edits the pages of one book from the app's data: the JSON-encoded Aplicacion and the book's
 * position arrive in the intent extras, and the chosen Libros is shown one page at a time. The
 * text, cropped gallery image, camera photo and recorded video of the page on screen are written
 * into that book's Pagina list. The navigation arrows and the add and delete buttons keep
 * indicePaginas, indicePaginas2 and totalPaginas in step. The flags isTexto, isFoto, isCamara and
 * isVideo mark edits still to be copied onto the page at save time. Saving copies the book back
 * into the Aplicacion and stores it as JSON in shared preferences, while the reorder screen gets
 * the book as JSON and returns a replacement, which reloads the editor from page 1.
 */
package lanlafen.tecuento.nuevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.circulo.RoundedImageView;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Fecha_ayuda;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;
import lanlafen.tecuento.principal.PrincipalActivity;

public class EditarActivity extends AppCompatActivity{

	/**
	 * Same object as this, kept so the anonymous listeners can pass the activity wherever a
	 * Context is needed.
	 */
	private Activity activity;
	/**
	 * Custom action bar view, inflated once in onCreate; RecargarActionBar looks up its title,
	 * counter and left arrow again on every page change and installs it again.
	 */
	private View v;

	private Typeface font;
    private RoundedImageView imageView1;
    private LinearLayout linearLayout1;
    private ImageButton imageButton1,imageButton2,imageButton3;
    private TextView textView1;
    private EditText editText1;
    private PhotoUtils photoUtils;
    /**
     * Whole app data, deserialized from the intent; GuardarLibro copies the edited book into its
     * list at indiceLibro, and the save dialogs persist it.
     */
    private Aplicacion myAplicacion;
    /**
     * Book being edited. In onCreate it is the very element taken from myAplicacion's list, so
     * page edits reach myAplicacion directly; after the return from OrdenarActivity it is a
     * separate deserialized object.
     */
    private Libros myLibros;
    private VideoView videoView;
    private MediaController mediaController;
    /**
     * Option titles from R.array.nav_options; entry 2 is used as the action bar title on every
     * refresh.
     */
    private String[] titulos;

    /**
     * Position of the book in myAplicacion's list, from the "posicion" extra; every write-back to
     * that list uses it.
     */
    private int indiceLibro;
    NavigationAdapter NavAdapter;
    private TypedArray NavIcons;

    /**
     * Page the reload and new-page methods work from. The arrows never change it; CargarNuevaPagina,
     * CargarNuevaPagina2, DescartarPagina and the return from OrdenarActivity do.
     */
    private int indicePaginas = 1;
	/**
	 * Number of the page shown on screen. The arrows, the text watcher, the media results and the
	 * saves all write to page indicePaginas2-1.
	 */
	private int indicePaginas2;
	/**
	 * Page count of the book, read from getNumPaginasTotales in onCreate; adding and deleting
	 * change it by one, the reorder return reloads it, and the next arrow stops at it.
	 */
	private int totalPaginas = 1;

    /**
     * Where the camera writes its photo and the recorder its clip; the result handlers read them
     * back, which is why onSaveInstanceState keeps them.
     */
    private Uri mImageUri,mVideoUri;
    /**
     * Request codes that onActivityResult uses to tell the three media results apart; the reorder
     * screen uses code 2 instead.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 1020,ACTIVITY_SELECT_FROM_CAMERA = 1040,ACTIVITY_SELECT_FROM_VIDEO = 1050;
    /**
     * Paths of the latest image or video copy in the private folder; the save methods write them
     * onto the current page when the matching flag is set, and the new-page methods reset them to
     * empty.
     */
    private String pathImagenString = "",pathVideoString = "";

    private boolean isAnadir = false;
    /**
     * Last text seen by the watcher on editText1; the save methods copy it onto the current page
     * when isTexto is set.
     */
    private String textoPagina = "";

    /**
     * Pending-edit flags: the text watcher sets isTexto, handleCrop sets isFoto, the camera result
     * sets isCamara and the video result sets isVideo; the arrows, CargarNuevaPagina2,
     * RecargarLibro and the saves clear them.
     */
    private Boolean isFoto = false,isCamara = false,isVideo = false,isTexto = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nuevo_activity2);

		NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);
        titulos = getResources().getStringArray(R.array.nav_options);

        activity = EditarActivity.this;
        font = Typeface.createFromAsset(activity.getAssets(), "albertus.ttf");


        myAplicacion = new Aplicacion();
        myLibros = new Libros();
        photoUtils = new PhotoUtils(EditarActivity.this);
        // Without extras the editor keeps an empty Aplicacion and Libros, with totalPaginas at 1.
        Bundle miBundle = this.getIntent().getExtras();
        if(miBundle != null)
        {
            myAplicacion = cargarAplicacionParaIntent(miBundle.getString("aplicacion"));
            indiceLibro = miBundle.getInt("posicion");
            // get returns the list's own element, so page edits made through myLibros also change
            // myAplicacion until myLibros is replaced.
            myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
			totalPaginas = myLibros.getNumPaginasTotales();
        }


		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.drawable.lateral_editar);
		v = LayoutInflater.from(this).inflate(R.layout.action_bar_nuevo, null);

        //COLOCAMOS EL TEXTO DE LA BARRA HORIZONTAL
        TextView mytitulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
		Typeface font = Typeface.createFromAsset(getAssets(), "albertus.ttf");
		mytitulo.setTypeface(font);
		mytitulo.setTextColor(Color.WHITE);
		mytitulo.setText(titulos[2]); 
		mytitulo.setTextSize(16);

        //COLOCAMOS LA NUMERACION DE PAGINA EN LA BARRA HORIZONTAL
		TextView mynumero = (TextView) v.findViewById(R.id.textView1);
		mynumero.setTypeface(font);
		mynumero.setTextColor(Color.WHITE);
		// Placeholder text; CargarPagina further down replaces it with the real counter once the
		// views exist.
		mynumero.setText("1/1");
		mynumero.setTextSize(16);
		
		//HACEMOS INVISIBLE LA FLECHA IZQUIERDA DE LA BARRA HORIZONTAL
		ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
		// Hidden at start because the editor opens on page 1; RecargarActionBar shows it whenever
		// the page number is above 1.
		imageView4.setVisibility(View.GONE);

		//IR A LA PAGINA ANTERIOR
		imageView4.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) 
			 	{ 
					// RecargarActionBar keeps this arrow hidden on page 1, so a click comes from
					// page 2 or later. For example, on 3/5 the counter drops to 2 and list index 1
					// is shown.
					if(indicePaginas2 > 0)//SOLO SI HAY UNA PAGINA ANTERIOR.
					{
                        // Pending flags are dropped before leaving the page, so the save methods
                        // will not copy pathImagenString, pathVideoString or textoPagina onto the
                        // page shown next.
                        isFoto = false;isCamara = false;isVideo = false;isTexto = false;

                        indicePaginas2--;
						
						RecargarActionBar(titulos[2], indicePaginas2, totalPaginas);
						textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas2);

						// Page images and videos are stored as file paths, and photoUtils decodes
						// the image from a file Uri.
						Uri uri = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2-1).getUrl_imagen()));
						imageView1.setImageBitmap(photoUtils.getImage(uri));
						// setText fires the text watcher, which writes the same text back to this
						// page and sets isTexto; the flag reset at the end of the handler clears
						// that again.
						editText1.setText(myLibros.getPaginas().get(indicePaginas2-1).getTexto());

						editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas2);

						if (!"".equals(myLibros.getPaginas().get(indicePaginas2-1).getUrl_videoString()))//SI LA RUTA DEL VIDEO ES DISTNTO A VACIO INTRODUCIMOS EL VIDEO.
						{
							Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2-1).getUrl_videoString()));
							videoView.setVideoURI(uri2);


							//PARA INDICAR LOS CONTROLES DEL MEDIA PLAYER.
							mediaController = new MediaController(activity, false);
							mediaController.setAnchorView(videoView);
							mediaController.setPadding(12, 0, 12, 12);
							videoView.setMediaController(mediaController);

							// Referencia para la actividad del mediacontroler
							videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									mediaController.show(0);
								}
							});

							videoView.setVisibility(View.VISIBLE);//PARA MOSTRAR EL VIDEO.

						} else {
							// A page without a video path hides the player, so the previous page's
							// clip is not left showing.
							videoView.setVisibility(View.GONE);
						}

                        isFoto = false;isCamara = false;isVideo = false;isTexto = false;
					}
			}
		});

		ImageView imageView5 = (ImageView) v.findViewById(R.id.imageView5);

		//IR A LA PAGINA SIGUIENTE
		imageView5.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) 
			 	{
				// For example, with 4 pages a click on page 3 goes to 4, and a click on page 4
				// does nothing.
				if (indicePaginas2 < totalPaginas) {//SOLO SI NO ESTAMOS EN LA ULTIMA PAGINA.

                    isFoto = false;isCamara = false;isVideo = false;isTexto = false;
						indicePaginas2++;
						
						RecargarActionBar(titulos[2], indicePaginas2, totalPaginas);
						textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas2);

						Uri uri = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2-1).getUrl_imagen()));
						imageView1.setImageBitmap(photoUtils.getImage(uri));
						editText1.setText(myLibros.getPaginas().get(indicePaginas2-1).getTexto());
						editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas2);

						if (!"".equals(myLibros.getPaginas().get(indicePaginas2-1).getUrl_videoString())) {
							Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2-1).getUrl_videoString()));
							videoView.setVideoURI(uri2);


							//PARA INDICAR LOS CONTROLES DEL MEDIA PLAYER.
							mediaController = new MediaController(activity, false);
							mediaController.setAnchorView(videoView);
							mediaController.setPadding(12, 0, 12, 12);
							videoView.setMediaController(mediaController);

							// Referencia para la actividad del mediacontroler
							videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									mediaController.show(0);
								}

							});

							videoView.setVisibility(View.VISIBLE);//PARA MOSTRAR EL VIDEO.

						} else {
							videoView.setVisibility(View.GONE);
						}

                        isFoto = false;isCamara = false;isVideo = false;isTexto = false;
				
				}
					
			}
		});

        //IR A LA ACTIVIDAD DE ORDENAR
		ImageView imageViewOrdenar = (ImageView) v.findViewById(R.id.imageView1);
		imageViewOrdenar.setOnClickListener(new View.OnClickListener()
		{public void onClick(View view)
		{
            // Pending edits and book metadata go into myLibros first, so the JSON sent to
            // OrdenarActivity carries them; the result comes back in onActivityResult under
            // request code 2.
            GuardarLibroOrdenar();
            Intent myIntent = new Intent().setClass(EditarActivity.this, OrdenarActivity.class);
            myIntent.putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion));
            myIntent.putExtra("libro", guardarLibroParaIntent(myLibros));
            startActivityForResult(myIntent,2);//EL 2 NOS SIRVE PARA VOLVER A ESTA MISMA ACTIVITY CON UN ID
        }
		});

		//BOTON PARA AÑADIR PAGINA
		ImageView imageView2 = (ImageView) v.findViewById(R.id.imageView2);
		imageView2.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always adds the page after the last one, whichever page is on screen.
				CargarNuevaPagina2();
			}
			});

        //BOTON PARA ELIMINAR LA PAGINA ACTUAL
		ImageView imageView3 = (ImageView) v.findViewById(R.id.imageView3);
		imageView3.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) 
			 	{
					//ELIMINAMOS LA PAGINA ACTUAL.
					DescartarPagina();
			}	
		});

        //BOTON PARA MOSTRAR EL MENSAJE DE GUARDAR EL LIBRO
		ImageView imageView6 = (ImageView) v.findViewById(R.id.imageView6);
		imageView6.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) 
			 	{
					// Asks before saving, and the editor stays open whatever the answer.
					mensajeGuardar();
			}	
		});

		
	    // Installing v as the custom view gives it a parent; the next lines read v.getParent() as
	    // a Toolbar to remove its content insets, so this order must stay.
	    getSupportActionBar().setCustomView(v);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));
		((Toolbar) v.getParent()).setContentInsetsAbsolute(0,0);

		
		
        // Colouring the status bar needs API 21; older versions keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		Window window = getWindow();
    		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    		window.setStatusBarColor(getResources().getColor(R.color.verde));    	
        }
		
	    // Pillamos la altura de la ActionBar
		linearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
        int actionBarHeight = obtainActionBarHeight();
        // MODIFICAMOS EL TAMANO DEL MARGEN SUPERIOR DE ACUERDO A LA ALTURA DE LA ACTIONBAR.
        linearLayout1.setPadding(0, actionBarHeight, 0, 0);


		// TEXTVIEW 1
		textView1 = (TextView)findViewById(R.id.textView1);
        textView1.setTypeface(font);

		// EDITTEXT 1
		editText1 = (EditText)findViewById(R.id.editText1);
		editText1.setTypeface(font);

		// BOTON DE CARGAR IMAGEN DE LA GALERIA 1
        imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		imageButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {	
                // Opens the Crop library's picker; the picked image returns as Crop.REQUEST_PICK
                // and is cropped before it reaches the page.
                Crop.pickImage(activity);
            }
          });
		
		// IMAGE BUTTON 2
		imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
		imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {	
            	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File file = null;
				try {
				// Only the Uri of this temporary file is kept; the file itself is deleted before
				// the camera starts, and the camera result is read back through mImageUri.
				file = PhotoUtils.createTemporaryFile("picture", ".jpg", activity);
				file.delete();
				} catch (Exception e) {
				Log.v(getClass().getSimpleName(), "Can't create file to take picture!");
				return;
				}

				mImageUri = Uri.fromFile(file);
				// "output" is the value of MediaStore.EXTRA_OUTPUT, which tells the camera where
				// to write the full-size photo.
				intent.putExtra("output", mImageUri);
				startActivityForResult(intent, ACTIVITY_SELECT_FROM_CAMERA);	 
            }
          });
		
		// BOTON 3
		imageButton3 = (ImageButton)findViewById(R.id.imageButton3);
		imageButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {	

				Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				File file = null;
				try {
					// Unlike the photo file, this one is not deleted before recording.
					file = PhotoUtils.createTemporaryFile("video", ".mp4", activity);
				} catch (Exception e) {
					Log.v(getClass().getSimpleName(), "Can't create file to take picture!");
					return;
				}

				mVideoUri = Uri.fromFile(file);

				// Without an app that can record video the launch throws
				// ActivityNotFoundException, and a toast is shown instead.
				try {
					captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri); //set the video file name
					captureVideoIntent.putExtra("return-data", true);
					startActivityForResult(captureVideoIntent, ACTIVITY_SELECT_FROM_VIDEO);

				} catch (ActivityNotFoundException anfe) {
					// display an error message
					Toast toast = Toast.makeText(activity, activity.getResources().getText(R.string.no_compatible), Toast.LENGTH_LONG);
					toast.show();
				}

            }
          });

		// VIEW 1
		imageView1 = (RoundedImageView)findViewById(R.id.imageView1);
		
		//VIEW 2 
        videoView = (VideoView)findViewById(R.id.videoView1);
        // Stays hidden until a page with a video is loaded.
        videoView.setVisibility(View.GONE);


        // Both counters start at 1, so the editor opens on the cover page.
        indicePaginas2 = indicePaginas;
        // Runs before the text watcher is added, so filling editText1 here does not mark the text
        // as edited.
        CargarPagina();


        // Capture text changes
        editText1.addTextChangedListener(new TextWatcher(){
            // Each change is stored straight onto the page shown, and textoPagina mirrors it for
            // the save methods.
            public void afterTextChanged(Editable s) {
                
                //GUARDAMOS EL TEXTO EN LA PAGINA ACTUAL CON CADA CAMBIO.
                myLibros.getPaginas().get(indicePaginas2-1).setTexto(s.toString());
                textoPagina = s.toString();
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after){
            }
            public void onTextChanged(CharSequence s, int start,int before, int count){
                // Also set by the setText calls that load a page; the arrows, CargarNuevaPagina2
                // and RecargarLibro clear it again after their own setText.
                isTexto = true;
            }
        }); 

        // KEEP SCREEN ON 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //KEY BOARD
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

    /**
     * Inserts a blank page at position indicePaginas with the last typed text and no media,
     * without touching the counters or the screen. For example, with indicePaginas at 1 the page
     * goes to index 0, in front of the existing pages.
     */
    public void CargarPaginaInicio() {

        isFoto = false;
        isCamara = false;
        isVideo = false;
        isTexto = false;


		Pagina mipagina = new Pagina();
		mipagina.setNumPagina(indicePaginas);
		mipagina.setTexto(textoPagina);
		mipagina.setUrl_imagen("");
		mipagina.setUrl_videoString("");
		myLibros.getPaginas().add(indicePaginas-1,mipagina);
		
	}

	/**
	 * Adds a page after the last one, built from the editor's text and the pending image and video
	 * paths, then clears the editor. The setText("") below goes through the watcher, which stores
	 * the empty text on that new page. For example, with 3 pages and indicePaginas at 1:
	 * indicePaginas becomes 3 and then 4, totalPaginas becomes 4, and page 4 is appended.
	 */
	protected void CargarNuevaPagina() 
	 	{

		if(indicePaginas < totalPaginas)//NOS COLOCA EN LA ULTIMA PAGINA, CASO CONTRARIO SUMA NORMAL.
		{
			indicePaginas = totalPaginas;
		}

		indicePaginas++;
		indicePaginas2 = indicePaginas;
		totalPaginas++;


		Pagina mipagina = new Pagina();
		mipagina.setNumPagina(indicePaginas);
		mipagina.setTexto(editText1.getText().toString());
		mipagina.setUrl_imagen(pathImagenString);
		mipagina.setUrl_videoString(pathVideoString);
		
		myLibros.getPaginas().add(mipagina);
		
		RecargarActionBar(titulos[2], indicePaginas, totalPaginas);
		textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas);

		imageView1.setImageBitmap(null);
		editText1.setText("");

		editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas);		
    	
    	pathImagenString = "";//SI NO COLOCAMOS ESTO, SE MANTIENE EL URL.
    	pathVideoString = "";
			
        videoView.setVisibility(View.GONE);
        
 }
	
	/**
	 * Adds an empty page after the last one and shows it. indicePaginas is moved to totalPaginas
	 * first, so the insert index indicePaginas-1 equals the old total. For example, with 3 pages
	 * while viewing page 2: indicePaginas becomes 3 and then 4, totalPaginas becomes 4, and the
	 * page goes in at index 3.
	 */
	protected void CargarNuevaPagina2() {
        if(indicePaginas < totalPaginas){
            indicePaginas = totalPaginas;

        }

        indicePaginas++;
        indicePaginas2 = indicePaginas;
        totalPaginas++;

        Pagina mipagina = new Pagina();
        mipagina.setNumPagina(indicePaginas);
        // Starts with the last typed text, but the setText("") below goes through the watcher and
        // leaves the new page's text empty.
        mipagina.setTexto(textoPagina);
        mipagina.setUrl_imagen("");
        mipagina.setUrl_videoString("");
        myLibros.getPaginas().add(indicePaginas-1,mipagina);

        RecargarActionBar(titulos[2], indicePaginas, totalPaginas);

        textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas);
        imageView1.setImageBitmap(null);
        editText1.setText("");
        editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas);

        pathImagenString = "";
        pathVideoString = "";

        videoView.setVisibility(View.GONE);

        // Cleared after setText, which the watcher has just marked as a text edit.
        isFoto = false;
        isCamara = false;
        isVideo = false;
        isTexto = false;
    }

	/**
	 * Shows page indicePaginas, sets indicePaginas2 to match and labels page 1 as the cover.
	 * onCreate calls it before the text watcher exists, so it leaves the pending flags alone.
	 */
	protected void CargarPagina() {
		
		indicePaginas2 = indicePaginas;

		RecargarActionBar(titulos[2], indicePaginas, totalPaginas);
	
		if (indicePaginas == 1) {
			textView1.setText(activity.getResources().getString(R.string.portada));
		}else{
			textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas2);
		}

		Uri uri = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas-1).getUrl_imagen()));
		imageView1.setImageBitmap(photoUtils.getImage(uri));
		
		editText1.setText(myLibros.getPaginas().get(indicePaginas-1).getTexto());
		
		editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas);		
		
		
		if (!"".equals(myLibros.getPaginas().get(indicePaginas-1).getUrl_videoString())) {
			Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas-1).getUrl_videoString()));
			videoView.setVideoURI(uri2);


			//PARA INDICAR LOS CONTROLES DEL MEDIA PLAYER.
			mediaController = new MediaController(activity, false);
			mediaController.setAnchorView(videoView);
			mediaController.setPadding(12, 0, 12, 12);
			videoView.setMediaController(mediaController);

		    // Referencia para la actividad del mediacontroler
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			    public void onPrepared(MediaPlayer mp) {
			    	mediaController.show(0);
			    }

			});

			videoView.setVisibility(View.VISIBLE);//PARA MOSTRAR EL VIDEO.

		} else {
			videoView.setVisibility(View.GONE);
		}



	}

	/**
	 * Removes the page on screen and moves back to the page before it. Page 1 can never be
	 * removed, so on it a toast is shown instead. For example, on page 3 of 4, index 2 is removed,
	 * page 2 is shown and the counter reads 2/3.
	 */
	protected void DescartarPagina() {
		
		if (indicePaginas2 > 1 && totalPaginas > 1) {
			
			myLibros.getPaginas().remove(indicePaginas2-1);
			indicePaginas2 = indicePaginas2-1;
			indicePaginas = indicePaginas2;
			totalPaginas--;
            // The new total is stored on the book right away, not only at save time.
            myLibros.setNumPaginasTotales(totalPaginas);
			
			RecargarLibro();
			RecargarActionBar(titulos[2], indicePaginas2, totalPaginas);
			
		} else {
			Toast.makeText(activity, activity.getResources().getText(R.string.no_primer_pagina) , Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Redraws the editor from page indicePaginas, whose label and hint read as the cover and the
	 * title on page 1. A delete and the return from OrdenarActivity both use it. It clears the
	 * pending flags at the end because its setText has gone through the watcher.
	 */
	protected void RecargarLibro() 
	 	{


		if (indicePaginas == 1) {
			textView1.setText(activity.getResources().getString(R.string.portada));
		} else{
			textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas);
		}


		Uri uri = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas-1).getUrl_imagen()));
		imageView1.setImageBitmap(photoUtils.getImage(uri));
		editText1.setText(myLibros.getPaginas().get(indicePaginas-1).getTexto());

        if(indicePaginas == 1){
            editText1.setHint(activity.getResources().getText(R.string.titulo));
        }else{
            editText1.setHint(activity.getResources().getText(R.string.texto_pagina)+" " + indicePaginas);
        }

		if (!"".equals(myLibros.getPaginas().get(indicePaginas-1).getUrl_videoString())) {
			Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas-1).getUrl_videoString()));
			videoView.setVideoURI(uri2);


			//PARA INDICAR LOS CONTROLES DEL MEDIA PLAYER.
			mediaController = new MediaController(activity, false);
			mediaController.setAnchorView(videoView);
			mediaController.setPadding(12, 0, 12, 12);
			videoView.setMediaController(mediaController);

		    // Referencia para la actividad del mediacontroler
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			    public void onPrepared(MediaPlayer mp) {
			    	mediaController.show(0);
			    }

			});

			videoView.setVisibility(View.VISIBLE);//PARA MOSTRAR EL VIDEO.

		} else {
			videoView.setVisibility(View.GONE);
		}

        isFoto = false;
        isCamara = false;
        isVideo = false;
        isTexto = false;
 }

    //ANTES DE IR A LA ACTIVIDAD ORDENAR
    protected void GuardarLibroOrdenar()
    {


        // Copies the edits still marked as pending onto the page on screen and refreshes the
        // book's metadata. It does not write to myAplicacion; it only prepares the book that goes
        // to OrdenarActivity.
        if (isTexto){
            myLibros.getPaginas().get(indicePaginas2-1).setNumPagina(indicePaginas2);
            myLibros.getPaginas().get(indicePaginas2-1).setTexto(textoPagina);
            isTexto = false;
        }


        if (isFoto || isCamara) {
            myLibros.getPaginas().get(indicePaginas2-1).setUrl_imagen(pathImagenString);
            isFoto = false;isCamara = false;
        }

        if (isVideo) {
            myLibros.getPaginas().get(indicePaginas2-1).setUrl_videoString(pathVideoString);
            isVideo = false;
        }

        myLibros.setNumPaginasTotales(totalPaginas);
        // Title and cover always come from the first page: its text becomes the title and its
        // image the cover.
        myLibros.setTitulo(myLibros.getPaginas().get(0).getTexto());
        myLibros.setImagenString(myLibros.getPaginas().get(0).getUrl_imagen());
        myLibros.setComprado(false);
        myLibros.setNumPaginasTotales(totalPaginas);
        myLibros.setTipoLibro(1);

    }

	//GUARDA EL LIBRO EDITADO EN LA LISTA DE LA APLICACION
	protected void GuardarLibro()
	{

        // Same pending-edit copy and metadata refresh as GuardarLibroOrdenar, followed by copying
        // the book into myAplicacion at indiceLibro.
        if (isTexto){
            myLibros.getPaginas().get(indicePaginas2-1).setNumPagina(indicePaginas2);
            myLibros.getPaginas().get(indicePaginas2-1).setTexto(textoPagina);
            isTexto = false;
        }


		if (isFoto || isCamara) {
			myLibros.getPaginas().get(indicePaginas2-1).setUrl_imagen(pathImagenString);
            isFoto = false;isCamara = false;
		}

        if (isVideo) {
			myLibros.getPaginas().get(indicePaginas2-1).setUrl_videoString(pathVideoString);
            isVideo = false;
		}

		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTitulo(myLibros.getPaginas().get(0).getTexto());
		myLibros.setImagenString(myLibros.getPaginas().get(0).getUrl_imagen());
		myLibros.setComprado(false);
		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTipoLibro(1);
		

		// While myLibros is still the list's own element, these setters write to the same object.
		// After the return from OrdenarActivity, myLibros is a separate object, and only these
		// lines carry its pages, cover and title into myAplicacion.
		myAplicacion.getListaMisLibros().get(indiceLibro).setPaginas(myLibros.getPaginas());
		myAplicacion.getListaMisLibros().get(indiceLibro).setComprado(false);
		myAplicacion.getListaMisLibros().get(indiceLibro).setTipoLibro(1);
		myAplicacion.getListaMisLibros().get(indiceLibro).setImagenString(myLibros.getPaginas().get(0).getUrl_imagen());
		myAplicacion.getListaMisLibros().get(indiceLibro).setTitulo(myLibros.getPaginas().get(0).getTexto());
		myAplicacion.getListaMisLibros().get(indiceLibro).setNumPaginasTotales(totalPaginas);
		myAplicacion.getListaMisLibros().get(indiceLibro).setNumPaginasTotales(totalPaginas);
		
	}
	
	/**
	 * Replaces the whole book at indiceLibro with the one given; the screen and the counters are
	 * not refreshed.
	 */
	public void GuardarLibroPaginas(Libros newLibro)
	{

		myAplicacion.getListaMisLibros().set(indiceLibro, newLibro);
	}

	/**
	 * Rewrites the custom action bar: the title, the counter as "current/total" and the left
	 * arrow, which shows only above page 1. For example, (titulo, 1, 3) shows 1/3 with the arrow
	 * hidden, and (titulo, 2, 3) shows the arrow. The font is loaded from assets again on every
	 * call.
	 */
	private void RecargarActionBar(String titulo, int numActual, int numTotal) {
		TextView mytitulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
		Typeface font = Typeface.createFromAsset(activity.getAssets(), "albertus.ttf");
		mytitulo.setTypeface(font);
		mytitulo.setTextColor(Color.WHITE);
		mytitulo.setText(titulo);
		mytitulo.setTextSize(16);

		TextView mynumero = (TextView) v.findViewById(R.id.textView1);
		mynumero.setTypeface(font);
		mynumero.setTextColor(Color.WHITE);
		mynumero.setText(numActual + "/" + numTotal);
		mynumero.setTextSize(16);

		ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
		if (numActual > 1) {
			imageView4.setVisibility(View.VISIBLE);
		}else{
			imageView4.setVisibility(View.GONE);
		}
		
		
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ab_transparent_verde));
	}//termina RecargarActionBar	
	
    /**
     * Reads android.R.attr.actionBarSize from the theme in pixels, returning -1 when no dimension
     * is found, and recycles the TypedArray before returning.
     */
    private int obtainActionBarHeight() {
        final int[]    abSzAttr = { android.R.attr.actionBarSize };
        TypedValue     tv       = new TypedValue();
        TypedArray     a        = activity.obtainStyledAttributes(tv.data, abSzAttr);   
        int            result   = a.getDimensionPixelSize(0, -1);
            
            a.recycle();
        return result;
    }   

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow goes through the same exit dialog as the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onResume() {

	    super.onResume();
	}
	
	@Override
	protected void onPause() 
	 	{

		super.onPause();
	}
	
	@Override
	public void onBackPressed() 
		{ 

		// Back never closes the editor directly; the exit dialog decides.
		mensajeSalir();
	} 
	
	public void mensajeSalir()
		{

        // Exit dialog with three answers. Yes saves into myAplicacion, writes it to preferences
        // and opens the main screen. No opens the main screen without writing preferences,
        // although the intent still carries myAplicacion as it stands in memory. Cancel only
        // closes the dialog.
        AlertDialog.Builder dialog=new AlertDialog.Builder(activity);
        dialog.setMessage(activity.getResources().getText(R.string.cambios1));

        dialog.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        //GUARDAR Y VOLVER A LA PANTALLA PRINCIPAL
            GuardarLibro();
            guardarAplicacionParaPreferences(myAplicacion, activity);//GUARDAMOS LOS DATOS EN LA MEMORIA CACHE AL SALIR DE EDITAR
            MostrarPrincipalActivity();

        }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        //SALIR SIN GUARDAR
                MostrarPrincipalActivity();
        }
        });
        dialog.setNeutralButton(activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {

        //SIMPLEMENTE CERRAMOS LA VENTANA.
        }
        });
        dialog.create().show();



	}
	
	public void mensajeGuardar()
	{

        // Save dialog: Yes runs the same save and preference write as the exit path but stays in
        // the editor; No does nothing.
        AlertDialog.Builder dialog=new AlertDialog.Builder(activity);
        dialog.setMessage(activity.getResources().getText(R.string.desea_guardar_cuento));

        dialog.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                GuardarLibro();
                guardarAplicacionParaPreferences(myAplicacion, activity);//GUARDAMOS LOS DATOS EN LA MEMORIA CACHE
                Toast.makeText(activity, activity.getResources().getString(R.string.cuento_guardado_ok), Toast.LENGTH_SHORT).show();

            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();



	}

    public String guardarAplicacionParaIntent(Aplicacion myAplicacion2){
        
        //CONVIERTO A STRING LA APLICACION
        Gson gson = new Gson();
        String jsonElement = gson.toJson(myAplicacion2);
        return jsonElement;
 
    }

    public String guardarLibroParaIntent(Libros myobjeto){

        //CONVIERTO A STRING UN LIBRO EN EDITAR
        Gson gson = new Gson();
        String jsonElement = gson.toJson(myobjeto);
        return jsonElement;

    }

    public Libros cargarLibroParaIntent(String json){

        //CONVIERTO A LIBROS EL STRING OBTENIDO DE EDITAR
        Type type = new TypeToken<Libros>(){}.getType();
        Libros myobjeto2 =  new Gson().fromJson(json,type);
        if (myobjeto2 == null){
            return null;
        } else {
            return myobjeto2;
             }
    }

    public Aplicacion cargarAplicacionParaIntent(String json){

        //CONVIERTO A Aplicacion
        Type type = new TypeToken<Aplicacion>(){}.getType();
        Aplicacion myobjeto2 =  new Gson().fromJson(json,type);
        if (myobjeto2 == null){
            myobjeto2 = new Aplicacion();
            return myobjeto2;
        } else {
            return myobjeto2;
        }
    }

    public void guardarAplicacionParaPreferences(Aplicacion myAplicacion2, Activity activity){

        //CONVIERTO A STRING LA APLICACION
        Gson gson = new Gson();
        String jsonElement = gson.toJson(myAplicacion2);


        SharedPreferences Misdatos = activity.getSharedPreferences("Misdatos",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = Misdatos.edit();

        //Almacenando datos
        editor.putString("aplicacion", jsonElement);

        //recuerden SIEMPRE commit para salvar los datos
        editor.commit();

    }

    public Aplicacion cargarAplicacionParaPreferences(Activity activity){

        //CONVIERTO A Aplicacion
        SharedPreferences Misdatos = activity.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);

        String jsonElement = Misdatos.getString("aplicacion", null);

        Type type = new TypeToken<Aplicacion>(){}.getType();
        Aplicacion myobjeto2 =  new Gson().fromJson(jsonElement,type);
        if (myobjeto2 == null){
            myobjeto2 = new Aplicacion();
            return myobjeto2;
        } else {
            return myobjeto2;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the two output Uris across activity recreation, for example while the camera app
        // is in front, because their result handlers read them back.
        if (mImageUri != null)
            outState.putString("Uri", mImageUri.toString());
        if (mVideoUri != null)
            outState.putString("Uri2", mVideoUri.toString());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only keys that onSaveInstanceState wrote are read, so a Uri that was never set stays
        // null.
        if (savedInstanceState.containsKey("Uri"))
            mImageUri = Uri.parse(savedInstanceState.getString("Uri"));
        if (savedInstanceState.containsKey("Uri2"))
            mVideoUri = Uri.parse(savedInstanceState.getString("Uri2"));
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
		{

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		// Three dispatches run in turn on every result: this class's media codes, the Crop
		// library's pick and crop codes, and code 2 for the reorder screen. Each media result is
		// copied into the private folder, and its path is stored right away on page
		// indicePaginas2-1.
		switch(requestCode) { 
		case ACTIVITY_SELECT_IMAGE:
		    if(resultCode == RESULT_OK){  
		        // For this code the chosen image's Uri comes in the result data, unlike the
		        // camera, whose output was fixed in mImageUri beforehand.
		        mImageUri = imageReturnedIntent.getData();
		        getImage(mImageUri);
				myLibros.getPaginas().get(indicePaginas2-1).setUrl_imagen(pathImagenString);
		    }
		    break; 
		case ACTIVITY_SELECT_FROM_CAMERA:
			if(resultCode == RESULT_OK){

				// The camera wrote to mImageUri, so the result data is not read.
				getImage(mImageUri);
				myLibros.getPaginas().get(indicePaginas2-1).setUrl_imagen(pathImagenString);
                isCamara = true;
			}
			break;
		case ACTIVITY_SELECT_FROM_VIDEO:
			if(resultCode == RESULT_OK){

				isVideo = true;

				//OBTENGO LA RUTA DE UBICACION DEL VIDEO ANTES DE MODIFICARLO
				pathVideoString = mVideoUri.getPath();
				// getImageVideo replaces pathVideoString with the path of a new empty file in the
				// private "Libros" folder, named variableAux plus ".mp4".
				String variableAux = getImageVideo(mVideoUri);

				try {
					// The recorded clip is streamed in 1024-byte blocks into that same file,
					// dir/variableAux.mp4, which guardarVideo created empty.
					FileInputStream fis = getContentResolver().openAssetFileDescriptor(mVideoUri, "r").createInputStream();

					File dir = activity.getDir("Libros", Context.MODE_PRIVATE);

					File newFile = new File(dir, variableAux + ".mp4");

					OutputStream os = new FileOutputStream(newFile);

					byte[] videoData = new byte[1024];
					int byteCount;
					while ((byteCount = fis.read(videoData)) > 0) {
						os.write(videoData, 0, byteCount);
					}

					fis.close();
					os.close();

					pathVideoString = newFile.getAbsolutePath();
					videoView.setVisibility(View.VISIBLE);

					Uri uri = Uri.fromFile(new File(pathVideoString));
					videoView.setVideoURI(uri);

					//PARA INDICAR LOS CONTROLES DEL MEDIA PLAYER.
					mediaController = new MediaController(activity, false);
					mediaController.setAnchorView(videoView);
					mediaController.setPadding(12, 0, 12, 12);
					videoView.setMediaController(mediaController);

					// Referencia para la actividad del mediacontroler
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mediaController.show(0);
						}
					});


					// Reached only after the copy and the player setup succeed; an exception
					// anywhere above skips it and is swallowed by the empty catch.
					myLibros.getPaginas().get(indicePaginas2-1).setUrl_videoString(pathVideoString);



				} catch (Exception e) {

				}


			}
			break;
		} 
		switch(requestCode) { 
	     case Crop.REQUEST_PICK :
	         if(resultCode == Activity.RESULT_OK) { 
	             // A picked image is not used directly; it goes through the crop screen and comes
	             // back as Crop.REQUEST_CROP.
	             beginCrop(imageReturnedIntent.getData());
	         } 
	         break; 
	     case Crop.REQUEST_CROP: 
	         handleCrop(resultCode, imageReturnedIntent); 

	     break;
	     }


		if (requestCode == 2){//SIEMPRE COLOCAR LOS REQUEST CODE QUE DEFINISTE CUANDO CREASTE LA ACTIVIDAD.
			myLibros = new Libros();
			// The reorder screen returns the book as JSON under "libros". The editor switches to
			// that object and restarts at page 1 with the total stored in the book.
			myLibros = cargarLibroParaIntent(imageReturnedIntent.getStringExtra("libros"));
			RecargarActionBar(titulos[2], 1, myLibros.getNumPaginasTotales());
			indicePaginas = 1;
			indicePaginas2 = indicePaginas;
        	totalPaginas = myLibros.getNumPaginasTotales();

			RecargarLibro();
		}
	     
	}

    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, "cropped", but getImage then copies the bitmap
        // to a uniquely named file, so reusing it does not affect earlier pages. withAspect(1,2)
        // asks for a frame twice as tall as it is wide.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).withAspect(1,2).start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // Only RESULT_OK and Crop.RESULT_ERROR are acted on, so a cancelled crop leaves the page
        // unchanged.
        if (resultCode == RESULT_OK) {

            isFoto = true;

            mImageUri = Crop.getOutput(result);
            getImage(mImageUri);
            myLibros.getPaginas().get(indicePaginas2-1).setUrl_imagen(pathImagenString);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }		
	
	public void getImage(Uri imageUri){
		// Decodes the image, shows it and saves a copy in the private folder, leaving its path in
		// pathImagenString for the caller. When decoding gives null it returns early: nothing is
		// shown or saved, pathImagenString keeps its previous value, and the caller writes that
		// value onto the page.
		Bitmap bitmap = photoUtils.getImage(imageUri);

        if (bitmap == null) {
            return;
        }else{
            imageView1.setImageBitmap(bitmap);

        }

        // The file is named "libro" + number of books + page number + the time, in the private
        // "Libros" folder. For example, with 3 books on page 2 it becomes "libro3_2_" + millis +
        // ".png", so no other book's or page's picture is overwritten.
        pathImagenString = guardarImagen(activity, "libro" + myAplicacion.getListaMisLibros().size() + "_" + indicePaginas2 + "_" + new Fecha_ayuda().Hora_ahora(), bitmap);

			}

	
	public String getImageVideo(Uri imageUri){
		// Builds the name "video" + book count + page number + the value of Hora_ahora, with no
		// separators, creates the empty file through guardarVideo and returns the name without its
		// extension. For example, 3 books and page 2 give "video32" followed by the time value.
		Fecha_ayuda myFecha = new Fecha_ayuda();
		
		String myNombre = "video" + myAplicacion.getListaMisLibros().size() + indicePaginas2 + myFecha.Hora_ahora();
		pathVideoString = guardarVideo(activity, myNombre);
		return myNombre;
	}
	
    private String guardarImagen(Context context, String uniqueId, Bitmap bitmap) {

        // SALVAR LA IMAGEN EN MEMORIA INTERNA
        ContextWrapper cw = new ContextWrapper(context);

        // AQUI EL DIRECTORIO PRIVADO "Libros" DE LA APLICACION
        File directory = cw.getDir("Libros", Context.MODE_PRIVATE);

        // LA RUTA FINAL, UBICACION DE LA IMAGEN DENTRO DE ESE DIRECTORIO
        File thumbFile = new File(directory, uniqueId + ".png");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(thumbFile);
            
            // ES POSIBLE Y RECOMENDABLE HACER UN RESIZED DEL BITMAP ANTES DE GUARDAR
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbFile.getAbsolutePath();
    }
	
	
	private String guardarVideo(Context context, String uniqueId) {

		// CREAR EL ARCHIVO DEL VIDEO EN MEMORIA INTERNA
		ContextWrapper cw = new ContextWrapper(context);

		// AQUI EL DIRECTORIO PRIVADO "Libros" DE LA APLICACION
		File directory = cw.getDir("Libros", Context.MODE_PRIVATE);

		// LA RUTA FINAL, UBICACION DEL VIDEO DENTRO DE ESE DIRECTORIO
		File thumbFile = new File(directory, uniqueId + ".mp4");

		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(thumbFile);

			fos.flush();

			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return thumbFile.getAbsolutePath();
	}

    public void MostrarPrincipalActivity()
    {
        // Passes the in-memory Aplicacion to the main screen as JSON and finishes the editor, so
        // going back from the main screen does not return here.
        Intent myIntent = new Intent().setClass(this, PrincipalActivity.class);

        //VOY A OBTENER TODO EL ARRAY QUE TENGO EN LIBRO Y MANDAR ESE AL OTRO INTENT
        myIntent.putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion));
        startActivity(myIntent);
        finish();
    }

}
