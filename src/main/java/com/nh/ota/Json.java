/*
 * Reads and writes JSON with a single forward cursor. parse wraps the text in a parser whose value
 * method looks at the next character and hands off to object, array, string or number, each of
 * which moves the shared position past what it consumed and calls value again for nested parts.
 * Bad input surfaces as IOException, while write throws IllegalArgumentException for values it
 * cannot represent. The object, integer and text helpers turn a parsed tree into typed values and
 * fail with IOException when a key is missing or holds the wrong kind.
 */
package com.nh.ota;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON for signed manifests and update state. Objects parse to LinkedHashMap, arrays to
 * ArrayList, integers to Long and other numbers to Double. Duplicate keys and trailing text are
 * rejected, so one document has one meaning, and write gives the compact form that is hashed.
 */
final class Json {
    /**
     * The text under parse; at is the index of the next unread character and only ever moves
     * forward.
     */
    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /**
     * A null input fails with the same exception type as malformed text, so callers have one
     * failure path.
     */
    static Object parse(String text) throws IOException {
        if (text == null) throw new IOException("Missing JSON");
        Json parser = new Json(text);
        Object value = parser.value();
        parser.space();
        // Only whitespace may follow the value: "{} x" fails here once space stops at the x.
        if (parser.at != text.length()) throw new IOException("Trailing JSON text");
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("JSON object expected");
        return (Map<String, Object>) value;
    }

    /**
     * Accepts Long from parsing and Integer from maps built in code; a missing key, a JSON null or
     * a number written as 3.0 (a Double) all fail.
     */
    static long integer(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof Long) && !(value instanceof Integer)) throw new IOException("Integer expected: " + key);
        return ((Number) value).longValue();
    }

    /**
     * A missing key, a JSON null and a non-string value all fail alike.
     */
    static String text(Map<String, Object> map, String key) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof String)) throw new IOException("String expected: " + key);
        return (String) value;
    }

    /**
     * Output has no whitespace and keeps each map's iteration order, so a parsed LinkedHashMap
     * rewrites in source key order: { "a" : 1 , "b":[true] } becomes {"a":1,"b":[true]}.
     */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Double) {
            double number = (Double) value;
            // NaN and the infinities have no JSON literal, so they are refused instead of written
            // as text that parse would reject.
            if (Double.isNaN(number) || Double.isInfinite(number)) throw new IllegalArgumentException("Number not representable");
            out.append(number);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key that is not a String is refused before anything for that entry is
                // written.
                if (!(entry.getKey() instanceof String)) throw new IllegalArgumentException("Object key must be a string");
                if (!first) out.append(',');
                first = false;
                quote(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Unsupported JSON value");
        }
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /**
     * Literals are matched by prefix at the cursor; anything else that starts no value is an error
     * naming its position.
     */
    private Object value() throws IOException {
        space();
        if (at >= text.length()) throw new IOException("Unexpected end of JSON");
        char c = text.charAt(at);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        // A JSON null becomes Java null, so in a parsed map a key set to null and an absent key
        // both read as null from get.
        if (text.startsWith("null", at)) { at += 4; return null; }
        throw new IOException("Unexpected JSON character at " + at);
    }

    private Map<String, Object> object() throws IOException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Steps over the opening brace that value already saw.
        at++;
        space();
        if (peek() == '}') { at++; return map; }
        for (;;) {
            space();
            // A key is required after every comma too, so {"a":1,} fails because the closing brace
            // is not a quote.
            if (peek() != '"') throw new IOException("Object key expected at " + at);
            String key = string();
            // Duplicates are caught before the value is parsed, so {"a":1,"a":2} fails at the
            // second key.
            if (map.containsKey(key)) throw new IOException("Duplicate JSON key: " + key);
            space();
            expect(':');
            map.put(key, value());
            space();
            if (peek() == ',') { at++; continue; }
            expect('}');
            return map;
        }
    }

    private List<Object> array() throws IOException {
        List<Object> list = new ArrayList<Object>();
        at++;
        space();
        // An empty array is handled here; [1,] fails because value then meets the closing bracket.
        if (peek() == ']') { at++; return list; }
        for (;;) {
            list.add(value());
            space();
            if (peek() == ',') { at++; continue; }
            expect(']');
            return list;
        }
    }

    private String string() throws IOException {
        StringBuilder out = new StringBuilder();
        // Steps over the opening quote; the loop ends at the first unescaped quote.
        at++;
        for (;;) {
            if (at >= text.length()) throw new IOException("Unterminated JSON string");
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Raw control characters, such as a literal newline, must arrive escaped.
            if (c < 0x20) throw new IOException("Control character in JSON string");
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw new IOException("Unterminated JSON escape");
            char e = text.charAt(at++);
            switch (e) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw new IOException("Short JSON unicode escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException invalid) {
                        throw new IOException("Invalid JSON unicode escape");
                    }
                    at += 4;
                    break;
                default:
                    throw new IOException("Invalid JSON escape");
            }
        }
    }

    /**
     * Follows the JSON number grammar and picks the type from the form: 42 and -7 become Long,
     * while 4.0, 1e3 and -0.5 become Double.
     */
    private Object number() throws IOException {
        int start = at;
        if (peek() == '-') at++;
        // A leading zero ends the integer part, so in 012 only 0 is read and the 12 is left over
        // and rejected by whatever reads next.
        if (peek() == '0') {
            at++;
        } else if (peek() >= '1' && peek() <= '9') {
            while (peek() >= '0' && peek() <= '9') at++;
        } else {
            throw new IOException("Invalid JSON number");
        }
        boolean integral = true;
        if (peek() == '.') {
            integral = false;
            at++;
            if (!(peek() >= '0' && peek() <= '9')) throw new IOException("Invalid JSON fraction");
            while (peek() >= '0' && peek() <= '9') at++;
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false;
            at++;
            if (peek() == '+' || peek() == '-') at++;
            if (!(peek() >= '0' && peek() <= '9')) throw new IOException("Invalid JSON exponent");
            while (peek() >= '0' && peek() <= '9') at++;
        }
        String literal = text.substring(start, at);
        try {
            return integral ? (Object) Long.valueOf(literal) : (Object) Double.valueOf(literal);
        } catch (NumberFormatException overflow) {
            throw new IOException("JSON number out of range");
        }
    }

    /**
     * At the end of the text '\0' is returned, which matches none of the characters callers test,
     * so running out of input takes their error branches.
     */
    private char peek() {
        return at < text.length() ? text.charAt(at) : '\0';
    }

    private void expect(char c) throws IOException {
        if (peek() != c) throw new IOException("Expected '" + c + "' at " + at);
        at++;
    }

    /**
     * Only space, tab, LF and CR count as whitespace.
     */
    private void space() {
        while (at < text.length()) {
            char c = text.charAt(at);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            at++;
        }
    }
}
