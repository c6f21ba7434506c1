/*
 * Holds a friend's id, display name and picture URL as plain Serializable fields, so a list of
 * friends can be put into a Bundle or Intent.
 */
package com.brimeno.zzfv.vo;

import java.io.Serializable;

public class FriendInfo implements Serializable {

    private String id;
    private String name;
    private String picUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
