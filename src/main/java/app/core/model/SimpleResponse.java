/*
 * The status code and message that every API answer shares.
 */
package app.core.model;

import java.io.Serializable;

/** The server's answer: {@code code} 200 on success, with a message. */
public class SimpleResponse implements Serializable {
    public int code;
    public String message;
}
