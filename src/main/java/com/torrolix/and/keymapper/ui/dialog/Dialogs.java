/*
 * Builds and shows the app's alert dialogs: confirmations with an optional "close forever"
 * checkbox stored in AppSettings, a text input, and message dialogs built from strings or resource
 * ids. Every show method here ends in showBuilder, which creates the dialog and passes it to
 * showDialog. With systemContext true, the window type is set to a system alert before show, so a
 * dialog can be shown from a service context. showSafe retries as a system alert when the first
 * attempt throws. restartService and restartServiceIf work as a pair around an action: the first
 * calls toggle while the controller is active, and the second calls it again afterwards.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;

import java.util.concurrent.Callable;

public class Dialogs {
    public static final String TAG = Dialogs.class.getSimpleName();

    /**
     * The window's layout params are changed before show so that the type applies when the window
     * is added. The dialog is returned so callers can rewire its buttons afterwards.
     */
    public static AlertDialog showDialog(AlertDialog dialog, boolean systemContext) {
        if (systemContext) {
            // A system alert window needs the overlay permission; without it, show throws.
            dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        dialog.show();
        return dialog;
    }

    /**
     * When key is non-null and AppSettings holds true for it, nothing is shown and neither action
     * runs. Otherwise, whichever of cancel or accept closes the dialog writes the checkbox state
     * under key, so ticking the box suppresses later calls that use the same key.
     */
    public static void showConfirm(String message, final Callable<?> acceptAction, final Callable<?> cancelAction, final String key, Context serviceContext) {
        boolean blocked = key != null && AppSettings.getBoolean2(key, false);

        if (!blocked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(serviceContext);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);

            final CheckBox checkbox;

            // The checkbox is added only when there is a key to store its state under. Without a
            // key, the dialog has just the message and two buttons.
            if (key != null) {
                LayoutInflater inflater = (LayoutInflater) serviceContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View checkboxView = inflater.inflate(R.layout.block_dialog_checkbox, null);
                builder.setView(checkboxView);
                checkbox = checkboxView.findViewById(R.id.checkbox);
                checkbox.setText(R.string.general_close_forever);
                checkbox.setChecked(false);
            } else {
                checkbox = null;
            }

            // Back or an outside touch takes the same path as the Cancel button: store the
            // checkbox, run cancelAction, then dismiss.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (checkbox != null && key != null) {
                            AppSettings.setBoolean(key, checkbox.isChecked());
                        }

                        // Exceptions from the settings write or from the action are discarded, and
                        // finally dismisses the dialog whatever happens.
                        cancelAction.call();
                    } catch (Exception e) {
                    } finally {
                        dialog.dismiss();
                    }
                }
            });


            builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (checkbox != null && key != null) {
                            AppSettings.setBoolean(key, checkbox.isChecked());
                        }

                        cancelAction.call();
                    } catch (Exception e) {
                    } finally {
                        dialog.dismiss();
                    }
                }
            });

            builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (checkbox != null && key != null) {
                            AppSettings.setBoolean(key, checkbox.isChecked());
                        }

                        // Accept stores the checkbox just as cancel does, so the "close forever"
                        // choice is kept whichever way the user answers.
                        acceptAction.call();
                    } catch (Exception e) {
                    } finally {
                        dialog.dismiss();
                    }
                }
            });

            builder.setCancelable(true);

            showBuilder(builder, true);
        }
    }

    /**
     * Accept passes the edited text to acceptAction. If acceptAction throws, the exception is
     * discarded and the dialog still closes. Cancel and back only dismiss, without calling the
     * consumer.
     */
    public static void showInput(String message, final String initialValue,  final ThrowingConsumer<String> acceptAction,  Context serviceContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(serviceContext);
        builder.setIcon(R.drawable.logo);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);

        final EditText input = new EditText(serviceContext);
        builder.setView(input);
        input.setText(initialValue);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });


        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    acceptAction.accept(input.getText().toString());
                } catch (Exception e) {
                } finally {
                    dialog.dismiss();
                }
            }
        });

        builder.setCancelable(true);

        showBuilder(builder, true);
    }

    /**
     * Skips the dialog when the setting under key is already true. The checkbox is built in code
     * rather than inflated. Only Accept calls acceptAction; back or an outside touch just stores
     * the checkbox state.
     */
    public static void showCheckedConfirm(String message, final String key, final DialogInterface.OnClickListener acceptAction,  Context serviceContext) {
        boolean blocked = AppSettings.getBoolean2(key, false);

        if (!blocked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(serviceContext);
            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);

            final CheckBox checkbox = new CheckBox(serviceContext);
            checkbox.setText(R.string.general_close_forever);
            builder.setView(checkbox);
            checkbox.setChecked(false);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (checkbox != null && key != null) {
                            AppSettings.setBoolean(key, checkbox.isChecked());
                        }

                    } catch (Exception e) {
                    } finally {
                        dialog.dismiss();
                    }
                }
            });

            builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (checkbox != null && key != null) {
                            AppSettings.setBoolean(key, checkbox.isChecked());
                        }
                    } catch (Exception e) {
                    } finally {
                        // acceptAction is called in finally, so it still runs if storing the
                        // setting throws, and it runs before the dialog is dismissed.
                        if (acceptAction != null) {
                            acceptAction.onClick(dialog, id);
                        }
                        dialog.dismiss();
                    }
                }
            });

            builder.setCancelable(true);

            showBuilder(builder, true);
        }
    }


    public static void showMessage(String message,  Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // The message is shown as a system alert through showSafe.
        showSafe(builder, true);
    }

    /**
     * Creates the dialog, then shows it through showDialog. The returned dialog already has its
     * buttons, so callers can replace their click handlers.
     */
    public static AlertDialog showBuilder(AlertDialog.Builder builder, boolean systemContext) {
        AlertDialog dialog = builder.create();

        return showDialog(dialog, systemContext);
    }

    /**
     * Passing -1 for icon and title makes showResource skip them, leaving only the message and
     * Accept.
     */
    public static void showComponentsNotFound(Context context) {
        showResource(-1, -1, R.string.dialog_pre_profile_needed_components_not_found, context, true);
    }

    public static void showPurchaseDone(Context context) {
        showResource(-1, R.string.support_purchase_done_title, R.string.support_purchase_done_message, context, false);
    }

    /**
     * Ids of 0 or less count as absent for icon and title. The message id is used as given.
     */
    public static void showResource(int icon, int title, int message, Context context, boolean systemContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (icon > 0) {
            builder.setIcon(icon);
        }

        if (title > 0) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        showSafe(builder, systemContext);
    }

    public static void showInventoryUnavailable(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.support_google_inventory_unavailable_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // A normal window is tried first; if showing it throws, showSafe falls back to a system
        // alert.
        showSafe(builder, false);
    }

    public static void showProfileDownload(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.profile_download_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        showSafe(builder, true);
    }

    /**
     * If the first attempt throws any Throwable, the same builder is created and shown again as a
     * system alert. An error from that second attempt propagates to the caller.
     */
    private static AlertDialog showSafe(AlertDialog.Builder builder, boolean systemContext) {
        AlertDialog dialog;

        try {
            dialog = showBuilder(builder, systemContext);
        } catch (Throwable e) {
            dialog = showBuilder(builder, true);
        }

        return dialog;
    }

    public static void showVirtualNotFound(Context context) {
        showResource(-1, R.string.dialog_virtual_not_found_title, R.string.dialog_virtual_not_found_message, context, true);
    }

    /**
     * Returns true only when it called toggle, which requires animateHint to be false and the
     * controller to be active. Pass the result to restartServiceIf once the work that needed the
     * controller off is done.
     */
    public static boolean restartService(KeyMapperService service) {
        boolean restored = false;

        if (!service.animateHint && service.isControllerActive()) {
            service.toggle(false, false);
            restored = true;
        }

        return restored;
    }

    public static void restartServiceIf(boolean restored, KeyMapperService service) {
        // Calls toggle again only if restartService did so and the controller is still inactive,
        // so a controller that is already active again is not toggled a second time.
        if (restored && (!service.animateHint) && (!service.isControllerActive())) {
            service.toggle(false, false);
        }
    }
}
