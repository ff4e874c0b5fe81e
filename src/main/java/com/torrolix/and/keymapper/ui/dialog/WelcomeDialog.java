/*
 * Shows a paged welcome dialog as a system alert. Page 0 holds version info and three action
 * buttons, page 1 the changelog read from a raw resource, and each later page one tutorial image,
 * giving tutorialImages.size() + 2 pages. The static tipsVisible flag blocks a second dialog while
 * one is open and is cleared by cancel, by Close and by each page-0 action. Close saves the
 * checkbox as the show-on-start setting, which showTips reads when showFirstTime is true. After
 * the dialog is shown, its positive button is rewired to page forward.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;

import java.io.InputStream;
import java.util.ArrayList;

public class WelcomeDialog {
    protected static final String TAG = WelcomeDialog.class.getSimpleName();
    /**
     * Drawable ids for the tutorial pages, in order. Page p, for p of 2 or more, shows entry p -
     * 2.
     */
    static final ArrayList<Integer> tutorialImages = new ArrayList<>();
    /**
     * Set to true each time the dialog is opened.
     */
    static boolean tipsShown;
    /**
     * True from just before show until the dialog is closed by cancel, by Close or by a page-0
     * button.
     */
    static boolean tipsVisible;

    static {
        tutorialImages.add(R.drawable.tut_0);
        tutorialImages.add(R.drawable.tut_1);
        tutorialImages.add(R.drawable.tut_2);
        tutorialImages.add(R.drawable.tut_3);
        tutorialImages.add(R.drawable.tut_4);
        tutorialImages.add(R.drawable.tut_5);
        tutorialImages.add(R.drawable.tut_6b);
    }

    /**
     * Nothing happens while a tips dialog is visible. Otherwise the dialog is shown when
     * showFirstTime is false. When showFirstTime is true, it is shown only if the stored setting
     * is on (default true) or DeviceInfo reports a changed virtual device version.
     */
    public static void showTips(boolean showFirstTime, final KeyMapperService service) {
        if (!tipsVisible && (!showFirstTime || (AppSettings.getBoolean2("setup_on_start_show_tips", true) || DeviceInfo.hasVirtualDeviceVersionChanged(service)))) {
            View dialogView = service.layoutInflater.inflate(R.layout.block_welcome, null);

            final ViewPager viewPager = dialogView.findViewById(R.id.welcome_pager);

            final CheckBox checkBoxShow = dialogView.findViewById(R.id.welcome_show);
            // The checkbox starts at the stored value, so pressing Close without touching it keeps
            // the setting as it was.
            checkBoxShow.setChecked(AppSettings.getBoolean2("setup_on_start_show_tips", true));

            final TextView counter = dialogView.findViewById(R.id.welcome_pager_index);
            // The counter is 1-based over all pages; for example, 7 images give "[1/9]".
            counter.setText("[1/" + (tutorialImages.size() + 2) + "]");

            AlertDialog.Builder builder = new AlertDialog.Builder(service);
            builder.setView(dialogView);
            builder.setCancelable(true);

            // Back or an outside touch clears the flag without saving the checkbox, so only Close
            // changes the setting.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    tipsVisible = false;
                }
            });

            builder.setNegativeButton(R.string.general_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppSettings.setBoolean("setup_on_start_show_tips", checkBoxShow.isChecked());
                        tipsVisible = false;
                }
            });

            // This listener is empty, but the builder needs it to create the positive button that
            // is looked up after show.
            builder.setPositiveButton(R.string.general_next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setIcon(R.drawable.logo);

            // The dialog is created here rather than shown, so the page-0 buttons below can refer
            // to this instance and dismiss it.
            final AlertDialog dialog = builder.create();

            // Each page's root layout is both the view added to the pager and the key returned for
            // it, which isViewFromObject matches by identity.
            viewPager.setAdapter(new PagerAdapter() {
                public CharSequence getPageTitle(int position) {
                    return String.valueOf(position);
                }

                public void destroyItem(View collection, int position, Object view) {
                    ((ViewPager) collection).removeView((LinearLayout) view);
                }

                public int getCount() {
                    // The two fixed pages, welcome and changelog, come before the images.
                    return tutorialImages.size() + 2;
                }

                public Object instantiateItem(View collection, int position) {
                    View layout = null;

                    if (position == 0) {
                        layout = service.layoutInflater.inflate(R.layout.block_welcome_main, null);

                        TextView version = layout.findViewById(R.id.welcome_main_header);
                        // The header shows the version name and code from DeviceInfo, passed
                        // through Html.fromHtml.
                        version.setText(Html.fromHtml("Example Keymapper v" + DeviceInfo.getVersionName(service) + " (" + DeviceInfo.getVersionCode(service) + ")"));

                        // Each page-0 button clears tipsVisible itself, because dismiss does not
                        // run the cancel listener.
                        Button contact = layout.findViewById(R.id.welcome_main_wiki);
                        contact.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                tipsVisible = false;
                                // NEW_TASK is required to start an activity from a service
                                // context.
                                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse("http://wiki.example/index.php/Main_Page"));
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                service.startActivity(myIntent);
                            }
                        });

                        Button about = layout.findViewById(R.id.welcome_main_contact);
                        about.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                tipsVisible = false;
                                service.sendDebugReport();
                            }
                        });


                        Button calibrate = layout.findViewById(R.id.welcome_main_touch_calibration);
                        calibrate.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                tipsVisible = false;
                                // Calibration is skipped when the service has no mapper.
                                if (service.mapper != null) {
                                    service.mapper.startScreenCalibration();
                                }
                            }
                        });
                    } else {
                        if (position == 1) {
                            layout = service.layoutInflater.inflate(R.layout.block_welcome_changes, null);
                            TextView changeLog = layout.findViewById(R.id.welcome_changes);
                            InputStream inputStream = null;
                            try {
                                Resources resources = service.getResources();
                                inputStream = resources.openRawResource(R.raw.changelog);
                                String textChanges;

                                // The changelog is read in a single call into a buffer sized by
                                // available(), then decoded with the platform default charset.
                                byte[] buffer = new byte[inputStream.available()];
                                inputStream.read(buffer);

                                textChanges = new String(buffer);

                                changeLog.setText(textChanges);
                            } catch (Exception e) {
                                // Any failure while loading shows a fixed message instead. The
                                // finally block closes the stream whether or not reading
                                // succeeded.
                                changeLog.setText("Changelog load failed...");
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else {
                            layout = service.layoutInflater.inflate(R.layout.block_welcome_image, null);
                            ImageView welcomeImage = layout.findViewById(R.id.welcome_image);
                            // Position 2 maps to image 0. With 7 images, the last position, 8,
                            // maps to index 6.
                            Drawable drawable = service.getResources().getDrawable(tutorialImages.get(position - 2));
                            welcomeImage.setImageDrawable(drawable);
                        }
                    }

                    ((ViewPager) collection).addView(layout, 0);

                    // The layout has been added at index 0 of the pager, and it is returned as the
                    // key for this position.
                    return layout;
                }

                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int arg0) {
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageSelected(int arg0) {
                    // arg0 is the 0-based selected page, shown 1-based next to the total; for
                    // example, page 3 of 9 shows "[4/9]".
                    counter.setText("[" + (arg0 + 1) + "/" + (tutorialImages.size() + 2) + "]");
                }
            });

            // Both flags are set before show, so a call to showTips made during showing is already
            // blocked.
            tipsShown = true;
            tipsVisible = true;
            Dialogs.showDialog(dialog, true);

            // Replaced after showing so that "next" pages forward instead of closing the dialog
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ViewPager clamps the index to the last page, so pressing Next on the final
                    // page leaves it in place.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });
        }
    }
}
