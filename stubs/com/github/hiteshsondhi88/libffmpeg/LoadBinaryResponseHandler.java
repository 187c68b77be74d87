// Stand-in for the FFmpeg Android library: the callbacks of FFmpeg.loadBinary.
package com.github.hiteshsondhi88.libffmpeg;

public interface LoadBinaryResponseHandler {
    void onStart();
    void onFailure();
    void onSuccess();
    void onFinish();
}
