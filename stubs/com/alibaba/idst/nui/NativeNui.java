/*
 * One shared engine: initialize keeps the callback until release, and startDialog runs a worker
 * thread that pulls audio through that callback until stopDialog joins it. GetVersion returns
 * fixed text here, whereas the real engine reports its own SDK version.
 */
package com.alibaba.idst.nui;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the NUI speech engine and its cloud service: it recognises no words, but reports
 * what it heard, the length in milliseconds and the peak level of the audio that it pulled.
 */
public class NativeNui {
    static final int ERROR_NO_WORKSPACE = 1;
    static final int ERROR_ALREADY_INITIALIZED = 2;
    private static final int FRAME_BYTES = 640;
    private static final int BYTES_PER_MS = 32; // 16 kHz, 16-bit, mono
    private static final int FRAMES_PER_PARTIAL_RESULT = 25;
    private static final NativeNui instance = new NativeNui();

    private INativeNuiCallback callback;
    private String token;
    private boolean intermediateResult;
    private volatile boolean running;
    private Thread worker;

    public static NativeNui GetInstance() {
        return instance;
    }

    public String GetVersion() {
        return "NUI stand-in";
    }

    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        if (this.callback != null) return ERROR_ALREADY_INITIALIZED;
        JSONObject init = JSON.parseObject(params);
        if (!new File(init.getString("workspace")).isDirectory()) return ERROR_NO_WORKSPACE;
        this.callback = callback;
        token = init.getString("token");
        return 0;
    }

    public int setParams(String params) {
        JSONObject nlsConfig = JSON.parseObject(params).getJSONObject("nls_config");
        intermediateResult = nlsConfig != null && nlsConfig.getBooleanValue("enable_intermediate_result");
        return 0;
    }

    public int startDialog(Constants.VadMode vadMode, String params) {
        running = true;
        worker = new Thread(this::dialog, "nui_dialog");
        worker.start();
        return 0;
    }

    public int stopDialog() {
        running = false;
        try {
            if (worker != null) worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /** Stops a running dialog and forgets the initialization, so initialize can run again. */
    public int release() {
        stopDialog();
        callback = null;
        return 0;
    }

    private void dialog() {
        if (TextUtils.isEmpty(token)) {
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_DIALOG_EX, 0, 0, null, null);
            return;
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        byte[] frame = new byte[FRAME_BYTES];
        ByteBuffer samples = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        long heardBytes = 0;
        int peak = 0;
        int frames = 0;
        while (running) {
            int read = callback.onNuiNeedAudioData(frame, FRAME_BYTES);
            if (read < 0) {
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, read, 0, null, null);
                return;
            }
            for (int i = 0; i + 1 < read; i += 2) {
                peak = Math.max(peak, Math.abs(samples.getShort(i)));
            }
            heardBytes += read;
            if (read > 0 && intermediateResult && ++frames % FRAMES_PER_PARTIAL_RESULT == 0) {
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null, heard(heardBytes, peak));
            }
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_PAUSE);
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, 0, null, heard(heardBytes, peak));
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, null);
    }

    private static AsrResult heard(long bytes, int peak) {
        JSONObject heard = new JSONObject();
        heard.put("duration_ms", bytes / BYTES_PER_MS);
        heard.put("peak", peak);
        return new AsrResult(heard.toJSONString());
    }
}
