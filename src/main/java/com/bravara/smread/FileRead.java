/*
 * Reads a .doc, .docx or .txt file and streams its text to one registered listener as coded
 * events: 0 for an error, 1 for each paragraph or non-empty line, and 2 once the whole file has
 * been read. readFile checks the path and picks a reader by the path's ending. Each reader sends
 * its events through callback, which drops them when no listener is set. The instance is shared
 * through getInstance, so the listener must be set before readFile runs. Read failures are thrown
 * to the caller, not reported as code 0.
 */
package com.bravara.smread;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public class FileRead {

    private static FileRead instance_ = null;

    /**
     * Creates the single shared reader on first call and returns the same one afterwards.
     */
    public static FileRead getInstance(){
        if(instance_==null){
            instance_=new FileRead();
        }
        return instance_;
    }

    private OnReadFileListener onReadFileListener=null;


    /**
     * Each call replaces the listener, so a read reports to the module that asked for it.
     */
    public void  setOnReadFileListener(OnReadFileListener onReadFileListener){
        this.onReadFileListener = onReadFileListener;
    }


    public void readFile(String filePath) throws  Exception{
        // An empty path is reported as code 0 and nothing is thrown.
        if (filePath.isEmpty()){
            callback(0,"文件路径不能为空");
            return;
        }

        File file=new File(filePath);

        if (!file.exists()){
            callback(0,"文件不存在");
            return;
        }

        // The suffix match is case sensitive, so a path ending in ".DOC" falls through to the
        // unsupported-type branch.
        if (filePath.endsWith(".doc")){
            try {
                readDoc(filePath);
            }catch (Exception e){
                // a .doc that is really an OOXML document is read as .docx
                if(e.getLocalizedMessage().contains("OOXML")){
                    readDocx(filePath);
                }else throw new RuntimeException(e);

            }
        }else if (filePath.endsWith(".docx")){
            readDocx(filePath);
        }else if (filePath.endsWith(".txt")){
            readTxt(file);
        }else callback(0,"不支持的文件类型");
    }


    private void readDoc(String filePath) throws Exception{
        try (InputStream inputStream=new FileInputStream(filePath);
             WordExtractor wordExtractor=new WordExtractor(inputStream)) {
            // Each paragraph string is sent as its own code 1 event, in document order.
            String text[]=wordExtractor.getParagraphText();
            for (String s : text) {
                callback(1,s);
            }
        }
        // Code 2 is sent only when extraction and closing succeed; any failure skips it and
        // propagates.
        callback(2,"读取完成");
    }

    private void readDocx(String filePath) throws  Exception{
        try (InputStream inputStream = new FileInputStream(filePath);
             XWPFDocument document = new XWPFDocument(inputStream)) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph xwpfParagraph : paragraphs) {
               callback(1,xwpfParagraph.getParagraphText());
            }
        }
        callback(2,"读取完成");
    }

    private void readTxt(File file) throws IOException {
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            // No charset is given, so bytes are decoded with the platform default charset.
            isr = new InputStreamReader(new FileInputStream(file));
            br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // readLine has already stripped the line terminator, so this skips blank lines
                // only.
                if(!"".equals(line)){
                    callback(1,line );
                }
            }

        } finally {
            if (br != null) br.close();
            if (isr != null) isr.close();
        }
        callback(2,"读取完成");
    }

    private void callback(int code,String data){
         // With no listener the event is dropped and also not logged.
         if(onReadFileListener==null)return;

        onReadFileListener.onRead(code,data);
        Log.e("FILE-READ","code="+code+",   data="+data);
     }

    public interface OnReadFileListener{
        public void onRead(int code,String data);
    }
}
