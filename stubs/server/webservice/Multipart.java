/*
 * Part of the stand-in web service (see WebService): reads the one file of a multipart/form-data
 * body, as the app sends its pictures.
 */
package webservice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Multipart {

    /** The bytes of the body's first part, or null when it has none. */
    static byte[] file(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, headerEnd, indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0));
        if (start < 0) {
            return null;
        }
        start += headerEnd.length;
        int end = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        return end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
