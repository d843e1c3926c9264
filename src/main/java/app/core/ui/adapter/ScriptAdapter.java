/*
 * Shows installed and cloud scripts in one list. bindListeners gives a screen three row actions:
 * toggling enable, opening the editor and deleting. The listeners work on the list passed to them,
 * so it must be the same list, in the same order, as the one the adapter shows.
 */
package app.core.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.xutils.ex.DbException;

import java.util.List;

import app.core.model.CloudScript;
import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.MainApplication;
import cn.seltelor.ggstudioweb.R;
import cn.seltelor.ggstudioweb.activitys.v2.CodeEditorActivity;

/** The one list of scripts, installed or in the cloud: rows of item_code_list. */
public class ScriptAdapter extends BaseQuickAdapter<ScriptEntity, BaseViewHolder> {

    public ScriptAdapter() {
        super(R.layout.item_code_list);
    }

    /**
     * Takes a list of any ScriptEntity subtype, so a list of CloudScript fits too.
     */
    public void setData(List<? extends ScriptEntity> data) {
        setList(data);
    }

    /** The list's jobs: the switch saves {@code enable}, a row opens the editor (request 200), a long press deletes after a confirm. */
    public static void bindListeners(final Activity activity, final ScriptAdapter adapter, final List<? extends ScriptEntity> scripts) {
        // Without this registration, clicks on the switch never reach the child click listener.
        adapter.addChildClickViewIds(R.id.enable);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, int position) {
                ScriptEntity script = scripts.get(position);
                // By the time of the click the switch already shows its new state, so isChecked
                // gives the value to store.
                script.enable = ((Switch) view).isChecked() ? "1" : "0";
                try {
                    // saveOrUpdate writes the record under its id; a failure is only printed, and
                    // the switch keeps its new position.
                    MainApplication.getInstance().getDb().saveOrUpdate(script);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, int position) {
                Intent intent = new Intent(activity, CodeEditorActivity.class);
                intent.putExtra("title", activity.getString(R.string.action_script_edit));
                // The script is passed as a Serializable extra, and the calling screen gets the
                // editor's result under request code 200.
                intent.putExtra("code", scripts.get(position));
                activity.startActivityForResult(intent, 200);
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter<?, ?> a, @NonNull View view, final int position) {
                new AlertDialog.Builder(activity).setTitle(R.string.delete_script_tip)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The row leaves the list before the store delete runs, and
                                    // setList then redraws from that list.
                                    MainApplication.getInstance().getDb().delete(scripts.remove(position));
                                    adapter.setList(scripts);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning true consumes the press, so no item click follows it.
                return true;
            }
        });
    }

    public static void bindItemListeners(Activity activity, ScriptAdapter adapter, List<? extends ScriptEntity> scripts) {
        bindListeners(activity, adapter, scripts);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ScriptEntity script) {
        holder.setText(R.id.name, script.name);
        // Cloud rows show their description where installed rows show the match rule.
        holder.setText(R.id.match, script instanceof CloudScript ? ((CloudScript) script).description : script.match);
        String time = "";
        // updatetime must be epoch milliseconds as digits or parseLong throws; it is formatted in
        // the device's time zone, and an empty value shows nothing.
        if (!TextUtils.isEmpty(script.updatetime)) {
            time = DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(script.updatetime)).toString();
        }
        holder.setText(R.id.updatetime, time);
        Switch enable = holder.getView(R.id.enable);
        // Cloud rows have no switch, so only installed scripts can be toggled.
        enable.setVisibility(script instanceof CloudScript ? View.GONE : View.VISIBLE);
        // Only exactly "1" checks the switch; null or "0" leaves it off.
        enable.setChecked("1".equals(script.enable));
    }
}
