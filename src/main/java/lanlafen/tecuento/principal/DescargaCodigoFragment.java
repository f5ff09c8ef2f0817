/*
 * Lets the user download a shared story by typing its code, and shows or withdraws the story they
 * share themselves. onCreateView reads the shared story's code and title from the
 * CodigoDescargaCuento preferences to choose which layout shows, and wires the delete, copy and
 * download buttons. A download runs in two worker threads. The first asks JSONDescargarLibroCodigo
 * for the book's data. The second, guardarLibro, fetches each page's image and video into the
 * cache folder, appends the book to myAplicacion and saves everything as JSON. Handlers created on
 * the UI thread carry each result back to show dialogs, and accepting the success dialog opens the
 * library through mostrarBiblioteca.
 */
package lanlafen.tecuento.principal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

import lanlafen.tecuento.R;
import lanlafen.tecuento.json.JSONBorrarLibro;
import lanlafen.tecuento.json.JSONDescargarLibroCodigo;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.LibroDescargaCodigoDatos;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;

public class DescargaCodigoFragment extends Fragment {

    private Fragment fragment;
    /**
     * Font loaded once in onCreate and set on each text view of the layout in onCreateView.
     */
    private Typeface tf;
    /**
     * Navigation titles, filled in onCreateView. mostrarBiblioteca reads entry 0 for the action
     * bar title, so onCreateView must have run before it.
     */
    private String[] titulos;
    private ListView NavList;
    private DrawerLayout NavDrawerLayout;
    /**
     * Used by the copy button to put the shared code on the clipboard.
     */
    private ClipboardManager clipboard;
    /**
     * Kept as a field because actualizarDatosCuentoCompartido shows or hides it. It must be found
     * in onCreateView before that method is first called.
     */
    ImageView imgBorrar;
    /**
     * Progress percentage shown in the loading dialog while guardarLibro runs. The worker thread
     * updates it and posts runnables that read it only when they run on the UI thread, so a
     * runnable can show a value set after it was posted.
     */
    private int pctg=15;
    /**
     * Book collection that a downloaded book is appended to and that is saved as JSON. It is set
     * by the constructor or, when null, taken from PrincipalActivity in onCreateView.
     */
    private Aplicacion myAplicacion;
    /** The activity the fragment was created in; the download worker keeps using it after the user leaves. */
    private Activity actividad;

    public DescargaCodigoFragment() {
    }

    /**
     * Keeps nothing from posicion. myAplicacion stays null, so onCreateView falls back to the
     * activity's collection.
     */
    public DescargaCodigoFragment(int posicion) {
    }

    /**
     * Keeps the given collection, so a downloaded book is appended to the same object the caller
     * holds.
     */
    public DescargaCodigoFragment(Aplicacion data) {
        myAplicacion =new Aplicacion();
        myAplicacion=data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the font asset into tf through the application context's assets.
        tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "albertus.ttf");
        // Captured here so guardarLibro, which runs off the UI thread, can post progress and read
        // strings without calling getActivity.
        actividad = getActivity();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the server, on a worker thread, to delete the shared story idCuento, then reports the
     * outcome on the UI thread. The result travels in a one-element array because the inner
     * classes can only capture final locals. A JSONException leaves it false, which leads to the
     * error dialog.
     */
    private void borrarCuentoCompartido(final int idCuento){
        // Built on the calling thread, which is the UI thread when reached from the delete dialog,
        // so runnables posted to it run there.
        final Handler uiHandler = new Handler();
        final boolean[] resultado = {false};
        new Thread(){
            public void run(){
                super.run();
                JSONBorrarLibro jsonBorrarLibro=new JSONBorrarLibro(getActivity());
                try {
                    resultado[0] = jsonBorrarLibro.run(idCuento);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        if(resultado[0]){
                            // Success clears the code and title and sets idCuento to -1. The
                            // refresh below then sees an empty code and shows the no-shared-story
                            // layout with the delete and copy controls hidden.
                            SharedPreferences misPreferenciasDescarga = getActivity().getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit =misPreferenciasDescarga.edit();
                            edit.putString("codigo","");
                            edit.putString("titulo","");
                            edit.putInt("idCuento",-1);
                            edit.commit();
                            actualizarDatosCuentoCompartido(getView());

                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            ad.setMessage(getActivity().getResources().getString(R.string.cuento_compartido_borrado));
                            ad.setPositiveButton(getResources().getString(R.string.aceptar), null);
                            ad.show();
                        }else {
                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            ad.setMessage(getActivity().getResources().getString(R.string.cuento_compartido_error));
                            ad.setPositiveButton(getResources().getString(R.string.aceptar), null);
                            ad.show();
                        }



                    }
                });
            }
        }.start();
    }

    /**
     * Opens the library after a 125 ms delay by replacing content_frame with a HomeFragment built
     * on the same myAplicacion. The change is added to the back stack, so Back returns here, and
     * the action bar title is set to titulos[0]. Any Throwable, such as the activity being gone
     * when the delay ends, is printed and swallowed.
     */
    private void mostrarBiblioteca()
    {
        fragment = null;
        int posicion = 0;
        final int dondeposicion = posicion;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fragment = new HomeFragment(myAplicacion);
                    if (fragment != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.replace(R.id.content_frame, fragment);
                        trans.addToBackStack(null);
                        trans.commit();
                        ((PrincipalActivity) getActivity()).setTitle(titulos[0]);
                        ((PrincipalActivity) getActivity()).RecargarActionBarTitulo(titulos[0], 0);
                    } else {
                        Log.e("Error  ", "MostrarFragment" + dondeposicion);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        },125);
    }

    /**
     * Switches the layout between two states based on the saved code. An empty code shows
     * lyNoCuentoCompartido and hides the delete and copy controls. Otherwise it shows
     * lyCuentoSubido with the code and a caption built from the title. Called from onCreateView
     * and again after a successful delete.
     */
    private void actualizarDatosCuentoCompartido(View rootView){
        SharedPreferences misPreferenciasDescarga = getActivity().getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);
        String tituloCompartido = misPreferenciasDescarga.getString("titulo", "");
        String codigoCompartido = misPreferenciasDescarga.getString("codigo", "");

        TextView textView6 = (TextView)rootView.findViewById(R.id.textView6);
        TextView textView8 = (TextView)rootView.findViewById(R.id.textView8);
        TextView txtTitulo2 = (TextView)rootView.findViewById(R.id.txtTitulo2);
        TextView txtTit = (TextView)rootView.findViewById(R.id.txtTit);
        TextView txtCodigoCuento = (TextView)rootView.findViewById(R.id.txtCodigoCuento);
        TextView textView7 = (TextView)rootView.findViewById(R.id.textView7);
        TextView textView14 = (TextView)rootView.findViewById(R.id.textView14);
        TextView txtCodigoCuento2 = (TextView)rootView.findViewById(R.id.txtCodigoCuento2);
        EditText txtCodigo = (EditText)rootView.findViewById(R.id.txtCodigo);

        LinearLayout lyCuentoSubido = (LinearLayout) rootView.findViewById(R.id.lyCuentoSubido);
        LinearLayout lyNoCuentoCompartido = (LinearLayout) rootView.findViewById(R.id.lyNoCuentoCompartido);
        LinearLayout lyCopiar = (LinearLayout) rootView.findViewById(R.id.lyCopiar);


        if(codigoCompartido.length()<=0){
            lyCuentoSubido.setVisibility(View.GONE);
            lyNoCuentoCompartido.setVisibility(View.VISIBLE);
            imgBorrar.setVisibility(View.GONE);
            lyCopiar.setVisibility(View.GONE);
        }else {
            lyCuentoSubido.setVisibility(View.VISIBLE);
            lyNoCuentoCompartido.setVisibility(View.GONE);
            txtCodigoCuento.setText(codigoCompartido);
            String tituloCorto= "";
            // Titles longer than 20 characters are cut to their first 19 plus an ellipsis. A
            // 25-character title becomes 22 characters, while one of exactly 20 is shown whole.
            if(tituloCompartido.length()>20) {
                tituloCorto = tituloCompartido.substring(0, 19) + "...";
            }
            else
                tituloCorto = tituloCompartido;

            txtTitulo2.setText("Estas compartiendo \n\""+tituloCorto+"\"");
            imgBorrar.setVisibility(View.VISIBLE);
            lyCopiar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.descarga_cuento_codigo_fragment, container, false);
        // Re-created by the system through the no-argument constructor: share the main screen's.
        if (myAplicacion == null)
            myAplicacion = ((PrincipalActivity) getActivity()).getAplicacion();
        RelativeLayout relativeLayout1 = (RelativeLayout)rootView.findViewById(R.id.relativeLayout1);

        // Pads the whole layout down by the action bar's height so the content starts below it.
        int actionBarHeight = obtainActionBarHeight();
        rootView.setPadding(0, actionBarHeight, 0, 0);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "albertus.ttf");
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        NavDrawerLayout = (DrawerLayout)rootView.findViewById(R.id.drawer_layout);
        NavList = (ListView)rootView.findViewById(R.id.lista);
        // Must be loaded before mostrarBiblioteca can run, since it reads the first entry.
        titulos = getResources().getStringArray(R.array.nav_options);

        TextView textView6 = (TextView)rootView.findViewById(R.id.textView6);
        TextView textView8 = (TextView)rootView.findViewById(R.id.textView8);
        TextView txtTitulo2 = (TextView)rootView.findViewById(R.id.txtTitulo2);
        TextView txtTit = (TextView)rootView.findViewById(R.id.txtTit);
        TextView txtCodigoCuento = (TextView)rootView.findViewById(R.id.txtCodigoCuento);
        TextView textView7 = (TextView)rootView.findViewById(R.id.textView7);
        TextView textView14 = (TextView)rootView.findViewById(R.id.textView14);
        TextView txtCodigoCuento2 = (TextView)rootView.findViewById(R.id.txtCodigoCuento2);
        final EditText txtCodigo = (EditText)rootView.findViewById(R.id.txtCodigo);
        imgBorrar = (ImageView)rootView.findViewById(R.id.imgBorrar);

        textView6.setTypeface(tf);
        textView8.setTypeface(tf);
        txtTitulo2.setTypeface(tf);
        txtTit.setTypeface(tf);
        txtCodigoCuento.setTypeface(tf);
        textView7.setTypeface(tf);
        txtCodigo.setTypeface(tf);
        textView14.setTypeface(tf);
        txtCodigoCuento2.setTypeface(tf);

        LinearLayout lyCuentoSubido = (LinearLayout) rootView.findViewById(R.id.lyCuentoSubido);
        LinearLayout lyNoCuentoCompartido = (LinearLayout) rootView.findViewById(R.id.lyNoCuentoCompartido);
        LinearLayout lyCopiar = (LinearLayout) rootView.findViewById(R.id.lyCopiar);
        // These preferences are read again at click time, so the delete and copy buttons use the
        // values stored then, not those seen when the view was built.
        final SharedPreferences misPreferenciasDescarga = getActivity().getSharedPreferences("CodigoDescargaCuento", Context.MODE_PRIVATE);

        // Runs after imgBorrar is found above, since this call sets its visibility.
        actualizarDatosCuentoCompartido(rootView);
        imgBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setMessage(getActivity().getResources().getString(R.string.borrar_cuento_compartido));

                ad.setPositiveButton(getActivity().getResources().getString(R.string.si), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing idCuento falls back to 0 here.
                        borrarCuentoCompartido(misPreferenciasDescarga.getInt("idCuento", 0));
                    }
                });
                ad.setNegativeButton("No", null);
                ad.show();
            }
        });
        lyCopiar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the code as stored at click time. The copy control is hidden whenever no
                // code is stored.
                ClipData clip = ClipData.newPlainText("label",misPreferenciasDescarga.getString("codigo",""));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getActivity().getString(R.string.codigo_copiado), Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout btnDescargar = (LinearLayout)rootView.findViewById(R.id.btnDescargar);
        btnDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a prompt; no request is made.
                if(txtCodigo.getText().length()<=0){
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setMessage(getActivity().getResources().getString(R.string.escribe_codigo_descarga));
                    ad.setPositiveButton(getResources().getString(R.string.aceptar), null);
                    ad.show();
                }else
                {
                    // The loading dialog stays up until one of the result branches below, or
                    // guardarLibro, hides it.
                    PrincipalActivity.mostrarDialogoCarga(getActivity().getResources().getString(R.string.dialogo_descarga),true);


                    // Both handlers are made on the UI thread in this click, so runnables posted
                    // from either worker thread run there.
                    final Handler uiHandler = new Handler();
                    final Handler uiHandler2 = new Handler();
                    new Thread(){
                        public void run(){
                            super.run();
                            JSONDescargarLibroCodigo jsonDescargarLibro=new JSONDescargarLibroCodigo(getActivity());
                            LibroDescargaCodigoDatos libroDescargado=new LibroDescargaCodigoDatos();
                            try {
                                // The code is sent upper-cased whatever the user typed. If run
                                // throws, libroDescargado stays the freshly built instance, so the
                                // non-null branch below is taken.
                                libroDescargado = jsonDescargarLibro.run(txtCodigo.getText().toString().toUpperCase());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final LibroDescargaCodigoDatos fLibro = libroDescargado;
                            uiHandler.post(new Runnable() {
                                public void run() {

                                    // Three outcomes: a null result is reported as an expired
                                    // code, a book with no pages as a wrong code, and any other
                                    // book is saved.
                                    if(fLibro!=null){

                                        if(fLibro.getPaginas().size()<=0){
                                            PrincipalActivity.ocultarDialogoCarga(true);
                                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                                            ad.setMessage(getActivity().getResources().getString(R.string.codigo_descarga_error));
                                            ad.setPositiveButton(getResources().getString(R.string.aceptar), null);
                                            ad.show();
                                        }
                                        else{
                                            // Relabels the loading dialog with the book's title
                                            // while guardarLibro runs. guardarLibro needs at least
                                            // one page, which the size check above ensures.
                                            PrincipalActivity.mostrarDialogoCarga(fLibro.getTitulo(),true);


                                            new Thread(){
                                                public void run(){
                                                    super.run();

                                                    // Blocks this second worker for the whole download.
                                                    // The dialog below is posted only once the book has
                                                    // been written to preferences.
                                                    guardarLibro(fLibro);

                                                    uiHandler2.post(new Runnable() {
                                                        public void run() {
                                                            // The book is saved; a screen the user has left shows no dialog.
                                                            if (getActivity() == null)
                                                                return;
                                                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                                                            ad.setMessage(getActivity().getResources().getString(R.string.cuento_descargado_ok));
                                                            ad.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                                                           public void onClick(DialogInterface dialog, int which) {
                                                                               mostrarBiblioteca();
                                                                           }
                                                                       });
                                                            ad.show();
                                                        }
                                                    });

                                                }
                                            }.start();
                                        }

                                    }else{
                                        PrincipalActivity.ocultarDialogoCarga(true);
                                        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                                        ad.setMessage(getActivity().getResources().getString(R.string.codigo_descarga_caducado));
                                        ad.setPositiveButton(getResources().getString(R.string.aceptar), null);
                                        ad.show();
                                    }
                                }
                            });

                        }
                    }.start();





                }
            }
        });

        return rootView;
    }

    /**
     * Returns the theme's actionBarSize in pixels, or -1 when the attribute gives none. The
     * TypedArray is recycled before returning.
     */
    private int obtainActionBarHeight(){
        int[] systemAttrs = {android.R.attr.actionBarSize};
        TypedValue typedValue = new TypedValue();
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, systemAttrs);
        int minHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return minHeight;
    }

    /**
     * Builds a Libros from the downloaded data and fetches each page's image and video into the
     * cache folder. It runs on a worker thread, so UI work is posted through actividad. Progress
     * starts at 15, and porcentajeCarga (93 divided by the page count, in integer arithmetic) is
     * added after each image and each video. With 3 pages that is 31 per file, so three pages with
     * one image each take pctg from 15 to 108. With 100 pages it is 0 and the bar stays at 15. A
     * book with no pages would divide by zero.
     */
    private void guardarLibro(LibroDescargaCodigoDatos fLibro){
        Libros nuevoLibro=new Libros();
        nuevoLibro.setTitulo(fLibro.getTitulo());
        nuevoLibro.setId(fLibro.getId());
        // The total comes from the server's page list, counted before any page is fetched.
        nuevoLibro.setNumPaginasTotales(fLibro.getPaginas().size());
        nuevoLibro.setPaginas(new ArrayList<Pagina>());
        pctg=15;
        // Pictures and videos are written into this folder, so it must exist first.
        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/Data/lanlafen.tecuento/cache/libros").mkdirs();
        int porcentajeCarga=93/nuevoLibro.getNumPaginasTotales();
        actividad.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrincipalActivity.mostrarDialogoCarga(pctg);
            }
        });

        // Sorting first means the local page numbers assigned below, counting from 0, follow the
        // pages' natural ordering rather than the order the server sent them in.
        Collections.sort(fLibro.getPaginas());

        int pagina=0;
        for(LibroDescargaCodigoDatos.DatosPagina paginaLibro:fLibro.getPaginas()){

            Pagina paginaN = new Pagina();
            paginaN.setNumPagina(pagina);
            // The page's text is taken from the downloaded page's title.
            paginaN.setTexto(paginaLibro.getTitulo());

            // An empty image name skips both the download and its progress step.
            if(paginaLibro.getUrl_imagen().length()>0){
                Bitmap image=getBitmapFromURL(actividad.getString(R.string.url_descarga_datos)+paginaLibro.getUrl_imagen());
                String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/Data/lanlafen.tecuento/cache/libros";
                File folder = new File(extStorageDirectory);
                // A name that resolves outside the cache folder gives null. The page then keeps no
                // image, but progress still advances below.
                File file = archivoEnCarpeta(folder, paginaLibro.getUrl_imagen());
                if(file!=null) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // the download may have failed, leaving no bitmap to write
                        if(image!=null)
                            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch(FileNotFoundException e) {
                        e.printStackTrace();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                    // The local path is stored even when the bitmap was null and the file was left
                    // empty.
                    paginaN.setUrl_imagen(file.getAbsolutePath());


                    // The first page's image, when it has one, becomes the book's cover. A later
                    // page's image is never used for the cover.
                    if(pagina==0)
                        nuevoLibro.setImagenString(file.getAbsolutePath());
                }


                pctg+=porcentajeCarga;
                actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PrincipalActivity.mostrarDialogoCarga(pctg);
                    }
                });
            }

            // Unlike images, videos are copied as raw bytes in 1024-byte chunks rather than
            // decoded.
            if(paginaLibro.getUrl_video().length()>0){


                int count;
                final String DIRECTORIO_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/Data/lanlafen.tecuento/cache/libros/";
                // Same containment check as for images. A null result skips the copy but still
                // advances progress.
                File destinoVideo = archivoEnCarpeta(new File(DIRECTORIO_SDCARD), paginaLibro.getUrl_video());
                if(destinoVideo!=null) try {
                    URL url = new URL(actividad.getString(R.string.url_descarga_datos)+paginaLibro.getUrl_video());
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(destinoVideo);

                    byte data[] = new byte[1024];

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    // Only a finished copy gives the page its video.
                    paginaN.setUrl_videoString(DIRECTORIO_SDCARD + paginaLibro.getUrl_video());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                pctg+=porcentajeCarga;
                actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PrincipalActivity.mostrarDialogoCarga(pctg);
                    }
                });
            }


            // Every page is added, with or without media, so the local page list has the same
            // length as the server's.
            nuevoLibro.getPaginas().add(paginaN);
            pagina++;
        }
        // Hides the loading dialog before saving to preferences, so the dialog is already gone
        // while the commit runs.
        actividad.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrincipalActivity.ocultarDialogoCarga(true);
            }
        });
        guardarLibroEnPreferencias(nuevoLibro);
    }

    /**
     * Returns the file for nombre inside carpeta only when its canonical path lies under the
     * folder's canonical path followed by a separator. Otherwise, or if resolving a path throws
     * IOException, it returns null. For example, ../x resolves to the folder's parent and gives
     * null, and a name that resolves to the folder itself also gives null because of the trailing
     * separator.
     */
    private static File archivoEnCarpeta(File carpeta, String nombre) {
        try {
            String base = carpeta.getCanonicalPath();
            String destino = new File(carpeta, nombre).getCanonicalPath();
            if (destino.startsWith(base + File.separator)) {
                return new File(carpeta, nombre);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads and decodes the image at src. An IOException is printed and gives null, and a
     * stream BitmapFactory cannot decode also yields null; guardarLibro tolerates a null bitmap
     * when writing.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Marks the book as fetched by code, appends it to myAplicacion's book list and rewrites the
     * whole collection as JSON under the aplicacion key of the Misdatos preferences. commit writes
     * synchronously, here on guardarLibro's worker thread. Nothing checks for an existing book
     * with the same id, so fetching the same code twice adds a second entry.
     */
    private void guardarLibroEnPreferencias(Libros nuevoLibro){
        nuevoLibro.setCuentoDescargadoCodigo(true);
        myAplicacion.getListaMisLibros().add(nuevoLibro);
        Gson gson = new Gson();
        String historialNew = gson.toJson(myAplicacion );
        SharedPreferences misPreferencias =  actividad.getSharedPreferences("Misdatos", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit =misPreferencias.edit();
        edit.putString("aplicacion", historialNew);
        edit.commit();
    }

}
