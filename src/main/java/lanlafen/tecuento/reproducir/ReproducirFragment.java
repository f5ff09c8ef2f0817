/*
 * Shows one page of a book: its text in the bundled font, its image and, when the page has one, a
 * video with media controls. The 1-based page number and tipoLibro, both given to the constructor,
 * pick the page and the media source. Types 0 and 1 load image and video from local files; type 2
 * loads the image through ImageLoader and the video from the downloaded file or the page's URL;
 * type 3 always streams from the page's URL. Two buttons then switch which of three panels are
 * visible. For types 2 and 3, the second button instead opens FullScreen at the current playback
 * position.
 */
package lanlafen.tecuento.reproducir;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;

public class ReproducirFragment extends Fragment {
	private TextView textView1;
	private VideoView videoView;
	private EditText editText1;
	private ImageView imageView1;
	/**
	 * Request code for the FullScreen activity started by imageButton2.
	 */
	final int REQUEST_CODE = 5000;
	private Typeface font;
	/**
	 * Set by every constructor except the empty one; onCreateView only reaches code that uses it
	 * when a book was given, and every constructor that sets the book sets this too.
	 */
	private Activity activity;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	/**
	 * maxTexto and maxVideo are separate toggle states for imageButton1 and imageButton2.
	 */
	private Boolean maxTexto = false;
	private Boolean maxVideo = false;
	private MediaController mediaController;
	private Libros myLibros;
	/**
	 * 1-based page number: page 1 reads getPaginas().get(0).
	 */
	private int indicePagina;
	private ProgressBar mProgressBar;
	/**
	 * Selects the switch branch in onCreateView; stays 0 with the shorter constructors.
	 */
	private int tipoLibro;
	/**
	 * Built only by the four-argument constructor; only cases 2 and 3, which ImageLoader serves,
	 * use it.
	 */
	private DisplayImageOptions options ;

	/** The system's re-creation: no activity is attached yet, so onCreate loads the font. */
	public ReproducirFragment() {
	}
	
	/**
	 * Leaves myLibros null, so onCreateView returns null for a fragment made this way.
	 */
	public ReproducirFragment(Activity a) {
		this.activity = a;
		font = Typeface.createFromAsset(a.getAssets(), "albertus.ttf");
	}

	/**
	 * tipoLibro stays 0, so the page's image and video are read from local files.
	 */
	public ReproducirFragment(Activity a, Libros l, int pagina) {
		this.activity = a;
		font = Typeface.createFromAsset(a.getAssets(), "albertus.ttf");
		this.myLibros = l;
		this.indicePagina = pagina;
		
	}
	public ReproducirFragment(Activity a, Libros l, int pagina,int t) {
		this.activity = a;
		font = Typeface.createFromAsset(this.activity.getAssets(), "albertus.ttf");
		this.myLibros = l;
		this.indicePagina = pagina;
 		this.tipoLibro=t;
		
		 // Uses the placeholder drawable while loading, for an empty URI and on failure; caches
		 // images in memory and on disk and applies EXIF orientation.
		 options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imagen_carga_defecto) 
		.showImageForEmptyUri(R.drawable.imagen_carga_defecto) 
		.showImageOnFail(R.drawable.imagen_carga_defecto) 
		.cacheInMemory(true)  
		.cacheOnDisk(true)  
		.considerExifParams(true) 
		.build();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Covers re-creation through the empty constructor, which loads no font.
		if (font == null)
			font = Typeface.createFromAsset(getActivity().getAssets(),
					"albertus.ttf");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Re-created by the system without its book: the activity shows the page in a new fragment.
		if (myLibros == null)
			return null;

		View rootView = inflater.inflate(R.layout.reproducir_fragment,
				container, false);
		// Same top offset as the action bar height, so page content starts below it.
		rootView.setPadding(0, obtainActionBarHeight(), 0, 0);

		textView1 = (TextView) rootView.findViewById(R.id.textView1);
		textView1.setTypeface(font);
		// A page number of 0, or one above the page count, throws IndexOutOfBoundsException here.
		textView1.setText(myLibros.getPaginas().get(indicePagina - 1)
				.getTexto());
		// Lets long page text scroll inside the TextView.
		textView1.setMovementMethod(new ScrollingMovementMethod());
		
		imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
		videoView = (VideoView) rootView.findViewById(R.id.videoView1);
		imageButton1 = (ImageButton) rootView.findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) rootView.findViewById(R.id.imageButton2);
		relativeLayout1 = (RelativeLayout) rootView
				.findViewById(R.id.relativeLayout1);
		relativeLayout2 = (RelativeLayout) rootView
				.findViewById(R.id.relativeLayout2);
		relativeLayout3 = (RelativeLayout) rootView
				.findViewById(R.id.relativeLayout3);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		// Start with the progress bar set to visible
		mProgressBar.setVisibility(View.VISIBLE);
		
		// activity is non-null here, because a book is only set by constructors that also set
		// activity.
		PhotoUtils photoUtils = new PhotoUtils(
				activity);
		// A tipoLibro outside 0–3 matches no case: no image or video is set, and the progress bar
		// stays visible.
		switch (tipoLibro) {
		case 0:

			Uri uri = Uri.fromFile(new File(myLibros.getPaginas()
					.get(indicePagina - 1).getUrl_imagen()));
			imageView1.setImageBitmap(photoUtils
					.getImage(uri));
			// An empty video string means the page has no video; the string must not be null,
			// since length() is called on it.
			if (myLibros.getPaginas().get(indicePagina - 1)
					.getUrl_videoString().length() > 0) {
				Uri u = Uri.fromFile(new File(myLibros.getPaginas()
						.get(indicePagina - 1).getUrl_videoString()));

				// The false argument leaves out the fast-forward and rewind buttons.
				mediaController = new MediaController(
						activity, false);
				mediaController.setAnchorView(videoView);
				mediaController.setPadding(12, 0, 12, 12);
				 videoView.setMediaController(mediaController);
				 mediaController.setMediaPlayer(videoView);
				// The progress bar stays until the player is prepared; show(0) keeps the controls
				// up until hide() is called.
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		  			@Override
		  			public void onPrepared(MediaPlayer mp) {
		  				mProgressBar.setVisibility(View.INVISIBLE);
		  				mediaController.show(0);
		  				
		  			}
		  });
				videoView.setVideoURI(u);
				videoView.setVisibility(View.VISIBLE);
			} else {
				// Without video, the progress bar is hidden at once and the video view takes no
				// space.
				mProgressBar.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.GONE);
			}
			break;

		// Takes the same local-file steps as case 0.
		case 1:
			Uri u2 = Uri.fromFile(new File(myLibros.getPaginas()
					.get(indicePagina - 1).getUrl_imagen()));
			imageView1.setImageBitmap(photoUtils
					.getImage(u2));
			if (myLibros.getPaginas().get(indicePagina - 1)
					.getUrl_videoString().length() > 0) {
				Uri u3 = Uri.fromFile(new File(myLibros.getPaginas()
						.get(indicePagina - 1).getUrl_videoString()));

				mediaController = new MediaController(
						activity, false);
				mediaController.setAnchorView(videoView);
				mediaController.setPadding(12, 0, 12, 12);
				 videoView.setMediaController(mediaController);
				 mediaController.setMediaPlayer(videoView);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		  			@Override
		  			public void onPrepared(MediaPlayer mp) {
		  				mProgressBar.setVisibility(View.INVISIBLE);
		  				mediaController.show(0);
		  			}
		  });
				videoView.setVideoURI(u3);
				videoView.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.GONE);
			}
			
			break;
		case 2:

			// The image path is a URL string resolved by ImageLoader with the options from the
			// constructor.
			ImageLoader.getInstance().displayImage(myLibros.getPaginas()
					.get(indicePagina - 1).getUrl_imagen(), imageView1, options);
					if (myLibros.getPaginas().get(indicePagina - 1)
							.getUrl_videoString().length() > 0) {
						Uri url;
						// A downloaded book plays the book-level file from getDescargadoURL, not a
						// per-page file; otherwise the page's URL is streamed.
						if(myLibros.isDescargado())
							 url =Uri.fromFile(new File(myLibros.getDescargadoURL()));
						else
							 url =Uri.parse(myLibros.getPaginas()
										.get(indicePagina - 1).getUrl_videoString());


						mediaController = new MediaController(
								activity, false);
						mediaController.setAnchorView(videoView);
						mediaController.setPadding(12, 0, 12, 12);
						 videoView.setMediaController(mediaController);
						 mediaController.setMediaPlayer(videoView);
						videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mProgressBar.setVisibility(View.INVISIBLE);
								mediaController.show(0);

							}
						});
						
						videoView.setVideoURI(url);
						videoView.setVisibility(View.VISIBLE);
					} else {
						mProgressBar.setVisibility(View.INVISIBLE);
						videoView.setVisibility(View.GONE);
					}
			
			// Types 2 and 3 start with only panel 2 and the full-screen button showing.
			relativeLayout1.setVisibility(View.GONE);
			relativeLayout2.setVisibility(View.VISIBLE);
			relativeLayout3.setVisibility(View.GONE);
			imageButton2.setVisibility(View.VISIBLE);
			break;

		case 3:
			
			ImageLoader.getInstance().displayImage(myLibros.getPaginas()
					.get(indicePagina - 1).getUrl_imagen(), imageView1, options);
			 
			if (myLibros.getPaginas().get(indicePagina - 1)
					.getUrl_videoString().length() > 0) {
				// Unlike case 2, type 3 ignores isDescargado and always streams.
				Uri url =Uri.parse(myLibros.getPaginas()
						.get(indicePagina - 1).getUrl_videoString());


				mediaController = new MediaController(
						activity, false);
				mediaController.setAnchorView(videoView);
				mediaController.setPadding(12, 0, 12, 12);
				 videoView.setMediaController(mediaController);
				 mediaController.setMediaPlayer(videoView);
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		  			@Override
		  			public void onPrepared(MediaPlayer mp) {
		  				mProgressBar.setVisibility(View.INVISIBLE);
		  				mediaController.show(0);
		  			}
		  });
				
				videoView.setVideoURI(url);
				videoView.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.GONE);
			}
			
			relativeLayout1.setVisibility(View.GONE);
			relativeLayout2.setVisibility(View.VISIBLE);
			relativeLayout3.setVisibility(View.GONE);
			imageButton2.setVisibility(View.VISIBLE);
			break;
		}

		
		// The first press shows only panel 3 and hides the controls. The next press makes all
		// three panels visible, whatever layout tipoLibro set at start, and shows the controls
		// again.
		imageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// mediaController only exists when the page has a video
				if (!maxTexto) {
					relativeLayout1.setVisibility(View.GONE);
					relativeLayout2.setVisibility(View.GONE);
					relativeLayout3.setVisibility(View.VISIBLE);
					if (mediaController != null)
						mediaController.hide();
					maxTexto = true;
				} else {
					relativeLayout1.setVisibility(View.VISIBLE);
					relativeLayout2.setVisibility(View.VISIBLE);
					relativeLayout3.setVisibility(View.VISIBLE);
					if (mediaController != null)
						mediaController.show(0);
					maxTexto = false;
				}
			}
		});

		imageButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Types 2 and 3 hand playback to FullScreen with the position in milliseconds and
				// the same source chosen in onCreateView.
				if(tipoLibro==2||tipoLibro==3){
					Intent per = new Intent(activity, FullScreen.class);
					 per.putExtra("currenttime", videoView.getCurrentPosition());
					 if(myLibros.isDescargado())
							per.putExtra("Url",myLibros.getDescargadoURL()); 
					 else
							 per.putExtra("Url",myLibros.getPaginas()
										.get(indicePagina - 1).getUrl_videoString());
					startActivityForResult(per,
							REQUEST_CODE);	
				}
				else{
					// Types 0 and 1 toggle in place: the first press leaves only panel 2, and the
					// next restores all three. maxVideo is independent of maxTexto, so the two
					// buttons each toggle from their own last state.
					if (!maxVideo) {
						relativeLayout1.setVisibility(View.GONE);
						relativeLayout2.setVisibility(View.VISIBLE);
						relativeLayout3.setVisibility(View.GONE);
						maxVideo = true;
					} else {
						relativeLayout1.setVisibility(View.VISIBLE);
						relativeLayout2.setVisibility(View.VISIBLE);
						relativeLayout3.setVisibility(View.VISIBLE);
						maxVideo = false;
					}	
				}
				
			}
		});
		
		return rootView;

	}

	

	/**
	 * Resolves the theme's actionBarSize to pixels, or -1 if the theme lacks it.
	 */
	private int obtainActionBarHeight() {
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int height = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return height;
	}
}
