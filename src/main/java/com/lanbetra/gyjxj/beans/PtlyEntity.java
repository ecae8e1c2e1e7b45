/*
 * Plain serializable holder for one item: an int id, an int type, two prefixed pairs of time and
 * content strings, and a paging flag.
 */
package com.lanbetra.gyjxj.beans;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class structure, and adding
 * or removing a field changes it.
 */
public class PtlyEntity implements Serializable {
    /**
     * Both int fields read as 0 and every String reads as null until their setters are called.
     */
    private int adviceId;
    private int type;
    private String zxTime;
    private String zxContent;
    private String hfContent;
    private String hfTime;
    /**
     * This is a boxed Boolean, so getHasNextPage returns null until it is set, and unboxing that
     * result in a condition throws NullPointerException.
     */
    private Boolean hasNextPage;
    
    
    
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getAdviceId() {
		return adviceId;
	}
	public void setAdviceId(int adviceId) {
		this.adviceId = adviceId;
	}
	public String getZxContent() {
		return zxContent;
	}
	public void setZxContent(String zxContent) {
		this.zxContent = zxContent;
	}
	public String getZxTime() {
		return zxTime;
	}
	public void setZxTime(String zxTime) {
		this.zxTime = zxTime;
	}
	public String getHfContent() {
		return hfContent;
	}
	public void setHfContent(String hfContent) {
		this.hfContent = hfContent;
	}
	public String getHfTime() {
		return hfTime;
	}
	public void setHfTime(String hfTime) {
		this.hfTime = hfTime;
	}
	public Boolean getHasNextPage() {
		return hasNextPage;
	}
	public void setHasNextPage(Boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}
    
    
}
