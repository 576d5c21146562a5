package com.bravara.uniapp.voice;

import android.os.Build;

import java.io.File;
import java.util.UUID;

public class Utils {

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The same id on each call on one device, made from its build's names.
     */
    public static String getDeviceId() {
        return UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
    }

    public static String getMsgWithErrorCode(int code, String what) {
        return what + "失败，错误码：" + code;
    }
}
