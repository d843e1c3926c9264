/*
 * Common response fields: status code ret, message msg, result and two free arguments, all exposed
 * to Gson.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BaseResp implements Serializable {
    @Expose
    public int ret;
    @Expose
    public String msg;
    @Expose
    public String result;
    @Expose
    public String arg1;
    @Expose
    public String arg2;
}
