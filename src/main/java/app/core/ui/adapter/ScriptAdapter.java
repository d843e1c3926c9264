package app.core.ui.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import app.core.model.CloudScript;
import app.core.model.ScriptEntity;
import cn.seltelor.ggstudioweb.R;

/** The one list of scripts, installed or in the cloud: rows of item_code_list. */
public class ScriptAdapter extends BaseQuickAdapter<ScriptEntity, BaseViewHolder> {

    public ScriptAdapter() {
        super(R.layout.item_code_list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ScriptEntity script) {
        holder.setText(R.id.name, script.name);
        holder.setText(R.id.match, script instanceof CloudScript ? ((CloudScript) script).description : script.match);
        String time = "";
        if (!TextUtils.isEmpty(script.updatetime)) {
            time = DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(script.updatetime)).toString();
        }
        holder.setText(R.id.updatetime, time);
        Switch enable = holder.getView(R.id.enable);
        enable.setVisibility(script instanceof CloudScript ? android.view.View.GONE : android.view.View.VISIBLE);
        enable.setChecked("1".equals(script.enable));
    }
}
