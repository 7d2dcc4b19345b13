/*
 * Filterable adapter whose rows are pairs of strings, drawn as a larger top line over a second
 * line. On each filter pass, MyFilter may replace suggestions with the Fetcher's result and
 * substitutes one placeholder pair when that list is empty. It then publishes the list into
 * filtered, which getCount and getView read.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter3 extends BaseAdapter implements Filterable {


    private Context context;
    Fetcher fetcher;
    List<DoubleString> suggestions = new ArrayList<>();
    /**
     * Because this field is static, a publish in any instance changes the count and rows of every
     * instance; it starts empty, so getCount is 0 until the first publish.
     */
    static List<DoubleString> filtered = new ArrayList<>();


    public AutoCompleteAdapter3(Context context) {
        this.context = context;
    }

    public AutoCompleteAdapter3(Context context, ArrayList<DoubleString> follists) {
        this.context = context;
        suggestions=follists;
    }

    public AutoCompleteAdapter3(Context context, String[] follists) {
        this.context = context;
        for(int i=0;i<follists.length;i++){
            // Each plain string gets an empty second line.
            suggestions.add(new DoubleString(follists[i],""));
        }


    }

    public AutoCompleteAdapter3(Context context, String[] follists, String[] doblis) {
        this.context = context;
        for(int i=0;i<follists.length;i++){
            // Entries are paired by index, so doblis needs at least as many elements as follists
            // or this throws ArrayIndexOutOfBoundsException.
            suggestions.add(new DoubleString(follists[i],doblis[i]));
        }


    }

    public interface Fetcher {
        ArrayList<DoubleString> fetch(String constraint);
    }

    public void setWebService(Fetcher f) {
        fetcher = f;
    }

    @Override
    public Filter getFilter() {
        return new MyFilter();
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; row content is reached only through getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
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


    final class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();


            if (fetcher != null) suggestions = fetcher.fetch(constraint.toString());
            // Without a fetcher, the constructor's list is published as it is; an empty result
            // gets one placeholder pair, so the dropdown shows one row instead of none.
            if(suggestions.size()==0)  suggestions.add(new DoubleString("No results", "Ning\u00fan elemento encontrado"));

            result.values = suggestions;
            result.count = suggestions.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values  != null) {
                // After this, filtered and suggestions refer to the same list, so a later fetch
                // that reassigns suggestions leaves the published rows alone.
                filtered = (ArrayList<DoubleString>) results.values;
                notifyDataSetChanged();
            }

        }

    }

    /**
     * Being an inner, non-static class, creating one requires an enclosing AutoCompleteAdapter3
     * instance; subclasses still supply fetch.
     */
    public abstract class WebFetcher implements Fetcher {}

}
