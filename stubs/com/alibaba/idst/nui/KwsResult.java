package com.alibaba.idst.nui;

/**
 * Stand-in for the NUI speech engine's keyword result, which the stand-in never reports.
 */
public class KwsResult {
}
