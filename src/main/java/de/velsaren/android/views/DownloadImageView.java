package de.velsaren.android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.velsaren.android.utils.BaseLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Image view that loads a URL into a file cache under the app's files dir, downloads it once in
 * the background, then decodes it scaled to the view size.
 */
public class DownloadImageView extends FrameLayout {

	private static final int TIMEOUT = 10000;
	
	/**
	 * Absolute paths of files being written by some download right now, shared by all instances so
	 * a second view waits for the file instead of fetching it again. Accessed from background and
	 * UI threads, hence synchronized.
	 */
	private static final Set<String> currentlyProcessedFiles = Collections.synchronizedSet(new HashSet<String>());
	
	private FileImageView imageView;
	private AsyncTask<Void, Void, File> task;
	private ProgressBar progressBar;
	
	private Integer defaultImageResId = null;
	
	private CustomScaleType customScaleType = null;
	
	private ObjectAnimator alphaAnimator = null;
	private String currentUrl = null;
	
	public DownloadImageView(Context context) {
		super(context);
		
		init();
	}
	
	public DownloadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public DownloadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init() {
		imageView = new FileImageView(getContext());
		
		addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	public void setDefaults ( int defaultImageResId ) {
		this.defaultImageResId = defaultImageResId;
	}
	
	public void displayDefaults() {
		if (defaultImageResId != null) {
			imageView.setImageResource(defaultImageResId);
		}
		else
			imageView.setImageBitmap(null);
	}

	/**
	 * Skips the reload when the same URL, ignoring case, is already set; a null URL always reloads
	 * and shows the defaults.
	 */
	public void setImageUrlIfNecessary ( String url ) {
		if ( currentUrl == null || !currentUrl.equalsIgnoreCase(url) )
			setImageUrl(url);
	}
	
	public void setImageUrl(final String url) {
		// Cancels any running download and drops the old bitmap first so a late result for the
		// previous URL cannot overwrite this one. currentUrl is forgotten with it, so a later
		// setImageUrlIfNecessary loads again.
		clear();
		currentUrl = null;
		if (TextUtils.isEmpty(url)) {
			displayDefaults();
		} else {
			final File imageFile = getImageFileByUrl(url);
			
			// A null file means the URL could not be mapped inside the cache dir; then nothing is
			// shown and currentUrl stays null.
			if ( imageFile != null ) {
				currentUrl = url;
				boolean fileExists = imageFile.exists() && imageFile.isFile() && imageFile.length() > 0;
				boolean fileIsCurrentlyProcessed = currentlyProcessedFiles.contains(imageFile.getAbsolutePath());
				
				// A file still being written by another view is handed over too; setImageFile
				// waits for it to finish.
				if ( fileIsCurrentlyProcessed || fileExists ) {
					imageView.setImageFile(imageFile);
				} else {
					task = new AsyncTask<Void, Void, File>() {
						
						// Set once the download runs; its finally then releases the mark.
						private volatile boolean started = false;
			
						@Override
						protected File doInBackground(Void... params) {					
							File result = null;
							started = true;
							try {
								if(imageFile.getParentFile() != null && !imageFile.getParentFile().exists())
									imageFile.getParentFile().mkdirs();
						
								URL urlToImage = new URL(url);			
								HttpURLConnection connection = (HttpURLConnection) urlToImage.openConnection();
								connection.setConnectTimeout(TIMEOUT);
								connection.setReadTimeout(TIMEOUT);
								InputStream inputStream = connection.getInputStream();
								
							    BitmapFactory.Options options = new BitmapFactory.Options();
							    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							    // Re-encoding as PNG at quality 100 stores the image lossless
							    // whatever its source format. A stream that does not decode makes
							    // downloadedBitmap null and lands in the catch.
							    Bitmap downloadedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							    inputStream.close();
							    connection.disconnect();
							   
							    FileOutputStream outputStream = new FileOutputStream(imageFile);
							    try {
							        downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
							    } finally {
							        outputStream.close();
							    }
							    downloadedBitmap.recycle();
							    
							    currentlyProcessedFiles.remove(imageFile.getAbsolutePath());
							    							
								if ( imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
									result = imageFile;
								}
							} catch (Exception e) {
								e.printStackTrace();
								BaseLogger.e(e.getMessage());
							} finally  {
								// The finally removes the path on failure as well, so waiting
								// views stop waiting and the entry never leaks.
								currentlyProcessedFiles.remove(imageFile.getAbsolutePath());
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							
							// Runs on the UI thread; a failed or rejected download shows the
							// defaults instead of an empty view.
							removeProgressBarIfNecessary();
							if ( result != null ) {
								imageView.setImageFile(result);
								animateImageAlphaAfterDownloadIsCompleted();
							} else
								displayDefaults();
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							showProgressBar();
						}
						
						@Override
						protected void onCancelled(File result) {
							// A task cancelled before it ran never reaches that finally.
							if ( !started )
								currentlyProcessedFiles.remove(imageFile.getAbsolutePath());
						}
					};
					// Marked before the task runs, so a second view asking for the same file
					// right after waits for this download instead of starting its own.
					currentlyProcessedFiles.add(imageFile.getAbsolutePath());
					task.execute();
				}
			} 		
		}
	}
	
	private void animateImageAlphaAfterDownloadIsCompleted() {
		alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f);
		alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		alphaAnimator.setDuration(500);
		alphaAnimator.start();
		// Both end and cancel reset alpha to 1 so a cancelled fade never leaves the image half
		// transparent.
		alphaAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				imageView.setAlpha(1f);
				alphaAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				imageView.setAlpha(1f);
				alphaAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	private void showProgressBar ( ) {
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(progressBar, params);
	}
	
	private void removeProgressBarIfNecessary ( ) {
		if ( progressBar != null ) {
			removeView(progressBar);
			progressBar = null;
		}
	}
	
	/**
	 * Maps the URL's host and path below the external files dir, or internal storage if external
	 * is not mounted. The canonical-path prefix check returns null for paths such as ".." that would
	 * resolve outside the cache dir.
	 */
	protected File getImageFileByUrl ( String stringUrl ) {
		if (getContext() != null) {
			File dir;
			
			// Try to use external files dir if external memory is available
			String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        dir = getContext().getExternalFilesDir(null);
		    } else {
		        dir = getContext().getFilesDir();
		    }
		    
		    if (dir != null) {
				try {
					URL url = new URL(stringUrl);
					// The host keeps equal paths of different servers apart.
					String fileName = url.getHost() + url.getFile();
					
					File file = new File(dir, fileName);
					String basePath = dir.getCanonicalPath();
					String filePath = file.getCanonicalPath();
					// The separator is appended so a sibling dir whose name merely starts with the
					// base name does not pass.
					if (filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
						return file;
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
		return null;
	}
	
	public void clear ( ) {
		synchronized (this) {
			imageView.setAlpha(1f);
			
			removeProgressBarIfNecessary();
			
			if ( task != null && !task.isCancelled() )
				task.cancel(true);
			
			if ( imageView != null )
				imageView.clear();
			
			if (alphaAnimator != null) {
				alphaAnimator.cancel();
				alphaAnimator = null;
			}
		}
	}
	
	public FileImageView getFileImageView ( ) {
		return imageView;
	}
	
	/**
	 * Custom scaling only works through the image matrix, so the scale type is forced to MATRIX
	 * here.
	 */
	public void setCustomScaleType ( CustomScaleType customScaleType ) {
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		this.customScaleType = customScaleType;
	}
	
	public class FileImageView extends ImageView {	
		
		private File imageFile = null;
		private Bitmap fileBitmap = null;
		private Thread processWaitThread = null;
		
		public FileImageView ( Context context ) {
			super(context);
		}
		
		/**
		 * The matrix is recomputed on every frame and layout change because it depends on the
		 * current view size.
		 */
		@Override
		protected boolean setFrame(int l, int t, int r, int b) {
			recomputeImgMatrix();

			return super.setFrame(l, t, r, b);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			recomputeImgMatrix();
		    
			super.onLayout(changed, left, top, right, bottom);
		}

	    private void recomputeImgMatrix() {
	    	if ( ScaleType.MATRIX.equals(getScaleType()) && customScaleType != null ) {
	    		if ( CustomScaleType.FIT_HEIGHT_CROP_WIDTH_CENTER_HORIZONTAL.equals(customScaleType) ) {
		    		if ( getDrawable() != null && getHeight() > 0 ) {
		    			Matrix matrix = new Matrix();
		    			
		    			float imageWidth = getDrawable().getIntrinsicWidth();
		    			float imageHeight = getDrawable().getIntrinsicHeight();
		    			float viewWidth = getWidth();
		    			float viewHeight = getHeight();
		        		
		        		// Height fills the view and width overflows. E.g. image 400x200 in view
		        		// 300x100: scale 0.5, scaled width 200, shift 50 to center; align-right
		        		// shifts by the full 100.
		        		float scaleFactor = viewHeight / imageHeight;
		        		matrix.setScale(scaleFactor, scaleFactor, 0, 0);
		        		
		        		float newImageWidth = imageWidth * scaleFactor;
		        		
		        		float diffWidth = viewWidth - newImageWidth;
		        		matrix.postTranslate(diffWidth / 2.0f, 0);
		        		
		        		setImageMatrix(matrix);
		        	}
	    		} else if ( CustomScaleType.FIT_HEIGHT_CROP_WIDTH_ALIGN_RIGHT.equals(customScaleType) ) {
	    			if ( getDrawable() != null && getHeight() > 0 ) {
		    			Matrix matrix = new Matrix();
		    			
		    			float imageWidth = getDrawable().getIntrinsicWidth();
		    			float imageHeight = getDrawable().getIntrinsicHeight();
		    			float viewWidth = getWidth();
		    			float viewHeight = getHeight();
		        		
		        		float scaleFactor = viewHeight / imageHeight;
		        		matrix.setScale(scaleFactor, scaleFactor, 0, 0);
		        		
		        		float newImageWidth = imageWidth * scaleFactor;
		        		
		        		float diffWidth = viewWidth - newImageWidth;
		        		matrix.postTranslate(diffWidth, 0);
		        		
		        		setImageMatrix(matrix);
		        	}
	    		}
	    	}
	    }
		
		public void setImageFile ( final File imageFile ) {
			this.imageFile = imageFile;
			
			// If another download still writes the file, a worker polls every 200 ms for up to
			// about 20 s, then decodes on the UI thread if the file was released, else shows the
			// defaults. An interrupt from clear() ends it without either.
			if ( !currentlyProcessedFiles.contains(imageFile.getAbsolutePath()) )
				calculateViewDimensions();
			else {
				showProgressBar();
				
				processWaitThread = new Thread(new Runnable() {

					private static final int MAX_MILLIS_TO_SLEEP = 20000;
					
					@Override
					public void run() {
						int sleepTime = 0;
						while ( currentlyProcessedFiles.contains(imageFile.getAbsolutePath()) && sleepTime <= MAX_MILLIS_TO_SLEEP ) {
							try {
								Thread.sleep(200);
								sleepTime += 200;
							} catch ( Exception ex ) {
								// clear() interrupts: the view no longer wants this file.
								return;
							}
						}
						// clear() may also have interrupted before or between the sleeps.
						if ( Thread.currentThread().isInterrupted() )
							return;
						
						if ( !currentlyProcessedFiles.contains(imageFile.getAbsolutePath()) ) {
							post(new Runnable() {
								@Override
								public void run() {
									calculateViewDimensions();
								}
							});
						} else {
							// The other download outlasted the wait: the defaults replace the
							// progress bar.
							post(new Runnable() {
								@Override
								public void run() {
									removeProgressBarIfNecessary();
									displayDefaults();
								}
							});
						}
						
						processWaitThread = null;
					}
				});
				processWaitThread.start();
			}
		}
		
		/**
		 * Decoding needs a size to pick inSampleSize, so with a 0x0 view the work is deferred to
		 * the first layout that gives a size.
		 */
		private void calculateViewDimensions ( ) {
			// ImageView needs to be layouted before calculating inSampleSize
			if (getWidth() <= 0 && getHeight() <= 0) {
				addOnLayoutChangeListener(new OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						if ( getWidth() > 0 || getHeight() > 0 ) {
							removeOnLayoutChangeListener(this);
							displayScaledBitmap();
						}
					}
				});
			} else
				displayScaledBitmap();
		}
		
		private void displayScaledBitmap ( ) {
			removeProgressBarIfNecessary();
			
			Bitmap bitmap = decodeSampledBitmapFromFile();
			
			if ( bitmap != null ) {
			
				this.fileBitmap = bitmap;
				post(new Runnable() {
					@Override
					public void run() {
						// clear() may have recycled the bitmap before this post ran; then it
						// decodes again instead of drawing a recycled bitmap.
						if ( !fileBitmap.isRecycled() )
							setImageBitmap(fileBitmap);
						else
							displayScaledBitmap();
					}
				});
			} else
				displayDefaults();
		}
		
		private Bitmap decodeSampledBitmapFromFile ( ) {
			if (getWidth() == 0 && getHeight() == 0)
				throw new IllegalArgumentException("ImageView must be layouted first! Height and Width are 0!");
			
			// Read image bounds only
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		    
		    options.inSampleSize = calculateInSampleSize(options);
		    options.inJustDecodeBounds = false;
		    
			return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		}
		
		/**
		 * Uses the larger view side, or the height when width is 0, and floors the ratio. E.g.
		 * bitmap width 1000 in a 300 px wide view gives 3; a smaller bitmap gives 1.
		 */
		private int calculateInSampleSize ( BitmapFactory.Options options ) {
			int dimenImageView;
			int dimenBitmap;
			
			if ( getWidth() != 0 ) {
				if ( getWidth() >= getHeight() ) {
					dimenImageView = getWidth();
					dimenBitmap = options.outWidth;
				} else {
					dimenImageView = getHeight();
					dimenBitmap = options.outHeight;
				}
			} else {
				dimenImageView = getHeight();
				dimenBitmap = options.outHeight;
			}
			
			int inSampleSize = (int) ((float) dimenBitmap / dimenImageView);
	        
			if ( inSampleSize < 1 )
				inSampleSize = 1;
			
			return inSampleSize;
		}
		
		public void clear ( ) {
			if ( fileBitmap != null ) {
				setImageDrawable(null);
				fileBitmap.recycle();
			}
			if ( processWaitThread != null ) {
				processWaitThread.interrupt();
				processWaitThread = null;
			}
		}
	}
	
	public enum CustomScaleType {
		FIT_HEIGHT_CROP_WIDTH_CENTER_HORIZONTAL,
		FIT_HEIGHT_CROP_WIDTH_ALIGN_RIGHT
	}
}
