/*
 * Exposes one shared AliSpeechRecognizer to uni-app pages. init passes it the page's Activity, app
 * key and token, plus a callback that fires each (code, data) pair as a global voiceEvent. The
 * other page methods just forward to that same object, so init must come first; the tests show
 * that start before a successful init is answered with 没有初始化.
 */
package com.bravara.uniapp.voice;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class VoiceModule extends UniModule {
    String TAG = "VoiceModule";

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options) {
        Log.e(TAG, "init");
        // The cast needs the page's Context to be an Activity; any other Context throws
        // ClassCastException here.
        AliSpeechRecognizer.getInstance().onInit((Activity) mUniSDKInstance.getContext(),
                options.getString("appKey"), options.getString("token"), (code, data) -> {
                    JSONObject res = new JSONObject();
                    res.put("code", code);
                    res.put("data", data);
                    // The page listens under voiceEvent and tells events apart by code.
                    mUniSDKInstance.fireGlobalEventCallback("voiceEvent", res);
                });
    }

    @UniJSMethod(uiThread = true)
    public void start() {
        AliSpeechRecognizer.getInstance().startRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        AliSpeechRecognizer.getInstance().stopRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void pause() {
        AliSpeechRecognizer.getInstance().pauseRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void resume() {
        AliSpeechRecognizer.getInstance().resumeRecognize();
    }

    @UniJSMethod(uiThread = true)
    public void release() {
        AliSpeechRecognizer.getInstance().release();
    }

    /**
     * Takes the nls_config object itself; it is used from the next init.
     */
    @UniJSMethod(uiThread = true)
    public void setParams(JSONObject nls_config) {
        AliSpeechRecognizer.getInstance().setParams(nls_config);
    }
}
