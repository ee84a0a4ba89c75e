/*
 * Stand-in for the app's REST backend, written for this project: the small body parsers of the
 * backend stand-in (BackendServer). It reads multipart/form-data bodies (boundary taken from the
 * Content-Type header, text parts and file parts) and application/x-www-form-urlencoded bodies.
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Multipart {

    /** One part of a multipart body: a text field, or a file when filename is set. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        boolean isFile() {
            return filename != null;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final List<Part> parts = new ArrayList<>();

    private Multipart() {
    }

    /** The text value of the first non-file part with this name, or null. */
    String text(String name) {
        for (Part p : parts) {
            if (!p.isFile() && p.name.equals(name)) {
                return p.text();
            }
        }
        return null;
    }

    /** The file parts with this name, in the order they came. */
    List<Part> files(String name) {
        List<Part> out = new ArrayList<>();
        for (Part p : parts) {
            if (p.isFile() && p.name.equals(name)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The boundary of a multipart/form-data Content-Type, or null when it is not multipart. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    /** Splits a multipart body at "--boundary" lines; throws IllegalArgumentException when malformed. */
    static Multipart parse(byte[] body, String boundary) {
        Multipart mp = new Multipart();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        while (true) {
            int afterDelim = pos + delimiter.length;
            // "--" right after the delimiter closes the body.
            if (afterDelim + 1 < body.length && body[afterDelim] == '-' && body[afterDelim + 1] == '-') {
                break;
            }
            int headersStart = skipLineEnd(body, afterDelim);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without headers");
            }
            String headerText = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                throw new IllegalArgumentException("multipart body not closed");
            }
            // The CRLF before the next delimiter belongs to the delimiter.
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);

            String name = null;
            String filename = null;
            String type = null;
            for (String line : headerText.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = param(value, "name");
                    filename = param(value, "filename");
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            if (name != null) {
                mp.parts.add(new Part(name, filename, type, data));
            }
            pos = next;
        }
        return mp;
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    static Map<String, String> form(byte[] body) {
        return query(new String(body, StandardCharsets.UTF_8));
    }

    /** Decodes a raw query string (a=b&c=d); later duplicates do not replace the first value. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            k = URLDecoder.decode(k, StandardCharsets.UTF_8);
            v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq < 0) {
                continue;
            }
            if (p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
