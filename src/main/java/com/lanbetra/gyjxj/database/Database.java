/*
 * SQLiteOpenHelper for wzcx.db at schema version 2, holding the car and jsr tables. A new install
 * gets both tables from onCreate. An older file goes through onUpgrade, which adds jsr and
 * rebuilds car by copying its rows into a fresh table.
 */
package com.lanbetra.gyjxj.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database  extends SQLiteOpenHelper{
	
	public Database(Context context) {
		// Raising this version number makes the framework call onUpgrade the next time it opens an
		// older database file.
		super(context, "wzcx.db", null, 2);
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE car(id integer primary key autoincrement, cphm varchar(20) NOT NULL, " +
				"cltype CHAR(2) NOT NULL,yzm char(6) not null,imgres int not null)");
		db.execSQL("CREATE TABLE jsr(id integer primary key autoincrement, sfz varchar(20) NOT NULL, " +
				"dabh varchar(20) NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   // Runs only when the target version is 2; any other target leaves the schema as it is.
	   if(newVersion == 2){
		   	db.beginTransaction();
	   		// Renaming car, recreating it and copying the rows back keeps cphm, cltype, yzm and
	   		// imgres but renumbers the ids, because id is not in the copied column list.
	   		db.execSQL("CREATE TABLE jsr(id integer primary key autoincrement, sfz varchar(20) NOT NULL, " +
				"dabh varchar(20) NOT NULL)");
	   		// 表字段更改
	   		db.execSQL("ALTER TABLE car RENAME TO temptable"); 
	   		// 创建新表
	   		db.execSQL("CREATE TABLE car(id integer primary key autoincrement, cphm varchar(20) NOT NULL, cltype CHAR(2) NOT NULL,"
	   				+ "yzm char(6) not null,imgres int not null)");
	   		// 恢复数据
	   		db.execSQL("INSERT INTO car (cphm, cltype,yzm,imgres) SELECT cphm, cltype,yzm,imgres FROM temptable");
	   		// 删除临时表
	   		db.execSQL("DROP TABLE IF EXISTS temptable");
	   		// Marking success lets endTransaction commit; without this call, every step above
	   		// would be rolled back.
	   		db.setTransactionSuccessful();
	   		db.endTransaction();
	   }
	}

}
