/*
 * Binds each open WebTab to a row of item_webobj_list with its title and url, and marks the
 * current tab's row as selected.
 */
package adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import cn.seltelor.ggstudioweb.R;
import web.TabManager;
import web.WebTab;

/** The open tabs: title, url and a close button. */
public class TabListAdapter extends BaseQuickAdapter<WebTab, BaseViewHolder> {

    public TabListAdapter() {
        super(R.layout.item_webobj_list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, WebTab tab) {
        holder.setText(R.id.title, tab.title).setText(R.id.url, tab.url);
        // Compared by identity with TabManager's current tab, so only that one row is selected at
        // a time.
        holder.itemView.setSelected(tab == TabManager.getInstance().getCurrentTab());
    }
}
