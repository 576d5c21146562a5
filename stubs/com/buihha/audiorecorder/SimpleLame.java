package com.buihha.audiorecorder;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Stand-in for the recorder's LAME binding: init, encode and flush are handed on to the system's
 * libmp3lame through JNA, so the MP3 is really encoded. flush completes the last frame and keeps
 * the encoder ready for the next file.
 */
public class SimpleLame {

    private interface Lame extends Library {
        Lame LIB = Native.load("mp3lame", Lame.class);

        Pointer lame_init();

        int lame_set_in_samplerate(Pointer lame, int rate);

        int lame_set_num_channels(Pointer lame, int channels);

        int lame_set_out_samplerate(Pointer lame, int rate);

        int lame_set_brate(Pointer lame, int kbps);

        int lame_init_params(Pointer lame);

        int lame_encode_buffer(Pointer lame, short[] left, short[] right, int samples, byte[] mp3buf, int mp3bufSize);

        int lame_encode_flush_nogap(Pointer lame, byte[] mp3buf, int size);
    }

    private static Pointer lame;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
        lame = Lame.LIB.lame_init();
        Lame.LIB.lame_set_in_samplerate(lame, inSamplerate);
        Lame.LIB.lame_set_num_channels(lame, outChannel);
        Lame.LIB.lame_set_out_samplerate(lame, outSamplerate);
        Lame.LIB.lame_set_brate(lame, outBitrate);
        Lame.LIB.lame_init_params(lame);
    }

    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        return Lame.LIB.lame_encode_buffer(lame, bufferLeft, bufferRight, samples, mp3buf, mp3buf.length);
    }

    public static int flush(byte[] mp3buf) {
        return Lame.LIB.lame_encode_flush_nogap(lame, mp3buf, mp3buf.length);
    }
}
