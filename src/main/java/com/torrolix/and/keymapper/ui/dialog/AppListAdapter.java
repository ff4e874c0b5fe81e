/*
 * Supplies the app list for the launcher dialog. Static helpers keep installed apps that have a
 * launch intent and collect package names from running tasks. sortApps puts running apps first, in
 * task order, and the rest by label. The adapter draws each app with icon, label and package,
 * tinting and tagging the running ones. Labels are cached per package name in a static map that
 * sorting and drawing share.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AppListAdapter extends ArrayAdapter
{

    /**
     * Shared by all instances and never cleared in this class, so a label stays as first loaded.
     */
    private static Map<String, String> labelCache = new HashMap<String, String>();
    private Context context;
    private List<ApplicationInfo> apps = null;
    private PackageManager packageManager;
    private int highlightColor;

    /**
     * Packages drawn with the color filter and the " [R]" suffix, kept in a set for fast lookups.
     */
    private Set<String> checkedPackages;

    @Override
    public final Object getItem(int index)
    {
        // Returns the ApplicationInfo at that position, or null only when no list was given.
        return (apps != null ? apps.get(index) : null);
    }

    /**
     * Keeps the apps that have a launch intent, in their original order; an app whose check throws
     * is skipped after its stack trace is printed.
     */
    private static List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> applications, PackageManager packageManager)
    {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo application : applications)
        {
            try
            {
                if (packageManager.getLaunchIntentForPackage(application.packageName) != null)
                {
                    result.add(application);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static List<ApplicationInfo> getLaunchableApps(final PackageManager packageManager)
    {
        return filterLaunchable(packageManager.getInstalledApplications(PackageManager.GET_META_DATA), packageManager);
    }

    /**
     * The first lookup for a package loads its label and caches the string form; later lookups
     * return the cached string.
     */
    public static String getAppLabel(final PackageManager packageManager, final ApplicationInfo x)
    {
        String result = labelCache.get(x.packageName);

        if (result == null)
        {
            result = String.valueOf(x.loadLabel(packageManager));
            labelCache.put(x.packageName, result);
        }
        return result;
    }

    public static void sortApps(List<ApplicationInfo> apps, final List<String> runningPackages, final PackageManager packageManager)
    {
        // Example: with running ["b","a"] and apps a, b, c, d the order is b, a, then c and d by
        // label.
        Collections.sort(apps, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                ApplicationInfo x = (ApplicationInfo) o1;
                ApplicationInfo y = (ApplicationInfo) o2;

                int result;

                int runningIndexX = runningPackages.indexOf(x.packageName);
                int runningIndexY = runningPackages.indexOf(y.packageName);
                // If only one app is running, the other gets MAX_VALUE so it sorts later; indices
                // are non-negative, so the subtraction cannot overflow.
                if ((runningIndexX >= 0) || (runningIndexY >= 0))
                {
                    if (runningIndexX < 0)
                    {
                        runningIndexX = Integer.MAX_VALUE;
                    }

                    if (runningIndexY < 0)
                    {
                        runningIndexY = Integer.MAX_VALUE;
                    }

                    result = runningIndexX - runningIndexY;
                }
                else
                {
                    result = getAppLabel(packageManager, x).compareTo(getAppLabel(packageManager, y));
                }

                return result;
            }
        });
    }

    /**
     * Takes the base activity's package of each task with running activities; a package with
     * several tasks appears more than once, and indexOf in sorting uses its first position.
     */
    public static List<String> getRunningPackages(List<ActivityManager.RunningTaskInfo> runningTasks)
    {
        List<String> result = new ArrayList<String>();

        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks)
        {
            if (runningTaskInfo.numRunning > 0)
            {
                result.add(runningTaskInfo.baseActivity.getPackageName());
            }
        }

        return result;
    }


    /**
     * markedPackages is the running package list, so running apps are the ones tinted.
     */
    public AppListAdapter(Context context, List<ApplicationInfo> apps, List<String> markedPackages)
    {
        super(context, R.layout.block_apps_item, apps);

        this.context = context;
        this.apps = apps;
        this.checkedPackages = new HashSet<String>(markedPackages);

        packageManager = context.getPackageManager();

        highlightColor = context.getResources().getColor(R.color.ics_blue);
    }

    @Override
    public final int getCount()
    {
        return (apps != null ? apps.size() : 0);
    }

    @Override
    public final long getItemId(int index)
    {
        return index;
    }

    @Override
    public final View getView(int index, View convertView, ViewGroup parent)
    {
        // A recycled row is reused; otherwise a new one is inflated without a parent.
        View appView  = convertView;

        if (appView  == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            appView = inflater.inflate(R.layout.block_apps_item, null);
        }

        ApplicationInfo appInfo = apps.get(index);

        if (appInfo != null)
        {
            TextView appNameView = (TextView) appView.findViewById(R.id.apps_item_name);
            TextView appPackageView = (TextView) appView.findViewById(R.id.apps_item_package);
            ImageView appIconView = (ImageView) appView.findViewById(R.id.apps_item_icon);

            String appPackage = appInfo.packageName;
            String appName = getAppLabel(packageManager, appInfo);

            if (checkedPackages.contains(appPackage))
            {
                appIconView.setColorFilter(UiUtil.getColorFilter());
                // The suffix only changes the shown text; the cached label stays as loaded.
                appName += " [R]";
            }
            else
            {
                // Clears the filter because a recycled row may still carry the tint from a running
                // app.
                appIconView.setColorFilter(null);
            }

            appNameView.setText(appName);
            appPackageView.setText(appPackage);
            appIconView.setImageDrawable(appInfo.loadIcon(packageManager));
        }

        return appView;
    }

}
