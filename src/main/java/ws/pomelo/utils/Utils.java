/*
 * Groups static helpers: dropping one index from an array, converting between space-separated text
 * and vectors of longs, reading the final call-log row, extracting a zip into its own folder,
 * listing files by name, and formatting timestamps with the device's date and time settings. The
 * helpers share no state, so each can be called on its own. Both millisecond variants build a Date
 * through Calendar and pass it to formatDate(Context, Date), which joins the user's date format
 * and time format with a space.
 */
package ws.pomelo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	
	/**
	 * On interruption the stack trace is printed and the method returns early, so the caller goes
	 * on without an error.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every element except index c into an array one shorter, keeping order; for
	 * {"a","b","c"} and c=1 the result is {"a","c"}. The array must be non-empty and c a valid
	 * index, otherwise the allocation or the copy throws.
	 */
	public static String[] removeElem(String[] symbols, int c) {
		String[] copy = new String[symbols.length - 1];
		for (int i = 0, j = 0; i < symbols.length; i++) {
			if (i != c) {
				copy[j] = symbols[i];
				j++;
			}
		}
		return copy;
	}

	public static int[] removeElem(int[] symbols, int c) {
		int[] copy = new int[symbols.length - 1];
		for (int i = 0, j = 0; i < symbols.length; i++) {
			if (i != c) {
				copy[j] = symbols[i];
				j++;
			}
		}
		return copy;
	}
	
	public static long[] removeElem(long[] symbols, int c) {
		long[] copy = new long[symbols.length - 1];
		for (int i = 0, j = 0; i < symbols.length; i++) {
			if (i != c) {
				copy[j] = symbols[i];
				j++;
			}
		}
		return copy;
	}
	
	/**
	 * Splits on single spaces and parses each token, so "3 15 7" gives [3, 15, 7]; null gives an
	 * empty vector, and any non-numeric token, including the empty one left by two spaces in a
	 * row, throws NumberFormatException.
	 */
	public static Vector<Long> s2v(String s) {
		Vector<Long> v = new Vector<Long>();
		
		if (s != null) {
			String[] sv = s.split(" ");
			if (sv != null) {
				for (int i=0; i<sv.length; i++) {
					v.add(Long.parseLong(sv[i]));
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Inverse of s2v: appends a space after each value and trims the last one, so [3, 15, 7]
	 * becomes "3 15 7".
	 */
	public static String v2s(Vector<Long> v) {
		String s = "";
		
		for (int i=0; i<v.size(); i++) {
			s += v.elementAt(i) + " ";
		}
		
		return s.trim();
	}
	
	/**
	 * Queries the whole call log in the provider's default order and reads the cached name, date,
	 * duration and type of the final row; returns null when the log has no rows, and closes the
	 * cursor on both branches.
	 */
	public static Call getLastCall(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		Call call;
		
		if (c.getCount() > 0) {
			call = new Call();
			
			c.moveToLast();
			
			call.name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
			call.date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
			call.duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
			call.type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
			c.close();
		}
		else {
			c.close();
			call = null;
		}
		
		return call;
	}
	
	public static boolean unpackZip(String path, String zipname) {
		InputStream         is;
		ZipInputStream      zis;
		boolean res = false;
		
		try  
		{
		    String filename;
		    is = new FileInputStream(path + "/" + zipname);
		    zis = new ZipInputStream(new BufferedInputStream(is));          
		    ZipEntry ze;
		    byte[] buffer = new byte[1024];
		    int count;
		    // The trailing separator keeps a sibling such as "/data/app2" from passing the prefix
		    // test for "/data/app".
		    String basePath = new File(path).getCanonicalPath() + File.separator;

		    while ((ze = zis.getNextEntry()) != null) 
		    {
		        filename = ze.getName();

		        // Skip entries that would be written outside the target directory
		        if (!new File(path + "/" + filename).getCanonicalPath().startsWith(basePath)) {
		           continue;
		        }

		        // Need to create directories if not exists, or
		        // it will generate an Exception...
		        if (ze.isDirectory()) {
		           File fmd = new File(path + "/" + filename);
		           fmd.mkdirs();
		           continue;
		        }

		        FileOutputStream fout = new FileOutputStream(path + "/" + filename);
		        while ((count = zis.read(buffer)) != -1) 
		        {
		            fout.write(buffer, 0, count);             
		        }

		        fout.close();               
		        zis.closeEntry();
		    }

		    zis.close();
		    // Reached only when every entry was read without an IOException; a failure leaves res
		    // false and keeps whatever files were already written.
		    res = true;
		}
		catch(IOException e)
		{
		}		
		
		return res;
	}
	
	/**
	 * Keeps entries whose name contains filter as a substring, prefixes each with path and sorts
	 * the full paths alphabetically; path must name a listable directory, since listFiles
	 * otherwise returns null.
	 */
	public static Vector<String> getFileList(String path, String filter) {
		Vector<String> vs = new Vector<String>();
		
		File f = new File(path);
		File[] file = f.listFiles();
		String s;
		
		for (int i=0; i<file.length; i++) {
			s = file[i].getName();
			if (s.contains(filter)) {
				vs.add(path + "/" + s);
			}
		}
		
		Collections.sort(vs);
		
		return vs;
	}	
	
	/** Return the user specific date and time as an string representation
	 * 
	 * @param context Reference to the activity
	 * @param date Date
	 * @return String with user date
	 */
	public static String formatDate(Context context, Date date) {
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		return dateFormat.format(date) + " " + timeFormat.format(date);
		
	}
	
	/** Return the user specific date and time as an string representation
	 * 
	 * @param context Reference to the activity
	 * @param ms milliseconds
	 * @return String with user date
	 */
	public static String formatDate(Context context, long ms) {		
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		
		return formatDate(context, c.getTime());
		
	}
	
	public static String msDateAsString (Context context, long date) {
		
		Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(date);
	    
	    return formatDate(context, calendar.getTime());
		
	}
	
}
