/*
 * Builds one grid cell per Libros entry, choosing how the image, price, age label and buy button
 * appear from the book's type number: type 0 reads its image from the app assets, type 1 from a
 * local file, and types 2 and 3 from a URL. Type 2 cells can be bought. A purchase marks the book,
 * appends it to a freshly loaded Aplicacion, stores that Aplicacion as JSON in SharedPreferences
 * and restarts PrincipalActivity with the same JSON. Tapping a cell opens the book through the
 * host activity, which must be a PrincipalActivity for the casts to hold. When the adapter is
 * built with the filter flag, positions are mapped back to the full list by title.
 */
package lanlafen.tecuento.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.PhotoUtils;
import lanlafen.tecuento.principal.PrincipalActivity;

public class GridDescargasAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so every constructor call replaces the inflater used by all instances with the one
     * from the newest adapter's activity.
     */
    private static LayoutInflater inflater=null;

    /**
     * Reassigned on each getView call, so these view fields always point at the views of the cell
     * built most recently, not of a particular row.
     */
    private ImageButton imageButton3;
    private ImageButton imageButton2;
    private TextView textView11;

    private ImageButton imageButton;

    private ImageView imageView;

    private TextView textView;

    private TextView textView2;

    private TextView textView12;

    private List<Libros> ofertas;
    private DisplayImageOptions options;

    RelativeLayout RelativeLayout1;

    private Boolean editar=false;

    /**
     * Replaced by a stored copy during purchases and by list reloads during title lookups, so its
     * contents depend on which of those ran last.
     */
    private Aplicacion myAplicacion = new Aplicacion();

    /**
     * When true, ofertas holds a subset and abrirCuento must translate a cell to its index in the
     * full list, matching by title.
     */
    private boolean datosFiltrados=false;

    Typeface tf;

    public GridDescargasAdapter(Activity a, List<Libros> l) {
        activity=a;
        ofertas=l;
        inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The font is read from assets once per adapter and then shared by every text view in
        // every cell.
        tf=Typeface.createFromAsset(a.getApplicationContext().getAssets(), "albertus.ttf");

        // One placeholder drawable covers loading, empty URI and failure; images are cached in
        // memory and on disk so scrolling back does not refetch.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.imagen_carga_defecto)
                .showImageForEmptyUri(R.drawable.imagen_carga_defecto)
                .showImageOnFail(R.drawable.imagen_carga_defecto)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

    }

    /**
     * Same setup as the two-argument constructor, plus the filter flag; the other constructor
     * leaves that flag false.
     */
    public GridDescargasAdapter(Activity a, List<Libros> l, boolean b) {
        activity=a;
        ofertas=l;
        inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tf=Typeface.createFromAsset(a.getApplicationContext().getAssets(), "albertus.ttf");

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.imagen_carga_defecto)
                .showImageForEmptyUri(R.drawable.imagen_carga_defecto)
                .showImageOnFail(R.drawable.imagen_carga_defecto)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        datosFiltrados=b;
    }

    /**
     * A null list yields zero cells, so the grid simply shows nothing.
     */
    public int getCount() {
        if (ofertas!=null){
            return ofertas.size();
        }
        else{
            return 0;
        }

    }

    /**
     * Returns the position itself as an Integer, not the Libros object; callers needing the book
     * must index ofertas themselves.
     */
    public Object getItem(int position) {
        if (ofertas!=null){
            return position;
        }
        else{
            return 0;
        }

    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Flags the adapter's own entry as bought and appends that same object to the own-books list
     * of a freshly loaded Aplicacion. Nothing is written to storage here; the caller has to save
     * myAplicacion afterwards or the purchase is lost.
     */
    protected void ComprarLibro (int position){

        ofertas.get(position).setComprado(true);
        myAplicacion= new Aplicacion();
        myAplicacion=cargarAplicacionParaPreferences(activity);
        myAplicacion.getListaMisLibros().add(ofertas.get(position));

    }

    /**
     * Serialises the whole Aplicacion with Gson under the key "aplicacion" in the private
     * "Misdatos" preferences; commit writes synchronously, so the data is stored before the caller
     * goes on to restart the activity.
     */
    public void guardarAplicacionParaPreferences(Aplicacion aplicacion, Activity a){
        String aplicacionString = new Gson().toJson(aplicacion);

        SharedPreferences appSharedPrefs = a.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString("aplicacion", aplicacionString);


        prefsEditor.commit();
    }

    /**
     * Reverses the save. If the key is absent, json is null and Gson returns null, which is
     * replaced by an empty Aplicacion, so callers never receive null.
     */
    public Aplicacion cargarAplicacionParaPreferences(Activity a){
        Aplicacion aplicacion;
        SharedPreferences appSharedPrefs= a.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
        String json = appSharedPrefs.getString("aplicacion", null);
        Type type = new TypeToken<Aplicacion>(){}.getType();
        aplicacion = new Gson().fromJson(json, type);

        if (aplicacion==null){
            aplicacion=new Aplicacion();
        }
        return aplicacion;
    }

    /**
     * Produces the same JSON shape as the stored copy, so the receiving activity can parse the
     * extra the same way.
     */
    public String guardarAplicacionParaIntent(Aplicacion aplicacion){
        String json = new Gson().toJson(aplicacion);
        return json;
    }

    /**
     * Sends myAplicacion in its current state, then finish() closes the current activity so going
     * back does not return to the stale grid.
     */
    public void MostrarPrincipalActivity(){
        Intent myIntent = new Intent().setClass(activity,
                PrincipalActivity.class);
        myIntent.putExtra("aplicacion", guardarAplicacionParaIntent(myAplicacion));
        activity.startActivity(myIntent);
        activity.finish();
    }

    /**
     * Asks for confirmation before buying. The message reads as free when the price is exactly 0.
     * Otherwise the price is formatted with two decimals in the default locale, so 1.5 shows as
     * "1,50" under a Spanish locale.
     */
    public void mensajeComprar(final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(activity.getResources().getString(R.string.comprar_cuento)+ofertas.get(position).getTitulo());

        if (ofertas.get(position).getPrecio()==0){
            b.setMessage(activity.getResources().getText(R.string.gratis1));
        }
        else{
            b.setMessage(activity.getResources().getString(R.string.cuento_cuesta)+String.format("%.2f",ofertas.get(position).getPrecio())+activity.getResources().getText(R.string.euro));
        }

        b.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                myAplicacion=cargarAplicacionParaPreferences(activity);

                // ComprarLibro reloads myAplicacion itself and then appends the book, so the
                // object saved next contains the new purchase.
                ComprarLibro(position);
                Toast.makeText(activity, activity.getResources().getString(R.string.cuento_comprado),Toast.LENGTH_LONG).show();

                // Must run after ComprarLibro, because ComprarLibro changes only the in-memory
                // copy.
                guardarAplicacionParaPreferences(myAplicacion, activity);
                imageButton3.setVisibility(View.GONE);
                dialog.dismiss();
                // Restarts the main screen carrying the updated Aplicacion as JSON, which rebuilds
                // the grid with the book shown as bought.
                MostrarPrincipalActivity();

            }
        });

        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog d = b.create();

        d.show();
    }

    /**
     * Reloads the full book list into myAplicacion on every call, then returns the first entry
     * whose title equals the given one exactly, or null when none does.
     */
    private Libros devolverLibroFiltrado(String titulo){
        myAplicacion.cargarLibrosGoogle(activity);
        for (int i=0;i<myAplicacion.getListaLibrosGoogle().size();i++){
            if (myAplicacion.getListaLibrosGoogle().get(i).getTitulo().equals(titulo)){
                return myAplicacion.getListaLibrosGoogle().get(i);
            }
        }
        return null;

    }

    /**
     * Reloads the list and returns the index of the first exact title match. The result is 0 both
     * when nothing matches and when the first entry matches.
     */
    private int devolverPosicionLibroFiltrado(String titulo){
        myAplicacion.cargarLibrosGoogle(activity);
        int posicion=0;
        for (int i=0;i<myAplicacion.getListaLibrosGoogle().size();i++){
            if (myAplicacion.getListaLibrosGoogle().get(i).getTitulo().equals(titulo)){
                posicion = i;
                break;
            }
        }
        return posicion;

    }

    /**
     * posicion is the index handed to the activity, and posicion2 indexes ofertas for the
     * downloaded flag or the title. Type 2 opens the download player, type 3 the regular player,
     * and any other type does nothing. In filtered mode the full-list index is used instead, so a
     * filtered cell whose book is fifth in the full list opens index 4.
     */
    private void abrirCuento(int tipolibro, int posicion, int posicion2){
        if (!datosFiltrados){
            if (tipolibro==2){
                ((PrincipalActivity) activity).MostrarReproducirDescargaActivity(posicion,tipolibro);
            }
            else if (tipolibro==3){
                ((PrincipalActivity) activity).MostrarReproducirActivity(posicion,tipolibro, ofertas.get(posicion2).isCuentoDescargadoCodigo());
            }
        }
        else{
            // Requires that the title also appears in the list loaded by cargarLibrosGoogle,
            // because libro is dereferenced immediately afterwards.
            Libros libro = devolverLibroFiltrado(ofertas.get(posicion2).getTitulo());
            if (libro.getTipoLibro()==2){
                ((PrincipalActivity) activity).MostrarReproducirDescargaActivity(devolverPosicionLibroFiltrado(ofertas.get(posicion2).getTitulo()),libro.getTipoLibro());
            }
            else if (libro.getTipoLibro()==3){
                ((PrincipalActivity) activity).MostrarReproducirActivity(devolverPosicionLibroFiltrado(ofertas.get(posicion2).getTitulo()),libro.getTipoLibro(), libro.isCuentoDescargadoCodigo());
            }
        }
    }

    /**
     * Ignores convertView and inflates a new cell on every call, so the shared view fields are set
     * up fresh each time.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.descargas_grid_item_gridadapter, null);

        textView = (TextView)vi.findViewById(R.id.textView1); // title
        textView.setText(ofertas.get(position).getTitulo());
        textView.setTypeface(tf);

        textView2 = (TextView)vi.findViewById(R.id.textView2);
        textView2.setTypeface(tf);

        textView11= (TextView)vi.findViewById(R.id.textView11);
        textView11.setTypeface(tf);

        textView12= (TextView)vi.findViewById(R.id.textView12);
        textView12.setTypeface(tf);

        imageButton3=(ImageButton)vi.findViewById(R.id.imageButton3);



        imageView=(ImageView)vi.findViewById(R.id.imageView1); // thumb image

        PhotoUtils photoUtils = new PhotoUtils(activity);

        // Copied into a final local so the click listeners below capture the type of this row.
        final int tipo = ofertas.get(position).getTipoLibro();

        switch (ofertas.get(position).getTipoLibro()){
            case 0:

                try {
                    // For type 0 the image string is an asset path. An IOException is only logged,
                    // which leaves the image view empty.
                    imageView.setImageBitmap(BitmapFactory.decodeStream(activity.getResources().getAssets().open(ofertas.get(position).getImagenString())));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                imageButton3.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);

                break;
            case 1:
                // For type 1 the image string is a file-system path, which is wrapped in a file
                // URI and decoded by PhotoUtils.
                Uri uri = Uri.fromFile(new File(ofertas.get(position).getImagenString()));
                imageView.setImageBitmap(photoUtils.getImage(uri));
                imageButton3.setVisibility(View.GONE);
                textView2.setVisibility(View.GONE);
                break;
            case 2:
                // For types 2 and 3 the image string is a URL loaded asynchronously with the
                // placeholder options.
                ImageLoader.getInstance().displayImage(ofertas.get(position).getImagenString(), imageView, options);
                imageButton3.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.VISIBLE);
                if (ofertas.get(position).getPrecio()==0){
                    textView2.setText(activity.getResources().getString(R.string.gratis));
                }
                else{
                    textView2.setText(String.format("%.2f",ofertas.get(position).getPrecio())+activity.getResources().getText(R.string.simbolo_euro));
                }
                if (ofertas.get(position).isTodosPublicos()){
                    textView11.setText(activity.getResources().getText(R.string.todos_publicos));
                }
                else{
                    // Equal minimum and maximum ages give a "from N" label; otherwise the label is
                    // built as from-min-to-max years, for example 3 and 6.
                    if (ofertas.get(position).getEdad_minima()==ofertas.get(position).getEdad_maxima()){
                        textView11.setText(activity.getResources().getString(R.string.a_partir)+String.valueOf(ofertas.get(position).getEdad_minima()));
                    }
                    else{
                        textView11.setText(activity.getResources().getString(R.string.de_edad)+String.valueOf(ofertas.get(position).getEdad_minima())+activity.getResources().getString(R.string.a_edad)+String.valueOf(ofertas.get(position).getEdad_maxima())+" "+activity.getResources().getText(R.string.anios));
                    }
                }
                textView12.setText(ofertas.get(position).getEtiqueta());
                // Runs after the button was made visible above, so books already bought lose the
                // buy button.
                if (ofertas.get(position).isComprado()){
                    imageButton3.setVisibility(View.GONE);
                }
                imageButton3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mensajeComprar(position);
                    }
                });
                break;
            case 3:
                ImageLoader.getInstance().displayImage(ofertas.get(position).getImagenString(), imageView, options);
                imageButton3.setVisibility(View.GONE);

                textView2.setVisibility(View.GONE);
                // INVISIBLE keeps the age label's space in the layout, while the other labels
                // collapse with GONE.
                textView11.setVisibility(View.INVISIBLE);
                textView12.setVisibility(View.GONE);

                break;
        }

        imageButton=(ImageButton)vi.findViewById(R.id.imageButton1);
        imageButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.play));

        RelativeLayout1 = (RelativeLayout)vi.findViewById(R.id.RelativeLayout1);

        // The cell background, the play button and the image all trigger the same open action.
        RelativeLayout1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // position serves both as the unfiltered index and as the index into ofertas used
                // to read the title or the downloaded flag.
                abrirCuento(tipo,position,position);
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                abrirCuento(tipo,position,position);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                abrirCuento(tipo,position,position);
            }
        });

        return vi;
    }

    /**
     * Returns the live list, so changes made through it show up in the adapter.
     */
    public List<Libros> getItemList() {
        return ofertas;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the grid to redraw.
     */
    public void setItemList(List<Libros> itemList) {
        this.ofertas = itemList;
    }

}
