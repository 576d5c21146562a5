package com.bravara.smread;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class FileReadModule extends UniModule {
    String TAG = "FileReadModule";

    /**
     * Runs off the UI thread, so reading a large file does not freeze the page.
     */
    @UniJSMethod(uiThread = false)
    public void readFile(JSONObject options) {
        Log.e(TAG, "readFile");
        String filePath = options.getString("filePath");

        FileRead fileRead = FileRead.getInstance();
        // The shared reader reports to the module that calls it last.
        fileRead.setOnReadFileListener((code, data) -> {
            JSONObject res = new JSONObject();
            res.put("code", code);
            res.put("data", data);
            mUniSDKInstance.fireGlobalEventCallback("readEvent", res);
        });
        try {
            fileRead.readFile(filePath);
        } catch (Exception e) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data", e.getLocalizedMessage());
            mUniSDKInstance.fireGlobalEventCallback("readEvent", res);
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }


    }
}
