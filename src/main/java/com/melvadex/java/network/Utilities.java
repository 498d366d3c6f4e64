/*
 * Builds zip archives in memory from JSON, for uploads that need a zip body.
 */
package com.melvadex.java.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;

public class Utilities {
    private static final String INFO_JSON_FILE_NAME = "info.json";

    /**
     * Zips the json up as the single entry info.json, ready to upload.
     */
    public static ByteArrayOutputStream zipUpFile(JSONObject json) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try writes the archive's central
        // directory, so the bytes are a complete zip only after this block.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            zipOutputStream.putNextEntry(new ZipEntry(INFO_JSON_FILE_NAME));
            zipOutputStream.write(json.toJSONString().getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            // Rethrown unchecked, so callers do not have to declare IOException.
            throw new UncheckedIOException(e);
        }
        return outputStream;
    }
}
