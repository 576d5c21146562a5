package com.alibaba.idst.nui;

/**
 * Stand-in for the NUI speech engine's result: the JSON text of what was heard.
 */
public class AsrResult {
    public String asrResult;

    AsrResult(String asrResult) {
        this.asrResult = asrResult;
    }
}
