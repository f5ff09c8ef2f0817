/*
 * Shows a demo reading of one book under an action bar that offers to buy or download it. onCreate
 * rebuilds the Aplicacion from the Gson JSON in the "aplicacion" intent extra and picks the book
 * by "posicion" from the user's list, or from the Google list when "tipo" is 2. It sets the bar's
 * title, price label and buy button, and hides the buy controls when the book matches an owned one
 * by getIdgoogle(). The pages are shown by a ReproducirDescargaFragment placed in content_frame.
 * Confirming a purchase adds the book to the user's list, saves the whole Aplicacion as JSON to
 * the "Misdatos" preferences and opens PrincipalActivity with the same JSON, finishing this
 * screen.
 */
package lanlafen.tecuento.descarga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.NavigationAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Item_objct;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.principal.PrincipalActivity;

public class ReproducirDescargaActivity extends AppCompatActivity {

	
	private Activity activity;
    private ArrayList<Item_objct> NavItms;
	NavigationAdapter NavAdapter;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] titulos; 
	private TypedArray NavIcons;

	private DrawerLayout NavDrawerLayout;
	private ListView NavList;
	private ActionBarDrawerToggle mDrawerToggle;
	
    
    
	private int donde=0;
	private Aplicacion myAplicacion;
	private Libros myLibros;
	/**
	 * Set in onCreate when the book is already owned; mensajeComprar uses it to choose which
	 * dialog to show.
	 */
	private boolean comprado;
	/**
	 * Index into whichever list tipoLibro selects.
	 */
	private int indiceLibro;
	/**
	 * Only 2 selects the Google list; it is also passed on to the page fragment.
	 */
	private int tipoLibro; 
	
	/**
	 * Page the fragment opens on.
	 */
	private int indicePaginas=1; 
	
	private int dondeaux;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reproducir_activity);
		NavIcons =  getResources().obtainTypedArray(R.array.navigation_iconos);
		titulos = getResources().getStringArray(R.array.nav_options);
		myAplicacion = new Aplicacion();
		myLibros = new Libros();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Everything below reads this deserialized copy, so purchases change it and not the
			// sender's objects. A missing extra yields an empty Aplicacion, and then any index
			// throws IndexOutOfBoundsException.
			myAplicacion = cargarAplicacionParaIntent(bundle.getString("aplicacion"));
			indiceLibro = bundle.getInt("posicion");
			tipoLibro = bundle.getInt("tipo");
			
			// Types 0, 1 and any other value all read the user's own list. Example: tipo 2 with
			// posicion 3 takes the fourth Google book.
			switch (tipoLibro) {
			case 0:
				myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
				break;
				
			case 1:
				myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);
				break;
				
			case 2:
				myLibros = myAplicacion.getListaLibrosGoogle().get(indiceLibro);;
				break;
				
			default:
				myLibros = myAplicacion.getListaMisLibros().get(indiceLibro);;
				break;
			}
			
			
			
			
		}
		activity = this;
		getSupportActionBar().setHomeButtonEnabled(false);     
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setDisplayShowCustomEnabled(true); 
		getSupportActionBar().setDisplayShowTitleEnabled(false); 
		getSupportActionBar().setDisplayUseLogoEnabled(true);  
		getSupportActionBar().setDisplayShowHomeEnabled(true); 
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.logos));
		
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.action_bar_descarga_reproducir, null);
		
		TextView textViewTitulo = (TextView) mCustomView.findViewById(R.id.textView_actionbar_titulo);
		Typeface tf = Typeface.createFromAsset(this.getAssets(),"albertus.ttf"); 
		textViewTitulo.setTypeface(tf); 
		textViewTitulo.setTextColor(Color.WHITE);
		textViewTitulo.setText(myLibros.getTitulo()+" (DEMO)");
		textViewTitulo.setTextSize(16);
		
		TextView textViewPrecio = (TextView) mCustomView.findViewById(R.id.textView1);
		textViewPrecio.setTypeface(tf);
		textViewPrecio.setTextSize(16);
		// A price of 0 shows the download label. Otherwise, with a price of 1.5, the label is the
		// buy text followed by 1.50, or 1,50 in a comma-decimal locale since String.format uses
		// the default locale, then a space and the euro symbol.
		if (myLibros.getPrecio()==0) {
			textViewPrecio.setText(activity.getResources().getString(R.string.descargar_ahora));
		}
		else {
			
			textViewPrecio.setText(activity.getResources().getString(R.string.comprar_ahora)+String.format("%.2f", myLibros.getPrecio())+" "+activity.getResources().getText(R.string.simbolo_euro));
			
		}
		
		// The delete icon is shown by default and hidden together with the buy layout once the
		// book is owned.
		ImageView imageEliminar = (ImageView) mCustomView.findViewById(R.id.imageView4);
		imageEliminar.setVisibility(View.VISIBLE);
		
		LinearLayout layoutComprar = (LinearLayout) mCustomView.findViewById(R.id.linearLayout1);
		
		// Comprueba si el libro ya está entre los comprados
		for(int i=0;i<myAplicacion.getListaMisLibros().size();i++)
		{
			// Ownership here is judged by getIdgoogle(), not by title as in DescargaFragment, and
			// the loop stops at the first match.
			if(myLibros.getIdgoogle() == myAplicacion.getListaMisLibros().get(i).getIdgoogle())
			{
				comprado = true;
				break;
			}
		}
		
		if (comprado) {
			imageEliminar.setVisibility(View.GONE);
			layoutComprar.setVisibility(View.GONE);
		}
		
		layoutComprar.setOnClickListener(
				new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The layout is gone when comprado is true, so in practice this click reaches
            	// mensajeComprar only with false.
            	mensajeComprar(comprado);
            }
        });
		
		ImageView image = (ImageView) mCustomView.findViewById(R.id.imageView6);
		image.setOnClickListener(
				new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
		
		getSupportActionBar().setCustomView(mCustomView);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_verde));
		
		((Toolbar)mCustomView.getParent()).setContentInsetsAbsolute(0, 0);
		// setStatusBarColor exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= 21) {
		      Window window = getWindow();
		      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		      window.setStatusBarColor((getResources().getColor(R.color.verde)));
		    
		}
		// Opens the fragment at page indicePaginas, which is 1.
		AddFragment(indicePaginas,myLibros.getNumPaginasTotales());
	}

	

	/**
	 * Not owned: the title is shown, the message is the free text at price 0 or the formatted
	 * price plus euro otherwise, and there are three buttons, where yes buys, saves and leaves
	 * while No and cancel only close. Owned: a single cancel button. Both paths then keep the
	 * screen on.
	 */
	public void mensajeComprar(Boolean comprado) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if(!comprado){
			
			builder.setTitle(activity.getResources().getString(R.string.comprar_cuento)+myLibros.getTitulo());
			if (myLibros.getPrecio()==0) {
				builder.setMessage(activity.getResources().getText(R.string.gratis1));
			}else {
				builder.setMessage(activity.getResources().getString(R.string.cuento_cuesta)+String.format("%.2f", myLibros.getPrecio())+activity.getResources().getText(R.string.euro));
				
			}
			
			builder.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// ComprarLibro must run first, so that both the saved preferences and the JSON
					// that MostrarPrincipalActivity passes on include the new book.
					ComprarLibro();
					Toast.makeText(activity,activity.getResources().getString(R.string.cuento_comprado), Toast.LENGTH_LONG).show();
					guardarAplicacionParaPreferences(myAplicacion, activity);
					dialog.dismiss();
					MostrarPrincipalActivity();

				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});
			builder.setNeutralButton(activity.getResources().getString(R.string.cancelar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});

			builder.create().show();
			
		}
		else {
			builder.setTitle(activity.getResources().getString(R.string.comprar_cuento)+myLibros.getTitulo());
			builder.setMessage(activity.getResources().getString(R.string.cuento_ya_comprado));
			builder.setNeutralButton(activity.getResources().getString(R.string.cancelar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.create().show();
			
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	/**
	 * Same as the not-owned branch of mensajeComprar(Boolean), without the ownership check or the
	 * keep-screen-on flag.
	 */
	public void mensajeComprar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.comprar_cuento)+myLibros.getTitulo());
		if (myLibros.getPrecio()==0) {
			builder.setMessage(activity.getResources().getText(R.string.gratis1));
		}else {
			builder.setMessage(activity.getResources().getString(R.string.cuento_cuesta)+String.format("%.2f", myLibros.getPrecio())+activity.getResources().getText(R.string.euro));
			
		}
		builder.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ComprarLibro();
				Toast.makeText(activity,activity.getResources().getString(R.string.cuento_comprado), Toast.LENGTH_LONG).show();
				guardarAplicacionParaPreferences(myAplicacion, activity);
				dialog.dismiss();
				MostrarPrincipalActivity();

			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		builder.setNeutralButton(activity.getResources().getString(R.string.cancelar),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();

	}

	public void MostrarPrincipalActivity() {

		Intent i = new Intent().setClass(this, PrincipalActivity.class);
		// Uses the same "aplicacion" extra key that onCreate reads. finish() then removes this
		// screen from the back stack.
		i.putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion));
		startActivity(i);
		finish();
	}

	protected void ComprarLibro() {
		// Adds the same myLibros object, now flagged as bought. There is no duplicate check, so
		// two calls add it twice.
		myLibros.setComprado(true);
		myAplicacion.getListaMisLibros().add(myLibros);
		
	}
	
	private void AddFragment(int pagina,int numPaginas) {
		// Page and type go straight into the fragment's constructor.
		Fragment fragment = new ReproducirDescargaFragment(activity,myLibros,pagina,tipoLibro);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		
		fragmentTransaction.commit();
		 
	}
	private int obtainActionBarHeight() {
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow behaves like back and then finishes the activity.
		case android.R.id.home:
		   super.onBackPressed();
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
		super.onBackPressed();
		finish();
	}

	public String guardarAplicacionParaIntent(Aplicacion aplicacion)
	{
		Gson gson = new Gson();
		// Gson serializes every non-transient field of the Aplicacion, including both book lists.
		String jsonCurProduct = gson.toJson(aplicacion);

		return jsonCurProduct;

	}
	
	public Aplicacion cargarAplicacionParaIntent(String json) {
		Gson gson = new Gson();
		// Null JSON gives null, which becomes a new empty Aplicacion, while malformed JSON throws
		// JsonSyntaxException.
		Aplicacion aplicacion = gson.fromJson(json, new TypeToken<Aplicacion>(){}.getType());
		return (aplicacion != null) ? aplicacion : new Aplicacion();

	}
	
	
	public void guardarAplicacionParaPreferences(Aplicacion aplicacion,Activity actividad) {
		Gson gson = new Gson();
		String jsonCurProduct = gson.toJson(aplicacion);
		
		SharedPreferences settings = actividad.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = settings.edit();
    	prefsEditor.putString("aplicacion", jsonCurProduct);
    	// commit() writes synchronously, so the data is stored before MostrarPrincipalActivity
    	// starts the next screen.
    	prefsEditor.commit();
		
	}
	
	public Aplicacion cargarAplicacionParaPreferences(Activity actividad) {
		Gson gson = new Gson();
		SharedPreferences settings = actividad.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
        // If the key was never saved, json is null, and the method returns a new empty Aplicacion.
        String json = settings.getString("aplicacion", null);
        Aplicacion aplicacion = gson.fromJson(json, new TypeToken<Aplicacion>(){}.getType());
        return (aplicacion != null) ? aplicacion : new Aplicacion();
		
	}
	
	
	
}
