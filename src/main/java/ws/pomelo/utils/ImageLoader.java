/*
 * Loads bitmaps into ImageViews off the calling thread and caches them in memory and under the
 * app's external cache directory. DisplayImage records the latest url for each view in a weak map,
 * shows a memory-cached bitmap or the stub, and queues a PhotosLoader on a pool of five threads.
 * The loader calls getBitmap, which tries these sources in order: a resized disk copy, a drawable
 * name, an asset, a file path, a numeric resource id, a content URI, a raw downloaded copy, and
 * finally HTTP. The result goes into memoryCache and is then posted to the handler as a
 * BitmapDisplayer. Both the worker and the displayer call imageViewReused, so a view that has
 * since been bound to another url is never overwritten.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	
	/**
	 * subdir keeps the resized copies of each loader configuration apart; raw_dir is shared by
	 * every subdir.
	 */
	private String subdir;
	private String cache_dir;
	private String raw_dir;
	
	private Context context;
	
    MemoryCache memoryCache=new MemoryCache();
    /**
     * Weak keys let views be collected; the value is the last url requested for that view and is
     * what stale loads are checked against.
     */
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService; 
    FileCache fileCache;
    
    /**
     * A Handler made with no arguments binds to the Looper of the constructing thread, so displays
     * run on that thread.
     */
    Handler handler=new Handler();
    
    /**
     * Target size in pixels; a zero on one axis is derived from the source's aspect ratio in
     * writeResizedBitmap.
     */
    private int size_y = 70;
    private int size_x = 70;
    
    int stub_id = R.drawable.loading;
    boolean cached = true;
    
    /**
     * Size and subdir must be set before init, because init builds cache_dir from subdir.
     */
    public ImageLoader(Context c, int size_x, int size_y, String subdir){
    	this.size_x = size_x; this.size_y = size_y;
    	this.subdir = subdir;
    	init(c);
    }
    public ImageLoader(Context c, String subdir){
    	this.subdir = subdir;
    	init(c);
    }
    /**
     * Later resizes span the full display width and keep the aspect ratio. Files already in
     * cache_dir are still served at their old size, since getBitmap reads them first.
     */
    public void setFillWidth(WindowManager wm){
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,35, context.getResources().getDisplayMetrics());
    	size_x = dm.widthPixels;
    	size_y = 0;
    }
    void init(Context c){
    	context = c;
    	cache_dir = c.getExternalCacheDir().getAbsolutePath()+"/ws.pomelo.ImageLoader/"+subdir+"/";
    	raw_dir = c.getExternalCacheDir().getAbsolutePath()+"/ws.pomelo.ImageLoader/raw/";
    	File f=new File(cache_dir);
        if(!f.exists())
            f.mkdirs();
        
        File f1=new File(raw_dir);
        if(!f1.exists())
            f1.mkdirs();
        
    	// At most five loads run at once; further requests wait in the pool's queue.
    	executorService=Executors.newFixedThreadPool(5);
    }
    public void setStubId(int stub_id){
    	this.stub_id = stub_id;
    }
    public void DisplayImage(String url,  ImageView imageView)
    {
        // The mapping is updated before the lookup, so any loader still working on an older url
        // for this view sees a mismatch and drops its result.
        imageViews.put(imageView, url);
        Bitmap bitmap=memoryCache.get(url);
        
        if(bitmap!=null)
            imageView.setImageBitmap(bitmap);
        else
        {
            queuePhoto(url, imageView);
            imageView.setImageResource(stub_id);
        }    
    }
    
    private void queuePhoto(String url, ImageView imageView){
        PhotoToLoad p=new PhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p));
    }
    
  
   
    /**
     * The path must match the one writeResizedBitmap writes to; any exception yields null, which
     * getBitmap treats as a miss.
     */
    private Bitmap decodeResizedFile(String fn){
    	Bitmap b = null;
        try{
        	String file = cache_dir +"/"+subdir+"_"+ fn;
            FileInputStream stream1 = new FileInputStream(file);
           
            b = BitmapFactory.decodeStream(stream1);
            stream1.close();
        } catch(Exception e){}
        return b;
    }
    private Bitmap decodeRawFile(String fn){
    	Bitmap b = null;
        try{
        	String file = raw_dir +"/"+ fn;
            FileInputStream stream1 = new FileInputStream(file);
           
            b = BitmapFactory.decodeStream(stream1);
            stream1.close();
        } catch(Exception e){}
        return b;
    }
    /**
     * Returns the resized bitmap even if writing the file fails after scaling; if scaling itself
     * throws, the original bitmap is returned.
     */
    Bitmap writeResizedBitmap(String fn, Bitmap bitmap){
    	try {      
            // A zero dimension is computed from each source's aspect ratio, in locals that leave
            // the fields as set. For example, size_x 1080 and a 540x360 bitmap give factor 2.0
            // and size_y 720.
            int size_x = this.size_x, size_y = this.size_y;
            if(size_y == 0) {
            	double factor = (double) size_x / (double) bitmap.getWidth();
            	size_y = (int) (factor * bitmap.getHeight());
            }else if(size_x == 0) {
            	double factor = (double) size_y / (double) bitmap.getHeight();
            	size_x = (int) (factor * bitmap.getWidth());
            }
            Bitmap resized = null;
            // Equal sides use extractThumbnail, which centre-crops to fill the square, so 540x360
            // at 70x70 loses the side edges; unequal sides are scaled without filtering and may
            // stretch.
            if(size_x == size_y) {
            	resized = ThumbnailUtils.extractThumbnail(bitmap, size_x, size_y);
            }else {
            	resized = Bitmap.createScaledBitmap(bitmap, size_x, size_y, false);
            }
            bitmap = resized;
            FileOutputStream out = new FileOutputStream(cache_dir+"/"+subdir+"_"+fn);
            if(fn.toLowerCase().contains(".gif") || fn.toLowerCase().contains(".png"))
            	resized.compress(Bitmap.CompressFormat.PNG, 100, out);
            else
            	resized.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return resized;
        } catch (Exception e) {}
        return bitmap;
    }
    /**
     * Stores the full-size download as PNG when the name contains .gif or .png, otherwise as JPEG
     * at quality 100; failures are ignored and the input is returned unchanged.
     */
    Bitmap writeRawBitmap(String fn, Bitmap bitmap){
    	try {      
            FileOutputStream out = new FileOutputStream(raw_dir+"/"+fn);
            
            if(fn.toLowerCase().contains(".gif") || fn.toLowerCase().contains(".png"))
            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            else 
            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {}
        return bitmap;
    }
    /**
     * A BitmapDrawable hands back its own bitmap rather than a copy.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
    	if(drawable instanceof BitmapDrawable)
    		return ((BitmapDrawable) drawable).getBitmap();
    	// render non-bitmap drawables onto a fresh canvas of their intrinsic size
    	Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	drawable.draw(canvas);
    	return bitmap;
    }
    private Bitmap getBitmap(String url) 
    {
        String filename=url.substring(url.lastIndexOf("/")+1);
     
        String namefile = url.replace("/", "_");
        
        
        Bitmap bmp = decodeResizedFile(namefile);
        //from SD cache
        if(bmp != null) return bmp;
        
        // Only the last path segment is used as the drawable name.
        if(url.contains("@drawable")){
        	String name=url.substring(url.lastIndexOf("/")+1);
        	Log.v("JKJK","name:"+name); 
        	Resources resources = context.getResources();
        	int resourceId = resources.getIdentifier(name, "drawable", context.getPackageName());
        	
        	bmp = BitmapFactory.decodeResource(context.getResources(),resourceId);
        	
        	if(bmp != null){
        		// A url starting with "!" skips the resized disk copy and returns the decoded
        		// bitmap at full size, so each later miss decodes it again.
        		if(!url.startsWith("!"))  bmp = writeResizedBitmap(namefile, bmp);
        		return bmp;
        	}
        }
        // The asset is opened by its last path segment only, so folders in the url are not used in
        // the asset path.
        if(url.contains("@assets")){
        	try {
        		String name=url.substring(url.lastIndexOf("/")+1);
        		// get input stream
        		InputStream ims = context.getAssets().open(name);
        		bmp = BitmapFactory.decodeStream(ims);
        		ims.close();
        		
        		if(bmp != null){
        			if(!url.startsWith("!"))  bmp = writeResizedBitmap(namefile, bmp);
        			return bmp;
        		}
        	}
        	catch(IOException ex){ }
        }
        
        
        try{
        	// The url is tried as a plain filesystem path; this source is always resized and
        	// cached, whatever the "!" prefix.
        	bmp = BitmapFactory.decodeFile(url);
        	if(bmp != null){
        		bmp = writeResizedBitmap(namefile, bmp);
        		return bmp;
        	}
        }catch(Exception e){}

        if(url.contains("@id")){
        	try{
        		String name=url.substring(url.lastIndexOf("/")+1);
        		// Math.abs turns "-123" into 123; a non-numeric name throws and is caught, moving
        		// on to the next source.
        		int id = Math.abs(Integer.parseInt(name)); 
        		
        		bmp = BitmapFactory.decodeResource(context.getResources(), id);
        		
        		if(bmp != null){
        			if(!url.startsWith("!"))  bmp = writeResizedBitmap(namefile, bmp);
        			return bmp;
        		}
        	}catch (Exception e){}
        }
        // Content-URI images are returned at full size and are not written to either disk cache.
        try{
        	InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(url));
        	bmp = BitmapFactory.decodeStream(inputStream);
        	inputStream.close();
        	
        	if(bmp != null){
        		return bmp;
        	}
        }catch(Exception e){ }
        
        try{
        	// A raw copy from an earlier download is resized again here, for example after
        	// clearCache has removed only the resized files.
        	bmp = decodeRawFile(namefile);
        	if(bmp != null){
        		bmp = writeResizedBitmap(namefile, bmp);
        		return bmp;
        	}
        }catch(Exception e){ }
        try
        {
        	//from web
        	URL imageUrl = new URL(url);
        	HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
        	// The connect and read limits are each five seconds.
        	conn.setConnectTimeout(5000);
        	conn.setReadTimeout(5000);
        	conn.setInstanceFollowRedirects(true);
        	InputStream is=conn.getInputStream();
        	
        	bmp = BitmapFactory.decodeStream(is);
        	is.close();
        	conn.disconnect();
        	// An undecodable response is discarded without writing either cache.
        	if(bmp == null) return null;
        	writeRawBitmap(namefile, bmp);
        	bmp = writeResizedBitmap(namefile, bmp);
        	return bmp;
        }
        catch (Throwable ex){
        	// Catching Throwable also catches OutOfMemoryError; the memory cache is then cleared
        	// and null is returned, so the displayer shows the stub.
        	if(ex instanceof OutOfMemoryError) 
        		memoryCache.clear();
        	return null;
        }
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
        	try{
	            // Skips all work when the view was rebound while this task sat in the queue.
	            if(imageViewReused(photoToLoad))
	                return;
	            Bitmap bmp=getBitmap(photoToLoad.url);
	            // The result is cached before the second check, so a later request for the same
	            // url still gets it even if this view no longer wants it.
	            memoryCache.put(photoToLoad.url, bmp);
	            if(imageViewReused(photoToLoad))
	                return;
	            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
	            handler.post(bd);
        	}catch (Throwable th){
        	}
        }
    }
    
    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed, and an exception
     * silently ends the copy.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try{
	    	final int buffer_size=1024;
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	        }
        }
        catch(Exception ex){}
    }
         
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        /**
         * Checks again on the handler's thread, since the view may have been rebound after the
         * post; a null bitmap shows the stub.
         */
        public void run()
        {
            if(imageViewReused(photoToLoad))
                return;
            if(bitmap!=null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageResource(stub_id);
        }
    }
 
 
    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
        	 
            //decode image size
            BitmapFactory.Options o=new BitmapFactory.Options();
            // The first pass reads only the dimensions, without pixel memory; a second stream is
            // opened because the first has been consumed.
            o.inJustDecodeBounds=true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
             
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=size_x;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halves while both halves stay at least size_x. For 1000x800 with size_x 200: 500x400
            // gives scale 2, 250x200 gives scale 4, then 125 is below 200 and the loop stops.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
             
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }
     
    /**
     * True when the view has no entry or its latest url differs from this task's url.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        String tag=imageViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    
    /**
     * Deletes only the files directly inside cache_dir; raw_dir is untouched, so later misses are
     * resized from the raw copies.
     */
    public void clearAll(){
    	File dir = new File(cache_dir);
    	if(dir != null && dir.isDirectory()){
    		String[] children = dir.list();
    		for(int i = 0; i< children.length; i++){
    			new File(dir, children[i]).delete();
    		}
    	}
    }
    
    public void clearCache(){
        //clear file cache
    	clearAll();
    }
    
    /**
     * Children are deleted first because File.delete does not remove a directory that is not
     * empty.
     */
    public static void DeleteRecursive(String strPath)
    {
      File fileOrDirectory = new File(strPath);
      if (fileOrDirectory.isDirectory())
          for (File child : fileOrDirectory.listFiles())
        	  DeleteRecursive(child.getAbsolutePath());

      fileOrDirectory.delete();
    }
    
    /**
     * Removes every loader's resized and raw files on a new thread and returns before deletion
     * finishes; memory caches are not touched.
     */
    public static void wipe(Context ctx){
    	final String cache_dir = ctx.getExternalCacheDir().getAbsolutePath()+"/ws.pomelo.ImageLoader/";
    	new Thread(new Runnable() {
			@Override
			public void run() {
				DeleteRecursive(cache_dir);
			}
		}).start();
    }
}
