/*
 * Supplies autocomplete suggestions from a pluggable Fetcher instead of filtering the given list.
 * On each filter pass, MyFilter hands the fetcher the typed text and an empty list on a worker
 * thread. On the UI thread it then copies each result's first string into fullList and keeps the
 * pairs in filtered. getCount and getItem read fullList, while getView reads filtered at the same
 * position, so the two lists must stay the same length.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<String> {


    private ArrayList<String> fullList;
    private Context context;
    Fetcher fetcher;
    ArrayList<DoubleString> filtered;


    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<String> row) {
        super(context, resource, textViewResourceId, row);

        this.context = context;
        // The row list must be an ArrayList, or this cast throws ClassCastException;
        // publishResults later clears and refills this same list object.
        fullList = (ArrayList<String>) row;


    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public String getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
        // filtered is only assigned in publishResults, so rows can be drawn only after a filter
        // pass; first fills the larger top line and second the line under it.
        text.setText(filtered.get(position).get().first);
        text.setTextSize(16);
        text.setTextColor(Color.BLACK);
        text.setPadding(5, 5, 5, 5);

        TextView line = new TextView(context);
        line.setText(filtered.get(position).get().second);
        line.setTextColor(Color.BLACK);
        line.setPadding(5, 5, 5, 5);

        mainLayout.addView(text);
        mainLayout.addView(line);

        return mainLayout;
    }

    public interface Fetcher {
        void fetch(String constraint,ArrayList<DoubleString> mydata);
        void done();
    }

    public void setWebService(Fetcher f){
    fetcher=f;
    }

    @Override
    public Filter getFilter() {
        return new MyFilter();
    }


    final class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            ArrayList<DoubleString> suggestions = new ArrayList<>();

            // Whatever the fetcher leaves in this list becomes the result; with no fetcher the
            // result is empty.
            if(fetcher!=null)fetcher.fetch(constraint.toString(),suggestions);



            result.values = suggestions;
            result.count = suggestions.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
if(results.values!=null) {
    filtered = (ArrayList<DoubleString>) results.values;

    // Example: if the fetcher added three pairs, fullList is emptied and refilled with their three
    // first strings, so getCount returns 3 and rows 0 to 2 read the matching pairs.
    fullList.clear();


    // Add new suggestions.
    for (int i = 0; i < filtered.size(); i++) {
        fullList.add(filtered.get(i).get().first);
    }
    notifyDataSetChanged();
}
            // done is called after every publish, even when no values were delivered.
            if(fetcher!=null)fetcher.done();
        }

    }


}
