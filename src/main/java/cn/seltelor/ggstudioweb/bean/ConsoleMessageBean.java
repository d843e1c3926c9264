/*
 * Holds one WebView console message as a level name, a text and a line number. It renders the
 * message either as a colour-tagged HTML fragment or as a plain line.
 */
package cn.seltelor.ggstudioweb.bean;

import android.text.TextUtils;
import android.webkit.ConsoleMessage;

/** A console line of a page. */
public class ConsoleMessageBean {
    public String level;
    public String message;
    public int line;

    public ConsoleMessageBean(ConsoleMessage consoleMessage) {
        this(consoleMessage.messageLevel().toString(), consoleMessage.message(), consoleMessage.lineNumber());
    }

    public ConsoleMessageBean(String level, String message, int line) {
        this.level = level;
        this.message = message;
        this.line = line;
    }

    /** The line as HTML, coloured by its level. */
    public String toHtml() {
        // Any level not tested below, such as LOG, keeps this default colour.
        String color = "#333333";
        if ("ERROR".equals(level)) {
            color = "#E53935";
        } else if ("WARNING".equals(level)) {
            color = "#FB8C00";
        } else if ("DEBUG".equals(level) || "TIP".equals(level)) {
            color = "#1E88E5";
        }
        // The message is HTML-escaped so that characters like < show literally, and a null message
        // becomes empty. The line suffix is left out when the line is 0 or less.
        return "<font color='" + color + "'>" + TextUtils.htmlEncode(message == null ? "" : message)
                + (line > 0 ? " (" + line + ")" : "") + "</font>";
    }

    @Override
    public String toString() {
        return level + ": " + message + " (" + line + ")";
    }
}
