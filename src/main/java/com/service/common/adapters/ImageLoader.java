/*
 * Loads bitmaps off the UI thread for plain image views and contact badges, keeps them in a
 * least-recently-used memory cache capped at a quarter of the heap, and shows each result only if
 * the view still maps to the same url. DisplayImage and LoadContactRow record a view-to-url
 * binding in a weak map and show a cache hit at once. On a miss they queue a PhotosLoader on the
 * shared pool. That loader decodes through getBitmap, caches the result and posts a
 * BitmapDisplayer to the Handler. The static helpers decode files, content URIs or streams into
 * downsampled bitmaps, using ImageDecoder on API 28 and above and BitmapFactory below it, and they
 * render PDFs, optionally stacking every page into one tall bitmap.
 */
package com.service.common.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.service.base.Message;
import com.service.common.IOFiles.IOFiles;
import com.service.common.IOFiles.IOFiles.FileResult;
import com.service.common.Misc;
import com.service.common.R;
import com.service.common.widgets.ButtonContact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

  /**
   * Per-loader cache keyed by the request url; contact badges use the photo uri as the key.
   */
  private final MemoryCache memoryCache = new MemoryCache();

  /**
   * Holds the url last requested for each view, which is what imageViewReused compares against to
   * drop results for recycled rows; weak keys let views that are no longer referenced fall out.
   */
  private final Map<ImageView, String> imageViews = Collections
      .synchronizedMap(new WeakHashMap<>());

  // One pool for every loader, so loaders made and dropped by screens add no threads.
  private static final ExecutorService executorService = Executors.newFixedThreadPool(5);
  /**
   * The no-argument Handler binds to the looper of the constructing thread, so the loader must be
   * built on the UI thread for BitmapDisplayer to touch views there.
   */
  private final Handler handler = new Handler();

  private final Context context;
  /**
   * Edge in pixels used for file decodes in getBitmap; stays 70 unless the dimension constructor
   * replaces it.
   */
  private int REQUIRED_SIZE = 70;

  public ImageLoader (Context context, int dimen_avatar) {
    this(context);
    // getDimension returns pixels as a float and the cast truncates, e.g. 48dp at density 2.625
    // gives 126.
    REQUIRED_SIZE = (int) context.getResources().getDimension(dimen_avatar);
  }

  public ImageLoader (Context context) {
    this.context = context;
  }

  // public : load helper
  //------------------------------------------------------------------------------------------------

  @SuppressWarnings("unused")
  public void DisplayImage (String url, ImageView imageView) {
    // Binding first means any load still pending for this view now sees a different url and is
    // discarded.
    addImageView(url, imageView);
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else {
      PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
      executorService.submit(new PhotosLoader(photoToLoad));
      // Cleared while loading so a recycled view does not keep showing the previous row's picture.
      imageView.setImageBitmap(null);
    }
  }

  /**
   * Same flow, but resId is shown while loading and also stays if decoding yields null, through
   * resImageNull.
   */
  public void DisplayImage (String url, ImageView imageView, int resId) {
    addImageView(url, imageView);
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else {
      PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView, resId);
      executorService.submit(new PhotosLoader(photoToLoad));
      imageView.setImageResource(resId);
    }
  }

/* helpers
----------------------------------------------------------------------------------------*/

  public void addImageView (String url, ImageView imageView) {
    imageViews.put(imageView, url);
  }

  /**
   * The view must be a QuickContactBadge, otherwise the cast throws ClassCastException.
   */
  public void LoadContactRow (View view, String contactUri, String photoUri) {
    QuickContactBadge badge = (QuickContactBadge) view;
    LoadContactRow(badge, contactUri, photoUri);
  }

  private void LoadContactRow(QuickContactBadge badge, String contactUri, String photoUri) {
    // Bound to photoUri, not contactUri, because PhotoToLoad.url holds the photo uri and is what
    // imageViewReused compares.
    imageViews.put(badge, photoUri);
    badge.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
    badge.assignContactUri(Misc.getUri(contactUri));
    Bitmap photo = memoryCache.get(photoUri);
    if (photo != null) {
      badge.setImageBitmap(photo);
    } else {
      // This constructor takes contactUri first and the photo url second, the reverse of the other
      // two-string order.
      PhotoToLoad photoToLoad = new PhotoToLoad(contactUri, photoUri, badge);
      executorService.submit(new PhotosLoader(photoToLoad));
      badge.setImageResource(R.drawable.com_ic_person_grey_24dp);
    }
  }

  /**
   * Picks the source by contactUri: null means url is a file path decoded to REQUIRED_SIZE,
   * otherwise url is a contact photo cropped by ButtonContact. A null url or any failure yields
   * null, and OutOfMemoryError also empties the cache to free memory.
   */
  private Bitmap getBitmap(PhotoToLoad photoToLoad) {
    try {
      if(photoToLoad.url == null) {
        return null;
      }
      if(photoToLoad.contactUri == null) {
        IOFiles.FileResult fileResult = IOFiles.FileResult.FileResultFromPath(photoToLoad.url);
        return getBitmapThumbnail(context, fileResult, true, REQUIRED_SIZE);

      } else {
        return ButtonContact.GetPhotoThumbnailCropped(context, photoToLoad.url);
      }

    } catch (OutOfMemoryError oO) {
      Message.LogError(oO);
      // clear cache
      memoryCache.clear();
    } catch(Throwable t) {
      Message.LogError(t);
    }
    return null;
  }

  @SuppressWarnings("WeakerAccess")
  boolean imageViewReused (PhotoToLoad photoToLoad) {
    String tag = imageViews.get(photoToLoad.imageView);
    return tag == null || !tag.equals(photoToLoad.url);
  }

  /**
   * Dropping every binding makes each load in flight stale at its next check, so no view is
   * written after this.
   */
  public void clear() {
    imageViews.clear();
    clearCache();
  }

  private void clearCache() {
    memoryCache.clear();
  }

  /**
   * One request: url is the cache and binding key, a non-null contactUri marks a contact photo,
   * and resImageNull is the resource shown when decoding gives null, with 0 meaning clear the
   * view.
   */
  private static class PhotoToLoad {
    public String url;
    public String contactUri;
    public ImageView imageView;
    public int resImageNull;

    PhotoToLoad(String url, ImageView imageView) {
      this.url = url;
      this.imageView = imageView;
      resImageNull = 0;
    }

    PhotoToLoad(String url, ImageView imageView, int resImageNull) {
      this.url = url;
      this.imageView = imageView;
      this.resImageNull = resImageNull;
    }

    PhotoToLoad(String contactUri, String url, ImageView imageView) {
      this.contactUri = contactUri;
      this.url = url;
      this.imageView = imageView;
      resImageNull = R.drawable.com_ic_person_grey_24dp;
    }

  }

  /**
   * Runs on the pool and checks staleness before decoding to skip needless work, then again after,
   * because the view may be rebound during a slow decode.
   */
  private class PhotosLoader implements Runnable {
    private final PhotoToLoad photoToLoad;

    PhotosLoader(PhotoToLoad photoToLoad) {
      this.photoToLoad = photoToLoad;
    }

    @Override
    public void run() {
        try {
          if (imageViewReused(photoToLoad)) return;
          Bitmap bmp = getBitmap(photoToLoad);
          // A null result is cached with zero bytes; a later get returns null for it, so the url
          // is loaded again.
          memoryCache.put(photoToLoad.url, bmp);
          if (imageViewReused(photoToLoad)) return;
          BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
          // Views may only be changed on the handler's thread, so the result is posted rather than
          // set here.
          handler.post(bd);
        } catch(Throwable t) {
          Message.LogError(t);
        }
    }

  }

//------------------------------------------------------------------------------------------------
// BitmapDisplayer
//------------------------------------------------------------------------------------------------

  private class BitmapDisplayer implements Runnable {
    Bitmap bitmap;
    PhotoToLoad photoToLoad;

    public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
      this.bitmap = bitmap;
      this.photoToLoad = photoToLoad;
    }

    public void run() {
      if (imageViewReused(photoToLoad))
        return;
      if (bitmap != null)
        photoToLoad.imageView.setImageBitmap(bitmap);
      else {
        // With no bitmap, a resource of 0 clears the view and any other value shows that
        // placeholder.
        if (photoToLoad.resImageNull == 0) photoToLoad.imageView.setImageBitmap(null);
        else photoToLoad.imageView.setImageResource(photoToLoad.resImageNull);
      }
    }

  }

  //------------------------------------------------------------------------------------------------
  // STATIC
  //------------------------------------------------------------------------------------------------

  public static Bitmap getBitmapThumbnail(Context context, String path, boolean scale) {
    return getBitmapThumbnail(context, FileResult.FileResultFromPath(path), scale);
  }

  public static Bitmap getBitmapThumbnail(Context context, String path, boolean scale, int size) {
    return getBitmapThumbnail(context, FileResult.FileResultFromPath(path), scale, size);
  }

  public static Bitmap getBitmapThumbnail(Context context, FileResult fileResult, boolean scale) {
    // Without a size, the bound comes from the usable screen area through getMaxSize.
    return getBitmapThumbnail(context, fileResult, scale, getMaxSize(context));
  }

  public static Bitmap getBitmapThumbnail(Context context, FileResult fileResult, boolean scale, int size) {
    return getBitmapThumbnail(context, fileResult, scale, size, true);
  }

  /**
   * Returns null for a null or unreadable source. For a PDF the scale flag is passed on as
   * getBitmapPDF's combine flag, and below API 21 PDFs give null.
   */
  public static Bitmap getBitmapThumbnail(Context context, FileResult fileResult, boolean scale, int size, boolean showErrorMessage) {
    if(fileResult == null || !fileResult.canRead(context, false)) return null;
    try {
      Bitmap bm;
      if(!fileResult.isPDF(context)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          bm = getBitmapThumbnail28(context, fileResult, scale, size);
        } else {
          bm = getBitmapThumbnail9(context, fileResult, scale, size);
        }
        return bm;
      } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // PDF supported
        return getBitmapPDF(context, fileResult, scale);
      }
    } catch (Exception e) {
      // Only exceptions reach here; the decoders report their own errors and return null.
      if(showErrorMessage) Message.ShowError(e, context);
    }
    return null;
  }

  /**
   * Two-pass decode: the first pass with inJustDecodeBounds reads only the dimensions, and the
   * second decodes with the sample size derived from them. Failures are reported through Message
   * and give null or a partly built result.
   */
  private static Bitmap getBitmapThumbnail9 (Context context, FileResult fileResult, boolean scale, int size) {
    Bitmap bm = null;
    InputStream stream = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      if(fileResult.getUri() == null) {
        if (fileResult.isEmpty()) return null;
        if (scale) {
          BitmapFactory.decodeFile(fileResult.getPath(), options);
          // getOptionScaled builds fresh options, so inJustDecodeBounds is false on the second
          // pass.
          options = getOptionScaled(options, size);
          bm = BitmapFactory.decodeFile(fileResult.getPath(), options);
        } else bm = BitmapFactory.decodeFile(fileResult.getPath());
      } else {
        // Unscaled decodes read the stream once; the finally block still closes it.
        if(!scale) {
          stream = context.getContentResolver().openInputStream(fileResult.getUri());
          bm = BitmapFactory.decodeStream(stream);
          return bm;
        }
        stream = context.getContentResolver().openInputStream(fileResult.getUri());
        BitmapFactory.decodeStream(stream, null, options);
        // The bounds pass consumed the stream, so it is closed and the uri reopened for the real
        // decode.
        IOFiles.closeQuietly(stream);
        options = getOptionScaled(options, size);
        stream = context.getContentResolver().openInputStream(fileResult.getUri());
        bm = BitmapFactory.decodeStream(stream, null, options);
      }
    } catch (OutOfMemoryError e){
      Message.ShowMessageShort(context, R.string.com_OutOfMemory);
    } catch (Error e){
      Message.ShowError(e, context);
    } catch (Exception e){
      Message.ShowError(e, context);
    } finally {
      IOFiles.closeQuietly(stream);
    }
    return bm;
  }

  /**
   * Needs the source to exist with a non-zero length. A uri is preferred over a file, and a file
   * must be a regular file; otherwise null is returned.
   */
  private static Bitmap getBitmapThumbnail28 (Context context, FileResult fileResult, boolean scale, int size) {
    final int maxSize = size;
    Bitmap bm = null;
    try {
      ImageDecoder.Source source = null;
      if(fileResult.exists(context) && fileResult.length(context) > 0) {
        if(fileResult.getUri() != null) {
          source = ImageDecoder.createSource(context.getContentResolver(), fileResult.getUri());
        } else if(fileResult.hasFile() && fileResult.getFile().isFile()) {
          source = ImageDecoder.createSource(fileResult.getFile());
        }
      }
      if(source == null) return null;
      if(scale) {
        bm = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
          @Override
          public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
            int width = info.getSize().getWidth(), height = info.getSize().getHeight();
            // Dimensions are known only in this callback. For example 4000x3000 with maxSize 1000:
            // the halves are 2000 and 1500, the sample goes to 2, then 1500/2=750 fails, so it
            // stays 2 and the result is 2000x1500.
            decoder.setTargetSampleSize(getSampleSize(width, height, maxSize, maxSize));
          }
        });
      } else {
        bm = ImageDecoder.decodeBitmap(source);
      }
    } catch (OutOfMemoryError e){
      Message.ShowMessageShort(context, R.string.com_OutOfMemory);
    } catch (Error e){
      Message.ShowError(e, context);
    } catch (Exception e){
      Message.ShowError(e, context);
    }
    return bm;
  }

  /**
   * Resize image.
   * @param size - requested maximum size
   */
  public static Bitmap getImage(@NonNull Context context, InputStream stream, boolean scale, int size) {
    Bitmap resultBitmap = null;
    if(stream != null) {
      Bitmap bitmap = null;
      try {
        // Wrapped so that skip requests are retried until complete.
        bitmap = BitmapFactory.decodeStream(new PatchInputStream(stream));
        if(bitmap != null && scale) {
          int sampleSize = getSampleSize(bitmap.getWidth(), bitmap.getHeight(), size, size);
          if (sampleSize > 1) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // resize
            Matrix matrix = new Matrix();
            // The sampling factor becomes a uniform scale, e.g. a sample size of 4 gives 0.25.
            float scaleF = 1 / (float) sampleSize;
            matrix.postScale(scaleF, scaleF);
            // recreate the new Bitmap
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // Only the scaled copy is returned, so the full-size original is released at once.
            bitmap.recycle();
            bitmap = null;
          } else resultBitmap = bitmap;
        } else resultBitmap = bitmap;
      } catch (OutOfMemoryError e) {
        Message.ShowMessageShort(context, R.string.com_OutOfMemory);
        // fall back to the unscaled image
        resultBitmap = bitmap;
      } catch (Exception e) {
        Message.ShowError(e, context);
        resultBitmap = bitmap;
      } catch (Error e) {
        Message.ShowError(e, context);
        resultBitmap = bitmap;
      } finally {
        IOFiles.closeQuietly(stream);
      }
    }
    return resultBitmap;
  }

  /**
   * Оптимальный размер бокового размера изображения в зависимости от размера окна результирующего фото.
   */
  public static int getMaxSize(Context context) {
    // The smaller edge of the usable area, so a square thumbnail of that size fits in either
    // orientation.
    Size size = getSizeRequired(context);
    return Math.min(size.width, size.height);
  }

  private static Size getSizeRequired(Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Margins from Misc.getPadding are taken off the display width and height before use.
    int width = displayMetrics.widthPixels - Misc.getPadding(context, 32);
    int height = displayMetrics.heightPixels - Misc.getPadding(context, 112);
    return new Size(width, height);
  }

  @NonNull
  private static BitmapFactory.Options getOptionScaled(@NonNull BitmapFactory.Options optionsSrc, int size) {
    return getOptionScaled(optionsSrc, size, size);
  }

  @NonNull
  private static BitmapFactory.Options getOptionScaled(@NonNull BitmapFactory.Options optionsSrc, int widthRequired, int heightRequired) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only inSampleSize is carried over; every other option keeps its default.
    options.inSampleSize = getSampleSize(optionsSrc.outWidth, optionsSrc.outHeight, widthRequired, heightRequired);
    return options;
  }

  /**
   * Returns a power of two, and 1 when either required size is 0 or less or the image already
   * fits. For example 1200x800 with 70 required: the halves are 600 and 400, the sample doubles to
   * 8 and then stops because 400/8=50 is below 70, decoding to 150x100.
   */
  private static int getSampleSize(int width, int height, int widthRequired, int heightRequired) {
    int inSampleSize = 1;
    if (widthRequired > 0 && heightRequired > 0 && (height > heightRequired || width > widthRequired) ) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;
      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) >= heightRequired
          && (halfWidth / inSampleSize) >= widthRequired) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

//------------------------------------------------------------------------------------------------------------
// PDF
//------------------------------------------------------------------------------------------------------------

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public static Bitmap getBitmapPDF(Context context, InputStream stream, boolean scale) {
    // PdfRenderer needs a seekable descriptor, so the stream is first copied to a cache file named
    // temp.pdf, which each call overwrites; the descriptor is closed after rendering.
    ParcelFileDescriptor descriptor = getParcelFileDescriptor(context, stream);
    try {
      return getBitmapPDF(context, descriptor, scale);
    } finally {
      IOFiles.closeQuietly(descriptor);
    }
  }

  /**
   * Copies the stream into the cache directory under fileName, replacing any earlier file, and
   * returns the file only if the copy succeeded. Both streams are closed in every case.
   */
  public static File getFileTemp(Context context, InputStream stream, String fileName) {
    FileOutputStream out = null;
    try {
      File fileTemp = new File(context.getCacheDir(), fileName);
      out = new FileOutputStream(fileTemp);
      return IOFiles.CopyFile(stream, out) ? fileTemp : null;

    } catch (Exception e) {
      Message.ShowError(e, context);
      return null;

    } finally {
      IOFiles.closeQuietly(out);
      IOFiles.closeQuietly(stream);
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private static ParcelFileDescriptor getParcelFileDescriptor(Context context, InputStream stream) {
    try {
      File temp = getFileTemp(context, stream, "temp.pdf");
      if (temp != null) return ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);

    } catch (Exception e) {
      Message.ShowError(e, context);
    }
    return null;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public static Bitmap getBitmapPDF(Context context, FileResult fileResult, boolean scale) {
    ParcelFileDescriptor parcelFileDescriptor = null;
    try {
      if(fileResult.getUri() != null) {
        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileResult.getUri(), "r");
      } else {
        parcelFileDescriptor = ParcelFileDescriptor.open(fileResult.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
      }
      return getBitmapPDF(context, parcelFileDescriptor, scale);

    } catch (OutOfMemoryError e) {
      Message.ShowMessageShort(context, R.string.com_OutOfMemory);
    } catch (Exception e) {
      Message.ShowError(e, context);
    } catch (Error e) {
      Message.ShowError(e, context);
    } finally {
      IOFiles.closeQuietly(parcelFileDescriptor);
    }
    return null;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private static Bitmap getBitmapPDF(Context context, ParcelFileDescriptor parcelFileDescriptor, boolean combine) {
    if (parcelFileDescriptor == null) return null;
    PdfRenderer renderer = null;
    Bitmap bitmap = null;
    Bitmap bitmapCombine = null;
    try {
      renderer = new PdfRenderer(parcelFileDescriptor);

      int renderMode = combine ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;
      List<Bitmap> lstBitmap = new ArrayList<>();
      // Листаем
      int pageCount = renderer.getPageCount();
      int width=0, height=0, widthMax=0, heightAll=0;
      for (int i = 0; i < pageCount; i++) {
        PdfRenderer.Page page = renderer.openPage(i);
        width = page.getWidth();
        height = page.getHeight();
        Bitmap bitmapPage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.render(bitmapPage, null, null, renderMode);
        lstBitmap.add(bitmapPage);

        heightAll += bitmapPage.getHeight();
        if(widthMax < bitmapPage.getWidth()) widthMax = bitmapPage.getWidth();
        page.close();
      }

      // A document with no pages makes get(0) throw IndexOutOfBoundsException, which the catch
      // below turns into a null result.
      if(pageCount == 1 || !combine) {
        bitmap = lstBitmap.get(0);
      } else {

        // Pages of 600x800 and 500x700 give a 600x1500 canvas with the second page drawn at top
        // 800; narrower pages stay left-aligned.
        bitmapCombine = Bitmap.createBitmap(widthMax, heightAll, Bitmap.Config.ARGB_8888);
        // the combined bitmap is the result even if drawing fails
        bitmap = bitmapCombine;
        Canvas canvasCombine = new Canvas(bitmapCombine);
        // paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(Misc.pxFromDp(context, 2));
        int colorSep = Misc.getColor(context, R.color.com_bottom_navigation_sep);
        paint.setColor(colorSep);
        paint.setStyle(Paint.Style.STROKE);
        //canvas
        int positionTop = 0;
        for (Bitmap bitmapPart : lstBitmap) {
          canvasCombine.drawBitmap(bitmapPart, 0, positionTop, null);
          // A separator line is drawn at each page boundary, but none above the first page.
          if(positionTop > 0) canvasCombine.drawLine(0, positionTop, widthMax, positionTop, paint);
          positionTop += bitmapPart.getHeight();
        }
      }

      lstBitmap.clear();

    } catch (OutOfMemoryError e) {
      Message.ShowMessageShort(context, R.string.com_OutOfMemory);
    } catch (Error e) {
      Message.ShowError(e, context);
    } catch (Exception e) {
      Message.ShowError(e, context);
    } finally {
      // Closing the renderer is done here, while the descriptor stays owned by the caller.
      if (renderer != null) renderer.close();
    }
    return bitmap;
  }

//------------------------------------------------------------------------------------------------------------
// STATIC CHILD
//------------------------------------------------------------------------------------------------------------

  private static class Size {
    int width;
    int height;
    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Skips by repeatedly calling the wrapped stream until the requested count is reached
   * or it skips nothing.
   */
  private static class PatchInputStream extends FilterInputStream {
    public PatchInputStream(InputStream in) {
      super(in);
    }

    /**
     * Example: asking to skip 100 where the stream skips 60 and then 40 returns 100; a skip of 0
     * stops the loop early.
     */
    public long skip(long n) throws IOException {
      long m = 0L;
      while (m < n) {
        long skipped = in.skip(n - m);
        if (skipped == 0L) break;
        m += skipped;
      }
      return m;
    }
  }

  /**
   * An access-ordered map makes iteration start at the least recently used entry. size tracks the
   * bytes of the stored bitmaps, and put evicts from the oldest entry until the total is back
   * within the limit.
   */
  static class MemoryCache {

    private static final String TAG = "MemoryCache";
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(
        new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    private long size = 0;//current allocated size
    /**
     * Replaced in the constructor, so this starting value is never used for eviction.
     */
    private long limit = 1000000;//max memory in bytes

    public MemoryCache(){
      //use 25% of available heap size
      setLimit(Runtime.getRuntime().maxMemory()/4);
    }

    public void setLimit(long new_limit){
      limit = new_limit;
      double limitD = limit;
      Log.i(TAG, "MemoryCache will use up to " + limitD / 1024. / 1024. + "MB");
    }

    /**
     * A lookup counts as an access and moves the entry to most recently used; an entry stored as
     * null is returned just like a miss.
     */
    public Bitmap get(String id){
      try{
        if(!cache.containsKey(id))
          return null;
        return cache.get(id);
      } catch(NullPointerException nE) {
        Message.LogError(nE);
        return null;
      }
    }

    public void put(String id, Bitmap bitmap) {
      // Locks the map's own monitor, the one the synchronized wrapper uses, so the size accounting
      // and the eviction iteration happen as one step; iterating a synchronized map requires
      // holding it.
      synchronized (cache) {
      try{
        // When an id is replaced its old bytes come off first, so the bitmap is not counted twice.
        if(cache.containsKey(id))
          size -= getSizeInBytes(cache.get(id));
        cache.put(id, bitmap);
        size += getSizeInBytes(bitmap);
        // The new entry is the most recent, so it is evicted last; if it alone exceeds the limit,
        // every entry including it is removed.
        checkSize();
      } catch(Throwable th){
        Message.LogError(th);
      }
      }
    }

    /**
     * Called only from put while the map lock is held.
     */
    private void checkSize() {
      Log.i(TAG, "cache size="+size +" length=" + cache.size());
      if(size > limit) {
        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();//least recently accessed item will be the first one iterated
        while(iterator.hasNext()) {
          Map.Entry<String, Bitmap> entry = iterator.next();
          size = size - getSizeInBytes(entry.getValue());
          iterator.remove();
          if(size <= limit)
            break;
        }
        Log.i(TAG, "Clean cache. New size " + cache.size());
      }
    }

    public void clear() {
      // The same lock as put, so clearing cannot interleave with size updates.
      synchronized (cache) {
      try{
        cache.clear();
        size = 0;
      } catch(NullPointerException nE) {
        Message.LogError(nE);
      }
      }
    }

    long getSizeInBytes(Bitmap bmp) {
      if(bmp == null)
        return 0;
      // Widened to long before multiplying to avoid int overflow; a 100x100 ARGB_8888 bitmap has
      // 400 row bytes, giving 40,000.
      return (long) bmp.getRowBytes() * bmp.getHeight();
    }
  }

}
