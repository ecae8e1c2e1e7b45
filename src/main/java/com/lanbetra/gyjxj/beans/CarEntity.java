/*
 * Serializable record for one row of the car table: CarService builds it from a cursor row, and
 * its insert and update calls write these fields back.
 */
package com.lanbetra.gyjxj.beans;

import java.io.Serializable;

public class CarEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;
	private String cphm;
	private String clType;
	private String yzm;
	/**
	 * Starts at 0 and changes only through the full constructor or the setter; CarService stores
	 * it in the NOT NULL imgres column.
	 */
	private int imgres=0;
	/**
	 * Starts as an empty string, not null, and has no column in the car table, so objects loaded
	 * by CarService always keep this default.
	 */
	private String wzcount="";
	
	public CarEntity(){
		
	}
	
	/**
	 * CarService calls this when it maps a row; wzcount stays at its empty default.
	 */
	public CarEntity(int id, String cphm, String clType,
			String yzm,int imgres) {
		super();
		this.id = id;
		this.cphm = cphm;
		this.clType = clType;
		this.yzm = yzm;
		this.imgres=imgres;
	}
	
	
	
	public String getWzcount() {
		return wzcount;
	}

	public void setWzcount(String wzcount) {
		this.wzcount = wzcount;
	}

	public int getImgres() {
		return imgres;
	}

	public void setImgres(int imgres) {
		this.imgres = imgres;
	}

	public String getCphm() {
		return cphm;
	}

	public void setCphm(String cphm) {
		this.cphm = cphm;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getClType() {
		return clType;
	}
	public void setClType(String clType) {
		this.clType = clType;
	}
	public String getYzm() {
		return yzm;
	}
	public void setYzm(String yzm) {
		this.yzm = yzm;
	}
	
}
