/*
 * A ScriptEntity plus the description shown in place of match.
 */
package app.core.model;

/** A script kept in the logged-in user's cloud space. */
public class CloudScript extends ScriptEntity {
    public String description;
}
