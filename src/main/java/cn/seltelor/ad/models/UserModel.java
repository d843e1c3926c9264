/*
 * User record returned by login: wxid, apisecretkey, deviceid, score kept as a string, xmid and an
 * integer isnew flag.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UserModel extends BaseModel implements Serializable {
    @Expose
    public String wxid;
    @Expose
    public String apisecretkey;
    @Expose
    public String deviceid;

    @Expose
    public String score;//积分
    @Expose
    public String xmid;//项目id

    @Expose
    public int isnew;

}
