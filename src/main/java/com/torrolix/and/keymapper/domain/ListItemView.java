/*
 * Contract for one row in a list of mappings: it binds a component into a TextView and exposes the
 * label, key, selection and summary.
 */
package com.torrolix.and.keymapper.domain;

import android.content.Context;
import android.widget.TextView;

import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

public interface ListItemView {
    void bindView(KeyMapperComponent key, TextView text, Context context);

    CharSequence getLabel();

    void setLabel(String label);

    String getKey();

    boolean isSelected();

    CharSequence getSummary();
}
