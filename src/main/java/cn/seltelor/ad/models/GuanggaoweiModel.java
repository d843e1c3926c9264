package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;

public class GuanggaoweiModel extends BaseModel implements Serializable {
    @a_2
    public String name;
    @a_2
    public String xmid;
    @a_2
    public String gglmid;
    @a_2
    public String gglmname;
    @a_2
    public int type;
    @a_2
    public float width = 0;
    @a_2
    public float height = 0;
    @a_2
    public long quanzhong = 10;
    @a_2
    public long quanzhong_new = 10;
    @a_2
    public String arg1;
    @a_2
    public String arg2;
}
