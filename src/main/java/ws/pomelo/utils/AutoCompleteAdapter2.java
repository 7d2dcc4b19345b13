/*
 * Shows strings in the platform one-line dropdown layout but draws each row itself as a vertical
 * pair of black TextViews. Counting, item lookup and filtering are left to ArrayAdapter, so each
 * row shows whatever ArrayAdapter's own filtering placed at that position.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter2 extends ArrayAdapter<String> {

    /**
     * Holds the same list reference passed to the constructor and to super.
     */
    List<String> items;


    private Context context;
    List<DoubleString> filtered = new ArrayList<>();
    List<DoubleString> suggestions = new ArrayList<>();


    public AutoCompleteAdapter2(Context context,  List<String> row) {
        super(context, android.R.layout.simple_dropdown_item_1line, row);

        this.context = context;
        this.items = row;


    }

    @Override
    public int getCount() {
        return super.getCount();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
        // getItem comes from ArrayAdapter, so this text matches the positions ArrayAdapter counts
        // in getCount.
        text.setText(getItem(position));
        text.setTextSize(16);
        text.setTextColor(Color.BLACK);
        text.setPadding(5, 5, 5, 5);

        TextView line = new TextView(context);
        // Both lines show the same string from the filtered items.
        line.setText(getItem(position));
        line.setTextColor(Color.BLACK);
        line.setPadding(5, 5, 5, 5);

        mainLayout.addView(text);
        mainLayout.addView(line);

        return mainLayout;
    }


}
