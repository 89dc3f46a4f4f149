/*
 * Wraps ORMLite DAO calls for any persisted type. Each call opens a new SQLiteHelperOrm and closes
 * it in finally. The DAO comes from the object's runtime class or from a passed Class, with Long
 * ids. Write methods return the DAO's row count, or -1 when a SQLException is swallowed. Query
 * methods return an empty list on failure, so callers cannot tell a failed query from an empty
 * result.
 */
package com.cn.zenvatro;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbHelper<T> {

	private Context context;
	public DbHelper(Context context)
	{
		this.context=context;
	}
	
	public int create(T po) {
		int rowNums = -1;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) po.getClass());
			rowNums=Dao.create(po);
		} catch (SQLException e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowNums;
	}
	/**
	 * Returns true when at least one row matches every column-value pair in where, and false when
	 * none match or the query fails.
	 */
	public boolean exists(T po,Map<String, Object> where) {
		boolean size=false;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) po.getClass());
			List<T> pos=Dao.queryForFieldValues(where);
			if(pos.size()>0){
				size= true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.v("CON", "ERROR");
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return size;
	}
	/**
	 * Inserts only when no row matches where. It returns -1 both when a matching row already
	 * exists and when a call fails.
	 */
	public int createIfNotExists(T po,Map<String, Object> where) {
		int rowNums = -1;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) po.getClass());
			
			List<T> pos=Dao.queryForFieldValues(where);
			if(pos.size()<1){
				rowNums=Dao.create(po);
			}
			
		} catch (SQLException e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowNums;
	}
	/**
	 * Matches rows whose columnName equals columnValue; DownloadService passes the "videoId"
	 * column.
	 */
	public List<T> queryForEq(Class<T> c,String columnName,Object columnValue) {
		List<T> results = null;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) c);
			results=Dao.queryForEq(columnName, columnValue);
		} catch (SQLException e) {
			return new ArrayList<T>();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return results;
	}
	/**
	 * Like the method above, but every column-value pair in the map must match.
	 */
	public List<T> queryForEq(Class<T> c,Map where) {
		List<T> results = null;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>)c);
			results=Dao.queryForFieldValues(where);
		} catch (SQLException e) {
			return new ArrayList<T>();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return results;
	}

	public int remove(T po) {
		int rowNums = -1;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) po.getClass());
			// The DAO deletes by the object's id field, so po must carry its id.
			rowNums=Dao.delete(po);
		} catch (SQLException e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowNums;
	}
	/**
	 * Clears a table chosen by code: 1 for POVideo and 2 for POCart. Other codes do nothing, and
	 * any exception is swallowed.
	 */
	public void removeAllTable(int t){
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
	    try{
	    	db.clearTable(db.getConnectionSource(), t);
	    }catch(Exception e){
	    	 
	    }finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * update the given columns of the rows where columnName equals columnValue
	 */
	public int update(Class<T> c,ContentValues values,String columnName,Object columnValue) {
		int rowNums = -1;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) c);
			UpdateBuilder<T, Long> updateBuilder=Dao.updateBuilder();
			updateBuilder.where().eq(columnName, columnValue);
			// Each key of values is used as a column name and set on every row the where clause
			// matches. For example, values {progress=50} with column "videoId" updates the
			// progress of all rows for that video.
			Set<Map.Entry<String, Object>> s=values.valueSet();
			Iterator itr = s.iterator();
			while(itr.hasNext())
			{
			     Map.Entry me = (Map.Entry)itr.next();
			     String key = me.getKey().toString();
			     Object value = me.getValue();
			     updateBuilder.updateColumnValue(key, value);
			}
			rowNums=updateBuilder.update();
		} catch (SQLException e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowNums;
	}
	/**
	 * update the given object
	 */
	public int update(T po) {
		int rowNums = -1;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) po.getClass());
			// The DAO writes all fields of po to the row with the same id.
			rowNums=Dao.update(po);
		} catch (SQLException e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return rowNums;
	}


	/**
	 * get list from database
	 * 
	 */
	public List<T> queryForAll(Class<T> c) {
		List<T> results = null;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) c);
			results=Dao.queryForAll();
		} catch (SQLException e) {
			return new ArrayList<T>();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return results;
	}
	/**
	 * get list from database ordered by _id; the sql argument is not used
	 */
	public List<T> querySql(Class<T> c,String sql) {
		List<T> results = null;
		SQLiteHelperOrm db =new SQLiteHelperOrm(context);
		try {
			Dao<T, Long> Dao =db.getDao((Class<T>) c);
			// Rows come back in ascending _id order.
			QueryBuilder<T, Long> queryBuilder=Dao.queryBuilder().orderBy("_id", true);
			results=queryBuilder.query();
		} catch (SQLException e) {
			return new ArrayList<T>();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return results;
	}
}
