/*
 * Lets the user reorder and delete the pages of one book shown in a draggable DynamicGridView.
 * onCreate decodes an Aplicacion, the book's list index "posicion" and a Libros from JSON intent
 * extras. It feeds the book's page list to a PaginaLibroAdapter and wires a long press to start
 * drag mode and a drop to end it. Each drag step swaps two entries of that same list and rewrites
 * their 1-based page numbers, so the list mirrors the grid order. Back returns the reordered
 * Libros as JSON with result code 1, while GuardarLibro copies the pages into the Aplicacion's
 * book at indiceLibro and saves it to shared preferences.
 */
package lanlafen.tecuento.nuevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.askerov.dynamicgrid.DynamicGridView;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.adapter.PaginaLibroAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;

/* Activity para ordenar las paginas de un libro arrastrandolas en la cuadricula
  */
public class OrdenarActivity extends AppCompatActivity {
	protected static final String TAG = "OrdenarActivity";

	NavigationAdapter NavAdapter;
	private Activity activity;
	private Aplicacion myAplicacion;
	private Libros myLibros;
	/**
	 * indiceLibro indexes getListaMisLibros() and is set only from the "posicion" extra;
	 * GuardarLibro relies on it pointing at an existing book.
	 */
	private int indiceLibro, indicePaginas = 1, totalPaginas = 1;
	private String pathImagenString = "", pathVideoString = "";

	private Typeface font;
	private PaginaLibroAdapter adapter;
	private DynamicGridView list;

	private EditText editText1;

	private boolean isAnadir = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_dynamicgridview);

		activity = this;
		font = Typeface.createFromAsset(activity.getAssets(),
				"albertus.ttf");
		myAplicacion = new Aplicacion();
		myLibros = new Libros();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			myAplicacion = cargarAplicacionParaIntent(bundle
					.getString("aplicacion"));
			// getInt returns 0 when "posicion" is absent, which targets the first book in the
			// list.
			indiceLibro = bundle.getInt("posicion");
			// The book arrives as JSON under "libro". Its page list becomes the adapter's data
			// below, so later edits to that list change what the grid shows.
			myLibros = cargarLibroParaIntent(bundle.getString("libro"));
			
		}

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setLogo(
				activity.getResources().getDrawable(
						R.drawable.ic_ordenar));

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar_principal, null);
		TextView textview = (TextView) v
				.findViewById(R.id.textView_actionbar_titulo);
		Typeface typeface = Typeface
				.createFromAsset(getAssets(), "albertus.ttf");
		textview.setTypeface(typeface);
		textview.setTextColor(Color.WHITE);
		textview.setText(activity.getResources().getString(R.string.ordenar_paginas));
		textview.setTextSize(16);

		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);      
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						R.drawable.ab_transparent_verde));
		
        // The custom view's parent is the Toolbar that setCustomView attached it to, so this must
        // come after setCustomView; before it, v has no parent.
        final Toolbar parent = (Toolbar) v.getParent();
        // This removes the horizontal padding of the Toolbar.
        parent.setContentInsetsAbsolute(0, 0);

		// setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set
		// for the colour to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.verde));
			
		}
		
		Toast.makeText(activity, activity.getResources().getText(R.string.mantenga_pulsado), Toast.LENGTH_SHORT).show();

		if (myAplicacion != null){ // Modificar libro antiguo, muestra los datos de paginas pasado a nuevo Libro
			list = (DynamicGridView) findViewById(R.id.gridView_biblioteca);
			// The adapter receives the same list object that the drag listener and BorrarPagina
			// change, so notifyDataSetChanged is enough to redraw after a swap.
			adapter = new PaginaLibroAdapter(OrdenarActivity.this,
					myLibros.getPaginas(), 4,1);

			list.setAdapter(adapter);

			

		}else {  // Modificar libro nuevo vacio
			list = (DynamicGridView) findViewById(R.id.gridView_biblioteca);
			adapter = new PaginaLibroAdapter(activity, null, 4,1);

			list.setAdapter(adapter);
		}

		int actionBarHeight = obtainActionBarHeight(); // toma la altura del
														// action bar para
														// hacer un padding
														// correcto del grid

		list.setPadding(0, actionBarHeight, 0, 0);
		list.setLongClickable(true);

		// A long press starts drag mode at the pressed cell; returning true consumes the long
		// press.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				list.startEditMode(position);
				return true;
			}
		});

		list.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				Log.d(TAG, "drag started at position " + position);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				Log.d(TAG,
						String.format(
								"drag item position changed from %d to %d",
								oldPosition, newPosition));

				
				// Swaps the two pages in the book's list and gives each its new 1-based number.
				// For example, a move from index 0 to 2 makes the old first page number 3 and the
				// old third page number 1, and then they trade slots. This keeps list index + 1
				// equal to numPagina for both pages.
				Pagina objetoapasar = new Pagina();
				Pagina objetoalugar = new Pagina();
				objetoapasar = myLibros.getPaginas().get(oldPosition);
				objetoapasar.setNumPagina(newPosition + 1);
				objetoalugar = myLibros.getPaginas().get(newPosition);
				objetoalugar.setNumPagina(oldPosition + 1);

				myLibros.getPaginas().set(newPosition, objetoapasar);
				myLibros.getPaginas().set(oldPosition, objetoalugar);

				adapter.notifyDataSetChanged();

			}
		});
		list.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				// Dropping ends drag mode, so a later back press takes the exit branch instead of
				// only leaving edit mode.
				list.stopEditMode();
			}
		});

		// Keeps the screen awake while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Copies the reordered pages into the book at indiceLibro and sets comprado to false and
	 * tipoLibro to 1. It takes the cover image and title from the first page, stores the page
	 * count and persists the whole Aplicacion. At least one page must exist, since index 0 is
	 * read.
	 */
	protected void GuardarLibro(){
		
		myAplicacion.getListaMisLibros().get(indiceLibro)
		.setPaginas(myLibros.getPaginas());
		myAplicacion.getListaMisLibros().get(indiceLibro)
				.setComprado(false);
		myAplicacion.getListaMisLibros().get(indiceLibro)
				.setTipoLibro(1);
		myAplicacion.getListaMisLibros().get(indiceLibro)
				.setImagenString(myLibros.getPaginas().get(0)
						.getUrl_imagen());
		myAplicacion.getListaMisLibros().get(indiceLibro)
				.setTitulo(myLibros.getPaginas().get(0)
						.getTexto());
		myAplicacion.getListaMisLibros().get(indiceLibro)
				.setNumPaginasTotales(myLibros.getPaginas().size());
		guardarAplicacionParaPreferences(myAplicacion, activity);
		
	}
	public void BorrarPagina(int position) {
		// With one page left the deletion is refused and a message is shown. This keeps at least
		// one page through this method, so getPaginas().get(0) in GuardarLibro stays valid.
		if (myLibros.getPaginas().size() > 1) {
			myLibros.getPaginas().remove(position);
			// The pages after it move up one place, and their numbers with them.
			for (int i = position; i < myLibros.getPaginas().size(); i++)
				myLibros.getPaginas().get(i).setNumPagina(i + 1);
			// For example, deleting position 1 of four pages leaves three pages numbered 1, 2 and
			// 3, and the total becomes 3.
			myLibros.setNumPaginasTotales(myLibros.getPaginas().size());
			// A new adapter is built from the shortened list and set on the grid, rebuilding every
			// cell.
			adapter = new PaginaLibroAdapter(OrdenarActivity.this,
					myLibros.getPaginas(), 4,1);

			list.setAdapter(adapter);
			
		} else
			Toast.makeText(activity, activity.getResources().getText(R.string.no_eliminat_ultima),
					250).show();
	}

	

	/**
	 * Replaces the action bar's logo and custom title view.
	 */
	private void RecargarActionBar(String titulo, int icono) {
		getSupportActionBar().setLogo(icono);

		LayoutInflater inflator = LayoutInflater.from(this);
		// Each call inflates a new view, so the title must be passed in every time.
		View v = inflator.inflate(R.layout.action_bar_principal, null);
		TextView textview = (TextView) v
				.findViewById(R.id.textView_actionbar_titulo);
		Typeface typeface = Typeface
				.createFromAsset(getAssets(), "albertus.ttf");
		textview.setTypeface(typeface);
		textview.setTextColor(Color.WHITE);
		textview.setText(titulo);
		textview.setTextSize(16);

		getSupportActionBar().setCustomView(v);

	}

	
	/**
	 * Reads actionBarSize from the activity theme in pixels, or -1 if it is unresolved. onCreate
	 * uses it as the grid's top padding so the first row is not drawn under the bar.
	 */
	private int obtainActionBarHeight() {
		int actionBarHeight = 0;

		int[] actionBarSizeTypedArrayIndices = { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = activity.obtainStyledAttributes(tv.data,
				actionBarSizeTypedArrayIndices);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();

		return actionBarHeight;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			// Up leaves drag mode first, so that onBackPressed returns the reordered book.
			list.stopEditMode();
			onBackPressed();
			finish();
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

	@Override
	public void onBackPressed() {
		
		// Si esta en modo edicion solo sale de el
		if (list.isEditMode())
			list.stopEditMode();
		else {
			// Result code 1 carries the reordered book as JSON under "libros". setResult must run
			// before finish for the caller to receive it.
			Intent i = new Intent();
			i.putExtra("libros", guardarLibroParaIntent(myLibros));
			setResult(1, i);
			finish();
		}
	}

	/**
	 * Asks whether to keep the changes. Yes saves through GuardarLibro and
	 * guardarAplicacionParaPreferences and then closes the dialog; No only closes it.
	 */
	public void mensajeSalir() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getText(R.string.cambios1));
		builder.setPositiveButton(activity.getResources().getText(R.string.si),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						GuardarLibro();
						guardarAplicacionParaPreferences(myAplicacion,
								activity);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("No",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Produces the JSON read back by cargarAplicacionParaIntent.
	 */
	public String guardarAplicacionParaIntent(Aplicacion myApp) {
		Gson gson = new Gson();
		String App = gson.toJson(myApp);
		return App;

	}

	/**
	 * A null extra gives null from Gson, which is replaced with an empty Aplicacion, so the result
	 * is never null.
	 */
	public Aplicacion cargarAplicacionParaIntent(String App) {

		Gson gson = new Gson();

		Aplicacion miApp = gson.fromJson(App, new TypeToken<Aplicacion>() {
		}.getType());

		if (miApp == null) {

			miApp = new Aplicacion();

		}
		return miApp;

	}

	public void guardarAplicacionParaPreferences(Aplicacion myApp,
			Activity activity) {
		Gson gson = new Gson();
		String aplicacion = gson.toJson(myApp);

		// Uses the same file and key as cargarAplicacionParaPreferences; commit() writes
		// synchronously.
		SharedPreferences.Editor prefs = activity.getSharedPreferences(
				"Misdatos", MODE_PRIVATE).edit();
		prefs.putString("aplicacion", aplicacion);
		prefs.commit();

	}

	public Aplicacion cargarAplicacionParaPreferences(Activity activity) {

		SharedPreferences settings = activity.getSharedPreferences("Misdatos",
				MODE_PRIVATE);

		// The null default marks that nothing has been saved, which the fallback below handles.
		String aplicacion = settings.getString("aplicacion", null);

		Gson gson = new Gson();

		Aplicacion miApp = gson.fromJson(aplicacion,
				new TypeToken<Aplicacion>() {
				}.getType());

		if (miApp == null) {

			miApp = new Aplicacion();

		}

		return miApp;
	}

	/**
	 * Produces the JSON that onBackPressed returns under "libros".
	 */
	public String guardarLibroParaIntent(Libros myLibros) {
		Gson gson = new Gson();
		String libro = gson.toJson(myLibros);

		return libro;

	}

	/**
	 * Unlike the Aplicacion loaders, this returns null for missing input rather than an empty
	 * Libros.
	 */
	public Libros cargarLibroParaIntent(String libros) {

		Gson gson = new Gson();
		Libros miLibro = gson
				.fromJson(libros, new TypeToken<Libros>() {
				}.getType());

		if (miLibro == null) {

			return null;

		}

		return miLibro;

	}

}
