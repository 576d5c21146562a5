package com.bravara.uniapp.voice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part:
 * mvn -q test -Dtest=VoiceExample -Daudio=/path/to/16k-mono.wav -Dkey=appkey -Dtoken=token
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {

    /** The samples of a WAV file's data chunk; any other file is taken as raw PCM. */
    private static byte[] pcm(byte[] file) {
        if (file.length < 12 || !new String(file, 0, 4).equals("RIFF")) return file;
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        for (int chunk = 12; chunk + 8 <= file.length; chunk += 8 + wav.getInt(chunk + 4)) {
            if (new String(file, chunk, 4).equals("data")) {
                return Arrays.copyOfRange(file, chunk + 8, Math.min(file.length, chunk + 8 + wav.getInt(chunk + 4)));
            }
        }
        return new byte[0];
    }

    @Test
    public void recognise() throws Exception {
        VoiceHost host = new VoiceHost();
        host.module.mUniSDKInstance.addGlobalEventListener("voiceEvent", System.out::println);
        host.init(System.getProperty("key", ""), System.getProperty("token", ""));
        File mp3 = host.recognise(pcm(Files.readAllBytes(Paths.get(System.getProperty("audio")))));
        // Robolectric deletes the app's folders after the run: keep a copy under target/.
        File copy = Files.copy(mp3.toPath(), Paths.get("target", mp3.getName())).toFile();
        System.out.println(mp3 + ", " + mp3.length() + " bytes, copied to " + copy);
        host.module.release();
    }
}
