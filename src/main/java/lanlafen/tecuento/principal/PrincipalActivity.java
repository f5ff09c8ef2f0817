/*
 * Hosts the app's sections in content_frame, picked from a drawer whose positions index both the
 * title array and the icon array. The action bar search writes its text into filtros and filters
 * the grid of whichever section is showing. Started screens receive the shared Aplicacion as JSON
 * in their intent, and only GuardarEliminarLibro writes it back to preferences. The static overlay
 * methods act on the instance held in actual, so a background upload or download can report to
 * whichever main screen is shown at that moment. On start the activity registers for push messages
 * and then sends the stored token to the server.
 */
package lanlafen.tecuento.principal;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.descarga.DescargaFragment;
import lanlafen.tecuento.descarga.ReproducirDescargaActivity;
import lanlafen.tecuento.gcm.RegisterApp;
import lanlafen.tecuento.nuevo.EditarActivity;
import lanlafen.tecuento.nuevo.NuevoActivity2;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.CambiarTokenAndroid;
import lanlafen.tecuento.objetos.Filtros;
import lanlafen.tecuento.objetos.Item_objct;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.reproducir.ReproducirActivity;
import lanlafen.tecuento.videosayuda.Videosayuda;

/**
 * Main screen: a drawer of the app's sections over content_frame, the search box of the action bar,
 * and the overlay that shows a story being shared and its download code. One Aplicacion, from the
 * "aplicacion" extra, else from preferences, is handed to every section and every started screen.
 */
public class PrincipalActivity extends AppCompatActivity {

	/** The shown PrincipalActivity, whose overlay the static methods drive; null when there is none. */
	private static PrincipalActivity actual;

	/**
	 * The model shared by every section. Screens started from here get their own object, rebuilt
	 * from the JSON that intentCon puts in their intent.
	 */
	private Aplicacion myAplicacion;
	private String[] titulos;
	/**
	 * Kept open after onCreate because RecargarActionBarTitulo reads the logo for a drawer
	 * position from it each time a section is shown.
	 */
	private TypedArray NavIcons;
	private DrawerLayout NavDrawerLayout;
	private ListView NavList;
	/**
	 * Holds the search text from the action bar; filtrar also reads its title, description and tag
	 * settings.
	 */
	private final Filtros filtros = new Filtros();

	private ProgressBar pgBar;
	private LinearLayout lyDis;
	private LinearLayout lyEnvio;
	private TextView txtMensaje;
	private TextView txtMensaje2;
	private TextView txtTitulo;
	private TextView txtCodigo;
	private ConstraintLayout lyCodigo;
	private LinearLayout lyCopiar;
	private LinearLayout lyClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.principal_activity);
		// Set before any view is looked up, so a re-created screen takes over the overlay from the
		// instance it replaces.
		actual = this;
		// The loader is a process-wide singleton, so it is configured only once even when this
		// activity is created again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		String json = getIntent().getStringExtra("aplicacion");
		// The extra wins over the stored copy. With neither, cargarAplicacionParaPreferences gives
		// a new, empty Aplicacion.
		myAplicacion = json != null ? new Gson().fromJson(json, Aplicacion.class) : cargarAplicacionParaPreferences();

		titulos = getResources().getStringArray(R.array.nav_options);
		NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);
		ArrayList<Item_objct> NavItms = new ArrayList<Item_objct>();
		// Item i pairs title i with icon i. A missing icon entry gives -1 instead of throwing.
		for (int i = 0; i < titulos.length; i++) {
			NavItms.add(new Item_objct(titulos[i], NavIcons.getResourceId(i, -1)));
		}
		NavDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavList = (ListView) findViewById(R.id.lista);
		NavList.setAdapter(new NavigationAdapter(this, NavItms));
		NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is used as it is, as the index into titulos and NavIcons.
				MostrarFragment(position);
			}
		});

		pgBar = (ProgressBar) findViewById(R.id.pgBarra);
		lyDis = (LinearLayout) findViewById(R.id.lyDis);
		lyEnvio = (LinearLayout) findViewById(R.id.lyEnvio);
		txtMensaje = (TextView) findViewById(R.id.txtMensaje);
		txtMensaje2 = (TextView) findViewById(R.id.txtMensaje2);
		txtTitulo = (TextView) findViewById(R.id.txtTitulo);
		txtCodigo = (TextView) findViewById(R.id.txtCodigo);
		lyCodigo = (ConstraintLayout) findViewById(R.id.lyCodigo);
		lyCopiar = (LinearLayout) findViewById(R.id.lyCopiar);
		lyClose = (LinearLayout) findViewById(R.id.lyClose);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));
		// After a re-creation the FragmentManager restores the section that was in content_frame,
		// so the home section is added only on a first start.
		if (savedInstanceState == null) {
			MostrarFragment(0);
		}
		// Runs on every creation; registrarPush itself decides whether a new registration is
		// needed.
		registrarPush();
	}

	@Override
	protected void onDestroy() {
		if (actual == this) {
			actual = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the section at this drawer position; "Nuevo cuento" is a screen of its own.
	 */
	private void MostrarFragment(int posicion) {
		Fragment fragment;
		// Positions 2 to 7 each build a section fragment, and 0 and any other position fall to the
		// home grid. Each fragment gets the same Aplicacion object, not a copy.
		switch (posicion) {
			case 1:
				startActivity(intentCon(NuevoActivity2.class));
				NavDrawerLayout.closeDrawer(GravityCompat.START);
				// Returns early, so the title, the logo and the checked drawer item stay those of
				// the section already shown.
				return;
			case 2:
				fragment = new EditarFragment(myAplicacion);
				break;
			case 3:
				fragment = new DescargaFragment(myAplicacion);
				break;
			case 4:
				fragment = new Videosayuda(myAplicacion);
				break;
			case 5:
				fragment = new DescargaCodigoFragment(myAplicacion);
				break;
			case 6:
				fragment = new AjustesFragment(myAplicacion);
				break;
			case 7:
				fragment = new AyudaFragment(myAplicacion);
				break;
			default:
				fragment = new HomeFragment(myAplicacion);
				break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		// posicion must be within titulos, or this throws. The title and logo follow the replaced
		// section.
		RecargarActionBarTitulo(titulos[posicion], posicion);
		NavList.setItemChecked(posicion, true);
		NavDrawerLayout.closeDrawer(GravityCompat.START);
	}

	/** The Aplicacion that the sections share; a section that the system re-creates takes it from here. */
	public Aplicacion getAplicacion() {
		return myAplicacion;
	}

	/**
	 * Inflates a fresh custom view and loads the font asset on every call, then swaps it into the
	 * action bar.
	 */
	public void RecargarActionBarTitulo(String titulo, int posicion) {
		getSupportActionBar().setLogo(NavIcons.getResourceId(posicion, -1));
		View v = LayoutInflater.from(this).inflate(R.layout.action_bar_principal, null);
		TextView textView_actionbar_titulo = (TextView) v.findViewById(R.id.textView_actionbar_titulo);
		textView_actionbar_titulo.setTypeface(Typeface.createFromAsset(getAssets(), "albertus.ttf"));
		textView_actionbar_titulo.setTextColor(Color.WHITE);
		textView_actionbar_titulo.setText(titulo);
		textView_actionbar_titulo.setTextSize(16);
		getSupportActionBar().setCustomView(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem buscar = menu.add(R.string.buscar);
		buscar.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The search box is built in code, themed from the action bar, and hung on a menu item
		// that is always shown.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		buscar.setActionView(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String texto) {
				// Submitting runs the same filtering as typing, so Enter changes nothing that
				// typing has not already done.
				return onQueryTextChange(texto);
			}

			@Override
			public boolean onQueryTextChange(String texto) {
				// The text is stored first, because filtrarDatosFiltro reads it from filtros. An
				// empty box restores the unfiltered grid instead.
				filtros.setTexto(texto);
				if (texto.length() > 0) {
					filtrarDatosFiltro();
				} else {
					desFiltrarDatos();
				}
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (NavDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				NavDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				NavDrawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Gives the grid on screen the books that match the search, when there is a search.
	 */
	public void filtrarDatosFiltro() {
		// Being public, it can be called when there is no search; it then leaves the grid as it
		// is.
		if (filtros.getTexto().length() == 0) {
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Only the library and the store sections are filtered; the search does nothing to any
		// other section.
		if (fragment instanceof HomeFragment) {
			// The library loads the newest help video for itself: the search looks at the same one.
			if (myAplicacion.getListaLibrosAyuda_ultimo().isEmpty()) {
				myAplicacion.cargarLibrosAyuda_ultimos(this);
			}
			// The help books come first, then the own books read from preferences rather than from
			// myAplicacion. This is the order in which the filtered grid lists them.
			List<Libros> libros = new ArrayList<Libros>(myAplicacion.getListaLibrosAyuda_ultimo());
			libros.addAll(cargarAplicacionParaPreferences().getListaMisLibros());
			((HomeFragment) fragment).filtrarDatos(filtrar(libros));
		} else if (fragment instanceof DescargaFragment) {
			((DescargaFragment) fragment).filtrarDatos(filtrar(myAplicacion.getListaLibrosGoogle()));
		}
	}

	private void desFiltrarDatos() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof HomeFragment) {
			((HomeFragment) fragment).desFiltrarDatos();
		} else if (fragment instanceof DescargaFragment) {
			((DescargaFragment) fragment).desFiltrarDatos();
		}
	}

	/**
	 * The books whose title or description (as the Filtros says) holds its text, ignoring case, and
	 * whose tag is the Filtros's tag when it has one.
	 */
	private ArrayList<Libros> filtrar(List<Libros> libros) {
		// Both sides are lower-cased with Locale.ROOT, so a search for "cape" finds "Caperucita".
		// The guard in filtrarDatosFiltro means this text is never empty here.
		String texto = filtros.getTexto().toLowerCase(Locale.ROOT);
		ArrayList<Libros> encontrados = new ArrayList<Libros>();
		for (Libros libro : libros) {
			boolean enTitulo = filtros.isBuscarTitulo() && libro.getTitulo().toLowerCase(Locale.ROOT).contains(texto);
			boolean enDescripcion = filtros.isBuscarDescripcion()
					&& libro.getDescripcion().toLowerCase(Locale.ROOT).contains(texto);
			// An empty tag in filtros accepts every book; otherwise the book's tag must equal it
			// exactly.
			boolean etiqueta = filtros.getEtiqueta().length() == 0 || filtros.getEtiqueta().equals(libro.getEtiqueta());
			// With both title and description search turned off, no book can match.
			if ((enTitulo || enDescripcion) && etiqueta) {
				encontrados.add(libro);
			}
		}
		return encontrados;
	}

	public void MostrarReproducirActivity(int posicion, int tipo, boolean isDescargado) {
		// A help book is read from the help list, which the library screen does not load here.
		if (tipo == 3 && myAplicacion.getListaLibrosAyuda().isEmpty()) {
			myAplicacion.cargarLibrosAyuda(this);
		}
		// Here "posicion" indexes the list that tipo names and "filtrado" is false. The filtered
		// variant sends the title instead, since positions in a filtered grid do not match the
		// full list.
		startActivity(intentCon(ReproducirActivity.class).putExtra("posicion", posicion).putExtra("tipo", tipo)
				.putExtra("filtrado", false).putExtra("isDescargado", isDescargado));
	}

	public void MostrarReproducirActivityFiltrado(String titulo, int tipo, boolean isDescargado) {
		startActivity(intentCon(ReproducirActivity.class).putExtra("titulo", titulo).putExtra("tipo", tipo)
				.putExtra("filtrado", true).putExtra("isDescargado", isDescargado));
	}

	public void MostrarReproducirDescargaActivity(int posicion, int tipo) {
		startActivity(intentCon(ReproducirDescargaActivity.class).putExtra("posicion", posicion).putExtra("tipo", tipo));
	}

	public void MostrarEditarActivity(int posicion) {
		startActivity(intentCon(EditarActivity.class).putExtra("posicion", posicion));
	}

	/**
	 * Removes the book from the list the Editar grid shows and stores the change.
	 */
	public void GuardarEliminarLibro(int posicion) {
		// posicion indexes getListaMisLibros; a position outside it throws before anything is
		// stored.
		myAplicacion.getListaMisLibros().remove(posicion);
		// Written under the same file and key that cargarAplicacionParaPreferences reads. commit()
		// writes synchronously, so a later read sees the removal.
		getSharedPreferences("Misdatos", Context.MODE_PRIVATE).edit()
				.putString("aplicacion", new Gson().toJson(myAplicacion)).commit();
	}

	private Intent intentCon(Class<? extends Activity> pantalla) {
		// Sends the whole model as JSON under "aplicacion", the extra that onCreate of this screen
		// also reads.
		return new Intent(this, pantalla).putExtra("aplicacion", new Gson().toJson(myAplicacion));
	}

	private Aplicacion cargarAplicacionParaPreferences() {
		String json = getSharedPreferences("Misdatos", Context.MODE_PRIVATE).getString("aplicacion", null);
		// Gson returns null for a null string, which is the case when nothing has been saved yet;
		// a new Aplicacion is used then.
		Aplicacion aplicacion = new Gson().fromJson(json, Aplicacion.class);
		return aplicacion != null ? aplicacion : new Aplicacion();
	}

	/**
	 * Registers with the push service when no id is stored for this version of the app, then sends
	 * the stored id to the web service.
	 */
	private void registrarPush() {
		// The push data lives in its own preferences file, named after this class, apart from
		// "Misdatos".
		SharedPreferences prefs = getSharedPreferences(PrincipalActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		int version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			version = 0;
		}
		// Registers again when no id is stored or the stored version differs. A missing version
		// reads as -1, which never equals a real one. Example: appVersion 3 stored and versionCode
		// 4 now means a new registration.
		if (prefs.getString("registration_id", "").length() == 0 || prefs.getInt("appVersion", -1) != version) {
			new RegisterApp(getApplicationContext(), GoogleCloudMessaging.getInstance(this), version) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// enviarToken rereads the id from preferences after the task ends, rather than
					// using result.
					enviarToken();
				}
			}.execute();
		} else {
			enviarToken();
		}
	}

	private void enviarToken() {
		String id = getSharedPreferences(PrincipalActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("registration_id", "");
		// With no stored id, nothing is sent to the server.
		if (id.length() > 0) {
			CambiarTokenAndroid token = new CambiarTokenAndroid();
			token.setId_usuario(myAplicacion.getCodigoUsuario());
			token.setToken_id_android(id);
			myAplicacion.actualizarTokenAndroid(token, this);
		}
	}

	/**
	 * Shows the sending panel with this message. With descarga, the story is being downloaded.
	 */
	public static void mostrarDialogoCarga(String msg, boolean descarga) {
		// Does nothing when no main screen is shown. Otherwise it sets the heading for the kind of
		// transfer, then shows the panel with the bar at 5.
		if (actual != null) {
			actual.txtMensaje2.setText(descarga ? "Descargando cuento:" : "Enviando cuento:");
			actual.txtMensaje.setText(msg);
			mostrarDialogoCarga(5);
		}
	}

	public static void mostrarDialogoCarga(String msg) {
		mostrarDialogoCarga(msg, false);
	}

	/**
	 * Shows both the dimmed overlay and the sending panel, so progress updates make the panel
	 * appear even if it was hidden.
	 */
	public static void mostrarDialogoCarga(int pctg) {
		if (actual != null) {
			actual.lyDis.setVisibility(View.VISIBLE);
			actual.lyEnvio.setVisibility(View.VISIBLE);
			actual.pgBar.setProgress(pctg);
		}
	}

	/** The upload is over: the sending panel gives way to the download code panel. */
	public static void ocultarDialogoCarga() {
		if (actual != null) {
			// INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift
			// when the code panel takes its place.
			actual.lyEnvio.setVisibility(View.INVISIBLE);
			actual.lyCodigo.setVisibility(View.VISIBLE);
		}
	}

	/** With cerrar, the whole overlay closes: a download has no code to show. */
	public static void ocultarDialogoCarga(boolean cerrar) {
		if (!cerrar) {
			ocultarDialogoCarga();
		} else if (actual != null) {
			actual.lyEnvio.setVisibility(View.INVISIBLE);
			actual.lyDis.setVisibility(View.GONE);
		}
	}

	public static void ocultarDialogoCargaError() {
		if (actual != null) {
			// Hides the sending and code panels; the visibility of lyDis is left as it is.
			actual.lyEnvio.setVisibility(View.INVISIBLE);
			actual.lyCodigo.setVisibility(View.INVISIBLE);
		}
	}

	public static void ocultarCodigoDescarga() {
		if (actual != null) {
			// Closes the code panel together with the overlay; the copy and close buttons both end
			// here.
			actual.lyCodigo.setVisibility(View.GONE);
			actual.lyDis.setVisibility(View.GONE);
		}
	}

	/** Puts the code in the code panel, which shows once the upload is over. */
	public static void codigoDescarga(String codigo, Activity act) {
		if (actual != null) {
			// A fresh upload shows only the code, with no title; the panel itself appears later,
			// through ocultarDialogoCarga.
			actual.txtTitulo.setVisibility(View.GONE);
			actual.prepararCodigo(codigo, act);
		}
	}

	/** Shows at once the code of a story shared before, with its title. */
	public static void codigoDescarga(String codigo, Activity act, String titulo) {
		if (actual != null) {
			actual.txtTitulo.setVisibility(View.VISIBLE);
			actual.txtTitulo.setText(titulo);
			actual.prepararCodigo(codigo, act);
			// Unlike the two-argument form, this opens the overlay and the code panel at once.
			actual.lyDis.setVisibility(View.VISIBLE);
			actual.lyCodigo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The listeners are set again on every call, so they always hold the latest code and the
	 * activity that asked for it.
	 */
	private void prepararCodigo(final String codigo, final Activity act) {
		txtCodigo.setText(codigo);
		lyCopiar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clipboard comes from this screen, while the toast uses act, the screen that
				// asked for the code. Copying also closes the overlay.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("label", codigo));
				Toast.makeText(act, act.getString(R.string.codigo_copiado), Toast.LENGTH_SHORT).show();
				ocultarCodigoDescarga();
			}
		});
		lyClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ocultarCodigoDescarga();
			}
		});
	}
}
