/*
 * Runs a list of lines in one interactive shell process and collects its stdout. After writing
 * each line, it waits up to maxPolls × pollIntervalMs (200 ms) for output and copies whatever is
 * available. Then it sends "exit", waits for the process to end and reports through the callback.
 */
package com.torrolix.and.keymapper.support;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.List;

public class ShellCommand implements Runnable {
    private static final String logTag = ShellCommand.class.getSimpleName();
    private List<String> commands;

    private CommandCallback callback;

    /**
     * True until run finishes; only exit code 255 makes it false, so other non-zero codes count as
     * success.
     */
    private boolean success = true;
    private StringBuilder output = new StringBuilder();
    private int pollIntervalMs = 100;
    private int maxPolls = 2;
    private String shellCommand;

    public ShellCommand(List<String> commands, String shellCommand, CommandCallback callback) {
        this.commands = commands;
        this.shellCommand = shellCommand;
        this.callback = callback;
    }

    public boolean isSuccess() {
        return success;
    }

    public void run() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shellCommand);
            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            InputStream stdout = process.getInputStream();
            for (String line : commands) {
                stdin.writeBytes(line + "\n");
                byte[] buffer = new byte[4096];
                int read;

                if (output != null) {
                    int pollCount = 0;
                    // Output that appears after this window is read only after a later line;
                    // nothing is read after the last line's window.
                    while (stdout.available() <= 0 && pollCount < maxPolls) {
                        try {
                            Thread.sleep(pollIntervalMs);
                            pollCount++;
                        } catch (Exception e) {
                        }
                    }
                    while (stdout.available() > 0) {
                        read = stdout.read(buffer);
                        if (read <= 0)
                            break;
                        // Bytes are decoded with the platform default charset.
                        String partial = new String(buffer, 0, read);
                        output.append(partial);

                    }
                }
            }
            stdin.writeBytes("exit\n");
            stdin.flush();
            int exitCode = process.waitFor();
            success = 255 != exitCode;
            if (!success)
                new StringBuilder("Execute failed [code=").append(exitCode).append("]");
            if (callback != null)
                callback.onComplete(success, output);
        } catch (Exception e) {
            if (callback != null)
                callback.onError();
        } finally {
            if (process != null) {
                try {
                    process.getOutputStream().close();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                } catch (Exception e) {
                }
                process.destroy();
            }
        }
    }

}
