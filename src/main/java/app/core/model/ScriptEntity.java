/*
 * Maps one row of the xUtils "script" table; it is Serializable so a record can travel in an
 * Intent.
 */
package app.core.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;

/** A user script, the one stored record that every version reads and writes. */
@Table(name = "script")
public class ScriptEntity implements Serializable {
    /**
     * A text key given by the caller, not generated; ScriptStorage supplies a UUID when it is
     * empty.
     */
    @Column(name = "id", isId = true, autoGen = false)
    public String id;
    @Column(name = "name")
    public String name;
    @Column(name = "match")
    public String match;
    @Column(name = "require")
    public String require;
    /**
     * Empty means onPageFinished when ScriptHelper picks scripts.
     */
    @Column(name = "runtime")
    public String runtime;
    /** Base64 of the UTF-8 body. */
    @Column(name = "code")
    public String code;
    /** "1" on, "0" off. */
    @Column(name = "enable")
    public String enable = "1";
    /** Epoch milliseconds as text. */
    @Column(name = "updatetime")
    public String updatetime;
}
