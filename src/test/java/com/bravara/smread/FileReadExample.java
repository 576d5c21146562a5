/*
 * Calls FileReadModule.readFile on the file named by the file system property, inside a
 * Robolectric Activity, and prints every readEvent so a real document can be tried by hand. If the
 * property is unset, the path passed is empty.
 */
package com.bravara.smread;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: mvn -q test -Dtest=FileReadExample -Dfile=/path/to/a.docx
 */
@RunWith(RobolectricTestRunner.class)
public class FileReadExample {

    @Test
    public void readFile() {
        FileReadModule module = new FileReadModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.setupActivity(android.app.Activity.class));
        module.mUniSDKInstance.addGlobalEventListener("readEvent", System.out::println);
        JSONObject options = new JSONObject();
        options.put("filePath", System.getProperty("file", ""));
        module.readFile(options);
    }
}
