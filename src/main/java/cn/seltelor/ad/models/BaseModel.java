/*
 * Base of the models: a single Gson-exposed string id.
 */
package cn.seltelor.ad.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BaseModel implements Serializable {
    @Expose
    public String id;
}
