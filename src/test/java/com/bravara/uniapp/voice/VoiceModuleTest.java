/*
 * Drives VoiceModule through VoiceHost against the NativeNui under stubs and a real LAME encoder,
 * and checks the voiceEvent codes. The codes are 1 after init, 4 for an intermediate result, 2 for
 * a sentence result, 3 for the end naming the MP3, and 0 for errors.
 */
package com.bravara.uniapp.voice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.CommonUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceModuleTest {
    private VoiceHost host;

    @Before
    public void setUp() {
        host = new VoiceHost();
    }

    @After
    public void tearDown() {
        // The recognizer is one shared object: leave it released and without intermediate results.
        host.module.setParams(JSON.parseObject("{\"enable_intermediate_result\":false}"));
        host.module.release();
    }

    /** A 400 Hz square wave of the given length and peak, 16 kHz mono 16-bit. */
    private static byte[] tone(int ms, int peak) {
        // 16 kHz 16-bit mono is 32 bytes and 16 samples per ms. i / 20 % 2 flips the sign every 20
        // samples, a 40-sample period, and 16000 / 40 = 400 Hz.
        ByteBuffer pcm = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms * 16; i++) pcm.putShort((short) (i / 20 % 2 == 0 ? peak : -peak));
        return pcm.array();
    }

    private List<Object> codes() {
        return host.events.stream().map(event -> event.get("code")).collect(Collectors.toList());
    }

    @Test
    public void recognisesAndSavesAnMp3() throws Exception {
        host.init("key", "token");
        File mp3 = host.recognise(tone(1000, 8000));

        assertEquals(asList(1, 2, 3), codes());
        assertEquals("初始化成功", host.events.get(0).get("data"));
        JSONObject heard = JSON.parseObject((String) host.events.get(1).get("data"));
        // The engine gives duration_ms as bytes / 32, so 32000 bytes give 1000, and the peak is
        // the largest absolute sample, here the tone's 8000.
        assertEquals(1000, heard.getIntValue("duration_ms"));
        assertEquals(8000, heard.getIntValue("peak"));
        assertEquals(host.activity.getExternalFilesDir(null), mp3.getParentFile());
        assertTrue(mp3.getName().matches("voice_\\d+\\.mp3"));
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // An MPEG audio frame starts with 11 set bits: byte 0 shifted gives 0xFF0 and the top
        // three bits of byte 1 give 0xE, together 0xFFE.
        assertEquals("MPEG frame sync", 0xFFE, (bytes[0] & 0xFF) << 4 | (bytes[1] & 0xE0) >> 4);
    }

    @Test
    public void withoutPermissionInitFailsAndStartIsRefused() throws Exception {
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.init("key", "token");
        host.module.start();

        assertEquals(asList(0, 0), codes());
        assertEquals("没有录音权限", host.events.get(0).get("data"));
        assertEquals("没有初始化", host.events.get(1).get("data"));
    }

    @Test
    public void emptyTokenIsReported() throws Exception {
        host.init("key", "");
        host.module.start();

        // With an empty token the dialog ends at once; stop must still produce the end event.
        assertEquals("无效token", host.awaitEvent(0).get("data"));
        host.module.stop();
        host.awaitEvent(3);
    }

    @Test
    public void pauseDropsResultsAndMp3DataUntilResume() throws Exception {
        host.init("key", "token");
        host.module.start();
        host.module.pause();
        host.feed(tone(1000, 8000));
        host.module.stop();

        // Audio fed while paused yields no code 2 and an empty MP3, yet the end event still names
        // that file.
        assertEquals(0, host.awaitSavedMp3().length());
        assertEquals(asList(1, 3), codes());

        host.events.clear();
        host.module.start();
        host.module.pause();
        host.module.resume();
        host.feed(tone(1000, 8000));
        host.module.stop();
        host.awaitEvent(3);
        assertEquals(asList(2, 3), codes());
    }

    @Test
    public void intermediateResultsFromTheInitAfterSetParams() throws Exception {
        host.init("key", "token");
        host.module.setParams(JSON.parseObject("{\"enable_intermediate_result\":true}"));
        host.recognise(tone(1000, 8000));
        assertEquals(asList(1, 2, 3), codes());

        host.events.clear();
        host.module.release();
        host.init("key", "token");
        host.recognise(tone(1000, 8000));
        // 1000 ms is 50 frames of 640 bytes, and one partial result every 25 frames gives two code
        // 4 events.
        assertEquals(asList(1, 4, 4, 2, 3), codes());
    }

    @Test
    public void releaseWhileRecognisingStopsTheEngineSoInitWorksAgain() throws Exception {
        host.init("key", "token");
        host.module.start();
        host.feed(tone(200, 8000));
        host.module.release();
        host.init("key", "token");
        host.recognise(tone(1000, 8000));

        // A second code 1 shows init worked again after release stopped the running dialog; the
        // cut-short recording gives a code 2 but no code 3.
        assertEquals(asList(1, 1, 2, 2, 3), codes());
    }

    @Test
    public void releaseMakesTheNextInitInitialiseAgain() throws Exception {
        host.init("key", "token");
        host.module.release();
        // After release, stop is refused like start before init.
        host.module.stop();
        File workspace = new File(CommonUtils.getModelPath(host.activity));
        // A plain file in place of the workspace folder makes initialize return
        // ERROR_NO_WORKSPACE, so the second init fails only if release let initialize run again.
        workspace.delete();
        assertTrue(workspace.createNewFile());
        host.init("key", "token");

        assertEquals(asList(1, 0, 0), codes());
        assertEquals("没有初始化", host.events.get(1).get("data"));
        assertTrue(((String) host.events.get(2).get("data")).startsWith("init失败"));
    }
}
