package com.talrarex.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.MimetypesFileTypeMap;

/** Helpers of the screens: encodings of request values and file types. */
public class Tools {

    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    static {
        MIMETYPES_FILE_TYPE_MAP.addMimeTypes("image/png png PNG\nimage/jpeg jpg jpeg JPG JPEG\nimage/gif gif GIF\n"
                + "image/bmp bmp\napplication/pdf pdf PDF\ntext/plain txt TXT\ntext/csv csv\ntext/xml xml");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String encodeStringBase64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A request value the container read as ISO-8859-1, read again as UTF-8. */
    public static String decodeUTF8String(String value) {
        return value == null ? null : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public static String encodeJavaUTF8String(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String decodeJavaUTF8String(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
