/*
 * Stand-in for the vendor's servers (main API, services API, home-automation API), which can't be
 * had: a small XML writer for the main API's XML answers (read by the app with SimpleXML).
 */
package server;

import java.util.ArrayDeque;
import java.util.Deque;

/** Writes XML elements by hand; null values are left out (SimpleXML reads them as absent). */
final class Xml {
    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    private final Deque<String> open = new ArrayDeque<>();

    /** Opens an element; attrs are name/value pairs, null values skipped. */
    Xml open(String name, Object... attrs) {
        out.append('<').append(name);
        attributes(attrs);
        out.append('>');
        open.push(name);
        return this;
    }

    Xml close() {
        out.append("</").append(open.pop()).append('>');
        return this;
    }

    /** A text element; skipped when value is null. */
    Xml leaf(String name, Object value) {
        if (value == null) {
            return this;
        }
        out.append('<').append(name).append('>').append(escape(text(value))).append("</").append(name).append('>');
        return this;
    }

    /** Numbers in plain notation (no exponent), everything else as its string. */
    static String text(Object value) {
        if (value instanceof Double || value instanceof Float) {
            return new java.math.BigDecimal(value.toString()).toPlainString();
        }
        return String.valueOf(value);
    }

    /** An element with attributes and optional text. */
    Xml leafWithAttrs(String name, Object text, Object... attrs) {
        out.append('<').append(name);
        attributes(attrs);
        if (text == null) {
            out.append("/>");
        } else {
            out.append('>').append(escape(text(text))).append("</").append(name).append('>');
        }
        return this;
    }

    /**
     * Writes a map as an element: map values become child elements (nested maps recursively),
     * null values are left out.
     */
    Xml map(String name, java.util.Map<String, ?> fields) {
        open(name);
        for (java.util.Map.Entry<String, ?> e : fields.entrySet()) {
            Object v = e.getValue();
            if (v instanceof java.util.Map) {
                @SuppressWarnings("unchecked")
                java.util.Map<String, ?> child = (java.util.Map<String, ?>) v;
                map(e.getKey(), child);
            } else {
                leaf(e.getKey(), v);
            }
        }
        return close();
    }

    private void attributes(Object[] attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                out.append(' ').append(attrs[i]).append("=\"").append(escape(String.valueOf(attrs[i + 1]))).append('"');
            }
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        if (!open.isEmpty()) {
            throw new IllegalStateException("unclosed element " + open.peek());
        }
        return out.toString();
    }
}
