/*
 * Hosts a single-page editor screen. onCreate restores an Aplicacion from the JSON "aplicacion"
 * intent extra and builds a custom action bar titled from the third nav_options entry. It then
 * calls AddFragment, which swaps a NuevoFragment into content_frame and rebuilds the action bar
 * with a page counter. Aplicacion state moves between screens as Gson JSON, either in intent
 * extras or in the "Misdatos" shared preferences under the key "aplicacion". Each loader falls
 * back to a fresh Aplicacion when nothing is stored.
 */
package lanlafen.tecuento.nuevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Item_objct;
import lanlafen.tecuento.objetos.Libros;

public class NuevoActivity extends AppCompatActivity {

	private ListView NavList;
	private ArrayList<Item_objct> NavItms;
	NavigationAdapter NavAdapter;
	private boolean doubleBackToExitPressedOnce;
	private CharSequence mTitle, mDrawerTitle;
	private DrawerLayout NavDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;// Objeto modo Drawer
	private TypedArray NavIcons;
	

		
	
	private Activity activity;
	private Aplicacion myAplicacion;
	private Libros myLibros;
	
	

	private String[] titulos;
	private int donde = 0, dondeaux;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nuevo_activity);
		NavIcons = getResources().obtainTypedArray(R.array.navigation_iconos);

		titulos = getResources().getStringArray(R.array.nav_options);
		this.activity = this;

		myAplicacion = new Aplicacion();
		myLibros = new Libros();

		// With no extras the empty Aplicacion created above stays. With extras but no "aplicacion"
		// key, getString yields null, Gson returns null and cargarAplicacionParaIntent substitutes
		// a new Aplicacion.
		Bundle bundle = this.getIntent().getExtras();
		if (!(bundle == null)) {
			myAplicacion = cargarAplicacionParaIntent(bundle
					.getString("aplicacion"));
			
		}

		// Below API 11 only the up arrow is configured here; the custom view is still installed
		// afterwards by AddFragment through RecargarActionBar.
		if (Build.VERSION.SDK_INT >= 11) {
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setLogo(R.drawable.lateral_editar);

			LayoutInflater inflator = LayoutInflater.from(this);
			View v = inflator.inflate(R.layout.action_bar_nuevo, null);
			
			TextView textview = (TextView) v
					.findViewById(R.id.textView_actionbar_titulo);
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"albertus.ttf");
			textview.setTypeface(typeface);
			textview.setTextColor(Color.WHITE);
			// titulos[2] needs nav_options to hold at least three entries, otherwise this throws
			// ArrayIndexOutOfBoundsException.
			textview.setText(titulos[2]);
			textview.setTextSize(16);
			
			TextView textviewPaginas = (TextView) v
					.findViewById(R.id.textView1);
			textviewPaginas.setTypeface(typeface);
			textviewPaginas.setTextColor(Color.WHITE);
			textviewPaginas.setText("1/1");
			textviewPaginas.setTextSize(16);
			
			ImageView imagen = (ImageView) v
					.findViewById(R.id.imageView4);
			// Hidden at start, which matches RecargarActionBar: it shows this image only for pages
			// after the first.
			imagen.setVisibility(View.GONE);
			
			getSupportActionBar().setCustomView(v);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));

			

		} else {
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Runs last, so the action bar configured above exists before RecargarActionBar replaces
		// its custom view.
		AddFragment(1, 1);
	}

	/**
	 * Inflates a fresh action_bar_nuevo view on each call and installs it as the custom view, so
	 * anything set on the previous view is discarded. The counter reads pagina/totalPaginas; for
	 * example, 2 and 5 give "2/5".
	 */
	private void RecargarActionBar(String titulo, final int pagina,
			final int totalPaginas) { // recarga el Action Bar

		LayoutInflater inflator = LayoutInflater.from(this);
		final View v = inflator.inflate(R.layout.action_bar_nuevo, null);
		
		TextView textview = (TextView) v
				.findViewById(R.id.textView_actionbar_titulo);
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(),
				"albertus.ttf");
		textview.setTypeface(typeface);
		textview.setTextColor(Color.WHITE);
		textview.setText(titulo);
		textview.setTextSize(16);
		
		TextView textviewPaginas = (TextView) v
				.findViewById(R.id.textView1);
		textviewPaginas.setTypeface(typeface);
		textviewPaginas.setTextColor(Color.WHITE);
		textviewPaginas.setText(pagina + "/" + totalPaginas);
		textviewPaginas.setTextSize(16);
		
		ImageView imagen =(ImageView) v.findViewById(R.id.imageView4);
		// Page 1 hides the image and page 2 or later shows it, so a call with (titulo, 3, 5) makes
		// it visible.
		if (pagina > 1)
			imagen.setVisibility(View.VISIBLE);
		else
			imagen.setVisibility(View.GONE);
		
		imagen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
				
		ImageView imagen2 = (ImageView) v.findViewById(R.id.imageView5);
		imagen2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ab_transparent_verde));
	}

	/**
	 * The donde parameter hides the field of the same name; only the argument is passed on as the
	 * page number.
	 */
	private void AddFragment(int donde, int totalPaginas) { // carga el fragment
															// de aqui
		NuevoFragment fragment = new NuevoFragment(activity);

		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = fragmentManager
				.beginTransaction();
		mFragmentTransaction.replace(R.id.content_frame, fragment);

		// commit() schedules the replace rather than running it at once, so the fragment may not
		// be attached yet when the action bar is rebuilt on the next line.
		mFragmentTransaction.commit();
		RecargarActionBar(titulos[2], donde, totalPaginas);
	}

	/**
	 * Resolves actionBarSize through obtainStyledAttributes; getDimensionPixelSize returns -1 when
	 * the attribute has no value. The TypedArray is recycled before returning, so it must not be
	 * read afterwards.
	 */
	private int obtainActionBarHeight() { //altura del action bar
		int actionBarHeight = 0;

		int[] actionBarSizeTypedArrayIndices = { android.R.attr.actionBarSize };
		TypedArray a = this.obtainStyledAttributes(new TypedValue().data,
				actionBarSizeTypedArrayIndices);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();

		return actionBarHeight;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The up arrow goes to the superclass back handling, which finishes this activity.
		case android.R.id.home:
			super.onBackPressed();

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
		
		super.onBackPressed();	
		
	}

	/**
	 * Serialises the whole Aplicacion to JSON, the format cargarAplicacionParaIntent reads back
	 * from the "aplicacion" extra.
	 */
	public String guardarAplicacionParaIntent(Aplicacion myApp) {
		Gson gson = new Gson();
		String App = gson.toJson(myApp);
	

		return App;

	}

	/**
	 * Gson returns null for a null argument, so a missing extra yields a fresh Aplicacion; callers
	 * always get a non-null result.
	 */
	public Aplicacion cargarAplicacionParaIntent(String App) {

		Gson gson = new Gson();
		
		Aplicacion miApp = gson.fromJson(App,
				new TypeToken<Aplicacion>() {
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
	

		 // commit() writes synchronously. "aplicacion" in "Misdatos" is the same key that
		 // cargarAplicacionParaPreferences reads.
		 SharedPreferences.Editor prefs =
		 activity.getSharedPreferences("Misdatos",MODE_PRIVATE)
				.edit();
		 prefs.putString("aplicacion", aplicacion);
		 prefs.commit();

		
	}

	public Aplicacion cargarAplicacionParaPreferences(Activity activity) {

		 SharedPreferences settings =
		 activity.getSharedPreferences("Misdatos",MODE_PRIVATE);

		// The null default means nothing has been saved yet; Gson turns it into null and the check
		// below replaces that with a new Aplicacion.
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
	

}
