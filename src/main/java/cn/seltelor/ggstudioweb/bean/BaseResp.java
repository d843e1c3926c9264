/*
 * Adds only a getter for the msg field inherited from the base response.
 */
package cn.seltelor.ggstudioweb.bean;

/** The server's plain answer ({@code ret}, {@code msg}). */
public class BaseResp extends cn.seltelor.ad.models.BaseResp {

    public String getMsg() {
        return msg;
    }
}
