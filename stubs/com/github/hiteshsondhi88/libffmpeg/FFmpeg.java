// Stand-in for the FFmpeg Android library, whose binaries run only on Android: it hands the work
// on to the machine's own ffmpeg (Debian's package).
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;
    private Thread running;

    /**
     * The context is ignored in this stub, while the library's getInstance keeps it.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks that ffmpeg runs on this machine.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // All callbacks run synchronously on the caller's thread in this stub; the library loads
        // its binary in the background.
        handler.onStart();
        boolean runs;
        try {
            runs = start(new String[]{"-version"}).waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            runs = false;
        }
        if (runs) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
        if (!runs) {
            throw new FFmpegNotSupportedException("ffmpeg does not run here");
        }
    }

    /**
     * Runs ffmpeg with the given arguments on a thread of its own; one command at a time.
     */
    public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null && running.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is running");
        }
        // Callbacks run on this plain thread here; the library runs commands in an AsyncTask,
        // whose results reach the main thread.
        running = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    Process process = start(cmd);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                    exitCode = -1;
                }
                if (exitCode == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            }
        });
        running.start();
    }

    private static Process start(String[] args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closed standard input: ffmpeg never waits on a prompt.
        process.getOutputStream().close();
        return process;
    }
}
