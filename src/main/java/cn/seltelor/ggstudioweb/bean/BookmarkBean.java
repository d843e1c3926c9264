/*
 * One saved bookmark row in the xUtils "bookmark" table; the database generates its id on insert.
 */
package cn.seltelor.ggstudioweb.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "bookmark")
public class BookmarkBean {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;
    @Column(name = "time")
    public long time;
}
