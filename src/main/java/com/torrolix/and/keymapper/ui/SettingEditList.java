/*
 * Button that shows a label with the current value below it in small text. When clicked, it opens
 * a dialog listing the adapter's strings. Picking an item stores it through setValue, which
 * rewrites the button text, then calls the optional onItemSelectedListener and closes the dialog.
 * dialogOpen stops repeat clicks from stacking dialogs until a pick or a cancel clears it. The
 * value is kept as a string, and its position is found by searching the adapter each time it is
 * asked for.
 */
package com.torrolix.and.keymapper.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;

@SuppressLint("NewApi")
public class SettingEditList extends Button {

    private static final String TAG = SettingEditList.class.getName();

    public ArrayAdapter<String> adapter;

    /**
     * Set when the dialog opens and cleared by a pick or a cancel. While it is set, a click only
     * runs the normal click handling.
     */
    boolean dialogOpen;
    private String label;

    AdapterView.OnItemSelectedListener onItemSelectedListener;

    private String value;

    public SettingEditList(Context context) {
        super(context);
    }

    public SettingEditList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingEditList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public SettingEditList(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // The normal click handling runs first, and its result is returned whether or not a dialog
        // opens.
        boolean result=super.performClick();

        if (!dialogOpen){
            dialogOpen=true;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setIcon(R.drawable.logo);
            ListView listView = new ListView(getContext());
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(adapter);

            dialogBuilder.setView(listView);

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    dialogOpen = false;
                }
            });

            // The dialog is shown before the item listener is attached, because the listener needs
            // this dialog reference to dismiss it.
            final AlertDialog dialog = Dialogs.showBuilder(dialogBuilder, true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // String.valueOf turns a null item into the text "null".
                    String newValue = String.valueOf(parent.getAdapter().getItem(position));
                    setValue(newValue);

                    if (onItemSelectedListener!=null) {
                        // The listener receives the dialog's ListView as its parent, not this
                        // button.
                        onItemSelectedListener.onItemSelected(parent, view, position, id);
                    }
                    dialog.dismiss();
                    dialogOpen = false;
                }
            });

            UiUtil.setViewValueText(listView,value);

        }
        return result;
    }




    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
        updateText();
    }
    /**
     * Builds HTML of the form label<br/>&nbsp<small>value</small>. A null value shows ???, and
     * StringBuilder writes a null label as "null".
     */
    private void updateText() {
        StringBuilder sb=new StringBuilder();
        sb.append(getLabel());
        sb.append("<br/>"+"&nbsp");
        sb.append("<small>");


        if (value!=null) {
            sb.append(value);
        }else{
            sb.append("???");
        }
        sb.append("</small>");
        Spanned s=Html.fromHtml(sb.toString());
        setText(s);
    }
    public String getLabel() { return label; }
    /**
     * Rewrites the button text at once, so the label and value can be set in either order.
     */
    public void setLabel(String label) { this.label = label; updateText();
    }
    public void setLabel(int resId) { setLabel(getContext().getString(resId)); }
    public void setAdapter(ArrayAdapter<String> adapter) {
        this.adapter=adapter;
    }
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener=listener;
    }

    /**
     * Returns -1 when value is null, when no adapter is set, or when value is not in the adapter.
     */
    public int getSelectedItemPosition() {return indexOfItem(value);}

    public final int indexOfItem(String item){
        int result=-1;
        if (adapter!=null && item!=null) {
            for (int i = 0; i < adapter.getCount(); i++){
                // The first equal entry wins, so with duplicate entries the earliest index is
                // returned.
                if(adapter.getItem(i).equals(item)){
                    result=i;
                    break;
                }
            }
        }

        return result;
    }

    public final int indexOf(String item) {
        return indexOfItem(item);
    }

    /**
     * Fills the list from a string array resource.
     */
    public void setEntries(int arrayResId) {
        // Each call creates a new adapter that replaces the old one. value is left unchanged, so
        // it may no longer be in the list.
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, getResources().getStringArray(arrayResId)));
    }

    public ArrayAdapter<String> getAdapter() {
        return adapter;
    }

}
