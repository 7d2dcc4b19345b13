/*
 * Copies SQLite database files between the app's data directory, external storage and bundled
 * assets. exportDB copies classifier.db into a folder on external storage, deleteDB removes that
 * database, and importDB copies a reminder.db backup from external storage into a fixed package's
 * database path. Each method returns whether it finished rather than throwing.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class ImportExportDB {

	/**
	 * Copies the whole source from position 0 into dst, which FileOutputStream creates or
	 * truncates; both channels are closed even when the transfer throws.
	 */
	static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	    	outChannel = new FileOutputStream(dst).getChannel();
	    	inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	/**
	 * The backup keeps the source file name inside its folder; the result is true only when the
	 * copy completed without an IOException.
	 */
	public static boolean exportDB(Context ctx){
		boolean res = false;
    	File sd = Environment.getExternalStorageDirectory();
    	File data = Environment.getDataDirectory();
    	String currentDBPath = "/data/"+ctx.getPackageName()+"/databases/classifier.db";
    	File currentDB = new File(data, currentDBPath);
    	File backDir = new File(sd, "Pomelo");
    	if(!backDir.exists()) backDir.mkdirs();
    	File backupDB = new File(backDir, currentDB.getName());
    	try {
			// createNewFile returns false when the file already exists, which is harmless since
			// the copy overwrites it.
			backupDB.createNewFile();
			copyFile(currentDB, backupDB);
			res = true;
    	} catch(IOException e) {
    		res = false;
    	}
    	return res;
    }
	public static boolean deleteDB(Context ctx){
		File data = Environment.getDataDirectory();
		File currentDB = new File(data, "/data/"+ctx.getPackageName()+"/databases/classifier.db");
		// Returns false when the file was missing or could not be deleted.
		return currentDB.delete();
	}    
	 static boolean importDB() {

		    boolean res = false;
	        File data = Environment.getDataDirectory();
	        String currentDBPath = "/data/ws.pomelo.classifier/databases/reminder.db";
	        File currentDB = new File(data, currentDBPath);
	        try {
				// The empty target is created before the backup is checked, so it remains even
				// when the method returns false.
				currentDB.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        File sd = Environment.getExternalStorageDirectory();
	        File backupDB = new File(sd, "/Pomelo/Reminder/reminder.db");
	        if (backupDB.exists()) {
	        	try {
					copyFile(backupDB, currentDB);
					res = true;
				} catch (IOException e) {
					res = false;
				}
	        }
	        return res;
	 }
	 /**
	  * Overwrites the app's classifier.db with the copy bundled in assets, 1 KB at a time. Returns
	  * true only after the whole copy; false if the asset cannot be opened, and the file is then
	  * left as it was, or if a read or write fails, which may leave the file cut short.
	  */
	 public static boolean ImportExternalDatabase(Context ctx) {
		 InputStream is = null;
		 OutputStream out = null;
		try {
			is = ctx.getAssets().open("classifier.db");
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
   		try {
	            out = new FileOutputStream(new File(Environment.getDataDirectory() + "/data/" + ctx.getPackageName() + "/databases/classifier.db"));
	            byte[] buffer = new byte[1024];
	            int length = 0;
	            while ((length = is.read(buffer)) != -1) {
	                out.write(buffer, 0, length);
	            }
	            is.close();
	            out.flush();
	            out.close();
	            System.err.println(out + "\n");
	            return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            try {
	                is.close();
	                if (out != null)
	                    out.close();
	            } catch (IOException e2) {
	            }
	            return false;
	        }
	    }
	
}
