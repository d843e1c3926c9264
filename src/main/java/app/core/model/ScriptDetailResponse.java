/*
 * A download answer: the status plus one cloud script.
 */
package app.core.model;

public class ScriptDetailResponse extends SimpleResponse {
    public CloudScript script;
}
