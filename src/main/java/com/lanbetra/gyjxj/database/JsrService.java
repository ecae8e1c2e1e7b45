/*
 * Data access for the jsr table, using the same pattern as the car service. Each call opens a
 * connection from its own Database helper, runs one parameterised statement and then closes it.
 * Rows become JsrEntity objects through its three-argument constructor. There is no update method,
 * so a record is changed only by deleting and re-adding it.
 */
package com.lanbetra.gyjxj.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbetra.gyjxj.beans.JsrEntity;

import java.util.ArrayList;
import java.util.List;

public class JsrService {
	private Database database=null;
	
	public JsrService(Context context) {
		database=new Database(context);
	}
	
	public void addJsr(JsrEntity jsrEntity) {
        SQLiteDatabase db=database.getWritableDatabase();
        // id is omitted so SQLite assigns it; a null sfz or dabh breaks the NOT NULL constraints
        // and execSQL throws SQLException.
        db.execSQL("insert into jsr(sfz, dabh) values(?,?)", new Object[]{jsrEntity.getSfz(),jsrEntity.getDabh()});
        db.close();
    }
	
	public void deleteJsr(int id){
        SQLiteDatabase db=database.getWritableDatabase();
        // Deleting an id that does not exist changes nothing and is not reported to the caller.
        db.execSQL("delete from jsr where id=?",new Object[]{id});
        db.close();
    }
	
	public List<JsrEntity> selectJsrs(){
        List<JsrEntity> jsrs=new ArrayList<JsrEntity>();
        SQLiteDatabase db=database.getReadableDatabase();
        // Returns every row ordered by ascending id; an empty table gives an empty list rather
        // than null.
        Cursor jsrsCursor=db.rawQuery("select id,sfz,dabh from jsr order by id asc", new String[]{});
        while(jsrsCursor.moveToNext()){
            int id=jsrsCursor.getInt(jsrsCursor.getColumnIndex("id"));
            String sfz=jsrsCursor.getString(jsrsCursor.getColumnIndex("sfz"));
            String dabh=jsrsCursor.getString(jsrsCursor.getColumnIndex("dabh"));
            jsrs.add(new JsrEntity(id, sfz, dabh));
        }
        jsrsCursor.close();
        db.close();
        return jsrs;
    }
}
