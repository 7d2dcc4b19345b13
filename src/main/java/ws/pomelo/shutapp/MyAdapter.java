package ws.pomelo.shutapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.pomelo.utils.ImageLoader;

public class MyAdapter extends BaseAdapter{
    private String titles[];
    private String subtitles[];
    private String details[];
	private Context context;
	private ImageLoader imageLoader;
	private String[] imageUrls;
	private int[] colors;
	private Drawable[] icons;

		public MyAdapter(Context context, String[] titles, String[] subtitles, String[] details, Drawable[] icons, int[] colors){
			this.titles = titles;
			this.subtitles = subtitles;
			this.details = details;
			this.context = context;
			this.icons = icons;
			this.colors = colors;
			imageLoader=new ImageLoader(context,"txt");
			imageLoader.setStubId(R.drawable.ic_launcher_white);

		}
		public MyAdapter(Context context, String[] titles, String[] subtitles, String[] details, int[] colors, String[] imageUrls){
				this.titles = titles;
				this.subtitles = subtitles;
				this.details = details;
				this.context = context;
				this.imageUrls = imageUrls;
				this.colors = colors;
				imageLoader=new ImageLoader(context,"txt");
				imageLoader.setStubId(R.drawable.ic_launcher_white);

		}
        @Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			 return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int  position, View  convertView, ViewGroup  parent){
			LayoutInflater inflater = LayoutInflater.from(context);
			View rowView = inflater.inflate(R.layout.myadapter_main_list,parent,false);
			    TextView text1  = (TextView)  rowView.findViewById(R.id.text1);  
			    TextView text2 = (TextView)  rowView.findViewById(R.id.text2);  
			    TextView text3 = (TextView)  rowView.findViewById(R.id.text3);  
			    ImageView icon = (ImageView)  rowView.findViewById(R.id.icon);
			    try{
			    text1.setText(titles[position]);
			    text2.setText(subtitles[position]);
			    text3.setText(details[position]);
			    } catch (Exception e){};
			    
			    try{
			    imageLoader.DisplayImage(imageUrls[position], icon);
			    icon.setVisibility(View.VISIBLE);
			    }catch (Exception e){};
			    
			    try{
			    	icon.setImageDrawable(icons[position]);
			    }catch (Exception e){};

			    try{
			    	text2.setTextColor(colors[position]);
			    }catch (Exception e){};
			    
			    return rowView;
	}
}
