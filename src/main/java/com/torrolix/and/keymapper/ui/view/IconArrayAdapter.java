/*
 * Supplies rows for a selection dialog. Each row shows the string at its position, with the
 * drawable resource at the same position in the icon array drawn to the left of the text, 12dp
 * away.
 */
package com.torrolix.and.keymapper.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public final class IconArrayAdapter extends ArrayAdapter<String> {
    private List<Integer> icons; 

    public IconArrayAdapter(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = Arrays.asList(icons); 
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Uses the standard select_dialog_item row, whose text view has the id text1.
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // position indexes both arrays, so icons needs at least as many entries as items. A 0
        // entry shows no drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
        textView.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

        return view;
    }
}
