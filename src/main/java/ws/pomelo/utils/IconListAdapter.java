/*
 * Turns parallel string arrays into list rows. Each row can show a title, a subtitle, a right-hand
 * label, an icon, a rating or a per-row star icon, an optional checkbox and a goto or add button.
 * Optional leading "extra button" rows come before the data rows, so list positions are shifted by
 * extra_buttons before indexing the arrays. The constructors and put size the per-row flag arrays
 * to values and create the ImageLoader. getDropDownView fills a row, and getView then sizes that
 * row and its icon. The click listener is static, so it is shared by every instance. manageClick
 * needs an Activity context.
 */
package ws.pomelo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class IconListAdapter extends ArrayAdapter<String> {

	/**
	 * These layout values are static and read as dp, except the two paddings, which go to
	 * setMargins as pixels. A change affects every adapter on its next getView.
	 */
	public static int padding_right=0;
	public static int padding_left=0;
	public static int icon_height=75;
	public static int icon_width=75;
	public static int row_height=75;
	
	/**
	 * Each new ImageLoader created in prepare_vectors takes this value, so setStubId only affects
	 * loaders created after the call.
	 */
	private static int stub_id= R.drawable.laoding_200;
	/**
	 * The listener is static, so setItemClickedListener on any instance replaces the listener for
	 * all instances.
	 */
	private static OnItemClicked oic;
	private final Context context;
	private String[] values;
	private String[] subitems=null;
	private String[] icons=null;
	private String[] dx=null;
	private boolean empty_set=false;
	private String cache_dir;
	private boolean[] show_goto;
	private boolean[] show_add;	
	private boolean loading[];
	/**
	 * Per-row position values. put stores the given array as is, or rebuilds 0..n-1 when it gets
	 * null.
	 */
	private int[] pos;
	private long[] ids;
	/**
	 * Holds the ids of removed rows in removal order. Nothing in this class clears it.
	 */
	private Vector<Long> removed=new Vector<Long>();
	private ImageLoader imageLoader;
	private boolean icon_visible=true;
	private int lay=R.layout.ws_pomelo_utils_row_adapter_main_list;
	private float subsize=0.6f;
	private float dxsize=0.33f;
	private int predominant=1;
	private boolean has_checkbox=false;
	/**
	 * Holds checkbox states indexed by data row, not by list position, so extra rows have no
	 * entry.
	 */
	private boolean[] visible;
	/**
	 * Number of leading rows drawn from eb instead of values. This count must match eb.size(), or
	 * eb.get fails in getDropDownView.
	 */
	private int extra_buttons=0;
	private boolean manage_click=false;
	private boolean show_star=false;
	private Integer[] colors=null;
	private int[] star_icons=null;
	private String[] star4;
	private ColorStateList text_colors;
	/**
	 * The tag holds the data index that getDropDownView stored, so recycled rows update the right
	 * slot.
	 */
	private CompoundButton.OnCheckedChangeListener cbChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int pos=(Integer)buttonView.getTag();
			visible[pos]=buttonView.isChecked();
		}
	};
	
	/**
	 * Maps list positions to callbacks. For example, with 2 extra rows, position 1 calls
	 * onAddClicked(1) and position 3 calls onItemClicked(1).
	 */
	private AdapterView.OnItemClickListener clc= new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (oic!=null) {
        		if (extra_buttons>0) {
	        		if (position<extra_buttons) oic.onAddClicked(position);
	        		else oic.onItemClicked(position-extra_buttons);
        		} else oic.onItemClicked(position);
        	}
        }
    };
    /**
     * Returns true in every case, even with no listener, so the long click is always consumed.
     */
    AdapterView.OnItemLongClickListener lcl=new AdapterView.OnItemLongClickListener() { 
	    public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) { 
	        if (oic==null) return true;
	        if (extra_buttons>0) {
        		if (index<extra_buttons) oic.onAddLongClicked(index);
        		else oic.onItemLongClicked(index-extra_buttons);
    		} else oic.onItemLongClicked(index);
	    	return true; 
	    } 
	}; 
      
	/**
	 * The custom layout must contain the ids that getDropDownView and getView look up. values must
	 * be assigned before the prepare_* calls, because they size their arrays by values.length.
	 */
	public IconListAdapter(Context context, int lay, String[] values, String[] icons) {
		super(context, lay , R.id.labelo, values);
		this.lay=lay;
		this.context = context;
		this.values = values;
		this.subitems = null;
		this.icons = icons;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}
	
	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons) {
		super(context, R.layout.ws_pomelo_utils_row_adapter_main_list , R.id.labelo, values);
		this.context = context;
		this.values = values;
		this.subitems = subitems;
		this.icons = icons;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}

	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons, String[] dx) {
		super(context, R.layout.ws_pomelo_utils_row_adapter_main_list , R.id.labelo, values);
		this.context = context;
		this.values = values;
		this.subitems = subitems;	
		this.icons = icons;
		this.dx = dx;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}
	
	/**
	 * Delegates to put, so lay keeps the default list layout.
	 */
	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons, String[] dx, int[] pos, long[] ids) {
		super(context, R.layout.ws_pomelo_utils_row_adapter_main_list , R.id.labelo, values);
		this.context = context;
		put(values,subitems,icons,dx,pos,ids);
	}
	
	public void clearCache() {imageLoader.clearCache();}
	
	/**
	 * Replaces all the row data at once. prepare_vectors then resets the goto, add, loading and
	 * rating arrays and builds a new ImageLoader, so per-row flags must be set again after each
	 * put. checkbox states, colors and star_icons are not touched and must match the new length.
	 */
	public void put(String[] values, String[] subitems, String[] icons, String[] dx, int[] pos, long[] ids) {
		this.values=values;
		this.subitems = subitems;
		this.icons=icons;
		this.dx = dx;
		this.pos=pos;
		// A null ids or pos gets identity values, so getId(i) is i until rows move.
		if (ids!=null) this.ids=ids;
		else prepare_ids();
		if (pos!=null) this.pos=pos;
		else prepare_pos();
		prepare_vectors();
		notifyDataSetChanged();
	}
	
	public void setShowStar(boolean val) {
		show_star=val;
	}
	
	public void setStarIcons (int[] icons) {
		star_icons = icons;
	}
	
	/**
	 * visible is sized to the current values, so call this after the data is set. Later put calls
	 * do not resize it; remove shifts its later states up by one.
	 */
	public void setShowCheckBox(boolean has) {
		this.has_checkbox=has;
		visible=new boolean[values.length];
	}
	
	public void setCheckBoxValues(boolean[] cb) {
		visible=cb;
	}
	
	public void setColors (Integer[] colors) {
		this.colors=colors;
	}
	
	public void setHasAddButton(boolean has) {
		if (has) extra_buttons=1;
		else extra_buttons=0;
	}
	
	public void setItemClickedListener(OnItemClicked icl) {
		IconListAdapter.oic=icl;
	}
	
	/**
	 * The cast throws ClassCastException unless the adapter was built with an Activity. Without
	 * this call, the goto and add buttons ignore clicks.
	 */
	public void manageClick(ListView lv) {
		manage_click=true;
		Activity act=(Activity)(this.context);
		act.registerForContextMenu(lv);
        lv.setOnItemClickListener(clc);
        lv.setOnItemLongClickListener(lcl);
	}
	
	public void setLabelSize(float subitem, float dx) {
		this.subsize=subitem;
		this.dxsize=dx;
	}
	
	/**
	 * Fills pos with identity values, for example {0,1,2} for three values.
	 */
	void prepare_pos() {
		pos=new int[values.length];
		if (pos!=null) for (int i=0;i<pos.length;i++) pos[i]=i;
		else return;
	}
	
	/**
	 * Makes each id equal its starting index. move and remove keep each id with its row.
	 */
	void prepare_ids() {
		ids=new long[values.length];
		if (ids!=null) for (int i=0;i<ids.length;i++) ids[i]=i;
		else return;
	}
	
	/**
	 * Every flag starts false and every rating starts empty. The icon size is converted from dp to
	 * pixels, so 75 dp at density 2 gives 150 px and the cache name "_icons_150_150". Adapters
	 * with different icon sizes therefore do not share cached images.
	 */
	void prepare_vectors() {
		show_goto=new boolean[values.length];
		show_add=new boolean[values.length];
		loading=new boolean[values.length];
		star4=new String[values.length];
		for (int i=0;i<values.length;i++) {
			show_goto[i]=false;
			show_add[i]=false;
			loading[i]=false;
			star4[i]="";
		}
		int di_height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  (float) icon_height,
                context.getApplicationContext().getResources().getDisplayMetrics());
		int di_width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  (float) icon_width,
                context.getApplicationContext().getResources().getDisplayMetrics());
		imageLoader=new ImageLoader(this.context, di_width, di_height, "_icons_"+di_height+"_"+di_width);
		imageLoader.setStubId(stub_id);
	}
	
	public static void setStubId(int stub){stub_id=stub;}
	
	/**
	 * id is a data index, not a list position, so extra rows are not counted.
	 */
	public void setRate(int id, String value) {
		star4[id]=value;
	}
	
	public void setRate(String[] value) {
		star4=value;
	}
		
	public void setShowGoto(int id,boolean value) {
		show_goto[id]=value;
	}
	
	public void setShowAdd(int id,boolean value) {
		show_add[id]=value;
	}
	
	public void setShowGoto(boolean[] value) {
		show_goto=value;
	}
	
	public void setShowAdd(boolean[] value) {
		show_add=value;
	}
	
	int[] getPositions() {
		return pos;
	}
	
	/**
	 * Rotates one row from index from to index to. For example, {A,B,C,D} with move(3,1) gives
	 * {A,D,B,C}. Only values, subitems, dx, icons and ids move. pos, the flags, colors and ratings
	 * stay at their indexes. The list is not refreshed here.
	 */
	public void move(int from, int to) {
		String v=values[from];
		String s="";
		if (subitems!=null) s=subitems[from];
		String d="";
		if (dx!=null) d=dx[from];
		String ic="";
		if (icons!=null) ic=icons[from];
		long id=ids[from];
		if (from>to) for (int i=from;i>to;i--) {
				values[i]=values[i-1];
				if (subitems!=null) subitems[i]=subitems[i-1];
				if (dx!=null) dx[i]=dx[i-1];
				if (icons!=null) icons[i]=icons[i-1];
				ids[i]=ids[i-1];
			}
		else for (int i=from;i<to;i++) {
				values[i]=values[i+1];
				if (subitems!=null) subitems[i]=subitems[i+1];
				if (dx!=null) dx[i]=dx[i+1];
				if (icons!=null) icons[i]=icons[i+1];
				ids[i]=ids[i+1];
		}
		values[to]=v;
		if (subitems!=null) subitems[to]=s;
		if (dx!=null) dx[to]=d;
		if (icons!=null) icons[to]=ic;
		ids[to]=id;
	}
	
	/**
	 * Returns the live array, which shows the order left by move and remove.
	 */
	public long[] getIds() {
		return ids;
	}
	
	@Override
	public void insert(String s, int pos) {
		values[pos]="holaaaa";
	}
	
	/**
	 * Writes the static icon height, so every adapter uses it in getView, and only ImageLoaders
	 * created afterwards pick up the new size.
	 */
	public void setHeight(int height) {
		icon_height=height;
	}
	
	/**
	 * Builds the row through getDropDownView and then applies the sizes. The row height and the
	 * icon size are converted from dp, while the side margins are raw pixels.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v= getDropDownView(position, convertView, parent);
		LinearLayout layout=(LinearLayout)v.findViewById(R.id.row_lay);
		LinearLayout layout1=(LinearLayout)v.findViewById(R.id.row_inn_lay);
		int di_height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  (float) icon_height,
                context.getApplicationContext().getResources().getDisplayMetrics());
		int di_width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  (float) icon_width,
                context.getApplicationContext().getResources().getDisplayMetrics());
		int di_row_height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,  (float) row_height,
                context.getApplicationContext().getResources().getDisplayMetrics());
		layout.getLayoutParams().height=di_row_height;
		ImageView imageView=(ImageView)v.findViewById(R.id.drag_handle);
		if (!icon_visible) imageView.setVisibility(View.GONE);
		else {
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(imageView.getLayoutParams());
			lp.setMargins(padding_left, 0, padding_right, 0);
			lp.gravity=Gravity.CENTER;
			imageView.setLayoutParams(lp);
			// A zero size keeps whatever size the layout gives the icon.
			if (icon_height!=0) imageView.getLayoutParams().height=di_height;
			if (icon_width!=0) imageView.getLayoutParams().width=di_width;
		}
		return v;
	}
	
	void setIconVisibleInList(boolean icon_visible) {
		this.icon_visible=icon_visible;
	}

	/**
	 * Reuses convertView when given one. position is a list position until the extra rows are
	 * subtracted below.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(lay, parent, false);
		}
		TextView textView = (TextView)rowView.findViewById(R.id.labelo);
		// Captures the layout's default colors from a freshly inflated row, so that recycled rows
		// without a custom color can be reset.
		if (convertView == null) text_colors = textView.getTextColors();
		TextView textView2 = (TextView)rowView.findViewById(R.id.label2);
		TextView textView3 = (TextView)rowView.findViewById(R.id.label3);
		TextView textView4 = (TextView)rowView.findViewById(R.id.label4);
		ImageView star= (ImageView)rowView.findViewById(R.id.star);
		ImageView iw_star4= (ImageView)rowView.findViewById(R.id.star4);
		ImageView imageView = (ImageView)rowView.findViewById(R.id.drag_handle);
		if (has_checkbox){
			CheckBox cb=(CheckBox)rowView.findViewById(R.id.selected);
			cb.setOnCheckedChangeListener(cbChangeListener);
			// Extra rows get no checkbox. Data rows tag the box with their data index before
			// setChecked, so the listener writes to the matching visible slot.
			if (extra_buttons>0&&position<extra_buttons) cb.setVisibility(View.GONE);
			else if (extra_buttons>0&&position>=extra_buttons) {
				cb.setVisibility(View.VISIBLE);
				cb.setTag(position-extra_buttons);
				cb.setChecked(visible[position-extra_buttons]);
			} else {
				cb.setVisibility(View.VISIBLE);
				cb.setTag(position);
				cb.setChecked(visible[position]);
			}
		}
		if (extra_buttons>0) {
			if (position<extra_buttons) {
				// Extra rows return early, so they skip image loading and the goto and add
				// handling. subtext must be non-null, because trim is called on it.
				textView.setText(eb.get(position).text);
				imageView.setImageResource(eb.get(position).icon);
				if (textView2!=null) {
					if (eb.get(position).subtext.trim().length()>0) {
						textView2.setText(eb.get(position).subtext);
						textView2.setVisibility(View.VISIBLE);
					}
					else textView2.setVisibility(View.GONE);
				}
				if (textView3!=null) textView3.setVisibility(View.GONE);
				return rowView;
			}
			else position-=extra_buttons;
		}
	    // Titles are parsed as HTML, so markup in values is rendered and not shown as text.
	    textView.setText(Html.fromHtml(values[position]));
	    // A color of 0 means the default colors captured from the layout.
	    if (colors!=null&&colors[position]!=0) textView.setTextColor((int)colors[position]);
	    else textView.setTextColor(text_colors);
	    textView.setMaxLines(2);
	    textView.setEllipsize(TextUtils.TruncateAt.END);
		float pix=context.getResources().getDisplayMetrics().widthPixels;
		float density=context.getResources().getDisplayMetrics().density;
		star.setVisibility(show_star?View.VISIBLE:View.GONE);
		// Without star_icons, a non-empty star4 text is shown and the title width is limited. For
		// example, 1080 px wide, icon_height 75 and density 3 give 1080 - 150*3 = 630 px.
		if (star_icons==null){
			if (star4[position]!=null&&!star4[position].equalsIgnoreCase("")) {
				iw_star4.setVisibility(View.VISIBLE);
				textView4.setText(star4[position]);	
				textView.setMaxWidth((int) (pix-(icon_height+75)*density));
			} else {
				iw_star4.setVisibility(View.GONE);	
				textView4.setText("");
			}
		}else if (star_icons!=null&&star_icons[position]!=0) {
			iw_star4.setImageResource(star_icons[position]);
			iw_star4.setVisibility(View.VISIBLE);
		} else iw_star4.setVisibility(View.GONE);
		
		String st1="",st2="";
		if (subitems!=null&&subitems[position]!=null) st1=subitems[position].replace('\n', ' ');
		if (dx!=null&&dx[position]!=null) st2=dx[position].replace('\n', ' ');
		if (textView3!=null) textView3.setText(st2);
		if (textView2!=null) {
			textView2.setText(st1);
			// Measures the right-hand text at 14 px and keeps the larger of the advance width and
			// the bounds. For example, mt 40, a goto or add icon (60), icon_width 75 and a star
			// (20) give 155. With density 2 on a 720 px screen, that is 720 - (155+40+30)*2 = 270
			// px.
			if (st2.length()!=0) {
				// leave room for the right-hand label and the row icons
				int icons_size=0;
				Paint p=new Paint();
				Rect bounds = new Rect();
				p.setTextSize(14);
				p.getTextBounds(st2, 0, st2.length(), bounds);
				int mt=(int)Math.ceil(p.measureText(st2));
				int bw=bounds.width();
				if (bw>mt) mt=bw;
				if (imageView!=null&&(show_add[position]||show_goto[position])) icons_size+=60;
				icons_size+=icon_width;
				if (show_star) icons_size+=20;
				textView2.setMaxWidth((int) (pix-(icons_size+mt+30)*density));
			}
		}
		// Without icons, every row shows the fixed stub drawable.
		if (icons!=null) imageLoader.DisplayImage(icons[position], imageView);
		else imageView.setImageResource(R.drawable.ic_stub);
		// From here imageView refers to the goto/add button, not the row icon.
		imageView=(ImageView)rowView.findViewById(R.id.go_to);
		LinearLayout lay_goto=(LinearLayout)rowView.findViewById(R.id.lay_goto);
		// The captured index is the data index, so callbacks match the arrays and not the list
		// position.
		final int pos=position;
		// When both flags are set, goto wins over add.
		if (show_goto[position]) {
			lay_goto.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.ic_go);
			imageView.setVisibility(View.VISIBLE);
			lay_goto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (manage_click&&oic!=null) oic.onGotoClicked(pos);
				}
			});
		} else if (show_add[position]) {
			lay_goto.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.add);
			imageView.setVisibility(View.VISIBLE);
			lay_goto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (manage_click&&oic!=null) oic.onGotoAddClicked(pos);
				}
			});			
		} else {
			lay_goto.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
		}
		// Labels holding only blanks are hidden, and both branches also reset visibility on
		// recycled rows.
		if (textView2!=null) textView2.setVisibility(textView2.getText().toString().trim().length()==0?View.GONE:View.VISIBLE);
		if (textView3!=null) textView3.setVisibility(textView3.getText().toString().trim().length()==0?View.GONE:View.VISIBLE);
		return rowView;
	}
	
	/**
	 * The count comes from values plus the extra rows, not from the list that was passed to the
	 * superclass.
	 */
	@Override
	public int getCount() {
		return values.length + extra_buttons;
	}
	
	/**
	 * Counts only data rows, without the extra rows.
	 */
	public int getItemCount() {
		return values.length;
	}
	
	@Override
	public void remove(String s) {
	}
	
	/**
	 * Records the id, then rebuilds the main arrays through Utils.removeElem and shifts the
	 * per-row arrays left in place. Those arrays keep their old length. For example, remove(1) on
	 * 4 rows leaves values with 3 entries, copies show_goto[2] to [1] and [3] to [2], and leaves
	 * the last slot stale.
	 */
	public void remove(int which) {
		removed.addElement(ids[which]);
		values=Utils.removeElem(values, which);
		if (dx!=null) dx=Utils.removeElem(dx, which);
		if (subitems!=null) subitems=Utils.removeElem(subitems, which);
		if (icons!=null) icons=Utils.removeElem(icons, which);
		ids=Utils.removeElem(ids, which);
		pos=Utils.removeElem(pos, which);
		for (int i=which;i<values.length;i++) {
			show_goto[i]=show_goto[i+1];
			show_add[i]=show_add[i+1];
			star4[i]=star4[i+1];
			if (visible!=null) visible[i]=visible[i+1];
			if (colors!=null) colors[i]=colors[i+1];
			if (star_icons!=null) star_icons[i]=star_icons[i+1];
		}
		super.notifyDataSetChanged();
	}

	public Vector<Long> getRemoved() {
		return removed;
	}
	
	/**
	 * id is a data index and needs setShowCheckBox or setCheckBoxValues first.
	 */
	public boolean isChecked(int id) {
		return visible[id];
	}
	
	public int getSize() {
		return this.values.length;
	}
	
	public long getId(int idx) {
		return ids[idx];
	}

	/**
	 * Entries are shown in insertion order as list positions 0..eb.size()-1.
	 */
	Vector<ExtraButton> eb=new Vector<ExtraButton>();
	class ExtraButton {
		String text;
		String subtext;
		int icon;
		ExtraButton(String text,String subtext, int icon) {
			this.text=text;
			this.subtext=subtext;
			this.icon=icon;
		}
	}
	/**
	 * Each call adds one leading row. setHasAddButton later overwrites the count with 0 or 1.
	 */
	public void addExtraButton(String text,String subtext, int icon) {
		eb.add(new ExtraButton(text,subtext,icon));
		extra_buttons++;
	}

	/**
	 * Gives null when the connection or the read throws IOException, or when the stream cannot be
	 * decoded. It blocks on the network, so it must not run on the main thread.
	 */
	public static Bitmap getBitmapFromURL(String link) {
	    Bitmap bitmap = null;
	    try {
	        URL url = new URL(link);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	    } catch (IOException e) {}
	    return bitmap;
	}

	/**
	 * Loads a row image in the background. The ImageView's tag must already hold the path, because
	 * the constructor reads it.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {
	    private ImageView imv;
	    private String path;
	    private boolean loading;
	    public LoadImage(ImageView imv, boolean loading) {
	        this.imv = imv;
	        this.path = imv.getTag().toString();
	        this.loading=loading;
	    }

	    @Override
	    protected Bitmap doInBackground(Object... params) {
	        Bitmap bitmap = null;
	    	int pos=path.lastIndexOf("/");
	    	String file=path.substring(pos+1);
	    	// The cache name is the full path with every "/" replaced by "_", so "a/b.jpg" becomes
	    	// "a_b.jpg" in the app's files directory.
	    	file=path.replace("/", "_"); 
	        File f = new File(context.getFilesDir(), file);
	        // A cached file is used first. Otherwise, a path containing "http" is downloaded and a
	        // path containing ".jpg" is decoded from disk.
	        if (f.exists()) bitmap=BitmapFactory.decodeFile(f.getAbsolutePath());
	        else {
		    	if (path.contains("http")){
		    		// While loading is set, remote images are skipped and null is returned without
		    		// any network access.
		    		if (loading) return null;
		    		bitmap = getBitmapFromURL(path);
		    	}else if (path.contains(".jpg")) bitmap=BitmapFactory.decodeFile(path);
		    	try {
		    		// Scales the image to 180x180 and saves it as JPEG at quality 100, so later
		    		// loads read the cached file. If no bitmap was obtained, the call throws,
		    		// every adapter loading flag is cleared and null is returned.
		    		bitmap=Bitmap.createScaledBitmap(bitmap, 180, 180, false);
					FileOutputStream out=new FileOutputStream(f);
			    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			    	out.flush();
			    	out.close();
				} catch (Exception e) {
					for (int i=0;i<values.length;i++) IconListAdapter.this.loading[i]=false;
				}
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // The recycled view may now carry another path in its tag, so the bitmap is applied
	        // only while the tag still matches.
	        if (imv.getTag().toString().equals(path)){
	            if (result!=null&&imv!=null) {
	            	imv.setImageBitmap(result);
	            	imv.setVisibility(View.VISIBLE);
	            }
	        }
	    }
	}
}
