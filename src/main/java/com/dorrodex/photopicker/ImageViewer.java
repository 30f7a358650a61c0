/*
 * Shows a swipeable, pinch-zoomable gallery of local files, videos and remote images as an Android
 * view. At most three decoded entries are kept in loadedItems: the selected image and its
 * neighbours. setSel, next and previous go through loadItem, which queues an entry and starts
 * background threads. One thread decodes local files and cached URLs; the other downloads uncached
 * URLs. dispatchTouchEvent moves and scales currentRect directly or through animateTo, whose
 * worker thread steps four Tweens, and onDraw paints the current rectangle with its neighbours
 * beside it. Nothing is laid out until onSizeChanged sets viewWidth and viewHeight; before that a
 * selection only records the index.
 */
package com.dorrodex.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.dorrodex.dn.FileCache;
import com.dorrodex.dn.FileDownloader;
import com.dorrodex.gif.GifCallback;
import com.dorrodex.gif.GifDecoder;
import com.dorrodex.gif.GifFrame;
import com.dorrodex.transitions.Tween;
import com.dorrodex.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ImageViewer extends View
{	
	/**
	 * Per-image cache slot. width and height hold the source size, after any EXIF swap, and are
	 * used for fitting; the decoded bitmap may be smaller. loaded turns true after a decode
	 * attempt, even a failed one. path is the local file actually decoded, which for a URL is the
	 * download result. rect is the on-screen rectangle, and for the selected entry it is the same
	 * object as currentRect.
	 */
	private class ImageItem
	{
		public ImageModel.ImageItem image;
		public int index;
		public boolean loaded = false;
		public RectF rect = new RectF();
		public int width,height;
		public Bitmap bitmap;
		public ProgressIndicator indicator = new ProgressIndicator();
		public String path;
	}
	/**
	 * Least recently used entry first, most recent last. The list is also the lock for itself and
	 * for both loader running flags.
	 */
	private ArrayList<ImageItem> loadedItems = new ArrayList<ImageItem>();
	private String urlImageCachePath;
	private int selIndex = 0;
	/**
	 * Longest side, in pixels, of bitmaps kept in the cache. It is also the divisor used to pick
	 * inSampleSize in decodeImage.
	 */
	private int maxSize = 640;
	private ArrayList<ImageModel.ImageItem> images = new ArrayList<ImageModel.ImageItem>();
	private LoadListener loadListener = null;
	private SwitchListener switchListener = null;
	private View.OnClickListener clickListener =  null;
	private OnLongClickListener longClickListener = null;
	public void setLoadListener(LoadListener listener)
	{
		loadListener = listener;
	}
	private boolean toastEnabled = true;
	public void setShowToast(boolean enabled)
	{
		toastEnabled = enabled;
	}
	public static interface LoadListener
	{
		public void onStart(ImageModel.ImageItem item);
		
		public void onProgress(int current, int max);
		
		public void onFinish(ImageModel.ImageItem item, boolean success);
	}
	public static interface SwitchListener
	{
		public void onSwitch(ImageModel.ImageItem item, int index);
	}
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		clickListener = listener;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}
	
	public void setSwitchListener(SwitchListener listener)
	{
		switchListener = listener;
	}
	
	/**
	 * Upper zoom limit, enforced when a gesture ends and on double tap. computeFitScale replaces
	 * it whenever a new bitmap becomes current.
	 */
	private float maxZoom  = 3;
	
	/**
	 * Created lazily from urlImageCachePath by whichever of the two loaders or decodeImage needs
	 * it first, so the path must be set before the first remote image is loaded.
	 */
	private FileCache imageCache = null;
	public void setUrlImageCachePath(String path)
	{
		urlImageCachePath = path;
		
	}
	private GifDecoder gifDecoder;
	/**
	 * Posted as the end callback of a switch animation. It re-centres every cached entry other
	 * than the current one that has a bitmap, undoing the side offsets that updateNeighborRects
	 * and onDraw gave them, so each is fitted before it can become current.
	 */
	private Runnable refitRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			synchronized (loadedItems)
			{
				for (int i = 0; i < loadedItems.size(); i++) 
				{
					ImageItem item = loadedItems.get(i);
					if(item != currentItem)
					{
						if(item.bitmap != null)
						{
							fitRect(item.rect, item.width, item.height);
						}
					}
				}
			}

		}
	};

	/**
	 * Set by recycle and clearAll. Loader loops and the GIF frame loop stop at their next check;
	 * resumeAt clears it.
	 */
	private boolean released = false;

	private boolean localLoaderRunning = false;

	/**
	 * Worker for entries that need no network: non-URL paths and URLs already in imageCache. Each
	 * pass takes the first unloaded match in list order, which is the least recently used one.
	 */
	private Runnable localLoader = new Runnable()
	{
		@Override
		public void run() 
		{
			if(imageCache == null)
			{
				imageCache = new FileCache(urlImageCachePath, 1024 * 1024 * 20, 1);
			}
			while (true) 
			{
				if(released)
				{
					break;
				}
				ImageItem item = null;
				boolean done = true;
				synchronized (loadedItems)
				{
					for (int i = 0; i < loadedItems.size(); i++) 
					{
						ImageItem candidate = loadedItems.get(i);
						if(!candidate.loaded)
						{
							if(!candidate.image.path.startsWith("http"))
							{
								item = candidate;
								done = false;
								break;
							}
							else
							{
								if(imageCache.isCached(candidate.image.path))
								{
									item = candidate;
									done = false;
									break;
								}
							}
						}
					}
				}
		
				// Nothing is left to load. If the current image's source is larger than maxSize,
				// it is a local non-GIF file and its image is not marked noCache, it is decoded
				// again from 40% of the heap so zooming shows more detail. The list is then
				// scanned once more because entries may have been added meanwhile.
				if(done)
				{
					boolean done2 = true;
					//已经全部加载，把当前的图片调整到可视大小
					if(currentItem != null)
					{
						if(currentItem.bitmap != null)
						{
							if(currentItem.width > maxSize || currentItem.height > maxSize)
							{
								String path = currentItem.image.path;
								if(path != null)
								{
									if(!path.startsWith("http") && !currentItem.image.noCache)
									{
										boolean isGif = path.endsWith(".gif") || path.endsWith(".GIF");
										if(!isGif)
										{
											ImageItem decoded = currentItem;
											Bitmap scaled = decodeScaled(path, 0.4f);
											if(scaled != null)
											{
												decoded.bitmap = scaled;
												if(currentItem == decoded)
												{
													bitmapWidth = currentItem.bitmap.getWidth();
													bitmapHeight = currentItem.bitmap.getHeight();
													
													// zoom is taken from the unchanged target width over
													// the new bitmap width, so the image keeps its
													// on-screen size while gaining pixels. The pinch
													// baseline is reset so a pinch in progress continues
													// from the new scale.
													zoom = targetRect.width() / (float)bitmapWidth;
													maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
													pinchStartZoom = zoom;
													pinchStartSpan = pinchSpan;
													
													postInvalidate();
												}
												else
												{
													// If the selection changed during the slow decode,
													// the large bitmap is shrunk back to maxSize for the
													// entry that is no longer shown.
													decoded.bitmap = AppUtils.resizeBitmap(decoded.bitmap, maxSize, true);	
												}
											}
											System.gc();
											synchronized (loadedItems)
											{
												for (int i = 0; i < loadedItems.size(); i++) 
												{
													ImageItem candidate = loadedItems.get(i);
													if(!candidate.loaded && (!candidate.image.path.startsWith("http") || imageCache.isCached(candidate.image.path)))
													{
														item = candidate;
														done2 = false;
														break;
													}
												}
											}
											if(currentItem.image.temporary)
											{
												new File(path).delete();
											}
										}
									}
								}
							}
						}
					}
					if(done2)
					{
						break;
					}
				}
				// Decodes the chosen entry if it has no bitmap yet. On failure, the indicator gets
				// one text for URLs and another for local files, and onDraw shows it. For the
				// selected index, currentRect keeps its placeholder left edge and takes the final
				// size, then animates to the centred fit. Example: a 480 px target with a 640 px
				// bitmap gives zoom 0.75.
				if(item != null)
				{
					if(item.image != null)
					{
						if(item.bitmap == null)
						{
							item.bitmap = decodeImage(item);
						}
						if(item.bitmap == null)
						{
							if(item.image.path.startsWith("http"))
							{
								item.indicator.setText("下载图片失败");
							}
							else
							{
								File f = new File(item.path);
								item.indicator.setText("加载图片失败");
							}
						}
						if(item.bitmap != null)
						{
							if(item.index == selIndex)
							{
								bitmapWidth = item.bitmap.getWidth();
								bitmapHeight = item.bitmap.getHeight();
								//当前显示图片
								fitRectLeftAligned(currentRect, item.width, item.height);
								fitRect(targetRect, item.width, item.height);
								zoom = targetRect.width() / (float)bitmapWidth;
								maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
								fitRect.set(targetRect);
								animateTo(targetRect, Tween.EASE_OUT_EXPO);
								
								if(currentItem.image.path.endsWith(".gif") || currentItem.image.path.endsWith(".GIF"))
								{
									// GIF animation is started only for sources of up to 1000 px
									// on each side; larger GIFs stay as a still frame.
									if(item.width <= 1000 && item.height <= 1000)
									{
										loadGif(item.path);
									}
								}
							}
							else
							{
								//预加载
								fitRect(item.rect, item.width, item.height);
							}
						}
						System.gc();
					}
					// Marked even when decoding failed, so the loop does not retry it;
					// reloadCurrent clears the flag to force another attempt.
					item.loaded = true;
					if(item.index == selIndex)
					{
						postInvalidate();
					}
				}
			}
			// The running flag is cleared under the lock and the list is then rescanned. A
			// loadItem call made after the loop's last scan would have seen the flag still set and
			// started nothing, so a leftover candidate restarts the loader here.
			boolean pending = false;
			synchronized (loadedItems)
			{
				localLoaderRunning = false;
				for (int i = 0; i < loadedItems.size(); i++) 
				{
					ImageItem candidate = loadedItems.get(i);
					if(!candidate.loaded && (!candidate.image.path.startsWith("http") || imageCache.isCached(candidate.image.path)))
					{
						pending = true;
					}
				}
			}
			if(pending && !released)
			{
				startLocalLoader();
			}
		}
	};
	
	private boolean remoteLoaderRunning = false;
	/**
	 * Worker for URLs not yet in imageCache; decodeImage downloads and decodes them on this
	 * thread. Unlike the local loader, it stops as soon as no such entry remains.
	 */
	private Runnable remoteLoader = new Runnable()
	{

		@Override
		public void run() 
		{
			if(imageCache == null)
			{
				imageCache = new FileCache(urlImageCachePath, 1024 * 1024 * 20, 1);
			}
			while (true) 
			{
				if(released)
				{
					break;
				}
				ImageItem item = null;
				boolean done = true;
				synchronized (loadedItems)
				{
					for (int i = 0; i < loadedItems.size(); i++) 
					{
						ImageItem candidate = loadedItems.get(i);
						if(!candidate.loaded)
						{
							if(candidate.image.path.startsWith("http") && !imageCache.isCached(candidate.image.path))
							{
								item = candidate;
								done = false;
								break;
							}
						}
					}
				}
		
				if(done)
				{
					break;
				}
				if(item != null)
				{
					if(item.image != null)
					{
						if(item.bitmap == null)
						{
							item.bitmap = decodeImage(item);
						}
						if(item.bitmap == null)
						{
							if(item.image.path.startsWith("http"))
							{
								item.indicator.setText("下载图片失败");
							}
							else
							{
								item.indicator.setText("加载图片失败");
							}
						}
						if(item.bitmap != null)
						{
							if(item.index == selIndex)
							{
								bitmapWidth = item.bitmap.getWidth();
								bitmapHeight = item.bitmap.getHeight();
								//当前显示图片
								fitRectLeftAligned(currentRect, item.width, item.height);
								fitRect(targetRect, item.width, item.height);
								zoom = targetRect.width() / (float)bitmapWidth;
								maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
								fitRect.set(targetRect);
								animateTo(targetRect, Tween.EASE_OUT_EXPO);
								
								if(currentItem.image.path.endsWith(".gif") || currentItem.image.path.endsWith(".GIF"))
								{
									if(item.width <= 1000 && item.height <= 1000)
									{
										loadGif(item.path);
									}
								}
							}
							else
							{
								//预加载
								fitRect(item.rect, item.width, item.height);
							}
							
						}
						System.gc();
					}
					item.loaded = true;
					if(item.index == selIndex)
					{
						postInvalidate();
					}
				}
			}
			// Same hand-off as in the local loader: an entry queued after the last scan would
			// otherwise wait for another loadItem call.
			boolean pending = false;
			synchronized (loadedItems)
			{
				remoteLoaderRunning = false;
				for (int i = 0; i < loadedItems.size(); i++) 
				{
					ImageItem candidate = loadedItems.get(i);
					if(!candidate.loaded && candidate.image.path.startsWith("http") && !imageCache.isCached(candidate.image.path))
					{
						pending = true;
					}
				}
			}
			if(pending && !released)
			{
				startRemoteLoader();
			}
		}
	};
	
	/**
	 * Returns the cached entry for index, moved to the end of the list as most recent. Otherwise
	 * it creates one at the displayRect placeholder, first evicting and recycling the least recent
	 * entry when three are held. Out-of-range indexes give null; callers pass neighbour indexes
	 * that may be out of range and ignore the result. The local loader is started for every load,
	 * the remote loader only for URL paths.
	 */
	private ImageItem loadItem(int index)
	{
		if(index < 0 || index >= images.size())
		{
			return null;
		}
		ImageItem item = null;
		synchronized (loadedItems)
		{
			ImageModel.ImageItem image = images.get(index);
			for (int i = 0; i < loadedItems.size(); i++) 
			{
				ImageItem cached = loadedItems.get(i);
				if(cached.index == index)
				{
					item = cached;
					break;
				}
			}
			if(item != null)
			{
				loadedItems.remove(item);
				loadedItems.add(item);
			}
			else
			{
				if(loadedItems.size() >= 3)
				{
					ImageItem oldest = loadedItems.get(0);
					if(oldest.bitmap != null)
					{
						 oldest.bitmap.recycle();
						 oldest.bitmap = null;
					}
					loadedItems.remove(0);
				}
				item = new ImageItem();
				item.image = image;
				item.index = index;
				item.rect.set(displayRect);
				loadedItems.add(item);
			}
		}
		startLocalLoader();
		if(item.image.path.startsWith("http"))
		{
			startRemoteLoader();
		}
		return item;
	}
	/**
	 * Zoom limit for a decoded size. A bitmap that stays smaller than the view in both directions
	 * even at 3x may grow to 1.1 times the smaller view-to-image ratio. Example: 100x50 in a
	 * 1080x1920 view gives 10.8 x 1.1 = 11.88 against 42.24, so 11.88. All other sizes, and any
	 * call before layout when getWidth() is 0, keep 3.
	 */
	private float computeFitScale(int iw, int ih)
	{
		float scale = 3;
		if((int)(iw*3f) < getWidth() && (int)(ih*3f) < getHeight())
		{
			scale = 3;
			{
				float scale1 = ((float)getWidth() / (float)iw) * 1.1f;
				float scale2 = ((float)getHeight() / (float)ih) * 1.1f;
				if(scale1 < scale2)
				{
					scale = scale1;
				}
				else
				{
					scale = scale2;
				}
			}
		}
		return scale;
	}
	/**
	 * Produces the cached bitmap and sets item.width and item.height. Videos get a MINI_KIND
	 * thumbnail. URLs are fetched through imageCache and the returned path is decoded, or nothing
	 * is decoded when it is null. Files are subsampled, rotated by EXIF and limited to maxSize.
	 */
	private Bitmap decodeImage(final ImageItem item)
	{
		Bitmap result = null;
		ImageModel.ImageItem image = item.image;
		if(image.isVideo)
		{
			result = ThumbnailUtils.createVideoThumbnail(image.path, MediaStore.Video.Thumbnails.MINI_KIND);
			if(result != null)
			{
				item.width = result.getWidth();
				item.height = result.getHeight();
			}
		}
		else
		{
			String path  = image.path;
			
			boolean isUrl = path.startsWith("http");
			if(isUrl)
			{
				if(imageCache == null)
				{
					imageCache = new FileCache(urlImageCachePath, 1024 * 1024 * 20, 1);
				}
				path = imageCache.download(path, new FileDownloader.DownloadListener2()
				{
					@Override
					public void onProgress(String id, int current, int max) 
					{
						// Runs on the downloading thread, hence postInvalidate. Only the selected
						// entry's ring is updated, because onDraw draws only the current
						// indicator.
						if(item.index == selIndex)
						{
							item.indicator.setProgress(current, max);
							postInvalidate();
						}
					}
					
					@Override
					public void onComplete(String id, String path) {
						
						
					}
				});
			}
			
			if(path != null)
			{
				item.path = path;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				AppUtils.decodeBounds(path, options, true);	
				item.width = options.outWidth;
				item.height = options.outHeight;
				options.inJustDecodeBounds = false;
				// Integer sampling factor from the longest source side. Example: 4000x3000 with
				// maxSize 640 gives 4000/640 = 6; any source shorter than maxSize gives 0, which
				// BitmapFactory treats as no subsampling.
				int max = item.height > item.width ? item.height : item.width;
				int sampleSize = max/maxSize;
				options.inSampleSize = sampleSize;
				result = BitmapFactory.decodeFile(path, options);
				// EXIF rotation is applied only to JPEG or an unknown MIME type. On a 90 or 270
				// degree rotation the stored width and height are swapped.
				if(result != null && (options.outMimeType == null || options.outMimeType.equals("image/jpeg")))
				{
					int orientation = readExifRotation(path);
					if(orientation != 0)
					{
						if(orientation != 180)
						{
							item.width = options.outHeight;
							item.height = options.outWidth;
						}
						Matrix matrix = new Matrix();
						matrix.setRotate(orientation);
						Bitmap temp = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
						result.recycle();
						result = temp;
					}
				}
	
				// Temporary source files are deleted as soon as they are decoded.
				if(item.image.temporary)
				{
					File f = new File(path);
					f.delete();
				}
				
				if(result != null)
				{
					// resizeBitmap may hand back the same object, so the old bitmap is recycled
					// only when a new one was made.
					Bitmap temp = AppUtils.resizeBitmap(result, maxSize, true);
					if(result != temp)
					{
						result.recycle();
						result = temp;
					}
				}
				
				if(result == null)
				{
					System.out.println("decode "+path+" fail");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Cached entry for the image before the selection, or null when there is none or it is not in
	 * the cache.
	 */
	private ImageItem getLeftImage()
	{
		ImageItem r = null;
		int index = selIndex - 1;
		if(index >= 0 && index < images.size())
		{
			synchronized (loadedItems)
			{
				for (int i = 0; i < loadedItems.size(); i++) 
				{
					ImageItem item = loadedItems.get(i);
					if(item.index == index)
					{
						r = item;
						break;
					}
				}
			}
		}
		return r;
	}
	/**
	 * Same lookup for the image after the selection.
	 */
	private ImageItem getRightImage()
	{
		ImageItem r = null;
		int index = selIndex + 1;
		if(index >= 0 && index < images.size())
		{
			synchronized (loadedItems)
			{
				for (int i = 0; i < loadedItems.size(); i++) 
				{
					ImageItem item = loadedItems.get(i);
					if(item.index == index)
					{
						r = item;
						break;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Placeholder rectangle from onSizeChanged. New entries start here and the loaders animate
	 * them out to their fitted size.
	 */
	private RectF displayRect;
	private int viewWidth = 0,viewHeight = 0;
	private int bitmapWidth = 0, bitmapHeight = 0;
	private ImageItem currentItem = null;
	private Paint paint = new Paint();
	/**
	 * After any switch, this field refers to currentItem.rect itself rather than a copy, so
	 * writing it moves the drawn image. targetRect is the destination of drags and animations.
	 * fitRect is the fitted rectangle that a too-small release snaps back to.
	 */
	private RectF currentRect = new RectF();
	private RectF targetRect = new RectF();
	private RectF fitRect = new RectF();
	private float zoom = 1;
	/**
	 * Scales the source size by screenDensity/240 in integer math, shrinks it to fit if either
	 * side reaches the view's, then centres it. Example: source 640x480 at density 480 becomes
	 * 1280x960. The view is 1080x1920, and the ratio (width over height, despite the name) is
	 * 1.33, above 0.56. So the result is 1080x810, placed at left 0, top 555.
	 */
	private void fitRect(RectF rect, int width, int height)
	{
		width = width * AppUtils.screenDensity() / 240;
		height = height * AppUtils.screenDensity() / 240;
		float heightWidthRatio = (float)width/(float)height;
		float displayRatio = (float)viewWidth/(float)viewHeight;
		if(width >= viewWidth || height >= viewHeight)
		{
			if(heightWidthRatio > displayRatio)
			{
				width = viewWidth;
				height = (int) (width/heightWidthRatio);
			}
			else
			{
				height = viewHeight;
				width = (int) (height*heightWidthRatio);
			}
		}
		rect.left = (viewWidth-width)/2;
		rect.right = rect.left + width;
		rect.top = (viewHeight - height)/2;
		rect.bottom = rect.top + height;
	}
	/**
	 * Same size computation as fitRect, but rect.left is kept, so the image grows in place from
	 * the placeholder's left edge before animating to the centre.
	 */
	private void fitRectLeftAligned(RectF rect, int width, int height)
	{
		width = width * AppUtils.screenDensity() / 240;
		height = height * AppUtils.screenDensity() / 240;
		float heightWidthRatio = (float)width/(float)height;
		float displayRatio = (float)viewWidth/(float)viewHeight;
		if(width >= viewWidth || height >= viewHeight)
		{
			if(heightWidthRatio > displayRatio)
			{
				width = viewWidth;
				height = (int) (width/heightWidthRatio);
			}
			else
			{
				height = viewHeight;
				width = (int) (height*heightWidthRatio);
			}
		}
		rect.right = rect.left + width;
		rect.top = (viewHeight - height)/2;
		rect.bottom = rect.top + height;
	}

	/**
	 * Canvas bitmap limits, read once on the first draw. Zero until then, or after a failed
	 * lookup, means decodeScaled applies no cap.
	 */
	private int maxBitmapWidth  = 0;
	private int maxBitmapHeight = 0;
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	private boolean maxSizeQueried = false;
	/**
	 * Drag reference point. It is moved to the first move's position when a drag begins, so later
	 * deltas are measured from there.
	 */
	private float touchDownX = 0;
	private float touchDownY = 0;
	/**
	 * Pinch span is the larger of the horizontal and vertical distance between the first two
	 * pointers; zoom follows pinchStartZoom * pinchSpan / pinchStartSpan.
	 */
	private float pinchStartSpan = 0;
	private float pinchSpan = 0;
	private float pinchStartZoom = 0;
	/**
	 * Fractions of the rectangle lying under the pinch or tap centre. Scaling keeps that point
	 * fixed: 0.5 grows the rectangle equally on both sides.
	 */
	private float pivotXRatio;
	private float pivotYRatio;
	private RectF startRect = new RectF();
	private boolean pinching = false;
	private boolean dragging = false;
	/**
	 * True from finger down until movement beyond touchSlop, a second pointer, a screen switch or
	 * release. Clicks and long clicks fire only while it holds.
	 */
	private boolean maybeClick = false;
	private long lastMoveTime = 0;
	/**
	 * lastClickTime is the down time of the first tap in a sequence; a second tap released within
	 * 500 ms of it counts as a double tap.
	 */
	private long lastClickTime = 0;
	private long clickCount = 0;
	private int  touchSlop = AppUtils.dp(10);
	/**
	 * Posted 200 ms after a single tap and removed on the next down or a double tap, so a click is
	 * reported only when no second tap follows.
	 */
	private Runnable clickRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			if(clickListener != null)
			{
				clickListener.onClick(ImageViewer.this);
			}
		}
	};
	/**
	 * Posted 1000 ms after finger down; it acts only if maybeClick is still true by then.
	 */
	private Runnable longClickRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			if(longClickListener != null && maybeClick)
			{
				longClickListener.onLongClick(ImageViewer.this);
			}
		}
	};
	/**
	 * A rectangle shorter than the view is centred vertically. A taller one may leave no gap above
	 * or below. Example: height 2400 in a 1920 view with top 100 becomes top 0, bottom 2400.
	 */
	private void clampVertical(RectF rect)
	{
		float rectHeight = rect.height();
		if(rect.height() < viewHeight)
		{
			float top = (viewHeight - rectHeight)/2;
			rect.top = top;
			rect.bottom = top + rectHeight;
		}
		else
		{
			if(rect.top > 0)
			{
				rect.top = 0;
				rect.bottom = rect.top + rectHeight;
			}
			if(rect.bottom < viewHeight)
			{
				rect.bottom = viewHeight;
				rect.top = rect.bottom - rectHeight;
			}
		}
	}
	/**
	 * Horizontal counterpart of clampVertical: narrower rectangles are centred, wider ones cannot
	 * show a gap at either side.
	 */
	private void clampHorizontal(RectF rect)
	{
		float rectWidth = rect.width();
		if(rect.width() < viewWidth)
		{
			float left = (viewWidth - rectWidth)/2;
			rect.left = left;
			rect.right = left + rectWidth;
		}
		else
		{
			if(rect.left > 0)
			{
				rect.left = 0;
				rect.right = rect.left + rectWidth;
			}
			if(rect.right < viewWidth)
			{
				rect.right = viewWidth;
				rect.left = rect.right - rectWidth;
			}
		}
	}
	
	private VelocityTracker velocityTracker = null;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	
	private Tween leftAnim = new Tween();
	private Tween topAnim = new Tween();
	private Tween rightAnim = new Tween();
	private Tween bottomAnim = new Tween();
	private boolean animating = false;
	private Runnable onAnimEnd = null;
	private Handler handler = new Handler();
	/**
	 * Runs on its own thread, copying the four tween values into currentRect about every 17 ms and
	 * posting a redraw. The end callback is posted to the main handler. The animating flag keeps
	 * this to one thread: a new animateTo only restarts the tweens, and the running loop reads the
	 * new values.
	 */
	private Runnable animRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			while (true) 
			{
				// stops as soon as any edge animation has finished
				if(leftAnim.isFinished() || topAnim.isFinished() || rightAnim.isFinished() || bottomAnim.isFinished())
				{
					break;
				}
				currentRect.left = leftAnim.value();
				currentRect.top = topAnim.value();
				currentRect.right = rightAnim.value();
				currentRect.bottom = bottomAnim.value();
				postInvalidate();
				try 
				{
					Thread.sleep(17);
				} 
				catch (InterruptedException e) 
				{
					break;
				}
			}
			animating = false;
			if(onAnimEnd != null)
			{
				handler.post(onAnimEnd);
			}
		}
	};
	/**
	 * Duration is the distance travelled by the top-left corner in pixels, read as milliseconds
	 * and clamped to 300..2000. Example: 600 px across and 800 px down gives 1000 ms.
	 */
	private void animateTo(RectF rect, int interp)
	{
		float hyp = 0;
		float dx = Math.abs(currentRect.left - rect.left);
		float dy = Math.abs(currentRect.top - rect.top);
		hyp = (int) Math.sqrt(dx*dx+dy*dy);
		int duration = (int) hyp;
		if(duration < 300)
		{
			duration = 300;
		}
		else if(duration > 2000)
		{
			duration = 2000;
		}
		animateTo(rect, interp, duration, null);
	}
	private void animateTo(RectF rect, int interp, int duration, Runnable onEnd)
	{
		
		// Replaces any pending end callback, so only the newest animation's callback runs.
		onAnimEnd = onEnd;
		leftAnim.reset();
		topAnim.reset();
		rightAnim.reset();
		bottomAnim.reset();
		leftAnim.start(currentRect.left, rect.left, duration);
		topAnim.start(currentRect.top, rect.top, duration);
		rightAnim.start(currentRect.right, rect.right, duration);
		bottomAnim.start(currentRect.bottom, rect.bottom, duration);
		leftAnim.setInterpolator(interp);
		topAnim.setInterpolator(interp);
		rightAnim.setInterpolator(interp);
		bottomAnim.setInterpolator(interp);
		
		if(!animating)
		{
			new Thread(animRunnable).start();
			animating = true;
		}
	}
	private void stopAnimation()
	{
		leftAnim.reset();
		topAnim.reset();
		rightAnim.reset();
		bottomAnim.reset();
	}
	/**
	 * Clears released so loaders and the GIF loop run again, then reloads around index.
	 */
	public void resumeAt(int index)
	{
		released = false;
		setSel(index);
	}
		
	public ImageViewer(Context context, AttributeSet attrs,
			int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageViewer(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public ImageViewer(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// Fling thresholds in pixels per second, used when a drag is released.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
	}
	
	/**
	 * Frees bitmaps and marks entries unloaded but keeps them in the list, so resumeAt reloads the
	 * same slots.
	 */
	public void recycle()
	{
		if(velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
		synchronized (loadedItems)
		{
			for (int i = 0; i < loadedItems.size(); i++) 
			{
				ImageItem item = loadedItems.get(i);
				if(item.bitmap != null)
				{
					item.bitmap.recycle();
				}
				item.bitmap = null;
				item.loaded = false;
			}
		}
		stopAnimation();
		released = true;
	}
	/**
	 * Maps EXIF orientation to clockwise degrees for the three plain rotations. Mirrored
	 * orientations, a missing tag and read errors give 0.
	 */
	public static int readExifRotation(String photoPath)
	{
		int orientation = 0;
		if(photoPath == null)
		{
			return orientation;
		}
		ExifInterface imgConf = null;
		try 
		{
			imgConf = new ExifInterface(photoPath);
			int rotationInfo = imgConf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (rotationInfo) 
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
			}
		} 
		catch (Exception e) 
		{
		}
		return orientation;
	}
	/**
	 * Decodes a file as large as a share of the heap allows. The memory share gives bw, half the
	 * side of a square 4-byte-per-pixel bitmap filling it, capped by the canvas limit. Example: a
	 * 256 MB heap at 0.4 gives about 107 MB, so sqrt(26.8M)/2 = 2590. inSampleSize is the longest
	 * side over bw, at least 1, and each OutOfMemoryError raises it by one, for up to four
	 * attempts.
	 */
	public Bitmap decodeScaled(String path, float memoryRatio)
	{
		int m = (int) (Runtime.getRuntime().maxMemory() * memoryRatio);
		int bw = (int)(Math.sqrt(m/4)/2);
		int max = Math.min(maxBitmapWidth, maxBitmapHeight);
		if(max > 0 && bw > max)
		{
			bw = max;
		}
		System.out.println("maxSize:"+bw);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		int iw = options.outWidth;
		int ih = options.outHeight;
		options.inSampleSize = (iw > ih ? iw/bw : ih/bw) ;
		if(options.inSampleSize == 0)
		{
			options.inSampleSize = 1;
		}
		Bitmap bitmap = null;
		for (int i = 0; i < 4; i++) 
		{
			try 
			{
				bitmap =  BitmapFactory.decodeFile(path, options);
				break;
			} 
			catch (OutOfMemoryError e) 
			{
				options.inSampleSize++;
			}
		}
		if(bitmap != null)
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			System.out.println("bitmap width:"+w);
			System.out.println("bitmap height:"+h);
			int m2 = w > h ? w : h;
			// Decoded size may still exceed the canvas limit after integer sampling, so it is
			// limited once more.
			if(max > 0 && m2 > max)
			{
				bitmap = AppUtils.limitSize(bitmap, max);
			}
		}

		if(bitmap != null)
		{
			// As in decodeImage, EXIF rotation is applied only for JPEG or an unknown type.
			if(options.outMimeType == null || options.outMimeType.equals("image/jpeg"))
			{
				int orientation = readExifRotation(path);
				if(orientation != 0)
				{
					Matrix matrix = new Matrix();
					matrix.setRotate(orientation);
					Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					bitmap.recycle();
					bitmap = temp;
				}
			}
		}
		return bitmap;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// Touches are passed on untouched until the view is laid out and an image is selected.
		if(viewWidth == 0 || viewHeight == 0 || currentItem == null)
		{
			return super.dispatchTouchEvent(event);
		}
		if(velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		
		int action = event.getAction();
		// Coordinates are truncated to whole pixels before use.
		float x = (int)event.getX();
		float y = (int)event.getY();	
		if(action == MotionEvent.ACTION_DOWN)
		{
			invalidate();
			pinching = false;
			dragging = false;
			maybeClick = true;
			touchDownX = x;
			touchDownY = y;
			handler.removeCallbacks(clickRunnable);
			// A new tap sequence starts unless one is pending from less than 500 ms ago.
			if(clickCount == 0 || System.currentTimeMillis() - lastClickTime >=500 )
			{
				clickCount = 0;
				lastClickTime = System.currentTimeMillis();
			}
			handler.removeCallbacks(longClickRunnable);
			handler.postDelayed(longClickRunnable, 1000);
		}
		else if(action == MotionEvent.ACTION_MOVE)
		{
			velocityTracker.addMovement(event);
			stopAnimation();
			// One pointer. The first move only starts the drag and snapshots startRect; later
			// moves offset startRect by the finger delta. Horizontal movement is unclamped so
			// neighbours can slide in. A taller-than-view image may overshoot by 10% of the view
			// height at the top or bottom; shorter ones stay centred.
			if(event.getPointerCount() == 1)
			{
				pinching = false;
				if(dragging)
				{
					float dx = x - touchDownX;
					float dy = y - touchDownY;
					if(Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
					{
						maybeClick = false;
						clickCount = 0;//cancel click while move
					}
					targetRect.left = startRect.left + dx;
					targetRect.right = startRect.right + dx; 
					targetRect.top = startRect.top + dy; 
					targetRect.bottom = startRect.bottom + dy;
					if(targetRect.height() > viewHeight)
					{
						if(targetRect.top >= viewHeight*0.1f)
						{
							targetRect.top =  viewHeight*0.1f;
							targetRect.bottom = targetRect.top + currentRect.height();
						}
						if(targetRect.bottom <= viewHeight - viewHeight*0.1f)
						{
							targetRect.bottom =  viewHeight - viewHeight*0.1f;
							targetRect.top = targetRect.bottom - currentRect.height();
						}
					}
					else
					{
						clampVertical(targetRect);
					}
					currentRect.set(targetRect);
				}
				if(!dragging)
				{
					float dx = x - touchDownX;
					float dy = y - touchDownY;
					if(Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
					{
						maybeClick = false;
						clickCount = 0;//cancel click while move
					}
					touchDownX = x;
					touchDownY = y;
					dragging = true;
					startRect.set(currentRect);
					lastMoveTime  = System.currentTimeMillis();
				}
			}
			else
			{
				maybeClick = false;
				dragging = false;
				float x0 = (int)event.getX(0);
				float y0 = (int)event.getY(0);
				float x1 = (int)event.getX(1);
				float y1 = (int)event.getY(1);
				float dx = Math.abs(x0 - x1);
				float dy = Math.abs(y0 - y1);
				pinchSpan = dx > dy ? dx : dy; 
				if(pinching)
				{
					zoom = pinchStartZoom * pinchSpan / pinchStartSpan;
					int width = (int) (bitmapWidth * zoom);
					int height = (int) (zoom * bitmapHeight);
					
					float deltaLeft = (startRect.width() - width) * pivotXRatio;
					float deltaTop = (startRect.height() - height) * pivotYRatio;
					targetRect.left = startRect.left + (int)deltaLeft;
					targetRect.right = targetRect.left + width;
					targetRect.top = startRect.top + (int)deltaTop;
					targetRect.bottom = targetRect.top + height;
					clampVertical(targetRect);
					currentRect.set(targetRect);
				}
				
				if(!pinching)
				{
					float mx = Math.abs(x1 - x0);
					float my = Math.abs(y1 - y0);
					pinching = true;
					pinchStartSpan = pinchSpan;
					pinchStartZoom = zoom;
					float centerY = y0 < y1 ? y0 + my/2 : y1 + my/2;
					float centerX = x0 < x1 ? x0 + mx/2 : x1 + mx/2;
					
					float dyRatio = (centerY - currentRect.top)/currentRect.height();
					float dxRatio = (centerX - currentRect.left)/currentRect.width();
					pivotXRatio = dxRatio;
					pivotYRatio = dyRatio;
					startRect.set(currentRect);
				}
			}
			invalidate();
		}
		else if(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN)
		{
			invalidate();
		}
		else if(action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_2_UP
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{	
			// Release. Switching needs a horizontal move over 6% of the view width. Under 200 ms
			// from drag start, it switches when the image fits the view or its edge on that side
			// is already visible. Slower drags switch when the right edge passes left of centre
			// (next) or the left edge passes right of centre (previous). At either end of the list
			// a toast may show instead.
			boolean next = false;
			if(dragging)
			{
				long interval = System.currentTimeMillis() - lastMoveTime;
				lastMoveTime = System.currentTimeMillis();
				float deltaX = x - touchDownX;
				if(Math.abs(deltaX) > viewWidth*0.06 )
				{
					if(interval < 200)
					{
						if((currentRect.width() <= viewWidth && currentRect.height() <= viewHeight ) 
								|| (targetRect.right <= viewWidth && deltaX < 0 ) 
								|| (targetRect.left >= 0 && deltaX > 0)
								)
						{
							if(deltaX > 0)
							{
								if(selIndex <= 0)
								{
									if(toastEnabled)
									{
										showToast("已经没有了");
									}		
								}
								else
								{
									previous();
									next = true;
								}
							}
							else
							{
								if(selIndex >= images.size() - 1)
								{
									if(toastEnabled)
									{
										showToast("已经没有了");
									}		
								}
								else
								{
									next();
									next = true;
								}
							}
							
						}
					}
					else
					{
						if(currentRect.right < viewWidth / 2)
						{
							if(selIndex >= images.size() - 1)
							{
								if(toastEnabled)
								{
									showToast("已经没有了");
								}		
							}
							else
							{
								next();
								next = true;
							}
						}
						else if(currentRect.left >= viewWidth / 2)
						{
							if(selIndex > 0)
							{
								previous();
								next = true;
							}
							else
							{
								if(toastEnabled)
								{
									showToast("已经没有了");
								}		
							}
						}
					}
				}
			
				if(!next)
				{
					// Without a switch, the capped velocity in px/s is quartered and added as an
					// offset if it beats the minimum fling speed. Vertical velocity is dropped for
					// images shorter than the view, then the rectangle is clamped and animated.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocityX = (int) velocityTracker.getXVelocity();
					int velocityY = (int) velocityTracker.getYVelocity();

					velocityX = velocityX / 4;
					velocityY = velocityY / 4;
					if(targetRect.height() < viewHeight)
					{
						velocityY = 0;
					}
					if(Math.max(Math.abs(velocityX), Math.abs(velocityY)) > minFlingVelocity )
					{
						
						targetRect.offset(velocityX, velocityY);
					}
					// interpolator: EASE_OUT_EXPO while the image still covers the whole view, otherwise EASE_OUT_QUAD
					int interp = (targetRect.right >= viewWidth && targetRect.left <= 0 && targetRect.top <= 0
							&& targetRect.bottom >= viewHeight) ? Tween.EASE_OUT_EXPO : Tween.EASE_OUT_QUAD;
					clampVertical(targetRect);
					clampHorizontal(targetRect);
					animateTo(targetRect, interp);
				}
				else
				{
					// A drag that switched images does not count toward a double tap.
					clickCount = 0;
				}
			}
			

			if(maybeClick)
			{
				// A second tap within 500 ms of the first toggles zoom. An image that fits the
				// view zooms to three times its current scale about the tap point, capped at
				// maxZoom; otherwise it returns to the fit. Example: 540 px shown for a 1080 px
				// bitmap gives 540*3/1080 = 1.5.
				clickCount++;
				if(clickCount >= 2)
				{	
					clickCount = 0;
					if(System.currentTimeMillis() - lastClickTime < 500)
					{
						System.out.println("double click");
						handler.removeCallbacks(clickRunnable);
						float scale = 1;
						boolean useScale = false;
						if(currentRect.width() <= viewWidth && currentRect.height() <= viewHeight )
						{
							useScale = true;
							scale  = currentRect.width()*3 / bitmapWidth;
							if(scale > maxZoom)
							{
								scale = maxZoom;
							}
						}

						if(useScale)
						{
							zoom = scale;
							
							float dxRatio = (x - currentRect.left)/currentRect.width();
							float dyRatio = (y - currentRect.top)/currentRect.height();
							pivotXRatio = dxRatio;
							pivotYRatio = dyRatio;								
							int w = (int)(bitmapWidth * zoom);
							int h = (int)(zoom * bitmapHeight);
							float deltaLeft = (currentRect.width() - w) * pivotXRatio;
							float deltaTop = (currentRect.height() - h) * pivotYRatio;
							targetRect.left = currentRect.left + (int)deltaLeft;
							targetRect.right = targetRect.left + w;
							targetRect.top = currentRect.top  + (int)deltaTop;
							targetRect.bottom = targetRect.top + h;
							clampVertical(targetRect);
							clampHorizontal(targetRect);
							animateTo(targetRect, Tween.EASE_OUT_EXPO, 500, null);
						}
						else
						{
							fitRect(targetRect, bitmapWidth, bitmapHeight);
							zoom = targetRect.width() / (float)bitmapWidth;
							animateTo(targetRect, Tween.EASE_OUT_EXPO, 500, null);
						}
					}
					
				}	
				else
				{
					if(System.currentTimeMillis() - lastClickTime < 500 && !next)
					{
						handler.postDelayed(clickRunnable, 200);
					}
				}
			}
			// Only the last finger up or a cancel corrects the result. A rectangle smaller than
			// the fit snaps back to fitRect. A zoom above maxZoom shrinks to maxZoom about the
			// last pivot, measured from startRect.
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				if(targetRect.width() < fitRect.width() || targetRect.height() < fitRect.height() )
				{
					targetRect.set(fitRect);
					zoom = fitRect.width() / (float)bitmapWidth;
					animateTo(targetRect, Tween.EASE_OUT_EXPO);
				}
				else if(zoom > maxZoom)
				{
					zoom = maxZoom;
					int w = (int)(bitmapWidth * zoom);
					int h = (int)(zoom * bitmapHeight);
					float deltaLeft = (startRect.width() - w) * pivotXRatio;
					float deltaTop = (startRect.height() - h) * pivotYRatio;
					targetRect.left = startRect.left + (int)deltaLeft;
					targetRect.right = targetRect.left + w;
					targetRect.top = startRect.top  + (int)deltaTop;
					targetRect.bottom = targetRect.top + h;		
					clampVertical(targetRect);
					animateTo(targetRect, Tween.EASE_OUT_EXPO, 500, null);
				}
			}
			pinching = false;
			dragging = false;
			invalidate();
			maybeClick = false;
			
			// Recycled on every release, including a pointer up; the next event obtains a new
			// tracker.
			if(velocityTracker != null)
			{
				velocityTracker.recycle();
				velocityTracker = null;
			}
		}
		
		
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Drops every cache entry without recycling its bitmap, marks the view released and stops any
	 * GIF decoder.
	 */
	public void clearAll()
	{
		synchronized (loadedItems)
		{
			for (int i = 0; i < loadedItems.size(); i++) 
			{
				ImageItem item = loadedItems.get(i);
				item.bitmap = null;
			}
			loadedItems.clear();
		}
		stopAnimation();
		released = true;
		releaseGif();
	}
	/**
	 * Order matters. The neighbours are placed from the outgoing currentRect before selIndex
	 * changes, and an oversized outgoing bitmap is cut back to maxSize. Then the new index and its
	 * neighbours are loaded. currentRect becomes the new entry's rect, which updateNeighborRects
	 * put to the right of the screen. Clamping centres the target, so the image slides in while
	 * onDraw draws the old one beside it.
	 */
	public void next()
	{
		int newIndex = selIndex + 1;
		if(newIndex < 0 || newIndex >=images.size())
		{
			if(toastEnabled)
			{
				showToast("已经没有了");
			}
			return;
		}
		releaseGif();
		updateNeighborRects();
		selIndex = newIndex;
		if(viewWidth == 0 || viewHeight == 0)
		{
			// Before layout only the index is stored; onSizeChanged calls setSel later.
			return;
		}
		
		if(currentItem != null)
		{
			if(currentItem.bitmap != null)
			{
				if(currentItem.bitmap.getWidth() > maxSize ||
						currentItem.bitmap.getHeight() > maxSize)
				{
					Bitmap temp = currentItem.bitmap;
					currentItem.bitmap = AppUtils.limitSize(temp, maxSize);
					if(temp != null && temp !=  currentItem.bitmap)
					{
						temp.recycle();
					}
				}
			}
		}
		loadItem(newIndex - 1);
		currentItem = loadItem(newIndex);
		loadItem(newIndex+1);
		

		bitmapWidth = 0;
		bitmapHeight = 0;
		zoom = 1;
		if(currentItem.bitmap != null)
		{
			bitmapWidth = currentItem.bitmap.getWidth();
			bitmapHeight = currentItem.bitmap.getHeight();
			// Zoom is the displayed width per decoded pixel.
			zoom = currentItem.rect.width() / bitmapWidth;
			maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
		}
		currentRect = currentItem.rect;
		targetRect.set(currentRect);
		fitRect.set(targetRect);
		if(currentItem.bitmap != null)
		{
			// fitRect is recomputed from the source size as the snap-back target; targetRect still
			// holds the side position until clamped below.
			fitRect(fitRect, currentItem.width, currentItem.height);
			if(currentItem.image.path.endsWith(".gif") || currentItem.image.path.endsWith(".GIF"))
			{
				if(currentItem.width <= 1000 && currentItem.height <= 1000)
				{
					if(currentItem.path != null)
					{
						loadGif(currentItem.path);
					}
				}
			}
		}
		clampVertical(targetRect);
		clampHorizontal(targetRect);
		animateTo(targetRect, Tween.EASE_OUT_EXPO, 500, refitRunnable);
		if(switchListener != null)
		{
			switchListener.onSwitch(currentItem.image, newIndex);
		}
	}
	public Bitmap getCurBitmap()
	{
		if(currentItem != null)
		{
			return currentItem.bitmap;
		}
		return null;
	}
	public ImageModel.ImageItem getCurImage() {
		if(currentItem != null)
		{
			return currentItem.image;
		}
		return null;
	}

	/**
	 * Mirror of next: the neighbours are placed, then the entry on the left becomes current and
	 * slides in from there.
	 */
	public void previous()
	{
		int newIndex = selIndex - 1;
		if(newIndex < 0 || newIndex >=images.size())
		{
			if(toastEnabled)
			{
				showToast("已经没有了");
			}
			return;
		}
		releaseGif();
		updateNeighborRects();
		selIndex = newIndex;
		if(viewWidth == 0 || viewHeight == 0)
		{
			return;
		}

		
		if(currentItem != null)
		{
			if(currentItem.bitmap != null)
			{
				if(currentItem.bitmap.getWidth() > maxSize ||
						currentItem.bitmap.getHeight() > maxSize)
				{
					Bitmap temp = currentItem.bitmap;
					currentItem.bitmap = AppUtils.limitSize(temp, maxSize);
					if(temp != null)
					{
						temp.recycle();
					}
				}
			}
		}
		// The old current, now at newIndex + 1, is touched first so it is not the eviction
		// candidate when the new left neighbour is added.
		loadItem(newIndex + 1);
		currentItem = loadItem(newIndex);
		loadItem(newIndex-1);
		

		bitmapWidth = 0;
		bitmapHeight = 0;
		zoom = 1;
		if(currentItem.bitmap != null)
		{
			bitmapWidth = currentItem.bitmap.getWidth();
			bitmapHeight = currentItem.bitmap.getHeight();
			zoom = currentItem.rect.width() / bitmapWidth;
			maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
		}
		currentRect = currentItem.rect;				
		targetRect.set(currentRect);
		fitRect.set(targetRect);
		if(currentItem.bitmap != null)
		{
			fitRect(fitRect, currentItem.width, currentItem.height);
			if(currentItem.image.path.endsWith(".gif") || currentItem.image.path.endsWith(".GIF"))
			{
				if(currentItem.width <= 1000 && currentItem.height <= 1000)
				{
					if(currentItem.path != null)
					{
						loadGif(currentItem.path);
					}
				}
			}
		}
		clampVertical(targetRect);
		clampHorizontal(targetRect);
		animateTo(targetRect, Tween.EASE_OUT_EXPO, 500, refitRunnable);
		if(switchListener != null)
		{
			switchListener.onSwitch(currentItem.image, newIndex);
		}
	}

	// places the neighbouring images just outside the current one
	private void updateNeighborRects()
	{
		// Places each neighbour one view width plus 10 px away from its centred spot relative to a
		// centred current image. Example: a 1080 px view, a full-width current at 0..1080 and an
		// 800 px neighbour give dx 140, dx2 0. The right neighbour's left becomes 1080 + 10 + 140
		// = 1230, which is 1090 px right of its centred left 140.
		ImageItem leftItem = getLeftImage();
		if(leftItem != null)
		{
			float width = leftItem.rect.width();
			float dx = (viewWidth - width) / 2;
			if(dx < 0)
			{
				dx = 0;
			}
			float dx2 = (viewWidth - currentRect.width()) / 2;
			if(dx2 < 0)
			{
				dx2 = 0;
			}
			leftItem.rect.right = currentRect.left - dx2 - 10 - dx;
			leftItem.rect.left = leftItem.rect.right - width;
		}
		ImageItem rightItem = getRightImage();
		if(rightItem != null)
		{
			float width = rightItem.rect.width();
			float dx = (viewWidth - width) / 2;
			if(dx < 0)
			{
				dx = 0;
			}
			float dx2 = (viewWidth - currentRect.width()) / 2;
			if(dx2 < 0)
			{
				dx2 = 0;
			}
			rightItem.rect.left = currentRect.right + dx2 + 10 + dx;
			rightItem.rect.right = rightItem.rect.left + width;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Canvas bitmap limits can only be read from a Canvas, so they are queried on the first
		// draw.
		if(!maxSizeQueried)
		{
			maxSizeQueried = true;
			queryMaxBitmapSize(canvas);
		}
		if(viewWidth == 0 || viewHeight == 0 || currentItem == null)
		{
			return;
		}
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		canvas.setDrawFilter(drawFilter);
		if(currentItem.bitmap != null)
		{
			// Drawn through currentItem.rect, which is the same object as currentRect after a
			// switch.
			canvas.drawBitmap(currentItem.bitmap, null, currentItem.rect, paint);
		}
		// A neighbour is drawn only when a gap shows on its side, and is repositioned against
		// currentRect every frame so it follows drags and animations.
		if(currentRect.left > 0)
		{
			ImageItem leftItem = getLeftImage();
			if(leftItem != null)
			{
				float width = leftItem.rect.width();
				float dx = (viewWidth - width) / 2;
				if(dx < 0)
				{
					dx = 0;
				}
				float dx2 = (viewWidth - currentRect.width()) / 2;
				if(dx2 < 0)
				{
					dx2 = 0;
				}
				leftItem.rect.right = currentRect.left - dx2 - 10 - dx;
				leftItem.rect.left = leftItem.rect.right - width;
				if(leftItem.bitmap != null)
				{
					canvas.drawBitmap(leftItem.bitmap, null, leftItem.rect, paint);
				}
			}
		}
		if(currentRect.right < viewWidth)
		{
			ImageItem rightItem = getRightImage();
			if(rightItem != null)
			{
				float width = rightItem.rect.width();
				float dx = (viewWidth - width) / 2;
				if(dx < 0)
				{
					dx = 0;
				}
				float dx2 = (viewWidth - currentRect.width()) / 2;
				if(dx2 < 0)
				{
					dx2 = 0;
				}
				rightItem.rect.left = currentRect.right + dx2 + 10 + dx;
				rightItem.rect.right = rightItem.rect.left + width;
				if(rightItem.bitmap != null)
				{
					canvas.drawBitmap(rightItem.bitmap, null, rightItem.rect, paint);
				}
			}
		}
		// The ring or failure text is centred on the current rectangle while loading or after a
		// failed decode.
		if(!currentItem.loaded || currentItem.bitmap == null)
		{
			currentItem.indicator.draw(canvas, (int)(currentItem.rect.left + currentItem.rect.width()/2), (int)(currentItem.rect.top + currentItem.rect.height()/2));
		}
	}

	/**
	 * Looks up both Canvas methods through reflection; any failure leaves the limits at 0, meaning
	 * no cap.
	 */
	private void queryMaxBitmapSize(Canvas canvas)
	{
		try 
		{
			Method heightMethod = Canvas.class.getMethod ("getMaximumBitmapHeight");
			Method widthMethod = Canvas.class.getMethod ("getMaximumBitmapWidth");
			int maxHeight = 0;
			int maxWidth = 0;
			if(heightMethod != null)
			{
				Object val = heightMethod.invoke(canvas, null);
				if(val != null)
				{
					maxHeight = (Integer)val;
				}
			}
			if(widthMethod != null)
			{
				Object val = widthMethod.invoke(canvas, null);
				if(val != null)
				{
					maxWidth = (Integer)val;
				}
			}
			maxBitmapWidth = maxWidth;
			maxBitmapHeight = maxHeight;
		} 
		catch (Exception e)
		{
		}
	}
	
	private void showToast(String msg)
	{
		Toast toast = Toast.makeText(getContext(), msg,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		
	}

	/**
	 * Loading ring drawn in the middle of the current image. Once text is set, the text is drawn
	 * instead of the ring.
	 */
	private class ProgressIndicator
	{
		private float sweepAngle = 1;
		private int trackColor = Color.DKGRAY;
		private int progressColor = Color.WHITE;
		private int textColor = Color.WHITE;
		private float textSize = AppUtils.dp(25);
		private float strokeWidth = AppUtils.dp(10);
		private float radius = AppUtils.dp(45);
		private String text;
		public void draw(Canvas canvas, int x, int y)
		{
			if(text != null)
			{
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setColor(textColor);
				p.setTextSize(textSize);
				canvas.drawText(text, x-radius, y+radius + AppUtils.dp(20), p);
			}
			else
			{
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(strokeWidth);
				p.setAntiAlias(true);
				p.setColor(trackColor);
				canvas.drawCircle(x, y, radius, p);
				p.setColor(progressColor);
				RectF rect = new RectF(x-radius, y-radius, x+radius, y+radius);
				canvas.drawArc(rect, 180, sweepAngle, false, p);
			}

		}
		public void setProgress(float value,float max)
		{
			// Sweep in degrees, starting from the left side of the circle. Example: 50 of 200
			// gives 90.
			sweepAngle = (int) (value * 360 / max);
		}
		public void setText(String text)
		{
			this.text = text;
		}

	}

	/**
	 * Notifies onStart on the main thread, replaces any running decoder, reads the whole file into
	 * memory and hands the bytes to a new GifDecoder. Errors are ignored, which leaves the still
	 * frame on screen.
	 */
	private void loadGif(String path) {
		if(loadListener != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() 
				{
					if(loadListener != null)
					{
						loadListener.onStart(null);
					}
				}
			});
		}
		if(gifDecoder != null)
		{
			gifDecoder.release();
			gifDecoder = null;
		}
		try 
		{
			File file = new File(path);
			if(!file.exists())
			{
				return;
			}
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 10];
			int count = 0;
			while ((count = in.read(buffer, 0, buffer.length)) != -1)
			{
				out.write(buffer, 0, count);	
			}
			in.close();
	
			GifFrameListener listener = new GifFrameListener();
			gifDecoder = new GifDecoder(out.toByteArray(), listener);
			gifDecoder.setSampleSize(1);
			// set before start, so that a decoder which finishes at once is not taken for a
			// replaced one and its callback dropped
			listener.decoder = gifDecoder;
			gifDecoder.start();
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	private boolean gifLoaderRunning = false;
	/**
	 * Waits until the decoder reports it is no longer alive, then shows frames in a loop. Each
	 * frame's bitmap replaces currentItem.bitmap and the loop sleeps for that frame's delay. It
	 * ends when the view is released or the decoder is cleared by releaseGif.
	 */
	private Runnable gifLoader  = new Runnable() {
		@Override
		public void run() 
		{
			if(gifDecoder == null)
			{
				gifLoaderRunning = false;
				return;
			}
			GifFrame frame = null;
			while(!released && gifDecoder != null)
			{
				GifDecoder decoder = gifDecoder;
				if(decoder == null)
				{
					break;
				}
				if(!decoder.isAlive())
				{
					frame = decoder.nextFrame();
					if(frame != null)
					{
						currentItem.bitmap = frame.getBitmap();
						if(currentItem.bitmap != null)
						{
							postInvalidate();
						}
						SystemClock.sleep(frame.delay);
					}
					else
					{
						SystemClock.sleep(10);
					}
				}
				else
				{
					SystemClock.sleep(10);
				}
			}
			gifLoaderRunning = false;
		}
	};
	
	/**
	 * The flag is tested and set under the same lock the loader clears it under, so no second
	 * local loader starts while one is running.
	 */
	private void startLocalLoader()
	{
		synchronized (loadedItems)
		{
			if(!localLoaderRunning)
			{
				localLoaderRunning = true;
				new Thread(localLoader).start();
			}
		}
	}
	private void startRemoteLoader()
	{
		synchronized (loadedItems)
		{
			if(!remoteLoaderRunning)
			{
				remoteLoaderRunning = true;
				new Thread(remoteLoader).start();
			}
		}
	}
	/**
	 * Starts the frame thread unless one is already marked running; the thread clears the flag
	 * when it exits.
	 */
	private void startGifLoader()
	{
		if(!gifLoaderRunning)
		{
			gifLoaderRunning = true;
			new Thread(gifLoader).start();
		}
	}
	private void releaseGif()
	{
		if(gifDecoder != null)
		{
			gifDecoder.release();
			gifDecoder = null;
		}
	}

	/**
	 * Ignores callbacks from a decoder that has since been replaced. A status of -1 reports
	 * onFinish with running as the success flag. running starts the frame thread, otherwise the
	 * decoder is released.
	 */
	private class GifFrameListener implements GifCallback
	{
		public GifDecoder decoder = null;
		@Override
		public void onStatusChanged(final boolean running, int what) 
		{
			if(decoder != gifDecoder)
			{
				return;
			}

			if(loadListener != null && what == -1)
			{
				handler.post(new Runnable() {
					@Override
					public void run() 
					{
						if(loadListener != null)
						{
							loadListener.onFinish(null, running);	
						}
					}
				});
			}
			if(running)
			{
				startGifLoader();
			}
			else
			{
				releaseGif();
			}
		}
	}
	
	/**
	 * Needs a current item. Its bitmap is dropped and it is marked unloaded, so setSel's loadItem
	 * call starts the local loader to decode it again.
	 */
	public void reloadCurrent()
	{
		currentItem.loaded = false;
		if(currentItem.bitmap != null)
		{
			currentItem.bitmap.recycle();
			currentItem.bitmap = null;
		}
		setSel(selIndex);
	}
	/**
	 * Jumps without a slide. The current rect is reset to the placeholder and, if a bitmap is
	 * already cached, fitted and centred at once; otherwise a loader animates it when decoding
	 * finishes. The selected entry is loaded first, so it is never the eviction candidate here.
	 */
	public void setSel(int sel) {
		if(sel < 0 || sel >= images.size())
		{
			return;
		}
		releaseGif();
		selIndex = sel;
		if(viewWidth == 0 || viewHeight == 0)
		{
			return;
		}

		
		currentItem = loadItem(sel);
		loadItem(sel-1);
		loadItem(sel + 1);
		
		currentItem.rect.set(displayRect);
		zoom = 1;
		if(currentItem.bitmap != null)
		{
			bitmapWidth = currentItem.bitmap.getWidth();
			bitmapHeight = currentItem.bitmap.getHeight();
			fitRect(currentItem.rect, currentItem.width, currentItem.height);
			zoom = currentItem.rect.width() / bitmapWidth;
			maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
			if(currentItem.image.path.endsWith(".gif") || currentItem.image.path.endsWith(".GIF"))
			{
				if(currentItem.width <= 1000 && currentItem.height <= 1000)
				{
					if(currentItem.path != null)
					{
						loadGif(currentItem.path);
					}
				}
			}
		}
		currentRect = currentItem.rect;
		targetRect.set(currentRect);
		fitRect.set(targetRect);
		
		postInvalidate();
		if(switchListener != null)
		{
			switchListener.onSwitch(currentItem.image, sel);
		}
	}
	/**
	 * Removes an image and shifts cached indexes after it down by one. Example: removing 2 of 0..4
	 * turns cached index 3 into 2. The current entry is dropped from the cache, and setSel then
	 * shows whatever now sits at the clamped selection. An emptied list leaves no current item and
	 * nothing drawn.
	 */
	public void removeImage(int sel)
	{
		if(sel < 0 || sel >= images.size())
		{
			return;
		}
		images.remove(sel);
		synchronized (loadedItems) {
			for (int i = 0; i < loadedItems.size(); i++) {
				ImageItem item = loadedItems.get(i);
				if(item != currentItem)
				{
					if(item.index > sel)
					{
						item.index--;
					}
				}
			}
			if(currentItem != null)
			{
				loadedItems.remove(currentItem);
			}
		}
		if(selIndex >= images.size())
		{
			selIndex = images.size() - 1;
		}
		if(images.size() > 0)
		{
			setSel(selIndex);
		}
		else
		{
			currentItem = null;
			selIndex = 0;
			postInvalidate();
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Placeholder is the full view width with a height of 0.7 of the smaller view side,
		// centred vertically. Example: 1080x1920 gives height 756, top 582. The selection is then
		// redone at the new size.
		if(w > 0 && h > 0)
		{
			stopAnimation();
			viewWidth = w;
			viewHeight = h;
			pivotXRatio = 0.5f;
			pivotYRatio = 0.5f;
			int imageWidth = (int) (w * 0.7);
			int imageHeight = (int) (h * 0.7);
			if(imageWidth > imageHeight)
			{
				imageWidth = imageHeight;
			}
			imageHeight = imageWidth;
			int top = (h - imageHeight) / 2;
			int bottom = top + imageHeight;
			int left = 0;
			int right = w;
			displayRect = new RectF(left, top, right, bottom);
			
			setSel(selIndex);
		}
	}

	/**
	 * Replaces the current bitmap and recycles the old one. zoom is recomputed from the unchanged
	 * target width so the image keeps its on-screen size, and the pinch baseline is reset.
	 */
	public void setCurBitmap(Bitmap bitmap) 
	{
		if(bitmap  == null)
		{
			return;
		}
		if(currentItem == null)
		{
			return;
		}
		if(currentItem.bitmap != null)
		{
			currentItem.bitmap.recycle();
			currentItem.bitmap = null;
		}
		currentItem.bitmap = bitmap;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = currentItem.bitmap.getHeight();
		zoom = targetRect.width() / (float)bitmapWidth;
		maxZoom = computeFitScale(bitmapWidth, bitmapHeight);
		pinchStartZoom = zoom;
		pinchStartSpan = pinchSpan;
		postInvalidate();
	}

	public int getCurSel() {
		return selIndex;
	}

	/**
	 * Appends to the existing list without clearing it; nothing is shown until setSel or a layout
	 * pass.
	 */
	public void setImages(ImageModel.ImageItem[] list) 
	{
		for (int i = 0; i < list.length; i++) 
		{
			ImageModel.ImageItem item = list[i];
			images.add(item);
		}
	}
	
	public int getImageCount()
	{
		return images.size();
	}
	
	/**
	 * The list itself is returned, so changes to it shift the indexes the view uses.
	 */
	public ArrayList<ImageModel.ImageItem> getImages() {
		return images;
	}
	public void setImages(ArrayList<ImageModel.ImageItem> imagePaths)
	{
		int count = imagePaths.size();
		for (int i = 0; i < count; i++) 
		{
			ImageModel.ImageItem item = imagePaths.get(i);
			images.add(item);
		}
	}
	/**
	 * Null paths are skipped, so later images take lower indexes than in the array.
	 */
	public void setImages(String[] imagePaths) 
	{
		for (int i = 0; i < imagePaths.length; i++) 
		{
			String path = imagePaths[i];
			ImageModel.ImageItem item = new ImageModel.ImageItem();
			if(path !=  null)
			{
				item.path = path;
				images.add(item);
			}
		}
	}

}
