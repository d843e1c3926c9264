package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;
import java.util.List;

public class LoginResp extends BaseResp implements Serializable {
    @a_2
    public UserModel user;
    @a_2
    public List<GuanggaoLianmengModel> guanggaoLianmengList;
    @a_2
    public List<GuanggaoweiModel> guanggaoweiList;

}
