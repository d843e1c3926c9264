/*
 * Gson model carrying names, counts, weights and a youxianji rank, sortable by that rank; isInit
 * and guanggaowei have no @Expose, so a Gson configured to require @Expose neither reads nor
 * writes them.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GuanggaoLianmengModel extends BaseModel implements Serializable,Comparable<GuanggaoLianmengModel> {
    @Expose
    public String name;
    @Expose
    public String xmid;
    @Expose
    public String xmname;
    @Expose
    public long num_person;
    @Expose
    public long quanzhong;
    @Expose
    public long quanzhong_new;
    @Expose
    public long youxianji;//优先级，数列小的优先展示
    @Expose
    public String arg1;
    @Expose
    public String arg2;

    public boolean isInit = false;

    public GuanggaoweiModel guanggaowei;//广告位权重

    /**
     * Ascending by youxianji: comparing 1 with 3 yields -2, so the first sorts earlier.
     */
    @Override
    public int compareTo(GuanggaoLianmengModel o) {
        return (int) (this.youxianji - o.youxianji);
    }
}
