package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;

public class UserModel extends BaseModel implements Serializable {
    @a_2
    public String wxid;
    @a_2
    public String apisecretkey;
    @a_2
    public String deviceid;

    @a_2
    public String score;//积分
    @a_2
    public String xmid;//项目id

    @a_2
    public int isnew;

}
