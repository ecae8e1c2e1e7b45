/*
 * Data access for the car table. Each method opens a connection from its own Database helper, runs
 * one statement with bound parameters, and closes the connection before it returns. Reads turn
 * each row's five columns into a CarEntity through the five-argument constructor. Writes copy a
 * CarEntity's fields into the same columns. The id is the key for update and delete and is never
 * inserted, because SQLite assigns it.
 */
package com.lanbetra.gyjxj.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbetra.gyjxj.beans.CarEntity;

import java.util.ArrayList;
import java.util.List;

public class CarService {
	/**
	 * One helper per service instance; the first open creates or upgrades wzcx.db as needed.
	 */
	private Database database=null;
	
	public CarService(Context context) {
		database=new Database(context);
	}
	
	public void addCar(CarEntity carEntity) {
		SQLiteDatabase db=database.getWritableDatabase();
		// id is left out so autoincrement assigns it; a null cphm, cltype or yzm breaks a NOT NULL
		// constraint and execSQL throws SQLException.
		db.execSQL("insert into car(cphm, cltype, yzm,imgres) values(?,?,?,?)", new Object[]{carEntity.getCphm(),carEntity.getClType(),carEntity.getYzm(),carEntity.getImgres()});
		db.close();
	}
	
	public void updateCar(CarEntity carEntity){
		SQLiteDatabase db=database.getWritableDatabase();
		// Matches on id alone; an id with no row updates nothing and raises no error.
		db.execSQL("update car set cphm=?, cltype=?, yzm=?,imgres=? where id=?", new Object[]{carEntity.getCphm(),carEntity.getClType(),carEntity.getYzm(),carEntity.getImgres(),carEntity.getId()});
		db.close();
	}
	
	public void deleteCar(int id){
		SQLiteDatabase db=database.getWritableDatabase();
		// A missing id deletes nothing and is not reported.
		db.execSQL("delete from car where id=?",new Object[]{id});
		db.close();
	}
	
	public List<CarEntity> selectCars(){
		List<CarEntity> cars=new ArrayList<CarEntity>();
		SQLiteDatabase db=database.getReadableDatabase();
		// Ordered by id, so autoincrement keys return cars oldest first; an empty table gives an
		// empty list, never null.
		Cursor carsCursor=db.rawQuery("select id,cphm,cltype,yzm,imgres from car order by id asc", new String[]{});
		while(carsCursor.moveToNext()){
			int id=carsCursor.getInt(carsCursor.getColumnIndex("id"));
			String cphm=carsCursor.getString(carsCursor.getColumnIndex("cphm"));
			String cltype=carsCursor.getString(carsCursor.getColumnIndex("cltype"));
			String yzm=carsCursor.getString(carsCursor.getColumnIndex("yzm"));
			int imgres=carsCursor.getInt(carsCursor.getColumnIndex("imgres"));
			cars.add(new CarEntity(id, cphm, cltype, yzm, imgres));
		}
		carsCursor.close();
		db.close();
		return cars;
	}
	
	/**
	 * Returns null when no row has the given id; otherwise it returns the single matching car.
	 */
	public CarEntity selectCarById(int carId){
		CarEntity carEntity=null;
		SQLiteDatabase db=database.getReadableDatabase();
		// rawQuery binds only strings, so the id is passed as String.valueOf(carId), for example 7
		// becomes "7".
		Cursor carsCursor=db.rawQuery("select id,cphm,cltype,yzm,imgres from car where id=?", new String[]{String.valueOf(carId)});
		if(carsCursor.moveToFirst()){
			int id=carsCursor.getInt(carsCursor.getColumnIndex("id"));
			String cphm=carsCursor.getString(carsCursor.getColumnIndex("cphm"));
			String cltype=carsCursor.getString(carsCursor.getColumnIndex("cltype"));
			String yzm=carsCursor.getString(carsCursor.getColumnIndex("yzm"));
			int imgres=carsCursor.getInt(carsCursor.getColumnIndex("imgres"));
			carEntity=new CarEntity(id, cphm, cltype, yzm, imgres);
		}
		carsCursor.close();
		db.close();
		return carEntity;
	}
	
}
