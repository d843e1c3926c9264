/*
 * A list answer: the status plus the user's cloud scripts.
 */
package app.core.model;

import java.util.List;

public class ScriptListResponse extends SimpleResponse {
    public List<CloudScript> scripts;
}
