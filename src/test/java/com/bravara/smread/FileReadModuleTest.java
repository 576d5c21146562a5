/*
 * Checks FileReadModule.readFile through the readEvent stream it fires. Each test builds its
 * inputs in a temporary folder, reads them through a fresh module and compares the events as "code
 * data" strings. Code 1 carries one paragraph or line and code 2 ends a successful read. Code 0 is
 * the only event for an empty path, a missing file, an unknown extension or an unreadable
 * document.
 */
package com.bravara.smread;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileReadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Reads through a new module and instance, as another page would. */
    private List<String> read(String filePath) {
        List<Map<String, Object>> events = new ArrayList<>();
        FileReadModule module = new FileReadModule();
        // A new module and instance per call means each list holds only this read's events.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.mUniSDKInstance.addGlobalEventListener("readEvent", events::add);
        JSONObject options = new JSONObject();
        options.put("filePath", filePath);
        module.readFile(options);
        // {code=1, data=第一段} becomes "1 第一段", so whole event sequences compare as lists.
        return events.stream().map(event -> event.get("code") + " " + event.get("data")).collect(Collectors.toList());
    }

    private String docx(String name, String... paragraphs) throws Exception {
        File file = folder.newFile(name);
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            // One run per paragraph, so each paragraph should come back as its own code 1 event.
            for (String paragraph : paragraphs) document.createParagraph().createRun().setText(paragraph);
            document.write(out);
        }
        return file.getPath();
    }

    private String file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void docxSendsEachParagraphThenDone() throws Exception {
        assertEquals(asList("1 第一段", "1 第二段", "2 读取完成"), read(docx("a.docx", "第一段", "第二段")));
    }

    @Test
    public void docReadsWord97AndDocxUnderADocName() throws Exception {
        String doc = new File(getClass().getResource("/two-paragraphs.doc").toURI()).getPath();
        // Paragraphs from the Word 97 file keep their trailing CRLF, while docx paragraphs arrive
        // bare.
        assertEquals(asList("1 First paragraph\r\n", "1 Second paragraph\r\n", "2 读取完成"), read(doc));
        // A docx saved under a .doc name must still read as docx.
        assertEquals(asList("1 第一段", "1 第二段", "2 读取完成"), read(docx("b.doc", "第一段", "第二段")));
    }

    @Test
    public void txtSendsEachNonEmptyLine() throws Exception {
        // The input lines are 第一行, empty, a single space and 第三行: only the empty line is dropped,
        // so the space-only line arrives as "1  ".
        assertEquals(asList("1 第一行", "1  ", "1 第三行", "2 读取完成"), read(file("a.txt", "第一行\n\n \n第三行\n")));
    }

    @Test
    public void eachModuleHearsItsOwnReads() throws Exception {
        String txt = file("a.txt", "一行");
        assertEquals(asList("1 一行", "2 读取完成"), read(txt));
        assertEquals(asList("1 一行", "2 读取完成"), read(txt));
    }

    @Test
    public void mistakesAreCodeZero() throws Exception {
        assertEquals(singletonList("0 文件路径不能为空"), read(""));
        assertEquals(singletonList("0 文件不存在"), read(folder.getRoot() + "/none.docx"));
        assertEquals(singletonList("0 不支持的文件类型"), read(file("a.pdf", "%PDF")));
        List<String> broken = read(file("broken.doc", "not a Word file"));
        assertEquals(broken.toString(), 1, broken.size());
        // The parser's message is not pinned, only that the result is one code 0 event with
        // non-blank text.
        assertTrue(broken.get(0), broken.get(0).matches("0 \\S.+"));
    }
}
