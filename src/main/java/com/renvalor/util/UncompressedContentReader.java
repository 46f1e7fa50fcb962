/*
 * Reads a text source into a list of lines, detecting its charset first: by file path, or for a
 * stream from a sample of up to 8192 leading bytes that is pushed back so decoding sees the full
 * content again. Every entry point ends in a BufferedReader line loop. Optional deduplication maps
 * equal lines to one String instance, using either a map local to a single read or a caller-owned
 * map that readContentOptimized shares across files.
 */
package com.renvalor.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UncompressedContentReader {

    public static final Logger s_logger = LogManager.getLogger(UncompressedContentReader.class);
    
    public static List<String> read(String filePath) throws IOException {
        return read(filePath, false);
    }
    
    public static List<String> read(String filePath, boolean deDuplicateRead) throws IOException {
        // The size check runs before charset detection and before the file is opened.
        MemorySizeValidator.validate(new File(filePath).length(), Boolean.FALSE);
        List<String> content = null;
        String charset = CharsetDetector.detect(filePath);
        try (FileInputStream fis = new FileInputStream(filePath);){
            content = read(fis, charset, deDuplicateRead);
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + filePath + ", " + ExceptionUtil.getDetails(e));
        }
        return content;
    }

    public static List<String> read(InputStream iStream, boolean deDuplicateRead) throws IOException {
        String charset = null;
        byte[] sampleBytes;
        try {
            // The pushback capacity equals the sample size, so unreading a full 8192-byte sample
            // fits. Closing this stream also closes iStream.
            try (PushbackInputStream pushbackStream = new PushbackInputStream(iStream, 8192);){
                // Read sample for detection + pushback
                sampleBytes = new byte[8192];
                // A single read may return fewer bytes than are available. Only the detection
                // sample becomes shorter; no content is lost, because it is all pushed back.
                int bytesRead = pushbackStream.read(sampleBytes);

                if (bytesRead > 0) {
                    // Trimming makes the detector and the unread see only the bytes actually read.
                    // A 300-byte stream, for example, gives a 300-byte sample and pushes back
                    // exactly 300 bytes.
                    if (bytesRead < sampleBytes.length) {
                        byte[] trimmedSample = new byte[bytesRead];
                        System.arraycopy(sampleBytes, 0, trimmedSample, 0, bytesRead);
                        sampleBytes = trimmedSample;
                    }
                    charset = CharsetDetector.detect(new ByteArrayInputStream(sampleBytes));
                    pushbackStream.unread(sampleBytes);
                    return read(pushbackStream, charset, deDuplicateRead);
                } else {
                    // An empty stream, where read returned -1, skips detection. It decodes as
                    // UTF-8 and produces an empty list.
                    charset = "UTF-8";
                    return read(pushbackStream, charset, deDuplicateRead);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to detect charset: " + ExceptionUtil.getDetails(e));
        }
        // Reached only when detection or reading threw, so callers get an empty list rather than
        // null.
        return new ArrayList<>(0);
    }

    private static List<String> read(InputStream is, String cs, boolean deDuplicateRead) throws IOException {
    	List<String> list = new ArrayList<>();
    	
    	// Initialize deduplication cache only when explicitly requested
        Map<String, String> stringCache = deDuplicateRead ? new HashMap<>() : null;
        
        // An invalid charset name falls back to the platform default charset. A name the JVM does
        // not support throws instead.
        try (InputStreamReader isr = StringUtil.isValid(cs) ? new InputStreamReader(is, cs) : new InputStreamReader(is);
             BufferedReader reader = new BufferedReader(isr)) {

            String line;
            while ((line = reader.readLine()) != null) {
            	 if (stringCache != null) {
            		 // putIfAbsent returns the instance already stored. For the lines "a", "b",
            		 // "a", the third list entry is the same object as the first.
            		 String cached = stringCache.putIfAbsent(line, line);
                     list.add(cached != null ? cached : line);
            	 } else {
            		 list.add(line);
            	 }
            }           
        }
        
        ((ArrayList<String>)list).trimToSize();
        return list;
    }
    
    /**
     * Reads the file line by line, deduplicating lines through the given cache.
     * 
     * Uses the provided string cache instead of creating a local one per file,
     * so identical lines share one String instance across files.
     * 
     * @param filePath Path to the file to read
     * @param charset Character encoding for the file
     * @param stringCache Shared string cache for deduplication across files
     * @return List of lines, with duplicate lines sharing cached instances
     */
    public static List<String> readContentOptimized(String filePath, String charset, Map<String, String> stringCache) throws IOException {
        // The file is decoded with the given charset, or with the platform default if it is not
        // valid. No detection happens here.
        MemorySizeValidator.validate(new File(filePath).length(), Boolean.FALSE);
        List<String> list = new ArrayList<>();
        
        try (FileInputStream fis = new FileInputStream(filePath);
             InputStreamReader isr = StringUtil.isValid(charset) ? new InputStreamReader(fis, charset) : new InputStreamReader(fis);
             BufferedReader reader = new BufferedReader(isr)) {

            String line;
            while ((line = reader.readLine()) != null) {
                // Use shared string cache across all files
                String cached = stringCache.putIfAbsent(line, line);
                list.add(cached != null ? cached : line);
            }           
        }
        
        // list is always an ArrayList here, so the spare capacity is always trimmed.
        if(list instanceof ArrayList)   {
            ((ArrayList<String>)list).trimToSize();
        }
        
        return list;
    }
}
