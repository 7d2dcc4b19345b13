/*
 * Dialog builder whose items are string resource ids; it keeps the ids so a clicked position maps
 * back through getId.
 */
package ws.pomelo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PomeloAlertDialog extends android.app.AlertDialog.Builder
{
	private int ids[] = new int[0];
	private Context ctx;
	private DialogInterface.OnClickListener listener;
	
	public PomeloAlertDialog(Context context)
	{
		super(context);  
		ctx = context;
	}
	public AlertDialog.Builder setItems(int[] ids, DialogInterface.OnClickListener listener) {
		
		this.ids = ids;
		this.listener = listener;
		CharSequence[] temp = new CharSequence[ids.length];
		for(int i=0;i<ids.length;i++)
			temp[i]=ctx.getString(ids[i]);
		return super.setItems(temp, listener);
	}
	public int getId(int i){
		return ids[i];
	}
	/**
	 * Appends the id and resets the items, keeping the labels aligned with the ids and reusing the
	 * stored listener.
	 */
	public void add(int id){
		int[] ids_tmp = new int[ids.length+1];
		System.arraycopy(ids, 0, ids_tmp, 0, ids.length);
		ids_tmp[ids.length] = id;
		setItems(ids_tmp, listener);
	}
	public void add(int[] id){
		int[] ids_tmp = new int[ids.length+id.length];
		System.arraycopy(ids, 0, ids_tmp, 0, ids.length);
		System.arraycopy(id, 0, ids_tmp, ids.length, id.length);
		setItems(ids_tmp, listener);
	}
	/**
	 * Re-sets the current items so the new listener is attached to them.
	 */
	public AlertDialog.Builder setOnSelectListener(DialogInterface.OnClickListener listener)
	{
		return setItems(ids, listener);
	}
	
}
