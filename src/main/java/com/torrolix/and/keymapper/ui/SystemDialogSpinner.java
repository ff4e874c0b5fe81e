/*
 * Spinner that replaces the platform popup with an AlertDialog built on each click. Items come
 * from the adapter's entries, or are null when there is no adapter. An optional callback may
 * replace the items, choose the checked index and take over handling a pick; without it, the
 * spinner's own selection is read and set. The public fields choose a single-choice or plain list,
 * an optional positive button, an optional neutral auto button and text filtering, and are read at
 * click time. dialogShowing blocks a second dialog until a pick, a button or a cancel clears it.
 */
package com.torrolix.and.keymapper.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;

import java.util.ArrayList;

public class SystemDialogSpinner extends Spinner {
    private static final String TAG = SystemDialogSpinner.class.getName();
    /**
     * Copy of the adapter's entries, made on each click and cleared by setAdapter.
     */
    private CharSequence[] dialogItems;

    private boolean dialogShowing;

    public SpinnerDialogCallback callback;
    /**
     * When true, the items are radio items with the current position checked. When false, they are
     * a plain list.
     */
    public boolean singleChoice=true;

    public boolean hasPositiveButton=false;

    /**
     * String resource id for the positive button, read only when hasPositiveButton is true.
     */
    public int positiveButtonText=0;

    public int titleResId;

    /**
     * With filterEnabled, typing in the dialog's list filters its items.
     */
    public boolean filterEnabled;

    /**
     * With autoEnabled, the dialog has an extra button labelled autoLabelResId; pressing it closes
     * the dialog and tells dialogListener (which is BUTTON_NEUTRAL), leaving the selection as is.
     */
    public boolean autoEnabled;

    /**
     * String resource id for the neutral button, read only when autoEnabled is true.
     */
    public int autoLabelResId;

    /**
     * Called only by the neutral auto button, after the dialog has been dismissed.
     */
    public DialogInterface.OnClickListener dialogListener;

    public SystemDialogSpinner(Context context,AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets a default title. The others leave titleResId at 0, so it
        // must be set before a click.
        titleResId=R.string.general_select_dialog_title;
        context.obtainStyledAttributes(attrs, R.styleable.SystemDialogSpinner).recycle();
    }

    public SystemDialogSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public SystemDialogSpinner(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) { // Do nothing

    }

    /**
     * Each adapter item is cast to String, so an adapter holding any other type throws
     * ClassCastException.
     */
    private CharSequence[] getDialogItems() {
        CharSequence[] result=null;
        SpinnerAdapter adapter = getAdapter();
        if (adapter != null) {
            String[] items=new String[adapter.getCount()];
            for (int i=0; i<adapter.getCount();i++) {
                items[i]=(String) adapter.getItem(i);
            }
            result=items;
        }else{
            result=dialogItems;
        }
        return result;
    }

    /**
     * A result of -1 from either source leaves no item checked in a single-choice list.
     */
    private int getCheckedPosition(CharSequence[] items) {
        int result=0;
        if (callback!=null) {
            result=callback.getSelectedIndex(items, this);
        }else{
            result=this.getSelectedItemPosition();
        }
        return result;
    }

    /**
     * When a callback is set, the spinner's own selection is left for the callback to change.
     */
    protected final void setSelectionFromDialog(final int selectedPosition, CharSequence[] items) {
        if (callback!=null) {
            callback.onItemSelected(selectedPosition, items, this);
        }else{
            this.setSelection(selectedPosition);
        }
    }

    @Override public boolean performClick() {

        // Cleared by every way the dialog can close: an item pick, any button, or a cancel.
        if (!dialogShowing) {
            dialogShowing=true;
            dialogItems=getDialogItems();

            final CharSequence[] items;
            if (callback!=null) {
                // The callback may return a different array. That array is shown and passed back
                // on a pick, while dialogItems keeps the adapter copy.
                items = callback.getItems(dialogItems);
            }else{
                items=dialogItems;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(titleResId);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped item's index in items. In single-choice mode a tap
                    // applies the pick and closes the dialog at once.
                    setSelectionFromDialog(which,items);
                    dialog.dismiss();
                    dialogShowing=false;
                }
            };

            if (singleChoice) {
                builder.setSingleChoiceItems(items, getCheckedPosition(items), listener);
            }else{
                builder.setItems(items, listener);
            }

            builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogShowing=false;
                }
            });

            if (hasPositiveButton) {
                builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Applies the position from getCheckedPosition, which is the callback's or
                        // the spinner's current choice, not a position read from the dialog list.
                        setSelectionFromDialog(getCheckedPosition(items), items);

                        dialog.dismiss();
                        dialogShowing=false;
                    }
                });
            }

            if (autoEnabled) {
                builder.setNeutralButton(autoLabelResId, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogShowing=false;
                        // The flag is cleared before the listener runs, so a click made from
                        // inside the listener can open a new dialog.
                        if (dialogListener!=null) dialogListener.onClick(dialog, which);
                    }
                });
            }

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    dialogShowing=false;
                }
            });

            AlertDialog dialog = builder.create();

            Dialogs.showDialog(dialog, true);
            // Enabled after showDialog. The null check covers a dialog whose list view is null.
            if (filterEnabled && dialog.getListView()!=null) dialog.getListView().setTextFilterEnabled(true);

            if (!singleChoice&&hasPositiveButton) {
                // Nothing is checked in a plain list, so this only scrolls it to the current
                // position.
                dialog.getListView().setSelection(getCheckedPosition(items));
            }
        }
        // Returns true without calling super, so the platform popup never opens and click
        // listeners set on this view are not run.
        return true;
    }

    /**
     * Clears the old copy so it does not outlive the adapter it came from.
     */
    @Override public void setAdapter(SpinnerAdapter adapter) {
        dialogItems=null;
        super.setAdapter(adapter);
    }


}
