/*
 * Shows one page of a downloaded book: the page text in a scrollable view with a font from the
 * app's assets, plus media chosen by the book type. Types 0 and 1 decode the page's local image
 * through PhotoUtils and play its local video file if it has one. Type 2 instead loads the book's
 * photos with ImageLoader, moving to the next one on each tap of the main image, and streams the
 * book's trailer under a MediaController. Everything is built in onCreateView from the book, page
 * number and type handed to the constructor. Two buttons switch which of three layouts stay
 * visible, each keeping its own state in a flag.
 */
package lanlafen.tecuento.descarga;

import android.app.Activity;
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
import lanlafen.tecuento.objetos.Foto;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.objetos.Pagina;
import lanlafen.tecuento.objetos.PhotoUtils;

public class ReproducirDescargaFragment extends Fragment {

	private EditText editText1;
	private TextView textView1;
	private ImageView imageView1, imageViewp1, imageViewp2, imageViewp3,
			imageViewp4;
	private RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3;
	private VideoView videoView;
	private ImageButton imageButton1, imageButton2;
	private ProgressBar mProgressBar;
	private MediaController mediaController;
	/**
	 * Separate toggles for the two buttons; each records only whether its own button last
	 * maximized, not what is on screen now.
	 */
	private Boolean maxTexto = false, maxVideo = false;
	/**
	 * Index into myLibros.getFotos() of the photo shown in imageView1; the tap listeners read it
	 * and move it on each tap, so it persists between taps.
	 */
	private int numFoto = 0;
	private Activity activity;
	/**
	 * indicePagina is 1-based, so page 1 reads getPaginas().get(0). tipoLibro picks the media
	 * branch in onCreateView and stays 0 unless the four-argument constructor sets it.
	 */
	private int indicePagina, tipoLibro;
	private Libros myLibros;
	private DisplayImageOptions options;
	private Typeface font;

	/** The system's re-creation: no activity is attached yet, so onCreate loads the font. */
	public ReproducirDescargaFragment() {
	}

	/**
	 * Leaves myLibros null, so onCreateView returns no view for a fragment built this way.
	 */
	public ReproducirDescargaFragment(Activity activity) {
		this.activity = activity;
		font = Typeface.createFromAsset(this.activity.getAssets(),
				"albertus.ttf");
	}

	/**
	 * Sets the book and page but not tipoLibro or options, so the page takes the type 0 branch,
	 * which never reads options.
	 */
	public ReproducirDescargaFragment(Activity activity, Libros myLibros,
			int indicePagina) {
		this.activity = activity;
		font = Typeface.createFromAsset(this.activity.getAssets(),
				"albertus.ttf");
		this.myLibros = myLibros;
		this.indicePagina = indicePagina;
	}

	public ReproducirDescargaFragment(Activity activity, Libros myLibros,
			int indicePagina, int tipoLibro) {
		this.activity = activity;
		font = Typeface.createFromAsset(this.activity.getAssets(),
				"albertus.ttf");
		this.myLibros = myLibros;
		this.indicePagina = indicePagina;
		this.tipoLibro = tipoLibro;
		// Options for the photo branch: one placeholder drawable covers loading, empty and failed
		// URIs, and loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imagen_carga_defecto)
				.showImageForEmptyUri(R.drawable.imagen_carga_defecto)
				.showImageOnFail(R.drawable.imagen_carga_defecto)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Constructors that take an activity have already loaded the font, so only the empty
		// constructor reaches this, once getActivity() is attached.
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
		// Re-created by the system without its book: the activity shows it in a new fragment.
		if (myLibros == null)
			return null;

		final View view = inflater.inflate(R.layout.reproducir_descarga_fragment,
				container, false);

		// Pushes the content down by the action bar height read from the theme.
		view.setPadding(0, obtainActionBarHeight(), 0, 0);

		textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setTypeface(font);
		// indicePagina must lie between 1 and the page count; page 3 reads list entry 2.
		textView1.setText(myLibros.getPaginas().get((indicePagina - 1))
				.getTexto());
		// Lets text longer than the view scroll inside it.
		textView1.setMovementMethod(new ScrollingMovementMethod());

		imageView1 = (ImageView) view.findViewById(R.id.imageView1);
		videoView = (VideoView) view.findViewById(R.id.videoView1);
		imageButton1 = (ImageButton) view.findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) view.findViewById(R.id.imageButton2);

		relativeLayout1 = (RelativeLayout) view
				.findViewById(R.id.relativeLayout1);
		relativeLayout2 = (RelativeLayout) view
				.findViewById(R.id.relativeLayout2);
		relativeLayout3 = (RelativeLayout) view
				.findViewById(R.id.relativeLayout3);

		imageViewp1 = (ImageView) view.findViewById(R.id.imageView4);
		imageViewp2 = (ImageView) view.findViewById(R.id.imageView5);
		imageViewp3 = (ImageView) view.findViewById(R.id.imageView6);
		imageViewp4 = (ImageView) view.findViewById(R.id.imageView7);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		// Shown while media may still be loading; each branch hides it when there is no video, and
		// the trailer path hides it in onPrepared.
		mProgressBar.setVisibility(View.VISIBLE);

		PhotoUtils photoUtils = new PhotoUtils(activity);
		Uri uri;

		switch (tipoLibro) {
		// The page image path is a local file decoded by PhotoUtils, and a page video path is
		// played at once from the device with no controller attached.
		case 0:
			uri = Uri.fromFile(new File(myLibros.getPaginas().get(
					indicePagina - 1).getUrl_imagen()));
			imageView1.setImageBitmap(photoUtils.getImage(uri));
			// Without a video path the video view is taken out of the layout and the spinner
			// hidden.
			if (!"".equals(myLibros.getPaginas().get(indicePagina - 1).getUrl_videoString())) {
				Uri uriVideo = Uri.fromFile(new File(myLibros.getPaginas()
						.get(indicePagina - 1).getUrl_videoString()));
				videoView.setVideoURI(uriVideo);
				videoView.start();
				videoView.setVisibility(View.VISIBLE);
			} else {
				videoView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			break;

		// Runs the same steps as type 0.
		case 1:
			uri = Uri.fromFile(new File(myLibros.getPaginas().get(
					indicePagina - 1).getUrl_imagen()));
			imageView1.setImageBitmap(photoUtils.getImage(uri));
			if (!"".equals(myLibros.getPaginas().get(indicePagina - 1).getUrl_videoString())) {
				Uri uriVideo = Uri.fromFile(new File(myLibros.getPaginas()
						.get(indicePagina - 1).getUrl_videoString()));
				videoView.setVideoURI(uriVideo);
				videoView.start();
				videoView.setVisibility(View.VISIBLE);
			} else {
				videoView.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			break;

		// Photo book: the number of photos picks how many indicator dots show, up to four; the
		// first photo goes into imageView1 and its dot becomes punto_verde, the marker for the
		// current photo, while the others get punto_amarillo as the taps move on.
		case 2:
			switch (myLibros.getFotos().size()) {
			// A single photo gets no click listener, so tapping the image changes nothing.
			case 1:
				imageViewp1.setVisibility(View.VISIBLE);
				imageViewp2.setVisibility(View.GONE);
				imageViewp3.setVisibility(View.GONE);
				imageViewp4.setVisibility(View.GONE);
				numFoto = 0;
				// The first dot is marked only when the first photo has an image to load.
				if (myLibros.getFotos().get(numFoto).getImage() != null) {
					ImageLoader.getInstance().displayImage(
							myLibros.getFotos().get(numFoto).getImage(),
							imageView1, options);
					numFoto = 0;
					imageViewp1.setImageDrawable(activity
							.getResources().getDrawable(
									R.drawable.punto_verde));					
				}
				break;

			case 2:
				imageViewp1.setVisibility(View.VISIBLE);
				imageViewp2.setVisibility(View.VISIBLE);
				imageViewp3.setVisibility(View.GONE);
				imageViewp4.setVisibility(View.GONE);
				numFoto = 0;
				if (myLibros.getFotos().get(numFoto).getImage() != null) {
					ImageLoader.getInstance().displayImage(
							myLibros.getFotos().get(numFoto).getImage(),
							imageView1, options);
					numFoto = 0;
					imageViewp1.setImageDrawable(activity
							.getResources().getDrawable(
									R.drawable.punto_verde));					
				}
				// Each tap swaps between photo 0 and photo 1 and swaps which of the two dots is
				// punto_verde.
				imageView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (numFoto==0) {
							numFoto = numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
							}
						} else if (numFoto==1) {
							numFoto = 0;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						} 
					}
				});
				break;

			case 3:
				imageViewp1.setVisibility(View.VISIBLE);
				imageViewp2.setVisibility(View.VISIBLE);
				imageViewp3.setVisibility(View.VISIBLE);
				imageViewp4.setVisibility(View.GONE);
				// A rebuilt view starts again at the first photo, as with the other counts.
				numFoto = 0;
				if (myLibros.getFotos().get(numFoto).getImage() != null) {
					ImageLoader.getInstance().displayImage(
							myLibros.getFotos().get(numFoto).getImage(),
							imageView1, options);
					numFoto = 0;
					imageViewp1.setImageDrawable(activity
							.getResources().getDrawable(
									R.drawable.punto_verde));					
				}
				// Each tap moves numFoto on and wraps after the last photo: 0 to 1, 1 to 2, 2 back
				// to 0.
				imageView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (numFoto==0) {
							// The index moves before the null check, so a photo without an image
							// still takes its turn; only the load and the dot update are skipped.
							numFoto = numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						} else if (numFoto==1) {
							numFoto =numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
							}
						} else if(numFoto==2){
							numFoto = 0;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						}
					}
				});
				break;

			case 4:
				imageViewp1.setVisibility(View.VISIBLE);
				imageViewp2.setVisibility(View.VISIBLE);
				imageViewp3.setVisibility(View.VISIBLE);
				imageViewp4.setVisibility(View.VISIBLE);
				numFoto = 0;
				if (myLibros.getFotos().get(numFoto).getImage() != null) {
					ImageLoader.getInstance().displayImage(
							myLibros.getFotos().get(numFoto).getImage(),
							imageView1, options);
					numFoto = 0;
					imageViewp1.setImageDrawable(activity
							.getResources().getDrawable(
									R.drawable.punto_verde));					
				}
				// Same cycle over four photos, 0 to 1 to 2 to 3 and back to 0, each step
				// repainting all four dots so that only the current one is punto_verde.
				imageView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (numFoto==0) {
							numFoto = numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp4.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						} else if (numFoto==1) {
							numFoto =numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp4.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						} else if(numFoto==2){
							numFoto =numFoto+1;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp4.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
							}
						} else if (numFoto==3) {
							// After the fourth photo the cycle returns to the first.
							numFoto = 0;
							if (myLibros.getFotos().get(numFoto).getImage() != null) {
								ImageLoader.getInstance().displayImage(
										myLibros.getFotos().get(numFoto).getImage(),
										imageView1, options);							
								imageViewp1.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_verde));
								imageViewp2.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp3.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
								imageViewp4.setImageDrawable(activity
										.getResources().getDrawable(
												R.drawable.punto_amarillo));
							}
						}
					}
				});
				break;

			// No photos, or more than four: every dot is hidden, no tap listener is set and no
			// photo from the list is loaded.
			default:
				imageViewp1.setVisibility(View.GONE);
				imageViewp2.setVisibility(View.GONE);
				imageViewp3.setVisibility(View.GONE);
				imageViewp4.setVisibility(View.GONE);
				ImageLoader.getInstance()
						.displayImage("", imageView1, options);
				break;
			}
			// The trailer is parsed as a URI rather than opened as a local file, and it is not
			// started here; playback is begun from the controller.
			if (!"".equals(myLibros.getTrailerUrl())) {

				Uri uriVideo = Uri.parse(myLibros.getTrailerUrl());

				// false leaves out the rewind and fast-forward buttons.
				mediaController = new MediaController(activity, false);
				mediaController.setAnchorView(videoView);
				mediaController.setPadding(12, 0, 12, 12);
				videoView.setMediaController(mediaController);
				mediaController.setMediaPlayer(videoView);
				// Registered before setVideoURI so the callback is in place when preparation
				// begins; it hides the spinner and shows the controller with timeout 0, which
				// keeps it up until hide() is called.
				videoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mProgressBar.setVisibility(View.INVISIBLE);
								mediaController.show(0);
							}
						});
				videoView.setVideoURI(uriVideo);
				videoView.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

		// Text toggle: the first press keeps only relativeLayout3 and hides the controller; the
		// next press shows all three layouts and the controller again.
		imageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!maxTexto) {
					relativeLayout1.setVisibility(View.GONE);
					relativeLayout2.setVisibility(View.GONE);
					relativeLayout3.setVisibility(View.VISIBLE);
					// Only photo books with a trailer create the controller
					if (mediaController != null) {
						mediaController.hide();
					}
					maxTexto = true;
				} else {
					relativeLayout1.setVisibility(View.VISIBLE);
					relativeLayout2.setVisibility(View.VISIBLE);
					relativeLayout3.setVisibility(View.VISIBLE);
					if (mediaController != null) {
						mediaController.show(0);
					}
					maxTexto = false;
				}
			}
		});

		// Video toggle keeps only relativeLayout2. The flags are separate: after button1 then
		// button2 both are true; pressing button1 again shows all three layouts and clears
		// maxTexto only, so the next button2 press just shows all three again and clears maxVideo
		// instead of keeping only relativeLayout2.
		imageButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
		});

		return view;
	}

	/**
	 * Resolves android.R.attr.actionBarSize through the activity's styled attributes and returns
	 * it in pixels, or -1 when it does not resolve to a dimension.
	 */
	private int obtainActionBarHeight() {
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity()
				.obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		// The TypedArray must be recycled once read so the framework can reuse it.
		a.recycle();
		return actionBarSize;
	}

}
