/*
 * Shows navigation rows, each with an Item_objct's title in the asset font at size 16 and its icon
 * resource. Every getView call inflates a new row and loads the font again, attaching a Fila
 * holder as the tag even though convertView is never reused.
 */
package lanlafen.tecuento.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Item_objct;

public class NavigationAdapter extends BaseAdapter {

    private Activity activity;

    ArrayList<Item_objct> arrayitms;

    public NavigationAdapter(Activity activity,ArrayList<Item_objct> arrayitms) {
        super();

        this.activity = activity;
        this.arrayitms = arrayitms;
    }

    /**
     * Returns the Item_objct itself, whereas getItemId simply echoes the position.
     */
    public Object getItem(int position) {
        return arrayitms.get(position);
    }

    public int getCount() {
        return arrayitms.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Fila view = new Fila();

        Typeface tf=Typeface.createFromAsset(activity.getAssets(), "albertus.ttf");

        Item_objct objectitm = arrayitms.get(position);

        View rowview = inflater.inflate(R.layout.itm, null);

        view.titulo_itm = (TextView) rowview.findViewById(R.id.title_item);
        view.titulo_itm.setText(objectitm.getTitulo());
        view.titulo_itm.setTypeface(tf);
        // The single-argument setTextSize uses scaled pixels.
        view.titulo_itm.setTextSize(16);

        view.icono = (ImageView) rowview.findViewById(R.id.icon);
        view.icono.setImageResource(objectitm.getIcono());
        rowview.setTag(view);

        return rowview;
    }

    /**
     * Holds the row's title and icon views; it is stored as the row's tag but is not read back by
     * this adapter.
     */
    public static class Fila {
        TextView titulo_itm;
        ImageView icono;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

}
