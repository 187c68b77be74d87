// Stand-in for the FFmpeg Android library: the callbacks of FFmpeg.execute, on its own thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface ExecuteBinaryResponseHandler {
    void onStart();
    void onProgress(String message);
    void onFailure(String message);
    void onSuccess(String message);
    void onFinish();
}
