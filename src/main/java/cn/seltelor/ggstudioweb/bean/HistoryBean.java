/*
 * One row of the xUtils "history" table with a database-generated id; UrlUtils.clearHistory
 * deletes rows by comparing the time column.
 */
package cn.seltelor.ggstudioweb.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/** A visited page. */
@Table(name = "history")
public class HistoryBean {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;
    /** Epoch milliseconds of the visit. */
    @Column(name = "time")
    public long time;
}
