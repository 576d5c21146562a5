package com.bravara.uniapp.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part for the voice tests and example: an activity with RECORD_AUDIO granted, the
 * module with its instance, the recorder fed with PCM, and the voiceEvents heard.
 */
class VoiceHost implements ShadowAudioRecord.AudioRecordSource {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final VoiceModule module = new VoiceModule();
    final List<Map<String, Object>> events = new ArrayList<>();
    private byte[] pcm = new byte[0];
    private int position;
    private volatile boolean drained = true;

    VoiceHost() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(this);
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.mUniSDKInstance.addGlobalEventListener("voiceEvent", events::add);
    }

    void init(String appKey, String token) {
        JSONObject options = new JSONObject();
        options.put("appKey", appKey);
        options.put("token", token);
        module.init(options);
    }

    /**
     * Returns once the recognizer has asked for audio after the last of it, so all of it is handled.
     */
    void feed(byte[] pcm) throws InterruptedException {
        synchronized (this) {
            this.pcm = pcm;
            position = 0;
            drained = false;
        }
        for (int i = 0; !drained; i++) {
            assertTrue("the recorder is not read", i < 1000);
            Thread.sleep(10);
        }
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int read;
        synchronized (this) {
            read = Math.min(sizeInBytes, pcm.length - position);
            System.arraycopy(pcm, position, audioData, offsetInBytes, read);
            position += read;
            drained = read == 0;
        }
        // With nothing fed, answer as a silent recorder would: a frame's time later.
        if (read == 0) LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
        return read;
    }

    Map<String, Object> awaitEvent(int code) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map<String, Object> event : events) {
                if (event.get("code").equals(code)) return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no voiceEvent with code " + code + " in " + events);
    }

    /**
     * Starts, feeds the PCM, stops, and returns the MP3 file that the end of the task names.
     */
    File recognise(byte[] pcm) throws InterruptedException {
        module.start();
        feed(pcm);
        module.stop();
        return awaitSavedMp3();
    }

    /**
     * Waits for the end of the task and returns the MP3 file that it names.
     */
    File awaitSavedMp3() throws InterruptedException {
        String ended = (String) awaitEvent(3).get("data");
        return new File(ended.substring(ended.indexOf('：') + 1));
    }
}
