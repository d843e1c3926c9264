package adapters;

/** The script list under this version's name: see {@link app.core.ui.adapter.ScriptAdapter}. */
public class ScriptListAdapter extends app.core.ui.adapter.ScriptAdapter {
}
