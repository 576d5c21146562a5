package com.alibaba.idst.nui;

/**
 * Stand-in for the NUI speech engine's constants: the values that the recognizer names.
 */
public class Constants {
    public enum NuiEvent {
        EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END, EVENT_TRANSCRIBER_COMPLETE, EVENT_ASR_ERROR, EVENT_DIALOG_EX
    }

    public enum AudioState {
        STATE_OPEN, STATE_PAUSE, STATE_CLOSE
    }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE
    }

    public enum VadMode {
        TYPE_P2T
    }

    public enum NuiVprEvent {
    }
}
