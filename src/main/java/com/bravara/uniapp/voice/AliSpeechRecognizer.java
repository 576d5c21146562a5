/*
 * Records 16 kHz, 16-bit mono microphone audio, feeds it to the NativeNui speech engine and saves
 * a copy as MP3, reporting to one listener on the UI thread. onInit stores credentials, checks
 * assets and permission, and creates the worker thread, recorder, engine and encoder.
 * startRecognize opens an output file and posts the dialog start. stopRecognize posts the stop and
 * flushes the encoder. The engine pulls audio through onNuiNeedAudioData and drives the recorder
 * through onNuiAudioStateChanged. Listener codes are 0 error, 1 initialized, 2 sentence, 3 task
 * ended and 4 partial result.
 */
package com.bravara.uniapp.voice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.buihha.audiorecorder.SimpleLame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class AliSpeechRecognizer implements INativeNuiCallback {
    private static final String TAG = "SpeechRecognizerActivity";


    private OnVoiceRecognizeListener onVoiceRecognizeListener=null;

    private Activity mContext;

    private String appKey = "";
    private String appToken = "";
    private String voicePath = "";
    private String mp3Path = "";
    private String nls_configStr = "";
    private static AliSpeechRecognizer instance_ = null;

    private Handler mHandler;
    private AudioRecord mAudioRecorder;
    public final static int SAMPLE_RATE = 16000;
    /**
     * 20 ms × 16 samples per ms × 2 bytes × 1 channel gives 640 bytes; the recorder buffer is four
     * of these, 2560 bytes.
     */
    static final int WAVE_FRAME_SIZE = 20 * 2 * 1 * SAMPLE_RATE / 1000; //20ms audio for 16k/16bit/mono

    public static AliSpeechRecognizer getInstance() {
        if (instance_ == null) {
            instance_ = new AliSpeechRecognizer();
        }
        return instance_;
    }

    NativeNui nui_instance = new NativeNui();
    private AtomicBoolean vadMode = new AtomicBoolean(false);
    /**
     * Set only when the engine's initialize returns 0 and cleared by release; start and stop
     * refuse to run while it is false.
     */
    private boolean mInit = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    private FileOutputStream fout;
    /**
     * Pausing stops only file writes and sentence reports; the engine keeps receiving audio and
     * the encoder keeps encoding.
     */
    private boolean isPause = false;
    private HandlerThread mHandlerThread;


    public boolean onInit(Activity activity, String appkey, String token, OnVoiceRecognizeListener onVoiceRecognizeListener) {
        this.onVoiceRecognizeListener = onVoiceRecognizeListener;
        this.mContext = activity;
        this.appKey = appkey;
        this.appToken = token;
        // On a repeat call the new listener and credentials are stored, but the engine is not set
        // up again, so a new token takes effect only after release.
        if (mInit) {
            CallbackListener(1, "初始化成功");
            return true;
        }
        if (CommonUtils.copyAssetsData(activity)) {
            Log.i(TAG, "copy assets data done");
        } else {
            Log.i(TAG, "copy assets failed");
            CallbackListener(0, "copy assets failed");
            return false;
        }
        // mInit is false here, so a missing permission returns false after reporting code 0.
        if (ContextCompat.checkSelfPermission(activity, permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            CallbackListener(0, "没有录音权限");
            return mInit;
        }
        Log.i(TAG, "current sdk version: " + NativeNui.GetInstance().GetVersion());

        // Engine start and stop are both posted to this one thread, so they run in the order they
        // were requested. A thread left by an earlier init is quit once its queue is done.
        if (mHandlerThread != null) mHandlerThread.quitSafely();
        mHandlerThread = new HandlerThread("process_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        vadMode.set(false);

        // The encoder is set up and its buffer allocated even when doInit reported a failure.
        doInit();
        // Shared output buffer for both encode and flush; each call fills it and the bytes are
        // then written to fout.
        mp3Buffer = new byte[13600];
        SimpleLame.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32);

        return mInit;
    }

    /**
     * Releases the engine, which stops a running dialog, before the recorder that it reads.
     * Clearing mInit makes the next onInit initialize again.
     */
    public void release() {
        Log.i(TAG, "onStop");
        nui_instance.release();
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        mInit = false;
    }

    public void startRecognize() {
        if (!mInit) {
            CallbackListener(0, "没有初始化");
            return;
        }
        // Each start closes a file left open and writes a new timestamped one. If it cannot be
        // opened, recognition runs without saving audio.
        String fileName = "voice_" + System.currentTimeMillis() + ".mp3";
        mp3Path = mContext.getExternalFilesDir(null).getPath()
                + File.separator + fileName;
        if (!TextUtils.isEmpty(mp3Path)) {
            try {
                // A file left open by a start without a stop is closed before the new one replaces
                // it.
                if (fout != null) fout.close();
                fout = new FileOutputStream(mp3Path);
                Log.e(TAG, "open voice file " + mp3Path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isPause = false;
        startDialog();

    }

    public void stopRecognize() {
        if (!mInit) {
            CallbackListener(0, "没有初始化");
            return;
        }
        // Posted to the same thread as startDialog, so a stop never runs ahead of a start
        // requested before it.
        mHandler.post(() -> {
            long ret = nui_instance.stopDialog();
            Log.i(TAG, "cancel dialog " + ret + " end");
            if (fout != null) {
                try {
                    // The encoder's last frames are written unless the task ended paused.
                    int flushed = SimpleLame.flush(mp3Buffer);
                    // A task stopped while paused drops the encoder's final frames.
                    if (!isPause && flushed > 0) fout.write(mp3Buffer, 0, flushed);
                    fout.close();
                    // Code 3 is reported only when an output stream is set.
                    CallbackListener(3, mp3Path.isEmpty()?"识别任务结束":"识别任务结束,音频保存路径："+mp3Path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Clearing fout stops onNuiNeedAudioData from writing until the next startRecognize
            // opens a file.
            fout = null;
            isPause = false;
        });

    }

    public void pauseRecognize() {
        isPause = true;
    }

    public void resumeRecognize() {
        isPause = false;
    }

    private void doInit() {
        String asset_path = CommonUtils.getModelPath(mContext);
        Log.i(TAG, "use workspace " + asset_path);

        // Each init gets its own debug folder named with the current milliseconds.
        String debug_path = mContext.getExternalCacheDir().getAbsolutePath()
                + "/debug_" + System.currentTimeMillis();
        Utils.createDir(debug_path);
        // The permission is checked again because the AudioRecord below requires it.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            CallbackListener(0, "没有录音权限");
            return;
        }
        // The recorder is built before the engine is initialized, so it exists before any engine
        // callback touches it.
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, WAVE_FRAME_SIZE * 4);

        int ret = nui_instance.initialize(this, genInitParams(asset_path, debug_path),
                Constants.LogLevel.LOG_LEVEL_VERBOSE, false);
        Log.i(TAG, "result = " + ret);
        // Zero means success; any other value is passed to Utils.getMsgWithErrorCode and reported
        // as code 0.
        if (ret == 0) {
            mInit = true;
            // genParams is read only here, so a configuration from setParams must be set before
            // onInit to take effect.
            nui_instance.setParams(genParams());
            if (mInit) {
                CallbackListener(1, "初始化成功");
            } else {
                CallbackListener(0, "初始化失败");
            }
        } else {
            CallbackListener(0, Utils.getMsgWithErrorCode(ret, "init"));
        }
    }

    private String genParams() {
        String params = "";
        // A configuration stored by setParams replaces the default, which turns intermediate
        // results off.
        if (!nls_configStr.isEmpty()) return nls_configStr;
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("enable_intermediate_result", false);
            JSONObject dialog_param = new JSONObject();
            dialog_param.put("nls_config", nls_config);
            dialog_param.put("service_type", 4);
            params = dialog_param.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Wraps the given nls_config in the same dialog shape, with service_type 4, that genParams
     * builds by default.
     */
    public void setParams(JSONObject nls_config) {
        JSONObject dialog_para = new JSONObject();
        dialog_para.put("nls_config", nls_config);
        dialog_para.put("service_type", 4);
        nls_configStr = dialog_para.toString();
    }

    private void startDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog runs in push-to-talk mode; its return code is only logged, never sent
                // to the listener.
                Log.i(TAG, "start done with " + nui_instance.startDialog(Constants.VadMode.TYPE_P2T,
                        genDialogParams()));
            }
        });
    }

    private String genInitParams(String workpath, String debugpath) {
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("app_key", appKey);
            object.put("token", appToken);
            object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            object.put("device_id", Utils.getDeviceId());
            object.put("workspace", workpath);
            object.put("debug_path", debugpath);
            object.put("save_wav", "true");
            object.put("service_mode", "1");
            str = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the length is logged, so the app key and token in the string stay out of the log.
        Log.i(TAG, "InsideUserContext generated, length=" + str.length());
        return str;
    }

    private String genDialogParams() {
        String params = "";
        try {
            JSONObject dialog_params = new JSONObject();
            // With no fields set this always yields an empty JSON object.
            params = dialog_params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "dialog params: " + params);
        return params;
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, final int resultCode, final int arg2, KwsResult kwsResult, AsrResult asrResult) {
        Log.e(TAG, "event=" + event + ",resultCode=" + resultCode);
        if (event == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
            // nothing to report on completion
        } else if (event == Constants.NuiEvent.EVENT_SENTENCE_END) {
            // While paused, finished sentences (code 2) and partial results (code 4) are dropped;
            // errors are still reported.
            if (isPause) return;
            CallbackListener(2, asrResult.asrResult);
        } else if (event == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
            if (isPause) return;
            CallbackListener(4, asrResult.asrResult);
        } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR) {
            CallbackListener(0, "ERROR with " + resultCode);
        } else if (event == Constants.NuiEvent.EVENT_DIALOG_EX) {
            // This event is always reported as an invalid token, whatever resultCode holds.
            CallbackListener(0, "无效token");
        }
    }

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        // Returns the byte count read from the recorder, or -1 when it is not initialized;
        // negative read errors pass straight back to the engine.
        int ret = 0;
        Log.e(TAG, "onNuiNeedAudioData---" + len);
        if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "audio recorder not init");
            ret = -1;
        } else {
            ret = mAudioRecorder.read(buffer, 0, len);
            if (ret > 0) {
                // A 640-byte read becomes 320 little-endian 16-bit samples, and the same array is
                // given as both input channels.
                short[] samples = new short[ret / 2];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(samples);
                int encodedSize = SimpleLame.encode(samples, samples, ret / 2, mp3Buffer);
                if (fout != null) {
                    // Encoding still runs while paused so the encoder state stays continuous; only
                    // the file write is skipped.
                    if (!isPause && encodedSize > 0) try {
                        fout.write(mp3Buffer, 0, encodedSize);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    private byte[] mp3Buffer;

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        Log.i(TAG, "onNuiAudioStateChanged");
        // The engine drives the recorder: open starts recording, pause stops it, and close
        // releases it while the field keeps its reference.
        if (state == Constants.AudioState.STATE_OPEN) {
            Log.i(TAG, "audio recorder start");
            mAudioRecorder.startRecording();

            Log.i(TAG, "audio recorder start done");

        } else if (state == Constants.AudioState.STATE_CLOSE) {
            Log.i(TAG, "audio recorder close");
            mAudioRecorder.release();
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            Log.i(TAG, "audio recorder pause");
            mAudioRecorder.stop();
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float val) {
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {

    }

    private void CallbackListener(int code, String data) {
        if (onVoiceRecognizeListener == null) return;
        // Results arrive on engine threads, so delivery is posted to the activity's UI thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onVoiceRecognizeListener.recognize(code, data);
            }
        });

    }

    public interface OnVoiceRecognizeListener {
        public void recognize(int code, String data);
    }

    static {
        // Loads the native MP3 encoder when the class is first used, before any SimpleLame call.
        System.loadLibrary("mp3lame");
    }
}
