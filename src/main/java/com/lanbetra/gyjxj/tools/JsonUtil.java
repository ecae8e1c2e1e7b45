/*
 * Converts between JSON text and objects with one Gson instance per JsonUtil, typed by T for
 * single objects and lists. Every parse method catches what Gson throws and returns null instead.
 */
package com.lanbetra.gyjxj.tools;

import com.lanbetra.gyjxj.beans.InfoEntity;
import com.lanbetra.gyjxj.beans.PtlyEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil<T> {
	private Gson gson=new Gson();
	public String objectToJSON(T object){
		return gson.toJson(object);
	}
	public String  objectsToJSON(List<T> object){
		return gson.toJson(object);
	}
	public T jsonToObject(String json,Class<T> cl){
		
		T t=null;
		// Exceptions are caught, so malformed JSON returns null while errors propagate; null input
		// also yields null.
		try{
			  t = gson.fromJson(json,cl);
			
		}catch(Exception e){
			
		}
		return t;
	}
	//按元素类型cl解析json数组
	public List<T> jsonToObjects(String json,Class<T> cl){
		List<T> list=null;
		try {
		    // T is erased at runtime, so the List type is built from the cl argument to tell Gson
		    // the element type.
		    Type listType = TypeToken.getParameterized(List.class, cl).getType(); 
			 list = gson.fromJson(json,listType);
		} catch (Exception e) {			
			
		} 
		return list;
	}
	//新闻资讯通讯录解析json数据
	public List<InfoEntity> jsonToInfoEntitys(String json){
		List<InfoEntity> listInfo=null;
		try {
		    // The anonymous TypeToken subclass captures the fixed List<InfoEntity> type for Gson,
		    // and jsonToPtlyEntity does the same for PtlyEntity.
		    Type listType = new TypeToken<List<InfoEntity>>(){}.getType(); 
		 	listInfo = gson.fromJson(json,listType);
		} catch (Exception e) {			
		} 
		return listInfo;
	}
	
	//普通联元解析json数据
	public List<PtlyEntity> jsonToPtlyEntity(String json){
		List<PtlyEntity> listInfo=null;
		try {
		    Type listType = new TypeToken<List<PtlyEntity>>(){}.getType(); 
		 	listInfo = gson.fromJson(json,listType);
		} catch (Exception e) {	
				}
		return listInfo;
	}
}
