package cn.seltelor.ad.models;

import b.c.b.z.a_2;

import java.io.Serializable;

public class BaseModel implements Serializable {
    @a_2
    public String id;
}
