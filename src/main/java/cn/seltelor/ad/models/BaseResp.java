package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;

public class BaseResp implements Serializable {
    @a_2
    public int ret;
    @a_2
    public String msg;
    @a_2
    public String result;
    @a_2
    public String arg1;
    @a_2
    public String arg2;
}
