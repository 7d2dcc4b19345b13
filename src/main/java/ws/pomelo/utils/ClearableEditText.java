/*
 * Text watcher that pairs an edit field with a close ImageView. After each change, it shows the
 * image when the text is non-empty and hides it when empty. A tap on the image clears the last
 * text it saw.
 */
package ws.pomelo.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

public class ClearableEditText implements TextWatcher {

    final ImageView closeButton;
    /**
     * Stays null until the first afterTextChanged call, so a tap before any edit does nothing.
     */
    Editable editable=null;

    public ClearableEditText(Activity act, int cl){

        // cl must be the id of an ImageView in act's layout.
        closeButton=(ImageView)   act.findViewById(cl);

        // set a listener to the button to clear text
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(editable!=null)
                    editable.clear();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {

        // Clearing from the button changes the text again, so this runs with empty text and hides
        // the button.
        editable=s;

        // depending on the presence of the text, hide or show the close button
        String filter = s.toString();
        if (filter.length()>0) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

    }
}
