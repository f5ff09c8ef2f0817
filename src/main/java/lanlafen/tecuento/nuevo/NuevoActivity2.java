/*
 * Edits a new picture book page by page: each page keeps a text, an image path and an optional
 * video path inside a Libros object, and the screen shows the page held in indicePaginas2.
 * Action-bar buttons move between pages, add or remove a page, open a sorting screen and save.
 * Pictures come from the gallery through the Crop library or from the camera, and videos come from
 * the camera; each is copied into the app's private "Libros" directory before its path is stored
 * on the page on screen. Typed text goes straight into that page through a TextWatcher. The
 * isFoto, isCamara, isVideo and isTexto flags mark pending edits, which GuardarLibro or
 * GuardarLibroOrdenar apply before taking the book's title and cover from page 1. Saving adds the
 * book to the Aplicacion received as JSON in the "aplicacion" extra and writes that Aplicacion to
 * shared preferences; leaving goes through a save dialog and then to PrincipalActivity.
 */
package lanlafen.tecuento.nuevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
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
import android.view.View.OnClickListener;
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

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.circulo.RoundedImageView;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Fecha_ayuda;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;
import lanlafen.tecuento.principal.PrincipalActivity;

/**
 * Holds the book being built in fields shared by the click listeners, dialog handlers and
 * onActivityResult, all of which run on the main thread.
 */
public class NuevoActivity2 extends AppCompatActivity
{
	
	/**
	 * Same object as this, kept so the anonymous listeners can pass the activity as a Context.
	 */
	private Activity activity;
	
	NavigationAdapter NavAdapter;
	
	private TypedArray NavIcons;
	private String[] titulos;
	
	
	private View actionBarView;
	
	private TextView textView1;
	private EditText editText1;
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	private ImageButton imageButton3;
	
	private RoundedImageView imageView1;
	private VideoView videoView;
	
	private MediaController mediaController;
	
	private LinearLayout linearLayout1;
	
	private Typeface font;
	
	private Libros myLibros;
	private Aplicacion myAplicacion;
	
	/**
	 * Request codes for startActivityForResult. They must stay distinct from each other, from the
	 * Crop library's codes and from 1, which onActivityResult treats as the return from the
	 * sorting screen.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 1020;
	private static final int ACTIVITY_SELECT_FROM_CAMERA = 1040;
	private static final int ACTIVITY_SELECT_FROM_VIDEO = 1050;
	
	/**
	 * Request code for the camera permission request; onRequestPermissionsResult matches on it.
	 */
	private final int MY_PERMISSIONS_REQUEST=561;

	
	
	/**
	 * Output Uris handed to the camera apps. onSaveInstanceState keeps them so the capture results
	 * can still be found if the activity is recreated while the camera is open.
	 */
	private Uri mImageUri;
	private Uri mVideoUri;
	
	private PhotoUtils photoUtils;
	
	/**
	 * Page positions are 1-based while the Libros page list is 0-based, so page n sits at list
	 * index n - 1; totalPaginas tracks the size of that list.
	 */
	private int indicePaginas = 1, indicePaginas2, totalPaginas = 1;
	/**
	 * Paths of the last image and video stored for the page on screen; page changes reset both.
	 * textoPagina follows every change of editText1 through the TextWatcher.
	 */
	private String pathImagenString = "", pathVideoString = "", textoPagina = "";
	
	/**
	 * Pending-edit flags for the page on screen, read by GuardarLibro and GuardarLibroOrdenar.
	 * Page changes clear them so that a flag raised on one page is not applied to the next page.
	 */
	private Boolean isFoto = false, isCamara = false, isVideo = false, isTexto = false;
	/**
	 * Stays false until the first save adds myLibros to the Aplicacion list; later saves replace
	 * the last list entry instead of adding another copy.
	 */
	private boolean guardado = false;
	
	
	
	/**
	 * Returns true when the camera permission is already held, or when the platform is below API
	 * 23, where permissions are granted at install time. Otherwise it starts the request and
	 * returns false; the answer arrives later in onRequestPermissionsResult.
	 */
	@SuppressLint("WrongConstant")
	private boolean verifyPermission() {
		int permissionCheck = 0;
		boolean verification=false;
		
		if(Build.VERSION.SDK_INT>=23){
			permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
			if(permissionCheck== PackageManager.PERMISSION_GRANTED){
				verification=true;
			}else{
				requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST);
			}
		}else{
			verification=true;
			
		}
		return verification;
	}
	
	/**
	 * Receives the answer to the camera permission request made by verifyPermission; a grant
	 * arrives as a single PERMISSION_GRANTED entry.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==MY_PERMISSIONS_REQUEST){
			if(grantResults.length==1 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
			}
		}
	
	}
	
	
	/**
	 * Builds the custom action bar and the page widgets, loads the Aplicacion passed as JSON, and
	 * creates page 1 before attaching the TextWatcher. The watcher writes into the page on screen,
	 * so that page has to exist first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nuevo_activity2);
		
		NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);
		titulos = getResources().getStringArray(R.array.nav_options);
		
		activity = this;
		
		font = Typeface.createFromAsset(activity.getAssets(), "albertus.ttf");
		
		myAplicacion = new Aplicacion();
		
		
		myLibros = new Libros();
		
		
		photoUtils = new PhotoUtils(this);

		
		// Without extras, myAplicacion stays the empty Aplicacion created above.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			myAplicacion = cargarAplicacionParaIntent(bundle.getString("aplicacion"));
			
		}
		
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Inflate the custom action bar layout
		actionBarView = LayoutInflater.from(this)
			.inflate(R.layout.action_bar_nuevo, null);
		
		TextView textView_titulo = (TextView) actionBarView
			.findViewById(R.id.textView_actionbar_titulo);
		Typeface font = Typeface.createFromAsset(getAssets(),
												 "albertus.ttf");
		textView_titulo.setTypeface(font);
		textView_titulo.setTextColor(Color.WHITE);
		// titulos[1] from the nav_options array is the title for every page of this screen; "1/1"
		// matches the single page that CargarPaginaInicio creates.
		textView_titulo.setText(titulos[1]);
		textView_titulo.setTextSize(16);
		
		
		TextView textView_pagina = (TextView) actionBarView
			.findViewById(R.id.textView1);
		textView_pagina.setTypeface(font);
		textView_pagina.setTextColor(Color.WHITE);
		textView_pagina.setText("1/1");
		textView_pagina.setTextSize(16);
		
		
		ImageView imageView_izquierda = (ImageView) actionBarView
			.findViewById(R.id.imageView4);
		// The previous-page arrow starts hidden on page 1. RecargarActionBar shows it only when
		// the page passed in is above 1, so the decrement below keeps indicePaginas2 at 1 or more.
		imageView_izquierda.setVisibility(View.GONE);
		
		imageView_izquierda.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Moves one page back. It clears the pending paths, then loads the previous page's
				// image, text and optional video from myLibros and builds a new media controller
				// for that video.
				if (indicePaginas2 > 0)
				{
					
					isFoto = false;
					isCamara = false;
					isVideo = false;
					isTexto = false;
					
					pathImagenString = "";
					pathVideoString = "";
					
					indicePaginas2--;
					RecargarActionBar(titulos[1], indicePaginas2, totalPaginas);
					textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas2);
					Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_imagen()));
					imageView1.setImageBitmap(photoUtils.getImage(uri2));
					// Setting the text fires the TextWatcher, which sets isTexto and copies the
					// same text back into this page; that is why the flags are cleared again at
					// the end.
					editText1.setText(myLibros.getPaginas().get(indicePaginas2 - 1).getTexto());
					editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas2);
					// An empty video path means the page has no video, so the player is hidden.
					if (!"".equals(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_videoString())) {
						Uri uri2vi = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_videoString()));
						videoView.setVideoURI(uri2vi);
						// A new controller is anchored to the video view for each load. show(0) in
						// onPrepared keeps the controls visible once the video is ready, until
						// they are hidden.
						mediaController = new MediaController(activity, false);
						mediaController.setAnchorView(videoView);
						mediaController.setPadding(12,0,12,12);
						videoView.setMediaController(mediaController);
						videoView.setOnPreparedListener(
								new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										mediaController.show(0);
									}
								});
						videoView.setVisibility(View.VISIBLE);
						
					} else {
						videoView.setVisibility(View.GONE);
					}
					
					isFoto = false;
					isCamara = false;
					isVideo = false;
					isTexto = false;
				}
				
			}
		});
		
		
		ImageView imageView_derecha = (ImageView) actionBarView
			.findViewById(R.id.imageView5);
		
		
		imageView_derecha.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Moves one page forward, no further than totalPaginas, and loads that page the
				// same way the back arrow does.
				if (indicePaginas2 < totalPaginas)
				{
					
					isFoto = false;
					isCamara = false;
					isVideo = false;
					isTexto = false;
					
					pathImagenString = "";
					pathVideoString = "";
					
					
					indicePaginas2++;
					RecargarActionBar(titulos[1], indicePaginas2, totalPaginas);
					textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas2);
					Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_imagen()));
					imageView1.setImageBitmap(photoUtils.getImage(uri2));
					// As with the back arrow, this setText fires the TextWatcher, hence the second
					// reset of the flags below.
					editText1.setText(myLibros.getPaginas().get(indicePaginas2 - 1).getTexto());
					editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas2);
					if (!"".equals(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_videoString())) {
						Uri uri2vi = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas2 - 1).getUrl_videoString()));
						videoView.setVideoURI(uri2vi);
						mediaController = new MediaController(activity, false);
						mediaController.setAnchorView(videoView);
						mediaController.setPadding(12,0,12,12);
						videoView.setMediaController(mediaController);
						videoView.setOnPreparedListener(
								new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mediaPlayer) {
										mediaController.show(0);
									}
								});
						videoView.setVisibility(View.VISIBLE);
						
					} else {
						videoView.setVisibility(View.GONE);
					}
					isFoto = false;
					isCamara = false;
					isVideo = false;
					isTexto = false;
				}
				
			}
		});
		
		ImageView i_ordenar = (ImageView) actionBarView.findViewById(R.id.imageView1);
		i_ordenar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pending edits are applied to myLibros first so that the sorting screen receives
				// the current state. Its result comes back with request code 1 and is handled at
				// the end of onActivityResult.
				GuardarLibroOrdenar();
				Intent myintent = new Intent().setClass(NuevoActivity2.this, OrdenarNuevoActivity.class);
				myintent.putExtra("aplicacion",guardarAplicacionParaIntent(myAplicacion));
				myintent.putExtra("libro",guardarLibroParaIntent(myLibros));
				startActivityForResult(myintent, 1);
			}
		});
		
		ImageView i_mas = (ImageView) actionBarView.findViewById(R.id.imageView2);
		i_mas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CargarNuevaPagina2();
			}
		});
		
		ImageView i_menos = (ImageView) actionBarView.findViewById(R.id.imageView3);
		i_menos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DescartarPagina();
			}
		});
		
		ImageView i_guardar = (ImageView) actionBarView.findViewById(R.id.imageView6);
		i_guardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mensajeGuardar();
			}
		});
		
		getSupportActionBar().setCustomView(actionBarView);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));
		((Toolbar) actionBarView.getParent()).setContentInsetsAbsolute(0, 0);
		
		// forcing the color of the status bar if
		// running on Lollipop or newer
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
			Window window = this.getWindow();
			// setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.verde));
		}
		
		linearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
		// Top padding equal to the theme's action bar height keeps the content from starting under
		// the bar.
		int alturaAB = obtainActionBarHeight();
		linearLayout1.setPadding(0, alturaAB, 0, 0);
		
		
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTypeface(font);
		
		editText1 = (EditText) findViewById(R.id.editText1);
		editText1.setTypeface(font);
		
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the gallery picker. The result arrives as Crop.REQUEST_PICK, passes
				// through beginCrop and handleCrop, and ends in getImage.
				Crop.pickImage(activity);
			}
		});
		
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		imageButton2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Camera photo flow: the camera app writes to a FileProvider Uri built from a
				// temporary file, and the picture is read back from mImageUri under
				// ACTIVITY_SELECT_FROM_CAMERA.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File photo = null;
				
				try
				{
					// place where to store camera taken picture
					photo = PhotoUtils.createTemporaryFile("picture", ".jpg", activity);
					// The file itself is deleted; only its location is passed on through the Uri
					// below.
					photo.delete();
				}
				catch (Exception e)
				{
					Log.v(getClass().getSimpleName(), "Can't create file to take picture!");
					return;
				}
				// The authority, which is the package name plus ".provider", must match a
				// FileProvider declared in the manifest, or getUriForFile throws.
				mImageUri = FileProvider.getUriForFile(getApplicationContext(),
					getApplicationContext().getPackageName() + ".provider",
					photo);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				startActivityForResult(cameraIntent, ACTIVITY_SELECT_FROM_CAMERA);
			}
		});
		
		imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imageButton3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Video capture follows the same pattern with a temporary .mp4 file;
				// onActivityResult copies the recording into the private Libros directory under
				// ACTIVITY_SELECT_FROM_VIDEO.
				Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				
				File photo = null;
				
				try
				{
					// place where to store camera taken video
					photo = PhotoUtils.createTemporaryFile("video", ".mp4", activity);
					
				}
				catch (Exception e)
				{
					Log.v(getClass().getSimpleName(), "Can't create file to take picture!");
					return;
				}
				mVideoUri = FileProvider.getUriForFile(getApplicationContext(),
					getApplicationContext().getPackageName() + ".provider",
					photo);
				try {
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri);
					cameraIntent.putExtra("return-data", true);
					startActivityForResult(cameraIntent, ACTIVITY_SELECT_FROM_VIDEO);
				} catch (ActivityNotFoundException e) {
					// Shown when no installed app handles ACTION_VIDEO_CAPTURE.
					Toast.makeText(activity, activity.getResources().getText(R.string.no_compatible), Toast.LENGTH_LONG).show();
				}

				
			}
		});
		
		imageView1 = (RoundedImageView) findViewById(R.id.imageView1);
		videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setVisibility(View.GONE);
		// indicePaginas2 is the page on screen; indicePaginas is the last page added. Both start at 1.
		indicePaginas2 = indicePaginas;
		
		CargarPaginaInicio();
		
		editText1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			// Marks the text as pending. This also fires for programmatic setText calls, which is
			// why the page loaders clear isTexto afterwards.
			isTexto = true;
			}
			
			@Override
			public void afterTextChanged(Editable editable)
			{
				// Writes every edit straight into the page on screen, so its text is current even
				// without a save. indicePaginas2 must point at an existing page whenever editText1
				// changes.
				myLibros.getPaginas().get(indicePaginas2 - 1).setTexto(editable.toString());
			textoPagina = editable.toString();
			}
		});
		
		// Keeps the screen on while editing and starts with the soft keyboard hidden.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}
	
	/**
	 * Creates page 1 with no image or video and inserts it at list index 0. It runs only from
	 * onCreate, while indicePaginas is still 1 and textoPagina is empty.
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
		
		myLibros.getPaginas().add(indicePaginas - 1, mipagina);
		
	}
	/**
	 * Appends a blank page at the end of the book and shows it. Example: with 3 pages and
	 * indicePaginas at 2, indicePaginas jumps to 3 and then becomes 4, totalPaginas becomes 4, and
	 * the page goes in at list index 3, the end of the list.
	 */
	protected void CargarNuevaPagina2() {
		
		if (indicePaginas < totalPaginas) {
			indicePaginas = totalPaginas;
		}
		
		indicePaginas++;
		indicePaginas2 = indicePaginas;
		totalPaginas++;
		
		Pagina mipagina = new Pagina();
		mipagina.setNumPagina(indicePaginas);
		// The new page first takes the last typed text. editText1.setText("") below then fires the
		// TextWatcher, which overwrites that text with an empty string, since indicePaginas2
		// already points at this page.
		mipagina.setTexto(textoPagina);
		mipagina.setUrl_imagen("");
		mipagina.setUrl_videoString("");
		
		myLibros.getPaginas().add(indicePaginas - 1, mipagina);
		
		RecargarActionBar(titulos[1], indicePaginas, totalPaginas);
		textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas);
		imageView1.setImageBitmap(null);
		editText1.setText("");
		editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas);
		pathImagenString = "";
		pathVideoString = "";
		videoView.setVisibility(View.GONE);
		
		isFoto = false;
		isCamara = false;
		isVideo = false;
		isTexto = false;
		
	}
	
	
	
	/**
	 * Removes the page on screen and shows the page before it; page 1 and a single-page book can't
	 * be removed. Example: on page 3 of 4, list index 2 is removed, both indices become 2,
	 * totalPaginas becomes 3, and RecargarLibro shows page 2.
	 */
	protected void DescartarPagina() {
		
		if ((indicePaginas2 > 1) && (totalPaginas > 1)) {
			
			myLibros.getPaginas().remove(indicePaginas2 - 1);
			
			indicePaginas = indicePaginas2 - 1;
			indicePaginas2 = indicePaginas;
			totalPaginas--;
			
			RecargarLibro();
			RecargarActionBar(titulos[1], indicePaginas, totalPaginas);
			
		} else {
			Toast.makeText(activity, activity.getResources().getText(R.string.no_eliminar_unica),250).show();
		}
	}
	
	
	/**
	 * Applies the pending flags to the page on screen and fills the book's metadata from page 1,
	 * taking the title from its text and the cover from its image. It does not touch the
	 * Aplicacion list; GuardarLibro does the same steps and then stores the book.
	 */
	protected void GuardarLibroOrdenar() {
		
		if (isTexto) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setNumPagina(indicePaginas2);
			myLibros.getPaginas().get(indicePaginas2 - 1).setTexto(textoPagina);
			isTexto = false;
		}
		
		if (isFoto || isCamara) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_imagen(pathImagenString);
			isFoto = false;
			isCamara = false;
		}
		
		if (isVideo) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_videoString(pathVideoString);
			isVideo = false;
		}
		
		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTitulo(myLibros.getPaginas().get(0).getTexto());
		myLibros.setImagenString(myLibros.getPaginas().get(0).getUrl_imagen());
		myLibros.setComprado(false);
		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTipoLibro(1);
		
		
	}
	
	
	
	/**
	 * After the same steps as GuardarLibroOrdenar, adds myLibros to the Aplicacion list on the
	 * first save and replaces the last list entry on later saves. This relies on no other book
	 * being appended to that list in between; callers then write myAplicacion to preferences.
	 */
	protected void GuardarLibro() {
		
		if (isTexto) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setNumPagina(indicePaginas2);
			myLibros.getPaginas().get(indicePaginas2 - 1).setTexto(textoPagina);
			isTexto = false;
		}
		
		if (isFoto || isCamara) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_imagen(pathImagenString);
			isFoto = false;
			isCamara = false;
		}
		
		if (isVideo) {
			myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_videoString(pathVideoString);
			isVideo = false;
		}
		
		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTitulo(myLibros.getPaginas().get(0).getTexto());
		myLibros.setImagenString(myLibros.getPaginas().get(0).getUrl_imagen());
		myLibros.setComprado(false);
		myLibros.setNumPaginasTotales(totalPaginas);
		myLibros.setTipoLibro(1);
		
		if (!guardado) {
			myAplicacion.getListaMisLibros().add(myLibros);
			guardado = true;
		} else {
			myAplicacion.getListaMisLibros().set(myAplicacion.getListaMisLibros().size()-1, myLibros);
		}
	}
	
	
	
	
	/**
	 * Refreshes the title, the "actual/total" counter and the previous-page arrow, which is
	 * visible only when actual is above 1. Example: actual 2 and total 5 show "2/5" with the arrow
	 * visible.
	 */
	private void RecargarActionBar(String titulo, int actual, int total)
	{
		
		TextView textView_titulo = (TextView) actionBarView
			.findViewById(R.id.textView_actionbar_titulo);
		Typeface font = Typeface.createFromAsset(activity.getAssets(),
												 "albertus.ttf");
		textView_titulo.setTypeface(font);
		textView_titulo.setTextColor(Color.WHITE);
		textView_titulo.setText(titulo);
		textView_titulo.setTextSize(16);
		
		TextView textView_pagina = (TextView) actionBarView
			.findViewById(R.id.textView1);
		textView_pagina.setTypeface(font);
		textView_pagina.setTextColor(Color.WHITE);
		textView_pagina.setText(actual + "/" + total);
		textView_pagina.setTextSize(16);
		
		ImageView imageView_izquierda = (ImageView) actionBarView
			.findViewById(R.id.imageView4);
		if (actual > 1)
		{
			imageView_izquierda.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView_izquierda.setVisibility(View.GONE);
		}
		
		getSupportActionBar().setCustomView(actionBarView);
		getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ab_transparent_verde));
		
	}
	
	
	
	
	/**
	 * Shows the page at indicePaginas rather than indicePaginas2, so callers set both indices to
	 * the same value first. Page 1 is labelled as the cover and its hint asks for the title,
	 * because the book's title is taken from page 1's text.
	 */
	protected void RecargarLibro() {
		
		if (indicePaginas == 1) {
			textView1.setText(activity.getResources().getString(R.string.portada));
		} else {
			textView1.setText(activity.getResources().getText(R.string.pagina) + " " + indicePaginas);
		}
		
		Uri uri2 = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas - 1).getUrl_imagen()));
		imageView1.setImageBitmap(photoUtils.getImage(uri2));
		editText1.setText(myLibros.getPaginas().get(indicePaginas - 1).getTexto());
		if (indicePaginas == 1) {
			editText1.setHint(activity.getResources().getText(R.string.titulo));
		} else {
			editText1.setHint(activity.getResources().getText(R.string.texto_pagina) + " " + indicePaginas);
		}
		if (!"".equals(myLibros.getPaginas().get(indicePaginas - 1).getUrl_videoString())) {
			Uri uri2vi = Uri.fromFile(new File(myLibros.getPaginas().get(indicePaginas - 1).getUrl_videoString()));
			videoView.setVideoURI(uri2vi);
			mediaController = new MediaController(activity, false);
			mediaController.setAnchorView(videoView);
			mediaController.setPadding(12,0,12,12);
			videoView.setMediaController(mediaController);
			videoView.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							mediaController.show(0);
						}
					});
			videoView.setVisibility(View.VISIBLE);
			
		} else {
			videoView.setVisibility(View.GONE);
		}
		
		// Loading the text above fired the TextWatcher, so the pending flags are cleared after it.
		isFoto = false;
		isCamara = false;
		isVideo = false;
		isTexto = false;
	}
	
	
	
	
	/**
	 * Reads android.R.attr.actionBarSize from the activity's theme; tv.data of a fresh TypedValue
	 * is 0, so no other style is applied. The result is -1 if the attribute has no value, and
	 * recycle hands the TypedArray back for reuse.
	 */
	private int obtainActionBarHeight()
	{
		int actionBarHeight = -1;
		
		// Get the actionbar height from the theme
		int[] abSzAttr = new int[]
			{android.R.attr.actionBarSize};
		TypedValue tv = new TypedValue();
		TypedArray a = activity.obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, actionBarHeight);
		a.recycle();
		
		return actionBarHeight;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		
		// The up arrow takes the same path as the back key, through the save dialog.
		if (id == android.R.id.home)
		{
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
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Back never leaves directly; mensajeSalir decides whether to save and then goes to
	 * PrincipalActivity.
	 */
	@Override
	public void onBackPressed()
	{
		
		mensajeSalir();
		
	}
	
	/**
	 * Yes saves the book and persists myAplicacion while staying on this screen; No only closes
	 * the dialog.
	 */
	public void mensajeGuardar() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getText(R.string.desea_guardar_cuento));
		builder.setPositiveButton(activity.getResources().getText(R.string.si), new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				GuardarLibro();
				guardarAplicacionParaPreferences(myAplicacion, activity);
				
				Toast.makeText(activity, activity.getResources().getString(R.string.cuento_guardado_ok), Toast.LENGTH_SHORT).show();
				
			}
		});
		builder.setNegativeButton("No", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
		
	/**
	 * Yes saves and then opens PrincipalActivity, No opens it without saving, and the neutral
	 * button stays here. Either way of leaving passes on myAplicacion as it stands, including any
	 * earlier saves made through mensajeGuardar.
	 */
	public void mensajeSalir()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getText(R.string.desea_guardar_cuento));
		builder.setPositiveButton(activity.getResources().getText(R.string.si), new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				GuardarLibro();
				guardarAplicacionParaPreferences(myAplicacion, activity);
				MostrarPrincipalActivity();
				
			}
		});
		builder.setNegativeButton("No", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				MostrarPrincipalActivity();
			}
		});
		builder.setNeutralButton(activity.getResources().getString(R.string.cancelar), new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	
	
	
	/**
	 * Serializes an Aplicacion with Gson so it can travel between activities as a string extra.
	 */
	public String guardarAplicacionParaIntent(Aplicacion p)
	{
		Gson gson = new Gson();
		return gson.toJson(p);
	}
	
	/**
	 * Gson returns null for a null or empty string, so a missing extra yields a new empty
	 * Aplicacion.
	 */
	public Aplicacion cargarAplicacionParaIntent(String p_String)
	{
		Gson gson = new Gson();
		Aplicacion p2 = gson.fromJson(p_String, new TypeToken<Aplicacion>()
		{
		}.getType());
		if (p2 == null)
		{
			return new Aplicacion();
		}
		return p2;
	}
	
	
	/**
	 * Stores the Aplicacion as JSON under the key "aplicacion" in the private "Misdatos"
	 * preferences. commit writes synchronously, so the data is on disk before the toast appears or
	 * the switch to PrincipalActivity happens.
	 */
	public void guardarAplicacionParaPreferences(Aplicacion p, Activity a)
	{
		Gson gson = new Gson();
		String preferences_String = gson.toJson(p);
		SharedPreferences sharedPref = a.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("aplicacion", preferences_String);
		editor.commit();
		
		
		
	}
	
	/**
	 * Reverses guardarAplicacionParaPreferences; an absent key reads as null and yields an empty
	 * Aplicacion.
	 */
	public Aplicacion cargarAplicacionParaPreferences(Activity a)
	{
		
		
		SharedPreferences sharedPref = a.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		String cargar_preferences_String = sharedPref.getString("aplicacion", null);
		Gson gson = new Gson();
		Aplicacion p2 = gson.fromJson(cargar_preferences_String, new TypeToken<Aplicacion>()
		{
		}.getType());
		if (p2 == null)
		{
			return new Aplicacion();
		}
		return p2;
	}
	
	
	
	/**
	 * Saves the uris to the bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys "Uri" and "Uri2" must match the keys read in onRestoreInstanceState.
		if (mImageUri != null) {
			outState.putString("Uri", mImageUri.toString());
		}
		if (mVideoUri != null) {
			outState.putString("Uri2", mVideoUri.toString());
		}
	}
	
	/**
	 * Loads the saved uris
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only restores what was saved; a Uri absent from the bundle leaves its field as it is.
		if (savedInstanceState.containsKey("Uri")) {
			mImageUri = Uri.parse(savedInstanceState.getString("Uri"));
			
		}
		if (savedInstanceState.containsKey("Uri2")) {
			mVideoUri = Uri.parse(savedInstanceState.getString("Uri2"));
			
		}
	}
	
	
	/**
	 * Dispatches three groups of results: the app's own capture codes, the Crop library's pick and
	 * crop codes, and 1 for the sorting screen. The groups are checked independently, so each
	 * result is handled by whichever branch matches its code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case ACTIVITY_SELECT_IMAGE:
				
				if (resultCode == RESULT_OK)
				{
					mImageUri = data.getData();
					getImage(mImageUri);
					myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_imagen(pathImagenString);
				}
				break;
			case ACTIVITY_SELECT_FROM_CAMERA:
				if (resultCode == RESULT_OK)
				{
					// The camera wrote to mImageUri, so getImage copies that picture into the
					// Libros directory and the new path is stored on the page on screen. isCamara
					// lets GuardarLibro apply the path again.
					getImage(mImageUri);
					myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_imagen(pathImagenString);
					isCamara = true;
				}
				break;
			case ACTIVITY_SELECT_FROM_VIDEO:
				if (resultCode == RESULT_OK)
				{
					isVideo = true;
					// The FileProvider path is only provisional; after the copy it is replaced
					// with the path of the file in the private Libros directory.
					pathVideoString = mVideoUri.getPath();
					// getImageVideo creates an empty .mp4 with the generated name; the copy below
					// opens that same file again and fills it with the recording.
					String fileNameString = getImageVideo(mVideoUri);
					try {
						// Copies the recording from the content Uri in 1024-byte chunks until read
						// returns no more bytes.
						FileInputStream inputStream = getContentResolver().openAssetFileDescriptor(mVideoUri, "r").createInputStream();
						File dirString = activity.getDir("Libros", Context.MODE_PRIVATE);
						File mypath = new File(dirString, fileNameString + ".mp4");
						FileOutputStream fileOutputStream = new FileOutputStream(mypath);
						final byte[] buffer = new byte[1024];
						int count;
						while ( (count = inputStream.read(buffer)) > 0 ) {
							fileOutputStream.write(buffer,0,count);
						}
						inputStream.close();
						fileOutputStream.close();
						pathVideoString = mypath.getAbsolutePath();
						videoView.setVisibility(View.VISIBLE);
						Uri uri2vi = Uri.fromFile(new File(pathVideoString));
						videoView.setVideoURI(uri2vi);
						mediaController = new MediaController(activity, false);
						mediaController.setAnchorView(videoView);
						mediaController.setPadding(12,0,12,12);
						videoView.setMediaController(mediaController);
						videoView.setOnPreparedListener(
								new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mediaPlayer) {
										mediaController.show(0);
									}
								});
						// The page's video path is set only after the copy has finished and the
						// player has been set up.
						myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_videoString(pathVideoString);
					} catch (Exception e) {
					}

				}
				break;
			
		}
		
		switch (requestCode) {
			case Crop.REQUEST_PICK:
				if (resultCode == RESULT_OK) {
					beginCrop(data.getData());
				}
				break;
				
			case Crop.REQUEST_CROP:
				handleCrop(resultCode, data);
				break;
		}
		
		// Result of the sorting screen: the reordered book arrives as JSON in the "libros" extra
		// and replaces myLibros. The editor then restarts on page 1, with the page count stored in
		// the book.
		if (requestCode==1)
		{
			myLibros =new Libros();
			myLibros=cargarLibroParaIntent(data.getStringExtra("libros"));
			RecargarActionBar(titulos[1], 1, myLibros.getNumPaginasTotales());
			indicePaginas = 1;
			indicePaginas2 = indicePaginas;
			totalPaginas = myLibros.getNumPaginasTotales();
			RecargarLibro();
		}
	}
	
	
	/**
	 * Crops the picked image to a 3:4 aspect into a fixed cache file named "cropped". Each crop
	 * overwrites that file, and getImage copies the result into a file of its own.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(destination).withAspect(3, 4).start(this);
	}
	
	/**
	 * On success, marks a gallery picture as pending, stores it through getImage and records its
	 * path on the page on screen. On a crop error it shows the library's error message; any other
	 * result does nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			isFoto = true;
			mImageUri = Crop.getOutput(result);
			getImage(mImageUri);
			myLibros.getPaginas().get(indicePaginas2 - 1).setUrl_imagen(pathImagenString);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	//Carga la imagen de la uri, la muestra y la guarda a disco.
	public void getImage(Uri uri) {
		
		// When photoUtils.getImage returns null, the image view and pathImagenString keep their
		// previous values.
		Bitmap bitmap_imagenCaptura = photoUtils.getImage(uri);
		
		
		if (bitmap_imagenCaptura != null)
		{
			imageView1.setImageBitmap(bitmap_imagenCaptura);
			// File name is "libro" + number of saved books + the page on screen + the time. Example:
			// 2 books and page 3 give "libro2_3_" + millis, so no other book's picture is overwritten.
			pathImagenString = guardarImagen(activity, "libro" + myAplicacion.getListaMisLibros().size() + "_" + indicePaginas2 + "_" + new Fecha_ayuda().Hora_ahora(), bitmap_imagenCaptura);
			
		} //Fin del if controlador
		
	}
	
	/**
	 * Builds the video file name from the number of saved books, the page on screen and the
	 * Fecha_ayuda time string, with no separators; for example, 2 books and page 3 give "video23"
	 * followed by that string. It sets pathVideoString to the empty file that guardarVideo creates
	 * and returns the bare name.
	 */
	public String getImageVideo(Uri uri) {
		
		Fecha_ayuda fecha_ayuda = new Fecha_ayuda();
		String nombreVideo = "video" + myAplicacion.getListaMisLibros().size() + indicePaginas2 + fecha_ayuda.Hora_ahora();
		pathVideoString = guardarVideo(activity, nombreVideo);
		return nombreVideo;
		
	}
	
	
	
	// Guarda una imagen a disco en el directorio privado Libros.
	// Devuelve la ruta al archivo guardado.
	private String guardarImagen(Context context, String fileNameString,
								 Bitmap bitmap_imagenCaptura)
	{
		// getDir creates the Libros directory if it does not exist yet. The absolute path is
		// returned in every case.
		ContextWrapper cw = new ContextWrapper(context);
		// directorio privado Libros de la app
		File dirString = cw.getDir("Libros", Context.MODE_PRIVATE);
		File mypath = new File(dirString, fileNameString + ".png");
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(mypath);
			
			// guarda el objeto-bitmap como JPEG al archivo
			bitmap_imagenCaptura.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return mypath.getAbsolutePath();
	}
	
	/**
	 * Creates or empties the file with that name plus ".mp4" in the private Libros directory and
	 * returns its absolute path; the caller fills the file with the recording.
	 */
	private String guardarVideo(Context context, String fileNameString)
	{
		ContextWrapper cw = new ContextWrapper(context);
		// directorio privado Libros de la app
		File dirString = cw.getDir("Libros", Context.MODE_PRIVATE);
		File mypath = new File(dirString, fileNameString + ".mp4");
		
		FileOutputStream fos = null;
		try
		{
			// crea el archivo mp4 vacío
			fos = new FileOutputStream(mypath);
			fos.flush();
			
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return mypath.getAbsolutePath();
	}
	
	/**
	 * Passes the current Aplicacion to the main screen and finishes this activity, so going back
	 * from there does not return to the editor.
	 */
	public void MostrarPrincipalActivity() {
		Intent i = new Intent().setClass(NuevoActivity2.this, PrincipalActivity.class);
		i.putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion));
		startActivity(i);
		this.finish();
		
	}
	
	/**
	 * Serializes the book with Gson for the sorting screen's "libro" extra.
	 */
	public String guardarLibroParaIntent(Libros l)
	{
		Gson gson = new Gson();
		return gson.toJson(l);
	}
	
	/**
	 * Unlike cargarAplicacionParaIntent, a null or empty string gives null here rather than an
	 * empty Libros.
	 */
	public Libros cargarLibroParaIntent(String l)
	{
		Gson gson = new Gson();
		Libros l2;
		l2 = gson.fromJson(l, new TypeToken<Libros>()
		{
		}.getType());
		if (l2 == null)
		{
			return null;
		}
		return l2;
		
	}
	
	
}
