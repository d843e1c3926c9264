/*
 * Login response: the BaseResp fields plus the user and the two model lists, each filled by Gson
 * from matching JSON keys.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class LoginResp extends BaseResp implements Serializable {
    @Expose
    public UserModel user;
    @Expose
    public List<GuanggaoLianmengModel> guanggaoLianmengList;
    @Expose
    public List<GuanggaoweiModel> guanggaoweiList;

}
