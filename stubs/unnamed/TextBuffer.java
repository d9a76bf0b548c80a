/*
 * Stand-in for the lost outside library "unnamed": TextBuffer, the growable text that every string of
 * the game goes through (string table, names, numbers). Written from its callers in com.ea.game.
 */
package unnamed;

public class TextBuffer {

    char[] chars;
    int count;
    // how much to grow by when full; 0 doubles the buffer
    private int increment;

    public TextBuffer() {
        this(16, 0);
    }

    public TextBuffer(int capacity, int increment) {
        chars = new char[capacity > 0 ? capacity : 1];
        this.increment = increment;
    }

    public TextBuffer(String s) {
        this(s.length() + 1, 0);
        append(s);
    }

    public TextBuffer(char[] src, int offset, int len) {
        this(len + 1, 0);
        System.arraycopy(src, offset, chars, 0, len);
        count = len;
    }

    private void ensure(int n) {
        if (n > chars.length) {
            char[] c = new char[Math.max(n, chars.length + (increment > 0 ? increment : chars.length))];
            System.arraycopy(chars, 0, c, 0, count);
            chars = c;
        }
    }

    public int length() {
        return count;
    }

    public int size() {
        return count;
    }

    // truncates, or extends with '\0'
    public void setLength(int n) {
        if (n < 0) {
            n = 0;
        }
        ensure(n);
        for (int i = count; i < n; i++) {
            chars[i] = 0;
        }
        count = n;
    }

    public char charAt(int i) {
        return chars[i];
    }

    public void setCharAt(int i, char c) {
        chars[i] = c;
    }

    public TextBuffer append(char c) {
        ensure(count + 1);
        chars[count++] = c;
        return this;
    }

    public TextBuffer append(String s) {
        if (s == null) {
            s = "null";
        }
        int n = s.length();
        ensure(count + n);
        s.getChars(0, n, chars, count);
        count += n;
        return this;
    }

    public TextBuffer append(TextBuffer t) {
        if (t == null) {
            return append("null");
        }
        ensure(count + t.count);
        System.arraycopy(t.chars, 0, chars, count, t.count);
        count += t.count;
        return this;
    }

    public TextBuffer append(int v) {
        return append(Integer.toString(v));
    }

    public TextBuffer appendInt(int v) {
        return append(v);
    }

    public TextBuffer appendText(TextBuffer t) {
        return append(t);
    }

    public int indexOf(TextBuffer t, int from) {
        outer:
        for (int i = Math.max(from, 0); i + t.count <= count; i++) {
            for (int j = 0; j < t.count; j++) {
                if (chars[i + j] != t.chars[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // new text holding chars [start, end)
    public TextBuffer substring(int start, int end) {
        return new TextBuffer(chars, start, end - start);
    }

    // new text without the leading and trailing blanks
    public TextBuffer trim() {
        int start = 0;
        int end = count;
        while (start < end && chars[start] <= ' ') {
            start++;
        }
        while (end > start && chars[end - 1] <= ' ') {
            end--;
        }
        return substring(start, end);
    }

    // new text = this + t
    public TextBuffer concat(TextBuffer t) {
        return new TextBuffer(chars, 0, count).append(t);
    }

    // decimal value of the text, 0 if none
    public int intValue() {
        int i = 0;
        int v = 0;
        boolean neg = false;
        while (i < count && chars[i] == ' ') {
            i++;
        }
        if (i < count && chars[i] == '-') {
            neg = true;
            i++;
        }
        for (; i < count && chars[i] >= '0' && chars[i] <= '9'; i++) {
            v = v * 10 + (chars[i] - '0');
        }
        return neg ? -v : v;
    }

    // new text with each "%n" (n a digit) replaced by args[n]
    public TextBuffer withArgs(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(count + 16, 0);
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            if (c == '%' && i + 1 < count && chars[i + 1] >= '0' && chars[i + 1] <= '9') {
                int n = chars[++i] - '0';
                if (args != null && n < args.length && args[n] != null) {
                    out.append(args[n]);
                }
            } else {
                out.append(c);
            }
        }
        return out;
    }

    public TextBuffer join(TextBuffer[] args) {
        return withArgs(args);
    }

    public TextBuffer withArg(String arg) {
        return withArgs(new TextBuffer[] { new TextBuffer(arg == null ? "" : arg) });
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
