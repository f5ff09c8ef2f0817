/*
 * Shows the collection's books in a grid through a GridPrincipalAdapter built on myAplicacion's
 * book list with the flags true and false. When no collection was passed to the constructor, a new
 * Aplicacion takes its place so the adapter still gets a list. The grid is padded down by the
 * action bar's height so its first row starts below the bar.
 */
package lanlafen.tecuento.principal;

import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.GridPrincipalAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;

public class EditarFragment extends Fragment {

    private GridView list;
    private GridPrincipalAdapter adapter;
    private ArrayList<Libros> result;
    private int id_ofertas_clientes;
    private Handler handler;
    private Thread t;
    private ProgressDialog pd;
    private boolean cargaPrimera=true;
    private int dondeposicion = 0;
    private Aplicacion myAplicacion;

    public EditarFragment() {
    }

    public EditarFragment(int posicion) {
        this.dondeposicion=posicion;
    }

    /**
     * Keeps the given collection, so the grid shows the caller's book list.
     */
    public EditarFragment(Aplicacion data) {
        myAplicacion =new Aplicacion();
        myAplicacion=data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.editar, container, false);

        list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);


            // With a collection given, the grid shows its books. Otherwise a new Aplicacion is
            // created and kept in the field.
            if(myAplicacion!=null) {
                adapter = new GridPrincipalAdapter(getActivity(), myAplicacion.getListaMisLibros(), true, false);
            }
            else{
                myAplicacion= new Aplicacion();
                adapter = new GridPrincipalAdapter(getActivity(), myAplicacion.getListaMisLibros(), true, false);
            }

            list.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            int actionBarHeight = obtainActionBarHeight();
            // The padding goes on the grid itself rather than the root view, so only the grid is
            // pushed below the action bar.
            list.setPadding(0, actionBarHeight, 0, 0);

        return rootView;
    }

    /**
     * Reads the theme's action bar size in pixels, or -1 when none is defined, and recycles the
     * TypedArray before returning.
     */
    private int obtainActionBarHeight(){
        int[] systemAttrs = {android.R.attr.actionBarSize};
        TypedValue typedValue = new TypedValue();
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, systemAttrs);
        int minHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return minHeight;
    }
}
