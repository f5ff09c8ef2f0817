/*
 * Plays a stored story page by page in a fragment, and lets the user download its video or share
 * it with a web service. onCreate rebuilds the Aplicacion state that arrives as JSON in the
 * intent, picks the book by title or by position and type, builds a custom action bar, and shows
 * the first page through AddFragment, which rebuilds the bar on every page change. Sharing runs
 * subirCuento, then comprobarCodigoEnServidor or subirLibro, then enviarPaginaBackground for each
 * page and upLoad2Server for each page with a video; each step works on its own thread and posts
 * back through a Handler. Those steps share pctgEnvio, pctgFinal and errorSubidaCuento, which
 * decide when the progress overlay closes and whether the error is shown. Leaving by back or home
 * restarts PrincipalActivity with the state serialized again.
 */
package lanlafen.tecuento.reproducir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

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
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.json.JSONBorrarLibro;
import lanlafen.tecuento.json.JSONCompartirLibro;
import lanlafen.tecuento.json.JSONComprobarCodigoLibro;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.DatosLibroCompartido;
import lanlafen.tecuento.objetos.Item_objct;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.principal.PrincipalActivity;

/**
 * Holds the book being played (myLibros), the whole app state it came from (myAplicacion) and the
 * on-screen overlay used while a share is sent.
 */
public class ReproducirActivity extends AppCompatActivity {
	
	private DrawerLayout NavDrawerLayout;
    private ListView NavList;
    private ArrayList<Item_objct> NavItms;
    private TypedArray NavIcons;
    NavigationAdapter NavAdapter;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] titulos;
    private int donde = 0;
    /**
     * Page shown now, counted from 1; it is passed to each new ReproducirFragment and printed as
     * "page/total" in the action bar.
     */
    private int indicePaginas = 1;
    private Aplicacion myAplicacion;
	private Libros myLibros;
    private ActionBarDrawerToggle mDrawerToggle;
	private Activity activity;
    /**
     * Book kind from the intent or from the book itself: 0 and 1 get the bar with page arrows, 2
     * and 3 get the bar with the download button, and 3 is a help book.
     */
    private int tipoLibro;
    private boolean filtrado;
    /**
     * Position of myLibros in getListaMisLibros; a finished download marks the entry at this
     * index, so it must point at the same book.
     */
    private int indiceLibro;
    private int dondeaux;
    private boolean doubleBackToExitPressedOnce;
    private ClipboardManager clipboard;

	private ProgressBar pgBar;
	private LinearLayout lyDis;
	private LinearLayout lyEnvio;
	private TextView txtMensaje;
	private TextView txtMensaje2;
	private TextView txtTitulo;
	private TextView textView7;
	private TextView txtTit;
	private TextView txtCodigo;
	private ConstraintLayout lyCodigo;
	private LinearLayout lyCopiar;
	private LinearLayout lyClose;

	/**
	 * The code, title and story id that were stored under "CodigoDescargaCuento" before the
	 * current share; a failed share writes them back.
	 */
	private String codigoAnterior;
	private String tituloAnterior;
	private int idCuentoAnterior;
	/**
	 * Raised by any page or video of the current share that fails; subirLibro clears it before the
	 * pages are sent.
	 */
	private boolean errorSubidaCuento;
	/**
	 * Share progress in percent, shown in pgBar; subirLibro sets it to 0 before the first page
	 * reports, and each page adds its part.
	 */
	private int pctgEnvio = 5;
	/** What pctgEnvio adds up to once every page and video of the share has reported. */
	private int pctgFinal;
	
	

	 /**
	  * Finds a book by exact title across three lists and returns a new empty Libros when none
	  * matches. The user's list is always searched, and a match there replaces a match from the
	  * recent help list and also sets indiceLibro; the Google list is searched only when both
	  * earlier searches failed.
	  */
	 private Libros devolverLibroSeleccionado(String titulo){
		 Libros libro = new Libros();
		 boolean encontrado = false;
		 // The help lists are loaded from storage before the recent-help list is read below.
		 myAplicacion.cargarLibrosAyuda_ultimos(this);
		 myAplicacion.cargarLibrosAyuda(this);
		 for(int a = 0; a < myAplicacion.getListaLibrosAyuda_ultimo().size();a++ ){
			 if(myAplicacion.getListaLibrosAyuda_ultimo().get(a).getTitulo().equals(titulo)) {
				 libro = myAplicacion.getListaLibrosAyuda_ultimo().get(a);
				 encontrado = true;
				 break;
			 }
		}

		 for(int a = 0; a < myAplicacion.getListaMisLibros().size();a++ ){
			 if(myAplicacion.getListaMisLibros().get(a).getTitulo().equals(titulo)) {
				 libro = myAplicacion.getListaMisLibros().get(a);
				 indiceLibro = a;
				 encontrado = true;
				 break;
			 }
		}
		 if(!encontrado){
			 for(int a = 0; a < myAplicacion.getListaLibrosGoogle().size();a++ ){
				 if(myAplicacion.getListaLibrosGoogle().get(a).getTitulo().equals(titulo)) {
					 libro = myAplicacion.getListaLibrosGoogle().get(a);
					 encontrado = true;
					 break;
				 }
			}
		 }
		 return libro;
	 }
	
    /**
     * Reads the intent, chooses myLibros, builds the action bar for the book type, colours the
     * status bar and shows page 1. Every step after the extras check runs even when no book was
     * found; myLibros then stays the empty Libros made below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
       
        setContentView(R.layout.reproducir_activity);
        
        
        NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);
        titulos = getResources().getStringArray(R.array.nav_options);      
		// Default objects, so the code below has a state and a book to work with when the intent
		// has no extras.
		myAplicacion = new Aplicacion();
		myLibros = new Libros();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		pgBar = (ProgressBar) findViewById(R.id.pgBarra);
		lyDis = (LinearLayout) findViewById(R.id.lyDis);
		lyEnvio = (LinearLayout) findViewById(R.id.lyEnvio);
		txtMensaje = (TextView) findViewById(R.id.txtMensaje);
		txtCodigo = (TextView) findViewById(R.id.txtCodigo);
		txtMensaje2 = (TextView) findViewById(R.id.txtMensaje2);
		txtTitulo = (TextView) findViewById(R.id.txtTitulo);
		txtTit = (TextView) findViewById(R.id.txtTit);
		textView7 = (TextView) findViewById(R.id.textView7);
		lyCodigo = (ConstraintLayout) findViewById(R.id.lyCodigo);
		lyCopiar = (LinearLayout) findViewById(R.id.lyCopiar);
		lyClose = (LinearLayout) findViewById(R.id.lyClose);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The whole app state travels as Gson JSON under "aplicacion"; a missing value gives a
			// new Aplicacion.
			myAplicacion = cargarAplicacionParaIntent(extras.getString("aplicacion"));
			filtrado = extras.getBoolean("filtrado");
			if (filtrado) {
				myLibros = devolverLibroSeleccionado(extras.getString("titulo"));
				tipoLibro = myLibros.getTipoLibro();
			}
			else {
				// When the device is online, the tapped position is lowered by one before it
				// indexes the user's list; for example, posicion 3 reads entry 2. Position 0
				// online becomes -1, so the get below throws.
				indiceLibro = extras.getInt("posicion");
				tipoLibro = extras.getInt("tipo");
				if (estaConectado())
					indiceLibro = indiceLibro - 1;

				try{

					// Types 0, 1 and 2 all read the same list by index. A failed get is swallowed,
					// which leaves myLibros as the empty book created above.
					switch (tipoLibro) {
						case 0:
							try {
								myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
							} catch (Exception ex) {
							}

							break;

						case 1:
							try {
								myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
							} catch (Exception ex) {
							}

							break;

						// 2-> Videos
						case 2:
							try {
								myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
							} catch (Exception ex) {
							}

							break;

						// 3-> Ayuda
						case 3:
							try {
								// A help book is looked up by the position it was tapped at, not the
								// shifted index: the library's top item (0) is the newest video.
								if (estaConectado())
									myLibros = myAplicacion.getListaLibrosAyuda().get(extras.getInt("posicion"));
								else {
									// Offline, a help book is replaced by a one-page blank book,
									// and onBackPressed starts PrincipalActivity and finishes this
									// activity; onCreate still runs to its end with this
									// placeholder.
									myLibros = new Libros();
									myLibros.getPaginas().add(new Pagina());
									onBackPressed();
								}
							} catch (Exception ex) {
							}

							break;
					}
				}
				catch (Exception e) {}
			}
		}
		// Kept so that listeners and Handler callbacks can reach the activity.
		activity = this;
		
        getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);      
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Help books use the icon at index 4 of navigation_iconos, and every other book uses index
		// 0.
		if (tipoLibro == 3) {
			getSupportActionBar().setLogo(NavIcons.getResourceId(4, -1));
		} else
			getSupportActionBar().setLogo(NavIcons.getResourceId(0, -1));

		// This first bar shows "1/1" as its counter; the AddFragment call at the end of onCreate
		// replaces the whole bar with the real page counts.
		if (tipoLibro == 0 || tipoLibro == 1) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_reproducir, null);
			ImageView iimgshr = (ImageView) v.findViewById(R.id.iimgshr);
			// For a downloaded book the share button is made INVISIBLE rather than GONE, so it
			// keeps its place in the layout.
			boolean isDescargado = getIntent().getBooleanExtra("isDescargado", false);
			if (isDescargado) {
				iimgshr.setVisibility(View.INVISIBLE);
			}
			else {
				iimgshr.setVisibility(View.VISIBLE);
				iimgshr.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The share confirmation cannot be dismissed by tapping outside. Accept
						// starts subirCuento, and the neutral button opens the privacy policy URL
						// with an ACTION_VIEW intent.
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogo_compartir_titulo)).setMessage(activity.getString(R.string.dialogo_compartir)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								subirCuento();

							}
						}).setNegativeButton(activity.getResources().getString(R.string.cancelar), null).setNeutralButton(activity.getResources().getString(R.string.politica_privacidad), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(activity.getString(R.string.url_politica_privacidad));
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);

							}
						}).show();

					}
				});
			}
			TextView textView_actionbar_titulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
			// Only this branch applies the font to the share overlay's text views as well as to
			// the bar.
			final Typeface tf = Typeface.createFromAsset(getAssets(), "albertus.ttf");
			txtMensaje.setTypeface(tf);
			txtMensaje2.setTypeface(tf);
			txtTitulo.setTypeface(tf);
			txtTit.setTypeface(tf);
			txtCodigo.setTypeface(tf);
			textView7.setTypeface(tf);
			textView_actionbar_titulo.setTypeface(tf);
			textView_actionbar_titulo.setTextColor(Color.WHITE);
			textView_actionbar_titulo.setText(myLibros.getTitulo());
			textView_actionbar_titulo.setTextSize(16);
			TextView textView2 = (TextView) v.findViewById(R.id.textView1);
			textView2.setTypeface(tf);
			textView2.setTextColor(Color.WHITE);
			textView2.setText("1/" + 1);
			textView2.setTextSize(16);
			ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
			// The previous-page arrow starts hidden because the first page is shown.
			imageView4.setVisibility(View.GONE);
			ImageView imageView6 = (ImageView) v.findViewById(R.id.imageView6);
			imageView6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
			getSupportActionBar().setCustomView(v);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ab_transparent_verde));
			// After setCustomView the view sits inside the action bar's Toolbar; zero content
			// insets let it use the full width.
			Toolbar parent = (Toolbar) v.getParent();
			parent.setContentInsetsAbsolute(0, 0);

		}else if (tipoLibro == 2 || tipoLibro == 3) {
			// Download bar for types 2 and 3. The download icon is hidden when the book is already
			// downloaded, and the row opens mensajeComprar.
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_descarga_reproducir, null);
			ImageView iimgshr = (ImageView) v.findViewById(R.id.iimgshr);
			if (getIntent().getBooleanExtra("isDescargado", false)) {
				iimgshr.setVisibility(View.INVISIBLE);
			}
			else {
				try {
					iimgshr.setVisibility(View.VISIBLE);
					iimgshr.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogo_compartir_titulo)).setMessage(activity.getString(R.string.dialogo_compartir)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									subirCuento();

								}
							}).setNegativeButton(activity.getResources().getString(R.string.cancelar), null).setNeutralButton(activity.getResources().getString(R.string.politica_privacidad), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(activity.getString(R.string.url_politica_privacidad));
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);

								}
							}).show();

						}
					});
				} catch(Exception e) {}
			}
			TextView textView_actionbar_titulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
			final Typeface tf = Typeface.createFromAsset(getAssets(), "albertus.ttf");
			textView_actionbar_titulo.setTypeface(tf);
			textView_actionbar_titulo.setTextColor(Color.WHITE);
			textView_actionbar_titulo.setText(myLibros.getTitulo());
			textView_actionbar_titulo.setTextSize(16);
			TextView textView2 = (TextView) v.findViewById(R.id.textView1);
			textView2.setTypeface(tf);
			textView2.setTextSize(16);
			textView2.setText(getResources().getString(R.string.descargar_video));
			ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
			imageView4.setVisibility(View.VISIBLE);
			if (myLibros.isDescargado()) {
				imageView4.setVisibility(View.GONE);
			}
			LinearLayout linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);
			linearLayout1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mensajeComprar(myLibros.isDescargado());

				}
			});
			ImageView imageView6 = (ImageView) v.findViewById(R.id.imageView6);
			imageView6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
			getSupportActionBar().setCustomView(v);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ab_transparent_verde));
			Toolbar parent = (Toolbar) v.getParent();
			parent.setContentInsetsAbsolute(0, 0);
		}

        // setStatusBarColor exists from API 21, and it only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
        
            // Permite personalizar el color de la status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            
            window.setStatusBarColor(getResources().getColor (R.color.verde)); 
         }
		 
		 // Shows page indicePaginas (1) and rebuilds the action bar with the real totals.
		 AddFragment(indicePaginas, myLibros.getNumPaginasTotales());
		// Keeps the screen on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * Inflates a fresh custom action bar for the current page, with new listeners each time. The
     * title shown is myLibros's own, and types 0 and 1 get the previous and next arrows with a
     * "pagina/totalPaginas" counter.
     */
    private void RecargarActionBar(String titulo, int pagina, final int totalPaginas){
		if (tipoLibro == 0 || tipoLibro == 1) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_reproducir, null);
			ImageView iimgshr = (ImageView) v.findViewById(R.id.iimgshr);
			if (getIntent().getBooleanExtra("isDescargado", false)) {
				iimgshr.setVisibility(View.INVISIBLE);
			}
			else {
				iimgshr.setVisibility(View.VISIBLE);
				iimgshr.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogo_compartir_titulo)).setMessage(activity.getString(R.string.dialogo_compartir)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								subirCuento();

							}
						}).setNegativeButton(activity.getResources().getString(R.string.cancelar), null).setNeutralButton(activity.getResources().getString(R.string.politica_privacidad), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(activity.getString(R.string.url_politica_privacidad));
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);

							}
						}).show();

					}
				});
			}
			TextView textView_actionbar_titulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
			final Typeface tf = Typeface.createFromAsset(activity.getAssets(), "albertus.ttf");
			textView_actionbar_titulo.setTypeface(tf);
			textView_actionbar_titulo.setTextColor(Color.WHITE);
			textView_actionbar_titulo.setText(myLibros.getTitulo());
			textView_actionbar_titulo.setTextSize(16);
			TextView textView2 = (TextView) v.findViewById(R.id.textView1);
			textView2.setTypeface(tf);
			textView2.setTextColor(Color.WHITE);
			textView2.setText(pagina + "/" + totalPaginas);
			textView2.setTextSize(16);
			ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
			// The back arrow appears only after page 1; for example, page 2 of 5 shows it and page
			// 1 of 5 hides it.
			if (pagina > 1) {
				imageView4.setVisibility(View.VISIBLE);
			}
			else {
				imageView4.setVisibility(View.GONE);
			}
			imageView4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks only arrive while the arrow is visible, that is, from page 2 on, so a
					// step back lands on page 1 at the lowest.
					if (indicePaginas > 0) {
						indicePaginas -= 1;	
						AddFragment(indicePaginas, myLibros.getNumPaginasTotales());
					}
				}
			});
			ImageView imageView5 = (ImageView) v.findViewById(R.id.imageView5);
			imageView5.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The forward arrow is always visible; at the last page, for example 5 of 5, a
					// click changes nothing.
					if (indicePaginas < myLibros.getNumPaginasTotales()) {
						indicePaginas += 1;	
						AddFragment(indicePaginas, myLibros.getNumPaginasTotales());
					}

				}
			});
			ImageView imageView6 = (ImageView) v.findViewById(R.id.imageView6);
			imageView6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
			getSupportActionBar().setCustomView(v);
			getSupportActionBar().setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.ab_transparent_verde));
		} else if (tipoLibro == 2 || tipoLibro == 3) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.action_bar_descarga_reproducir, null);
			ImageView iimgshr = (ImageView) v.findViewById(R.id.iimgshr);
			if (getIntent().getBooleanExtra("isDescargado", false)) {
				iimgshr.setVisibility(View.INVISIBLE);
			}
			else {
				try {
					iimgshr.setVisibility(View.VISIBLE);
					iimgshr.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogo_compartir_titulo)).setMessage(activity.getString(R.string.dialogo_compartir)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									subirCuento();

								}
							}).setNegativeButton(activity.getResources().getString(R.string.cancelar), null).setNeutralButton(activity.getResources().getString(R.string.politica_privacidad), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(activity.getString(R.string.url_politica_privacidad));
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									activity.startActivity(intent);

								}
							}).show();

						}
					});
				} catch(Exception e) {}
			}
			TextView textView_actionbar_titulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
			final Typeface tf = Typeface.createFromAsset(getAssets(), "albertus.ttf");
			textView_actionbar_titulo.setTypeface(tf);
			textView_actionbar_titulo.setTextColor(Color.WHITE);
			textView_actionbar_titulo.setText(myLibros.getTitulo());
			textView_actionbar_titulo.setTextSize(16);
			TextView textView2 = (TextView) v.findViewById(R.id.textView1);
			ImageView imageView4 = (ImageView) v.findViewById(R.id.imageView4);
			// Video books (2) get the download label and button, and help books (3) lose both.
			if (tipoLibro == 2) {
				textView2.setTypeface(tf);
				textView2.setTextSize(16);
				textView2.setText(activity.getResources().getText(R.string.descargar_video));
				imageView4.setVisibility(View.VISIBLE);
				LinearLayout linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);
				linearLayout1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mensajeComprar(myLibros.isDescargado());

					}
				});
			} else {
				textView2.setVisibility(View.GONE);
				imageView4.setVisibility(View.GONE);
			}
			ImageView imageView6 = (ImageView) v.findViewById(R.id.imageView6);
			imageView6.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
			getSupportActionBar().setCustomView(v);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ab_transparent_verde));
			Toolbar parent = (Toolbar) v.getParent();
			parent.setContentInsetsAbsolute(0, 0);
		}
    }

	/**
	 * Builds a new ReproducirFragment for the given page on every call and swaps it into
	 * content_frame. The commit runs asynchronously, and the bar is rebuilt right away with the
	 * same page numbers.
	 */
	private void AddFragment(int indicePagina, int numPaginasTotales){
		ReproducirFragment fragment = new ReproducirFragment(
				this.activity, myLibros, indicePagina, tipoLibro);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
		RecargarActionBar(titulos[0], indicePagina, numPaginasTotales);
	}
	
	private int obtainActionBarHeight(){
		final TypedArray styledAttributes =
			this.obtainStyledAttributes(
		        new TypedValue().data,
		        new int[] {
		            android.R.attr.actionBarSize
		        });
	    // Gives the theme's action bar height in pixels, or -1 when the attribute is not resolved;
	    // the TypedArray is recycled before returning.
	    int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
	    styledAttributes.recycle();

	    return actionBarSize;
	}
	
	/**
	 * The home button behaves like back: it restarts PrincipalActivity with the serialized state,
	 * and CLEAR_TOP removes the activities above an existing instance.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
				startActivity(new Intent().setClass(this, PrincipalActivity.class).putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();	            
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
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
	 * Does not call super: back always starts PrincipalActivity with the current state and
	 * finishes this activity, including the offline help-book case in onCreate.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent().setClass(this, PrincipalActivity.class).putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}
	
	/**
	 * Serializes the whole app state, all its book lists included, into one JSON string for an
	 * intent extra.
	 */
	public String guardarAplicacionParaIntent(Aplicacion aplicacion) {
		Gson gson = new Gson();
		String json = gson.toJson(aplicacion); 
		return json;
	}
	
	/**
	 * Gson returns null for null JSON, so a missing extra yields a new Aplicacion.
	 */
	public Aplicacion cargarAplicacionParaIntent(String json) {
		Gson gson = new Gson();
		Aplicacion app = gson.fromJson(json, new TypeToken<Aplicacion>() {}.getType());
		if (app == null)
			app = new Aplicacion();
		return app;
	}
	
	/**
	 * Stores the state under "aplicacion" in the private "Misdatos" preferences; commit writes
	 * synchronously.
	 */
	public void guardarAplicacionParaPreferences(Aplicacion aplicacion, Activity activity) {
		Gson gson = new Gson();
		String json = gson.toJson(aplicacion); 
		SharedPreferences settings = activity.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("aplicacion", json);
		editor.commit();
	}
	
	/**
	 * Reads the state back from "Misdatos"; when nothing is stored, the result is a new
	 * Aplicacion.
	 */
	public Aplicacion cargarAplicacionParaPreferences(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
		String json = settings.getString("aplicacion", null);
		Gson gson = new Gson();
		Aplicacion app = gson.fromJson(json, new TypeToken<Aplicacion>() {}.getType());
		if (app == null)
			app = new Aplicacion();
		return app;
	}

	/**
	 * True when either the Wi-Fi network or the mobile network reports as connected.
	 */
	protected Boolean estaConectado(){
		if(conectadoWifi()){
			return true;
		}else{
			if(conectadoRedMovil()){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Uses the per-type getNetworkInfo lookup; a missing ConnectivityManager or NetworkInfo counts
	 * as not connected.
	 */
	protected Boolean conectadoWifi(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connectivityManager != null) {  
            // obtenemos estado de la conexion en la red wifi   
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
            if (networkInfo != null && networkInfo.isConnected()) {  
                return true;  
            }  
        }  
        return false;  
	}
	
	protected Boolean conectadoRedMovil(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connectivityManager != null) {  
            // obtenemos estado de la conexion en las redes moviles   
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
            if (networkInfo != null && networkInfo.isConnected()) {  
                return true;  
            }  
        }  
        return false;  
	}

	public void mensajeComprar(Boolean isDescargado){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);  
		 // A book not yet downloaded gets a yes/no/cancel dialog, where only yes acts; a
		 // downloaded book gets an information dialog with one button.
		 if (!isDescargado) {
			 dialog.setTitle(getResources().getString(R.string.descargar_cuento) + myLibros.getTitulo());  
		     dialog.setMessage(activity.getResources().getText(R.string.descargar3));  
		     dialog.setPositiveButton(activity.getResources().getText(R.string.si),  
		             new DialogInterface.OnClickListener() {  
		                 public void onClick(DialogInterface dialog, int which) {
		                	 dialog.dismiss();
		                	 
		                	 // The file name is "video" plus the title plus ".mp4" in the private
		                	 // "Libros" directory. DownloadMusicfromInternet builds the same name,
		                	 // so the two must stay in step.
		                	 File mydir = activity.getDir("Libros", Context.MODE_PRIVATE);  
		                	 File fileWithinMyDir = new File(mydir, "video" + myLibros.getTitulo() + ".mp4");
		                	 if (fileWithinMyDir.exists()) {
		                		 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cuento_ya_descargado), Toast.LENGTH_LONG).show();  
		                	 }
		                	 else {
		                		 // Only the video URL of page 0 is downloaded.
		                		 new DownloadMusicfromInternet().execute(myLibros.getPaginas().get(0).getUrl_videoString());
		                	 }  
		                 }  
		             });  
		     dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int which) {
				        	 dialog.dismiss();
				         }
		     });
		     dialog.setNeutralButton(activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
			 });
		     
		     AlertDialog alert = dialog.create();  
		     alert.show();  
		 } else{
			 // Already downloaded: the message says so, and the single button closes the dialog
			 // with no further action.
			 dialog.setTitle(activity.getResources().getString(R.string.descargar_cuento) + myLibros.getTitulo());  
		     dialog.setMessage(getResources().getString(R.string.cuento_ya_descargado));  
		     dialog.setNeutralButton(activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
			 });
		     
		     AlertDialog alert = dialog.create();  
		     alert.show();  
		 }
		 
		
    }

	/**
	 * Created in onCreateDialog and updated from onProgressUpdate.
	 */
	ProgressDialog prgDialog;

	// Progress dialog type (0 - for Horizontal progress bar)
	public static final int progress_bar_type = 0;
	/**
	 * Downloads one URL into the book's video file off the main thread, sends its percent as
	 * strings to the progress dialog, and returns the absolute path, or null on failure.
	 */
	class DownloadMusicfromInternet extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				// This connection is used only to read the content length; the data is read
				// through url.openStream, a second connection.
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();


				// input stream to read file - with 10k buffer
				InputStream input = new BufferedInputStream(url.openStream(), 10240);

				// Same directory and name that mensajeComprar checks before it starts a download.
				File mydir = activity.getDir("Libros", Context.MODE_PRIVATE);
				File fileWithinMyDir = new File(mydir, "video" + myLibros.getTitulo() + ".mp4");
				// Output stream to write file
				OutputStream output = new FileOutputStream(fileWithinMyDir);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// total is a long, so total*100 does not overflow for large files; for
					// example, 512000 of 1024000 bytes gives 50.
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(""+(int)((total*100)/lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				
				// The path goes to onPostExecute, which stores it on the book.
				return fileWithinMyDir.getAbsolutePath();

			} catch (Exception e) {
				Log.e("Error: ", "" + e.getMessage());
				// A half-written file would pass for the stored video in mensajeComprar.
				new File(activity.getDir("Libros", Context.MODE_PRIVATE), "video" + myLibros.getTitulo() + ".mp4").delete();
			}

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			prgDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			dismissDialog(progress_bar_type);

			// On success, both myLibros and the entry at indiceLibro are marked as downloaded with
			// the path, the state is saved to preferences, and the current page is rebuilt.
			if (file_url != null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.descarga_completa), Toast.LENGTH_LONG).show();  
				myLibros.setDescargado(true);
				myLibros.setDescargadoURL(file_url);
				myAplicacion.getListaMisLibros().get(indiceLibro).setDescargado(true);
				myAplicacion.getListaMisLibros().get(indiceLibro).setDescargadoURL(file_url);
				guardarAplicacionParaPreferences(myAplicacion, activity);
				AddFragment(indicePaginas, myLibros.getNumPaginasTotales());
			} else {	
				// null from doInBackground means the download failed; the book stays not
				// downloaded.
				Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show(); 
			}

		}
	}



	/**
	 * Managed dialog for showDialog(progress_bar_type): a horizontal bar from 0 to 100 that cannot
	 * be cancelled. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case progress_bar_type: // we set this to 0
				prgDialog = new ProgressDialog(this);
				prgDialog.setMessage(getResources().getString(R.string.descargando_cuento_dialogo));
				prgDialog.setIndeterminate(false);
				prgDialog.setMax(100);
				prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				prgDialog.setCancelable(false);
				prgDialog.show();
				return prgDialog;
			default:
				return null;
		}
	}


	/**
	 * Starts a share: the overlay shows the book title first. If a download code is stored from an
	 * earlier share, the server is asked about it before anything is uploaded.
	 */
	private void subirCuento() {
		final Libros msg = myLibros;
        mostrarDialogoCarga(msg.getTitulo()+activity.getString(R.string.dialogo_envio_cuento_2));
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(activity.getResources().getString(R.string.compartiendo_cuento));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// "CodigoDescargaCuento" holds the code, title and id of the last share that was started;
		// subirLibro overwrites it.
		SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
		String codigoDescargaHistorico = settings.getString("codigo", null);
		// A null or empty code skips the server check and uploads at once.
		if(codigoDescargaHistorico != null && codigoDescargaHistorico.length() > 0) {
			comprobarCodigoEnServidor(codigoDescargaHistorico, msg);
		} else {
			subirLibro(msg);
		}
	}

	/**
	 * Sends one page to upload.php, with the page text URL-encoded, the story id and the page
	 * number in the query. Pages with an image send it as a JPEG multipart part; others send an
	 * empty POST. The result is handled on the main thread: errors are flagged, progress is added,
	 * and a page with a video starts upLoad2Server for its second half.
	 */
	private void enviarPaginaBackground(final Pagina pagina, final int id, final int pctgPagina, int numPagina) {
		String nombre = "";
		if(pagina.getUrl_imagen().length() > 0){
			final HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            final File fileUp = new File(pagina.getUrl_imagen());
			try {
				// If UTF-8 encoding fails, nombre stays "" in the query.
				nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = activity.getResources().getString(R.string.url_webservices)+"upload.php?nombre="+nombre+"&id_cuento="+id+"&num_pagina="+numPagina;
			final HttpPost httppost = new HttpPost(url);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Downsampled so that neither side exceeds 2048 px; see extraerImagen.
			Bitmap bm = extraerImagen(fileUp, 2048);
			// A picture that is missing or can't be decoded is not sent, and fails the share.
			final boolean imagenLeida = bm != null;
			if (imagenLeida)
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Empty when the image was not decoded; the part is still sent, and imagenLeida then
            // fails the page.
            byte[] data = bos.toByteArray();

            ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg","image");
			MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
			multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("archivo", bab);
			httppost.setEntity(multipartEntity.build());
			// Created on the calling (main) thread, so the posted runnables touch fields and views
			// on that thread.
			final Handler handler = new Handler();
			// upload.php answers "resultado" 1 once it has stored the page.
			final boolean[] paginaSubida = {false};
			// The upload runs here, and the result is passed through paginaSubida because the
			// thread can only capture final variables.
			new Thread() {
				@Override
				public void run() {
					super.run();
					InputStream inputStream = null;
					try {
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entity = response.getEntity();
						inputStream = entity.getContent();
						BufferedReader reader =
								new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

						inputStream.close();
						// The page counts as sent only when its image decoded and the body parses
						// to resultado 1; a caught exception leaves it false.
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
					// Posted after any caught exception as well, so each page reports its progress
					// once.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!paginaSubida[0])
								errorSubidaCuento = true;
							// For example, with 3 pages pctgPagina is 33: a page with a video adds
							// 16 here and 16 more from upLoad2Server, and a page without one adds
							// 33.
							if(pagina.getUrl_videoString().length() > 0) {
								pctgEnvio += (pctgPagina / 2);
								mostrarDialogoCarga(pctgEnvio);
								upLoad2Server(pagina, id, pctgPagina);
							} else {
								pctgEnvio += pctgPagina;
								mostrarDialogoCarga(pctgEnvio);
							}
							// pctgFinal is reached at the share's last report; a page with a
							// video still waits for its video here.
							if(pctgEnvio >= pctgFinal) {
								ocultarDialogoCarga();
								if (errorSubidaCuento)
									errorCompartiendo();
							}
						}
					});
				}
			}.start();
		} else {
			// Page without an image: same query, but no body.
			final HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			try {
				nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = activity.getResources().getString(R.string.url_webservices)+"upload.php?nombre="+nombre+"&id_cuento="+id+"&num_pagina="+numPagina;
			final HttpPost httppost = new HttpPost(url);
			final Handler handler = new Handler();
			final boolean[] paginaSubida = {false};
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// Reads the whole body as one string; anything but resultado 1 leaves the
						// page failed.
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
					// Same reporting as for image pages.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!paginaSubida[0])
								errorSubidaCuento = true;
							if(pagina.getUrl_videoString().length() > 0) {
								pctgEnvio += (pctgPagina / 2);
								mostrarDialogoCarga(pctgEnvio);
								upLoad2Server(pagina, id, pctgPagina);
							} else {
								pctgEnvio += pctgPagina;
								mostrarDialogoCarga(pctgEnvio);
							}
							if(pctgEnvio >= pctgFinal) {
								ocultarDialogoCarga();
								if (errorSubidaCuento)
									errorCompartiendo();
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Uploads a page's video file to upload_video.php with the text and story id, without a page
	 * number. On the main thread it adds the page's second half, and when pctgFinal is reached it
	 * either shows the code or rolls back the stored code and shows the error.
	 */
	private void upLoad2Server(final Pagina pagina, final int idCuento, final int pctgPagina){
		final HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        String nombre = "";
        try {
			nombre = URLEncoder.encode(pagina.getTexto(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        String url = activity.getResources().getString(R.string.url_webservices)+"upload_video.php?nombre="+nombre+"&id_cuento="+idCuento;
		final HttpPost httppost = new HttpPost(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        File fileUp = new File(pagina.getUrl_videoString());
		// The whole file is read into memory in one read call. A missing file has length 0, so an
		// empty part is sent.
		byte[] data = new byte[(int) fileUp.length()];
		try {
			FileInputStream fileInputStream = new FileInputStream(fileUp);
			fileInputStream.read(data);
			fileInputStream.close();
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		} catch (IOException e) {
		  e.printStackTrace();
		} 
        
        ByteArrayBody bab = new ByteArrayBody(data,"binary/octet-stream","video");
		MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
		multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntity.addPart("archivo", bab);
		httppost.setEntity(multipartEntity.build());
		// Collects the response lines with no separators for JSON parsing on the main thread.
		final String[] resultadoString = {""};
		final JSONObject[] jsonObject = {null};
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				super.run();
				InputStream inputStream = null;
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					inputStream = entity.getContent();
					BufferedReader reader = 
					        new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				    StringBuilder sb = new StringBuilder();
				    String line = null;
				    while ((line = reader.readLine()) != null) {
				        sb.append(line + "\n");
				        resultadoString[0] += line;
				    }
				    inputStream.close();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// A body that does not parse leaves jsonObject[0] null, which counts
							// as a failure.
							jsonObject[0] = new JSONObject(resultadoString[0]);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if(jsonObject[0] == null || jsonObject[0].isNull("resultado")){
							errorSubidaCuento = true;
						} else {
							try {
								// One failed page or video fails the whole share, so a success
								// leaves the flag as it is.
								if(jsonObject[0].getInt("resultado") == 0)
									errorSubidaCuento = true;
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						// errorSubidaCuento is set by any failed page or video of this share; its
						// value when pctgEnvio reaches pctgFinal decides whether the error dialog
						// is shown.
						pctgEnvio += (pctgPagina / 2);
						// For example, 3 pages with one video give pctgFinal 16+16+33+33 = 98;
						// this final half brings pctgEnvio to 98 only when it arrives last.
						mostrarDialogoCarga(pctgEnvio);
						if(pctgEnvio >= pctgFinal) {
							// On failure every overlay, both this activity's and
							// PrincipalActivity's, is hidden, the previous code is restored, and a
							// dialog reports the error.
							if(errorSubidaCuento){
								PrincipalActivity.ocultarDialogoCarga();
        						PrincipalActivity.ocultarCodigoDescarga();
        				    	PrincipalActivity.ocultarDialogoCargaError();
								ocultarDialogoCarga();
								PrincipalActivity.ocultarDialogoCargaError();
								ocultarDialogoCargaError();
								ocultarCodigoDescarga();
				    	    	// Writes back the values that subirLibro read before it stored the
				    	    	// new share.
				    	    	SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento",
        								Context.MODE_PRIVATE);
        						SharedPreferences.Editor editor = settings.edit();
        						editor.putString("codigo", codigoAnterior);
        						editor.putString("titulo", tituloAnterior);
        						editor.putInt("idCuento", idCuentoAnterior);
        						editor.commit();
        						AlertDialog.Builder respuesta = new AlertDialog.Builder(activity);
        				    	respuesta.setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento));
        				    	respuesta.setPositiveButton(activity.getResources().getString(R.string.cerrar), new DialogInterface.OnClickListener() {
        									public void onClick(DialogInterface dialog, int which) {
        									}
        						});
        						respuesta.show();
				    		}else
								ocultarDialogoCarga();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * A page of the share failed: the overlay closes, the code stored before this share is put
	 * back, and the user is told, as for a failed video.
	 */
	private void errorCompartiendo() {
		// Called after ocultarDialogoCarga has shown the code panel; hiding it here leaves only
		// the error dialog on screen.
		ocultarCodigoDescarga();
		activity.getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE).edit().putString("codigo", codigoAnterior)
				.putString("titulo", tituloAnterior).putInt("idCuento", idCuentoAnterior).commit();
		new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento))
				.setPositiveButton(activity.getResources().getString(R.string.cerrar), null).show();
	}

	/**
	 * Decodes an image file downsampled by a power of two so that neither side exceeds max.
	 * Returns null when the file is missing or cannot be decoded as an image.
	 */
	public static Bitmap extraerImagen(File f, int max) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the width and height, without allocating pixels.
		options.inJustDecodeBounds = true;

		FileInputStream fIS = null;
		try {
			fIS = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file gives null before any decoding.
			return null;
		}
		BitmapFactory.decodeStream(fIS, null, options);
		try {
			fIS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int scale = 1;
		// Smallest power of two that brings the larger side within max. For example, 5000x3000
		// with max 2048: the ratio is 0.4096, log base 0.5 of it is 1.29, rounded up to 2, so the
		// scale is 4 and the result is 1250x750.
		if (options.outHeight > max || options.outWidth > max) {
			scale = (int) Math.pow(2, (int) Math.ceil(Math.log(max /
					(double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}

        /*
         * Decodificar bitmap con inSampleSize seteado
         */
		final BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		try {
			fIS = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The stream is opened again for the real decode with inSampleSize set.
		Bitmap resultBitmap = BitmapFactory.decodeStream(fIS, null, options2);
		try {
			fIS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultBitmap;
	}

	/**
	 * Asks the server, off the main thread, about a previously stored download code, then decides
	 * on the main thread. A null answer or an id of 0 or less uploads a new share; a positive id
	 * means the book is already shared, and the user chooses between replacing it, viewing the old
	 * code or cancelling.
	 */
	private void comprobarCodigoEnServidor(final String codigo, final Libros libro){
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONComprobarCodigoLibro json = new JSONComprobarCodigoLibro(activity);
				DatosLibroCompartido datos = new DatosLibroCompartido();
				try {
					// A JSONException keeps the empty DatosLibroCompartido created above, so its
					// id decides.
					datos = json.run(codigo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final DatosLibroCompartido fDatos = datos;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(fDatos == null) {
							subirLibro(libro);
						} else {
							if(fDatos.getId() > 0 ) {
								ocultarDialogoCarga();
        						ocultarCodigoDescarga();
        				    	new AlertDialog.Builder(activity)
										.setTitle(activity.getString(R.string.cuento_ya_compartido_titulo))
										.setMessage(activity.getString(R.string.cuento_ya_compartido_mensaje))
										.setPositiveButton(activity.getString(R.string.cuento_ya_compartido_opcion1), new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
        										// Replace: the overlay shows again, then the old
        										// share is deleted and the book uploaded. Both run
        										// on separate threads, with no order between them.
        										mostrarDialogoCarga(pctgEnvio);
												borrarLibro(fDatos.getId());
												subirLibro(libro);
											}
										})
										.setNegativeButton(activity.getString(R.string.cuento_ya_compartido_opcion2), new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												// Keep: shows the stored code with the title the
												// server returned, and nothing is uploaded.
												codigoDescarga(codigo, activity, fDatos.getTitulo());
											}
										})
										.setNeutralButton(activity.getResources().getString(R.string.cancelar), null)
										.show();
							} else {
								subirLibro(libro);
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Registers the book with the server off the main thread to get an id and download code. On
	 * the main thread it resets the progress counters, sends every page, shows the code and stores
	 * it as the latest share.
	 */
	private void subirLibro(final Libros libro) {
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONCompartirLibro json = new JSONCompartirLibro(activity);
				DatosLibroCompartido datos = new DatosLibroCompartido();
				try {
					// A JSONException keeps the empty DatosLibroCompartido created above.
					datos = json.run(libro);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final DatosLibroCompartido fDatos = datos;
				handler.post(new Runnable() {
					@Override
					public void run() {
						int numPaginas = libro.getPaginas().size();
						// Integer division: 3 pages give 33 each. The book needs at least one
						// page, since 100 / 0 throws here.
						final int pctgPagina = (100 / numPaginas);
						// Page results arrive as Handler posts queued behind this runnable, so
						// pctgFinal is fully summed by the loop below before any page checks it.
						pctgEnvio = 0;
						pctgFinal = 0;
						errorSubidaCuento = false;
						// A share that the server did not take gives no id to upload the pages
						// under: nothing is sent and the error is shown.
						if (fDatos == null || fDatos.getId() <= 0) {
							ocultarCodigoDescarga();
							new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.error_compartiendo_cuento))
									.setPositiveButton(activity.getResources().getString(R.string.cerrar), null).show();
							return;
						}
						// Page numbers sent to the server start at 0.
						int cont = 0;
						for (Pagina p : libro.getPaginas()) {
							// A page with a video reports twice, each time half its share.
							pctgFinal += p.getUrl_videoString().length() > 0 ? pctgPagina / 2 * 2 : pctgPagina;
							enviarPaginaBackground(p, fDatos.getId(), pctgPagina, cont);
							cont++;
						}
						// Fills in the code and its buttons now; the panel becomes visible when
						// ocultarDialogoCarga runs at the end of the share.
						codigoDescarga(fDatos.getCodigoDescarga(), activity);
						SharedPreferences settings = activity.getSharedPreferences("CodigoDescargaCuento",
								Context.MODE_PRIVATE);
						// The previous code, title and id are read before being overwritten, so
						// that a failed video upload can write them back.
						codigoAnterior = settings.getString("codigo", "");
						// An empty string and 0 are written back later when no earlier share was
						// stored.
						tituloAnterior = settings.getString("titulo", "");
						idCuentoAnterior = settings.getInt("idCuento", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("codigo", fDatos.getCodigoDescarga());
						editor.putString("titulo", libro.getTitulo());
						editor.putInt("idCuento", fDatos.getId());
						editor.commit();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Deletes a shared story on the server from a background thread; a JSONException is only
	 * printed, and the caller is not told.
	 */
	private void borrarLibro(final int id){
		new Thread() {
			@Override
			public void run() {
				super.run();
				JSONBorrarLibro json = new JSONBorrarLibro(activity);
				try {
					json.run(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the sending overlay with the given message and resets the bar to 5.
	 */
	private void mostrarDialogoCarga(String msg){
		if(pgBar != null && lyDis != null){
			pgBar.setVisibility(View.VISIBLE);
			lyDis.setVisibility(View.VISIBLE);
			lyEnvio.setVisibility(View.VISIBLE);
			txtMensaje2.setText("Enviando cuento:");
			txtMensaje.setText(msg);
			pgBar.setProgress(5);
			pgBar.invalidate();
		}
	}

	/**
	 * Moves the bar to the given percent and keeps the overlay visible.
	 */
	private void mostrarDialogoCarga(int msg){
		if(pgBar != null && lyDis != null){
			pgBar.setVisibility(View.VISIBLE);
			lyDis.setVisibility(View.VISIBLE);
			lyEnvio.setVisibility(View.VISIBLE);
			pgBar.setProgress(msg);
			pgBar.invalidate();
		}
	}

	/**
	 * Hides the sending part and reveals the code panel, so a finished share ends on its download
	 * code.
	 */
	private void ocultarDialogoCarga(){
		if(pgBar != null && lyDis != null){
			lyEnvio.setVisibility(View.INVISIBLE);
			lyCodigo.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Error variant: hides both the sending part and the code panel.
     */
    private void ocultarDialogoCargaError(){
        if(pgBar != null && lyDis != null){
            lyEnvio.setVisibility(View.INVISIBLE);
            lyCodigo.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Puts the code into the panel without the title and wires copy and close, but does not make
	 * the panel visible. Copy places the code on the clipboard, shows a toast and closes the
	 * overlay.
	 */
	private void codigoDescarga(final String codigo, final Activity act){

		if(lyCodigo != null) {
			txtCodigo.setText(codigo);
			txtTitulo.setVisibility(View.GONE);
			lyCopiar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipData clip = ClipData.newPlainText("label", codigo);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(act, act.getString(R.string.codigo_copiado), Toast.LENGTH_SHORT).show();
					lyCodigo.setVisibility(View.GONE);
					lyDis.setVisibility(View.GONE);
				}
			});
			lyClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					lyCodigo.setVisibility(View.GONE);
					lyDis.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Same as the two-argument form, but shows the panel and the overlay at once with the book
	 * title, for a book that was already shared.
	 */
	private void codigoDescarga(final String codigo, final Activity act, final String titulo){

		if(lyCodigo != null) {
			lyCodigo.setVisibility(View.VISIBLE);
			lyDis.setVisibility(View.VISIBLE);
			txtCodigo.setText(codigo);
			txtTitulo.setVisibility(View.VISIBLE);
			txtTitulo.setText(titulo);
			lyCopiar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipData clip = ClipData.newPlainText("label", codigo);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(act, act.getString(R.string.codigo_copiado), Toast.LENGTH_SHORT).show();
					lyCodigo.setVisibility(View.GONE);
					lyDis.setVisibility(View.GONE);
				}
			});
			lyClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					lyCodigo.setVisibility(View.GONE);
					lyDis.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Hides the code panel and the overlay; unlike the other helpers, it has no null check.
	 */
	private void ocultarCodigoDescarga(){
		lyCodigo.setVisibility(View.GONE);
		lyDis.setVisibility(View.GONE);
	}
}
