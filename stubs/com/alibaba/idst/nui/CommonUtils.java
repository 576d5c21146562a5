package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the NUI speech engine's helpers: the workspace is an empty folder under the app's
 * files folder, as the stand-in engine has no model data to copy.
 */
public class CommonUtils {

    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), "nui_workspace").getPath();
    }

    public static boolean copyAssetsData(Context context) {
        File workspace = new File(getModelPath(context));
        workspace.mkdirs();
        return workspace.exists();
    }
}
