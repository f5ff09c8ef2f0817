/*
 * Supplies cells for a drag-reorderable grid of book pages, each showing the page text, a "page N"
 * label, an image decoded from a local file path, and a delete button. Delete opens a confirmation
 * dialog, and confirming calls BorrarPagina on the hosting context. That context is cast to
 * OrdenarActivity when opcion is 1 and to OrdenarNuevoActivity when it is 2, so the adapter must
 * be built by the matching activity. With any other opcion the dialog just closes.
 */
package lanlafen.tecuento.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import lanlafen.tecuento.R;
import lanlafen.tecuento.nuevo.OrdenarActivity;
import lanlafen.tecuento.nuevo.OrdenarNuevoActivity;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;

public class PaginaLibroAdapter extends BaseDynamicGridAdapter {
    private Context activity;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;

    private ImageButton imageButton3;
    private ImageButton imageButton2;

    private ImageButton imageButton;

    private ImageView imageView;

    private TextView textView;

    private TextView textView2;

    private List<Pagina> paginas;
    private Libros ofertas;
    private DisplayImageOptions options;

    /**
     * Chooses which host activity type receives the delete call; set once in the constructor.
     */
    private int opcion;

    private Boolean editar=false;

    Typeface tf;

    /**
     * l and b are handed unchanged to the dynamic grid superclass, and this adapter keeps its own
     * reference to l.
     */
    public PaginaLibroAdapter(Context a, List<Pagina> l, int b, int op) {
        super(a, l, b);
        activity=a;
        paginas = new ArrayList<Pagina>();
        // paginas ends up as the caller's list, the same object passed to the superclass.
        paginas=l;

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

        opcion=op;
    }

    /**
     * Inflates a fresh cell on each call and reads the page at this position from paginas.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.pagina_grid_item_gridadapter, null);

        textView = (TextView)vi.findViewById(R.id.textView1); // page text
        textView.setText(paginas.get(position).getTexto());
        textView.setTypeface(tf);

        textView2 = (TextView)vi.findViewById(R.id.textView2); // page number
        textView2.setTypeface(tf);
        // Builds the label from the resource text, a space and the page number, for example page 3
        // gives the text followed by " 3".
        textView2.setText(activity.getResources().getText(R.string.pagina)+ " "+String.valueOf(paginas.get(position).getNumPagina()));

        imageView=(ImageView)vi.findViewById(R.id.imageView1); // thumb image
        PhotoUtils photoUtils = new PhotoUtils(activity);
        // The stored image location is treated as a local file path and decoded through
        // PhotoUtils.
        Uri uri = Uri.fromFile(new File(paginas.get(position).getUrl_imagen()));
        imageView.setImageBitmap(photoUtils.getImage(uri));

        imageButton2=(ImageButton)vi.findViewById(R.id.imageButton2); // delete page
        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is captured when the cell is built, so the delete targets the page
                // that was at that index at that time.
                mensajeSalir(position);
            }
        });

        return vi;
    }


    /**
     * Confirms deletion before delegating. The actual removal, and any refresh of the grid,
     * happens in the host activity's BorrarPagina.
     */
    public void mensajeSalir(final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(activity.getResources().getString(R.string.eliminar_titulo));
        b.setMessage(activity.getResources().getText(R.string.eilminar_pagina1));

        b.setPositiveButton(activity.getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (opcion==1){
                    ((OrdenarActivity)activity).BorrarPagina(position);
                }
                else if (opcion==2){
                    ((OrdenarNuevoActivity)activity).BorrarPagina(position);
                }
                dialog.dismiss();

            }
        });

        // The negative label is a literal rather than a string resource.
        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog d = b.create();

        d.show();
    }

}
