package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Operation mode list whose rows are enabled or greyed out by the flag at the same index.
 */
public class OperationModeAdapter extends ArrayAdapter<String> {
    private final ArrayList<Boolean> enabledModes;

    public OperationModeAdapter(Context context, ArrayList<Boolean> enabledModes) {
        super(context, android.R.layout.simple_list_item_single_choice);
        this.enabledModes = enabledModes;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < enabledModes.size() && enabledModes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setEnabled(isEnabled(position));
        return view;
    }
}
