/*
 * Runs commands as root through su and queries device state. isRootAvailable pipes "id" into su
 * once and caches whether the uid is 0. runCommands reads that cache and builds a ShellCommand,
 * which runs on a new low-priority thread when a callback is given and inline otherwise. suPath is
 * written only by a successful root check and is the program ShellCommand executes. Other helpers
 * read the SELinux mode, find the foreground app, and flip system settings with the settings tool.
 */
package com.torrolix.and.keymapper.support;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.torrolix.and.keymapper.KeyMapperAccesibilityService;
import com.torrolix.and.keymapper.KeyMapperService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootShell {
    static final String logTag = RootShell.class.getSimpleName();

    /**
     * isRootAvailable tries every su/id pair and stops at the first run that exits with 0.
     */
    private static final String[] suCommand = {"su"};
    private static final String[] idCommand = {"id"};
    /**
     * Captures the digits after a leading "uid="; "uid=0(root) gid=0(root)" gives "0".
     */
    private static final Pattern uidPattern = Pattern.compile("^uid=(\\d+).*?");
    private static String suPath;
    /**
     * Null means not checked yet; after a check it holds true or false.
     */
    public static Boolean rootAvailable;

    /**
     * Lines are joined without separators, so multi-line output becomes one string.
     */
    private static void readProcessOutput(Process process, StringBuilder output) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        output.append("");
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            output.append(line);
        }
    }

    public static void initialize() {
    }

    /**
     * Without root the returned command never runs: isSuccess always reports false and the
     * callback is never called. With a callback the method returns before the commands finish, and
     * isSuccess reads true until run completes.
     */
    public static ShellCommand runCommands(final List<String> commands, CommandCallback callback) {
        ShellCommand result;
        // After the first check the cached answer is used; only the first call may start su.
        if (!isRootAvailable(false)) {
            result = new ShellCommand(commands, suPath, callback) {
                @Override
                public boolean isSuccess() {
                    return false;
                }
            };
        } else {
            result = new ShellCommand(commands, suPath, callback);

            if (callback != null) {
                Thread t = new Thread(result);
                setLowPriority(t);
                t.start();
            } else {
                result.run();
            }

        }
        return result;
    }

    /**
     * Runs without a callback, so the command finishes before this returns and isSuccess is final.
     */
    public static ShellCommand runCommand(String command) {
        List<String> commands = new ArrayList<String>();
        commands.add(command);
        return runCommands(commands, null);
    }

    /**
     * True only when getenforce exits 0 and prints exactly "Enforcing"; "Permissive" or any
     * failure gives false.
     */
    public static boolean isSelinuxEnforcing() {
        StringBuilder result = new StringBuilder();
        return execCapture("/system/bin/getenforce", result) && "Enforcing".equals(result.toString());
    }

    /**
     * Runs the command directly, without a shell. stderr is read to its end and dropped, then
     * stdout is captured, then the exit code is awaited; 0 means success. Any exception gives
     * false.
     */
    private static boolean execCapture(String command, StringBuilder output) {
        boolean result = true;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            BufferedReader b = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = b.readLine();
            while (line != null) {
                line = b.readLine();
            }
            readProcessOutput(process, output);
            result = process.waitFor() == 0;
        } catch (Exception e) {
            result = false;
        } finally {
            if (process != null) process.destroy();
        }
        return result;
    }

    /**
     * Writes the input line and then "exit" to the process's stdin, waits for it to end, and only
     * then reads stdout; true means exit code 0.
     */
    private static boolean execWithInput(String command, String commandInput, StringBuilder output) {
        boolean result = true;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            DataOutputStream logcmd = new DataOutputStream(process.getOutputStream());
            logcmd.writeBytes(commandInput + "\n");
            logcmd.writeBytes("exit\n");
            logcmd.flush();
            logcmd.close();
            result = process.waitFor() == 0;

            BufferedReader b = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = b.readLine();
            output.append(line);
            while (line != null) {
                line = b.readLine();
                output.append(line);
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (process != null) process.destroy();
        }
        return result;
    }

    /**
     * On API 21 and later it first asks the accessibility service; if that gives null, or on older
     * versions, it takes the package of the first running task's top activity.
     */
    public static String getForegroundPackage() {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            result = KeyMapperAccesibilityService.getCurrentPackage();
        if (result == null) {
            ActivityManager activityManager = (ActivityManager) AppHolder.application.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE).get(0);
            ComponentName cn = foregroundTaskInfo.topActivity;
            result = cn.getPackageName();
        }
        return result;
    }

    public static String getForegroundAppName() {
        return getAppLabel(getForegroundPackage());
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getAppLabel(String pac) {
        String result = null;
        android.content.pm.PackageManager packageManager = AppHolder.application.getPackageManager();
        android.content.pm.ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(pac, 0);
            if (applicationInfo != null) {
                result = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (final android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * When forceCheck is false and an answer is cached, the cached answer is returned without
     * starting a process. Otherwise each su/id pair runs until one exits 0, and the result is
     * whether id reported uid 0; rootAvailable and, on success, suPath are recorded. For example,
     * su exiting 0 with "uid=2000(shell)" gives false. If no pair exits 0, root is recorded as
     * unavailable.
     */
    public static boolean isRootAvailable(boolean forceCheck) {
        boolean result = false;
        if (rootAvailable == null || forceCheck) {
            for (String cmd : suCommand) {
                for (String cmdid : idCommand) {
                    StringBuilder uidOutput = new StringBuilder();
                    // Once result is true, the block below always returns, so the remaining pairs
                    // are skipped.
                    result = result || execWithInput(cmd, cmdid, uidOutput);
                    if (result) {
                        if (uidOutput.length() > 0) {
                            String uidStr = uidOutput.toString().trim();
                            boolean isRoot = false;
                            Matcher matcher = uidPattern.matcher(uidStr);
                            if (matcher.matches()) {
                                String uid = matcher.group(1);
                                isRoot = "0".equals(uid);
                            }
                            if (isRoot) {
                                suPath = cmd;
                                rootAvailable = true;
                            } else
                                rootAvailable = false;
                        } else {
                            rootAvailable = false;
                        }
                        return rootAvailable;
                    }
                }
            }
            rootAvailable = false;
        } else {
            result = rootAvailable;
        }
        return result;
    }

    public static boolean chmodDirectory(String dirPath) {
        // Sets mode 666 on the files directly inside dirPath. Returns false when root is
        // unavailable or the shell exits with 255.
        boolean result = runCommand("chmod 666 " + dirPath + "/*").isSuccess();
        return result;
    }

    public static void chmodFile(String filePath) {
        // Same for one file; the result is ignored.
        runCommand("chmod 666 " + filePath);
    }

    public static void setLowPriority(Thread t) {
        t.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Sets the library and class paths, the latter from DeviceInfo.getServiceHelperPath, then uses
     * exec so the root shell becomes app_process running the service class with com as its
     * argument. Because of exec, ShellCommand's wait lasts as long as that process runs.
     */
    public static void startKeyMapperService(String com, Context context, CommandCallback callback) throws IOException {
        String classespath = DeviceInfo.getServiceHelperPath(context);
        List<String> commands = new ArrayList<String>();
        commands.add("export LD_LIBRARY_PATH=/vendor/lib:/system/lib");
        commands.add("export CLASSPATH=" + classespath);
        commands.add("exec app_process /system/bin " + "com.torrolix.and.keymapper.keymapper_service.Service " + com);
        runCommands(commands, callback);
    }

    /**
     * Reads the current value without root, then writes the flipped value as root on a background
     * thread; the result is not reported. Below API 17 a "global" setting is read from
     * Settings.System, while the command still writes to the "global" namespace.
     */
    public static void toggleSetting(String namespace, String setting, KeyMapperService context) {
        try {
            // The current value is read from the same namespace that is written. A value of 1
            // becomes 0 and anything else becomes 1. A missing setting is
            // left unchanged.
            int value;
            if ("secure".equals(namespace))
                value = Settings.Secure.getInt(context.getContentResolver(), setting);
            else if ("global".equals(namespace) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                value = Settings.Global.getInt(context.getContentResolver(), setting);
            else
                value = Settings.System.getInt(context.getContentResolver(), setting);
            String sense = value == 1 ? "0" : "1";

            List<String> commands = new ArrayList<String>();
            commands.add("export LD_LIBRARY_PATH=/system/lib");
            // Namespace and setting are put into the shell line unquoted, so each must be a single
            // word.
            commands.add("settings put " + namespace + " " + setting + " " + sense);
            runCommands(commands, new CommandCallback() {
                @Override
                public void onComplete(boolean success, StringBuilder output) {
                    new StringBuilder("set ").append(success).append(" ").append(output);
                }

                @Override
                public void onError() {
                }
            });
        } catch (Settings.SettingNotFoundException e) {
        }
    }


}
