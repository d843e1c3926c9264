package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;

public class GuanggaoLianmengModel extends BaseModel implements Serializable,Comparable<GuanggaoLianmengModel> {
    @a_2
    public String name;
    @a_2
    public String xmid;
    @a_2
    public String xmname;
    @a_2
    public long num_person;
    @a_2
    public long quanzhong;
    @a_2
    public long quanzhong_new;
    @a_2
    public long youxianji;//优先级，数列小的优先展示
    @a_2
    public String arg1;
    @a_2
    public String arg2;

    public boolean isInit = false;

    public GuanggaoweiModel guanggaowei;//广告位权重

    @Override
    public int compareTo(GuanggaoLianmengModel o) {
        return (int) (this.youxianji - o.youxianji);
    }
}
