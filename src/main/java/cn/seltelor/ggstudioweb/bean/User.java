/*
 * A serializable holder of the signed-in user's id, account and token.
 */
package cn.seltelor.ggstudioweb.bean;

import java.io.Serializable;

/** The logged-in user. */
public class User implements Serializable {
    public String id;
    public String account;
    public String token;

    public String getToken() {
        return token;
    }
}
