/*
 * A ListView adapter that shows each string of an array in a single-line TextView. getView builds
 * a TextView with fixed height, side padding and vertical centering. When the list hands back a
 * recycled view, getView reuses it and only replaces its text.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.getsocial.sdk.core.Utilities;

public class SimpleStringAdapter extends BaseAdapter {
    private String strings[];

    public SimpleStringAdapter(Context context, String strings[]) {
        this.strings = strings;
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public String getItem(int position) {
        return strings[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            // Padding of 8 and height of 48 go through Utilities.convertToPixels, which turns them
            // into pixel sizes for the parent's context.
            int padding = (int) Utilities.convertToPixels(parent.getContext(), 8);
            final int defaultHeight = (int) Utilities.convertToPixels(parent.getContext(), 48);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            textView = new TextView(parent.getContext());
            textView.setLayoutParams(layoutParams);
            textView.setPadding(padding, 0, padding, 0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // A recycled view is cast to TextView, which holds as long as every row view came from
            // this method.
            textView = (TextView)convertView;
        }
        textView.setText(getItem(position));
        return textView;
    }
}
