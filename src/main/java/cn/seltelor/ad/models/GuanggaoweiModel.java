/*
 * Gson model tied to xmid and gglmid, with type, size and weights; width and height start at 0 and
 * both quanzhong fields at 10, and they keep these values when the JSON omits them.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GuanggaoweiModel extends BaseModel implements Serializable {
    @Expose
    public String name;
    @Expose
    public String xmid;
    @Expose
    public String gglmid;
    @Expose
    public String gglmname;
    @Expose
    public int type;
    @Expose
    public float width = 0;
    @Expose
    public float height = 0;
    @Expose
    public long quanzhong = 10;
    @Expose
    public long quanzhong_new = 10;
    @Expose
    public String arg1;
    @Expose
    public String arg2;
}
