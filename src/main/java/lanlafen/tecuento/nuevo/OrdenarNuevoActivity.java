/*
 * Lets the user reorder the pages of one book by dragging them in a grid, then hands the edited
 * book back to the caller. The book and the Aplicacion arrive as Gson JSON strings in the intent
 * extras. onCreate decodes them, builds a PaginaLibroAdapter over the book's own page list and
 * wires long-click, drag and drop listeners on the DynamicGridView. Drags swap entries in that
 * same list and renumber them, BorrarPagina removes one, and onBackPressed serializes myLibros
 * into the result intent. The field myLibros is the state every handler edits, so the adapter and
 * the returned book always show the same list.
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
import android.widget.AdapterView.OnItemLongClickListener;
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

@SuppressWarnings("unused")
public class OrdenarNuevoActivity extends AppCompatActivity {
	
	protected static final String TAG = "OrdenarActivity";
	private PaginaLibroAdapter adapter;
    private DynamicGridView list;
    private int indicePaginas=1;
    private Typeface font;
    private Activity activity;
    private Aplicacion myAplicacion;
    private Libros myLibros;
    private int totalPaginas = 1;
    private int indiceLibro;
    private String pathImagenString="";
    private String pathVideoString="";
    private boolean isAnadir=false;
    private EditText editText1; 
    NavigationAdapter NavAdapter;
		 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_dynamicgridview);
        activity = this;
        font = Typeface.createFromAsset(activity.getAssets(),  "albertus.ttf");
        myAplicacion= new Aplicacion();
        myLibros = new Libros();
        // Without extras the empty Aplicacion and Libros made just above stay in place. With
        // extras, a missing or null "libro" string makes cargarLibroParaIntent return null, which
        // sends onCreate down the else branch below, while a missing "aplicacion" still yields a
        // new Aplicacion.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

        	myAplicacion = cargarAplicacionParaIntent(extras.getString("aplicacion"));
        	indiceLibro = extras.getInt("posicion");
        	myLibros = cargarLibroParaIntent(extras.getString("libro"));
        	
        }
        
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(activity.getResources().getDrawable(R.drawable.ic_ordenar));
		
		// The default title is hidden above, so this inflated view carries the title text in the
		// custom font.
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar_principal, null);
		TextView textoTitulo = (TextView)v.findViewById(R.id.textView_actionbar_titulo);
		textoTitulo.setTypeface(Typeface.createFromAsset(getAssets(), "albertus.ttf"));
		textoTitulo.setTextColor(Color.WHITE);
		textoTitulo.setText(activity.getResources().getString(R.string.ordenar_paginas));
		textoTitulo.setTextSize(16);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));
		// Once setCustomView has attached the view, its parent is the support Toolbar. Zeroing the
		// toolbar's content insets lets the custom title reach the left edge.
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0,0);
		// setStatusBarColor exists only from API 21, and it takes effect only with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.verde));
		}
		Toast.makeText(activity, activity.getResources().getText(R.string.mantenga_pulsado),Toast.LENGTH_SHORT).show();
		
        // Both branches use the same adapter arguments. The only difference is that with no book
        // the adapter gets a null page list.
        if (myLibros!=null)
        {
        	list = (DynamicGridView)findViewById(R.id.gridView_biblioteca);
        	adapter = new PaginaLibroAdapter(this, myLibros.getPaginas(),4,2);
        	list.setAdapter(adapter);
        }
        else
        {
        	
        	list = (DynamicGridView)findViewById(R.id.gridView_biblioteca);
        	adapter = new PaginaLibroAdapter(activity, null,4,2);
        	list.setAdapter(adapter);
        }
        // The grid is pushed down by one action bar height. If the theme doesn't resolve
        // actionBarSize, the value is -1.
        int actionBarHeight = obtainActionBarHeight();
        list.setPadding(0, actionBarHeight, 0, 0);
        
        
        list.setLongClickable(true);
        // A long press starts drag mode at the pressed cell. Returning true consumes the press.
        list.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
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
		    Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
		    Pagina pag1 = new Pagina();
		    Pagina pag2 = new Pagina();
		    pag1 = myLibros.getPaginas().get(oldPosition);
		    pag1.setNumPagina(newPosition+1);
		    pag2 = myLibros.getPaginas().get(newPosition);
		    pag2.setNumPagina(oldPosition+1);
		    myLibros.getPaginas().set(newPosition, pag1);
		    myLibros.getPaginas().set(oldPosition, pag2);
		    adapter.notifyDataSetChanged();
		}
		});
        
        list.setOnDropListener(new DynamicGridView.OnDropListener() {
            /**
            * drop item - leave edit mode
            */
            @Override
            public void onActionDrop() {
                list.stopEditMode();
            }
        });
        
      
       Window window = getWindow();
	   window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }    
	
	/**
	 * Removes the page at posicion, renumbers the pages behind it, updates the total and rebuilds
	 * the adapter. For example, with 4 pages, deleting posicion 1 renumbers the pages now at
	 * indexes 1 and 2 to 2 and 3, and the total becomes 3.
	 */
	public void BorrarPagina(int posicion)
	{
		// This method never removes the last page. With one page or fewer it only shows a toast
		// and changes nothing.
		if (myLibros.getPaginas().size()<=1)
		{
			Toast customtoast = Toast.makeText(activity, activity.getResources().getText(R.string.no_eliminat_ultima),250);customtoast.show();
		}
		
		else
		{
		myLibros.getPaginas().remove(posicion);
		// The pages after it move up one place, and their numbers with them.
		for (int i = posicion; i < myLibros.getPaginas().size(); i++)
			myLibros.getPaginas().get(i).setNumPagina(i + 1);
		myLibros.setNumPaginasTotales(myLibros.getPaginas().size());
		// A new adapter is set on the grid over the same list rather than notifying the old one.
		adapter = new PaginaLibroAdapter(this, myLibros.getPaginas(),4,2);
		
        list.setAdapter(adapter);
		}
	}
	
	/**
	 * Swaps in a new logo and a freshly inflated title view with the given text. It styles the
	 * title the same way onCreate does.
	 */
	private void RecargarActionBar(String title,int drawable)
	{
		
		getSupportActionBar().setLogo(drawable);
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar_principal, null);
		TextView textoTitulo = (TextView)v.findViewById(R.id.textView_actionbar_titulo);
		textoTitulo.setTypeface(Typeface.createFromAsset(getAssets(), "albertus.ttf"));
		textoTitulo.setTextColor(Color.WHITE);
		textoTitulo.setText(title);
		textoTitulo.setTextSize(16);
		getSupportActionBar().setCustomView(v);
	}
	
	/**
	 * Resolves the theme attribute actionBarSize to pixels through a one-entry styled-attribute
	 * lookup.
	 */
	private int obtainActionBarHeight() {
        
		int ACTION_BAR_HEIGHT = 0;
		final int[] attrs = { android.R.attr.actionBarSize };

		final TypedValue value = new TypedValue ();
		final TypedArray array = activity.obtainStyledAttributes (value.data, attrs);

		// index zero relates to the first entry in attrs, which is actionBarSize
		ACTION_BAR_HEIGHT = array.getDimensionPixelSize (0, -1);

		// The TypedArray is recycled only after the size is read from it.
		array.recycle ();
		return ACTION_BAR_HEIGHT;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
               // The home button takes the same path as the back key, out of edit mode, so that
               // the book is handed back.
               case android.R.id.home:
               {
            	    list.stopEditMode();
            	    onBackPressed();
            	    finish();
	                return true;
               }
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
	
	@Override protected void onPause() {
        super.onPause();
        
    }
	
	/**
	 * The first back press in drag mode only leaves drag mode. Otherwise the whole book, with its
	 * reordered pages, goes back to the caller as JSON.
	 */
	public void onBackPressed() {
		if (list.isEditMode()) 
		{
			list.stopEditMode();
		} 
		else
		{
			Intent intent = new Intent();
			intent.putExtra("libros", guardarLibroParaIntent(myLibros));
			// The caller gets result code 1 and reads the book from the "libros" extra.
			setResult(1, intent);
	        finish();
		}
	}
	
	/**
	 * Asks for confirmation with a yes/no dialog. Only "yes" runs GuardarLibro and writes the
	 * whole Aplicacion to preferences.
	 */
	public void mensajeSalir()
	{
		AlertDialog.Builder mensaje = new AlertDialog.Builder(activity);
		mensaje.setMessage(activity.getResources().getText(R.string.cambios1));
		mensaje.setPositiveButton(activity.getResources().getText(R.string.si), 
        new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog,int which) {
        		
        		OrdenarNuevoActivity.this.GuardarLibro();
        		guardarAplicacionParaPreferences(myAplicacion, OrdenarNuevoActivity.this.activity );
        		dialog.dismiss();
        		
        	    }
        	  });
        mensaje.setNegativeButton("No", 
                new DialogInterface.OnClickListener() {
                	
                	public void onClick(DialogInterface dialog,int which) {
                		
               	    dialog.dismiss();
               	    }
               	  });
        mensaje.create().show();
	}

	/**
	 * Gson round trip for intent extras, the reverse of cargarAplicacionParaIntent.
	 */
	public String guardarAplicacionParaIntent (Aplicacion app)
	 {
	     Gson gson = new Gson();
	     String json = gson.toJson(app);
	     return json;
	 }
	 
	 public Aplicacion cargarAplicacionParaIntent (String json)
	 {
	     Gson gson= new Gson();
	     // Gson returns null for a null string, so a missing extra falls back to a new Aplicacion.
	     Aplicacion aplicacion= gson.fromJson(json, new TypeToken<Aplicacion>(){}.getType());
	     if (aplicacion == null) return new Aplicacion();
	     return aplicacion;
	 }
	 
	 public void guardarAplicacionParaPreferences (Aplicacion app, Activity activity)
	 {
	     Gson gson = new Gson();
	     String json = gson.toJson(app);
	     // The whole Aplicacion is stored as one JSON string under the key "aplicacion" in the
	     // private "Misdatos" preferences file. commit writes it synchronously, and its boolean
	     // result is ignored.
	     SharedPreferences mPrefs = activity.getSharedPreferences("Misdatos", MODE_PRIVATE);
	     SharedPreferences.Editor prefsEditor = mPrefs.edit();
	     prefsEditor.putString("aplicacion", json);
	     prefsEditor.commit();
	 }
	 
	 public Aplicacion cargarAplicacionParaPreferences (Activity activity)
	 {
	     SharedPreferences mPrefs = activity.getSharedPreferences("Misdatos",MODE_PRIVATE);
	     Gson gson= new Gson();
	     // If nothing has been saved yet the JSON is null and the method returns a new Aplicacion.
	     String json = mPrefs.getString("aplicacion", null);
	     Aplicacion aplicacion= gson.fromJson(json, new TypeToken<Aplicacion>(){}.getType());
	     if (aplicacion == null) return new Aplicacion();
	     return aplicacion;
	 }
	 
	 protected void GuardarLibro() {
	    	
	    }
	 
	 public String guardarLibroParaIntent (Libros libro)
	 {
	     Gson gson = new Gson();
	     String json = gson.toJson(libro);
	     return json;
	 }
	 
	 public Libros cargarLibroParaIntent (String json)
	 {
	     Gson gson= new Gson();
	     Libros libro= gson.fromJson(json, new TypeToken<Libros>(){}.getType());
	     // Unlike the Aplicacion loaders, a null result is passed on, and onCreate checks for it.
	     if (libro == null) return null;
	     return libro;
	 }
	
	
}
