/*
 * Holds a fixed table of plate-type codes paired with Chinese names and converts in either
 * direction by linear search. The constructor fills the list once, and every lookup reads it in
 * that order.
 */
package com.lanbetra.gyjxj.tools;

import com.lanbetra.gyjxj.beans.CarType;

import java.util.ArrayList;
import java.util.List;

public class CarTypes {
	private List<CarType> types=new ArrayList<CarType>();
	public CarTypes(){
		// Index 0 holds code 02, not 01, so getCarType(0) returns the 02 entry; an index outside
		// 0..22 throws IndexOutOfBoundsException.
		types.add( new CarType("02","小型汽车号牌"));
		types.add( new CarType("01","大型汽车号牌"));
		types.add( new CarType("03","使馆汽车号牌"));
		types.add( new CarType("04","领馆汽车号牌"));
		types.add( new CarType("05","境外汽车号牌"));
		types.add( new CarType("06","外籍汽车号牌"));
		types.add( new CarType("07","两,三轮摩托车号"));
		types.add( new CarType("08","轻便摩托车号"));
		types.add( new CarType("09","使馆摩托车号"));
		types.add( new CarType("10","领馆摩托车号"));
		types.add( new CarType("11","境外摩托车号"));
		types.add( new CarType("12","外籍摩托车号"));
		types.add( new CarType("13","农用运输车号"));
		types.add( new CarType("14","拖拉机号"));
		types.add( new CarType("15","挂车号牌"));
		types.add( new CarType("16","教练汽车号牌"));
		types.add( new CarType("17","教练摩托车号"));
		types.add( new CarType("18","试验汽车号牌"));
		types.add( new CarType("19","试验摩托车号"));
		types.add( new CarType("20","临时入境汽车号牌"));
		types.add( new CarType("21","临时入境摩托车号"));
		types.add( new CarType("22","临时行驶车号"));
		types.add( new CarType("23","警用汽车号牌"));
		types.add( new CarType("24","警用摩托号牌"));
	}
	public List<CarType> getTypes(){
		
		// Returns the live list, so a caller that modifies it changes what getKey and getValue
		// see.
		return types;
	}
	public CarType getCarType(int i){
		return types.get(i);
	}
	public String getKey(String value){
		for (CarType type:types){
			// Both sides are trimmed and case is ignored, and the first match wins. An absent
			// value gives null, while a null argument throws NullPointerException.
			if(type.getValue().trim().equalsIgnoreCase(value.trim()))
				return type.getKey();
		}
		return null;
	}
	public String getValue(String key){
		for (CarType type:types){
			if(type.getKey().trim().equalsIgnoreCase(key.trim()))
				return type.getValue();
		}
		return null;
	}
}
