/*
 * Serializable holder for one record made of string fields, plus a success flag and a message
 * string. Every string starts as null and is filled through setters.
 */
package com.lanbetra.gyjxj.beans;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the serialized form's id depends on the exact field set.
 */
public class WzEntity implements Serializable {
    private String wzaddress;
    private String jklb;
    private String wzid;
    private String wztype;
    private String wzdate;
    private String message;
    /**
     * Starts true, so a new instance reports success unless setSuccess(false) is called.
     */
    private boolean success = true;
    
    /**
     * Like the other strings, it stays null until set; success is the only field with a
     * non-default initial value.
     */
    private String wfxw;
    
    
    
    
    
    
    
	public String getWfxw() {
		return wfxw;
	}
	public void setWfxw(String wfxw) {
		this.wfxw = wfxw;
	}
	public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getWzid() {
        return wzid;
    }
    public void setWzid(String wzid) {
        this.wzid = wzid;
    }
    public String getJklb() {
        return jklb;
    }
    public void setJklb(String jklb) {
        this.jklb = jklb;
    }
    public String getWzaddress() {
        return wzaddress;
    }
    public void setWzaddress(String wzaddress) {
        this.wzaddress = wzaddress;
    }
    public String getWztype() {
        return wztype;
    }
    public void setWztype(String wztype) {
        this.wztype = wztype;
    }
    public String getWzdate() {
        return wzdate;
    }
    public void setWzdate(String wzdate) {
        this.wzdate = wzdate;
    }
}
