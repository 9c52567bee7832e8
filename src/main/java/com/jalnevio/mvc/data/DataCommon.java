/*
 * Keeps the app's SQLite database file in place and on a known schema, prunes old call rows, and
 * copies files. checkDatabase creates the directory and imports a bundled raw resource when the
 * file is missing. It deletes and re-imports a file that lacks the my_calls table or is under 20
 * KB; otherwise it reads the stored version from sys_pass and runs schema steps. Each private
 * updateForVersion method opens its own connection and transaction, and tests sqlite_master for a
 * table or for a word in that table's CREATE text before creating or rebuilding it, so a repeated
 * run changes nothing. The steps must run in the listed order, because later steps copy columns
 * that earlier steps add, while reduceData and copyFile are separate from that path.
 */
package com.jalnevio.mvc.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.data.service.SysPassService;
import com.jalnevio.mvc.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Holds only static methods and no fields; every database method builds its own DatabaseHelper
 * from the given Context and closes the connection it opened before returning, so no connection is
 * shared between calls.
 */
public class DataCommon {
    /**
     * Any exception not handled further down, for example from the size parsing, reaches the outer
     * empty catch and ends the method without telling the caller, so a caller cannot tell an
     * import, an upgrade or a failure apart.
     */
    public static void checkDatabase(Context context) {
        try {
        	// The file name is appended directly to DATABASE_PATH, so that constant must carry its
        	// own trailing separator for the file to end up inside the directory created below.
        	String path = DatabaseConstant.DATABASE_PATH+"data_file";
    		File dataPath = new File(DatabaseConstant.DATABASE_PATH);
    		// 根据路径判断数据库目录是否存在
    		if(!dataPath.exists()){
    			// The result of mkdirs is not checked; if the directory cannot be made, the
    			// FileOutputStream in the import block throws and the inner catch absorbs it.
    			dataPath.mkdirs();
    		} 
    		File test = new File(path);  //判断数据库文件是否存在，若不存在则执行导入，反之正常执行  
    		// flag is read once and never refreshed: after a delete below, the recursive call does
    		// the import, and this outer call skips the import block because flag still holds
    		// true.
    		boolean flag = test.exists();  
    		if(flag){
    			// 缺少my_calls表时删除数据库文件并重新导入
    			if(isError(context))
    			{
    				// The delete must succeed before recursing; the recursive call then finds no
    				// file and imports the bundled copy. If delete returns false, nothing is
    				// re-imported and the size check below runs on the old file.
    				if(test.delete()) 
                	{
    					checkDatabase(context);
    				}
    			}
    			
    			// Size in kilobytes, e.g. 15360 bytes gives 15.0. When the isError branch has
    			// already re-imported, this measures the freshly imported copy, because the
    			// recursive call has finished before this line.
    			double db_size = new File(path).length() / 1024.0;
    			DecimalFormat df = new DecimalFormat("#.00"); 
    			// The value is formatted to two decimals and parsed back before the threshold
    			// test, e.g. 20479 bytes is 19.999 KB, formats as "20.00" and passes the test
    			// below, while 20460 bytes is 19.98 KB and fails it.
    			Double validCheck = Double.valueOf(df.format(db_size));
    			// A file under 20 KB is deleted and re-imported. The recursive call finds no file,
    			// so it only imports and no schema step runs on this pass; the steps wait for the
    			// next checkDatabase call.
    			if (validCheck.doubleValue() < 20.0)
                {
                     if(test.delete()) checkDatabase(context);
                }
    			else
    			{
    				// 如果数据库版本不高于当前版本,将旧的数据库更新为当前版本
    		        SysPassService sysPass = new SysPassService(context);
    		        // The stored version comes from the sys_pass row keyed "version", read through
    		        // SysPassService and converted by Common.parseInt.
    		        int db_version = Common.parseInt(sysPass.getValue("version"));
    		        // Only stored versions up to 11 are handled; 12 or more skips every step. A
    		        // stored 11 still walks the chain below, where each step finds its change
    		        // already present and only updateForVersion10 rewrites 11.
    		        if (db_version <= 11)
    		        {
    		        	//当前数据库版本是3,则升级为4和5
    		        	if(db_version == 3)
		            	{
		            		// A version-3 file gets only the my_calls rebuild in
		            		// updateForVersion45, which also writes 11, so later calls take the
		            		// full chain and let each step check for itself.
		            		updateForVersion45(context);
		            	}
    		        	else
    		        	{
                             // For every other stored value up to 11 the steps run in this order,
                             // each in its own transaction, and a step that rolls back does not
                             // stop the next. Order matters: updateForVersion5 copies phone_number
                             // added by updateForVersion4, updateForVersion7 copies columns added
                             // by updateForVersion5, updateForVersion9 copies s_task_id and
                             // s_call_id added by updateForVersion7, and updateForVersion10
                             // rebuilds the track_phones that updateForVersion8 creates.
                             updateForVersion3(context);
                             updateForVersion4(context);
                             updateForVersion5(context);
                             updateForVersion6(context);
                             updateForVersion7(context);
                             updateForVersion8(context);
                             updateForVersion9(context);
                             // Stays last because it writes version 11 to sys_pass.
                             updateForVersion10(context);
    		        	}
    		        }
    			}
    		}
    	// Runs only when the file was absent at entry, including inside the recursive calls made
    	// after a delete; the bundled R.raw.mydb resource is copied byte for byte to the database
    	// path.
    	if(!flag){ //判断如果数据库文件不存在，则导入数据库文件
    			InputStream myInput = null;
    			FileOutputStream myOutput = null;                  //定义导入文件流和导出文件流  
    			try {  
    				myInput = context.getResources().openRawResource(R.raw.mydb);  //初始化导入、导出流，并获取文件  
    				myOutput = new FileOutputStream(path);           //获取数据库路径  
    				// Copies in 8 KB chunks. read returns -1 at end of stream, which ends the
    				// loop, and never returns 0 here because the buffer is not empty.
    				byte[] buffer = new byte[8192];  
    				int length;  
    				while ((length = myInput.read(buffer)) > 0)   //执行导入操作  
    				{  
    					myOutput.write(buffer, 0, length);  
    				}  
    				// An IOException while opening, reading or writing goes to the empty catch
    				// below; whatever was written stays at path, so the next checkDatabase call
    				// sees an existing file and applies the isError and size tests to it.
    				myOutput.close(); // 关闭文件流  
    				myInput.close();  
    			} catch (IOException e) {  
    			}  
    		}
        } catch (Exception ex) { }
    }
    
    // my_calls表不存在时视为数据库出错
	private static Boolean isError(Context context) {
        // Returns true only when the query runs and finds no my_calls row in sqlite_master. A
        // table that exists, or an exception during the query, gives false, so a failed query
        // never triggers a delete; the connection is closed in finally either way.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        try {
 		   final String MY_SQL_MASTER=" select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' ";
 		   Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
 		   if(ct.getCount()==0)
 			   return true;
		} catch (Exception e) {
		}
        finally
        {
            if (db != null) db.close();
        }
        return false;
    }
	//检查数据库版本
    private static void updateForVersion10(Context context) {
        /* SYS_PASS 添加数据库版本号 */
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        // The transaction makes the table swap below all or nothing: setTransactionSuccessful is
        // reached only if every statement runs, otherwise endTransaction rolls back and
        // track_phones stays as it was.
        db.beginTransaction();
        try
        {
        	// No row means either the CREATE text of track_phones has no company, or the table
        	// does not exist; in the second case the copy below throws and the whole step rolls
        	// back, version write included.
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' and sql like '%company%'";
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{

    		// Rebuild through a temporary table: create tmp_track_phones, fill it from
    		// track_phones, drop the original, recreate it with company, copy the rows back, then
    		// drop the temporary table.
    		final String TABLE_CREATE_TMP = "create table tmp_track_phones ("
        			+ "phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique"
        			+ ",track_id			    nvarchar(36) null"
        			+ ",phone_number			nvarchar(20) null"
        			+ ",c_name			    nvarchar(36) null"
        			+ ",create_date			datetime  null"
        			+ ");";
    		db.execSQL(TABLE_CREATE_TMP);
    		
    		//备份老的*********************************************************************************
    		String insSql = "INSERT INTO tmp_track_phones select "
    					+ "phone_id,track_id,phone_number,c_name,create_date "
    					+ "from track_phones";            
    		db.execSQL(insSql);        	
    		db.execSQL("drop table track_phones");
    		//在创建新的表********************************************************************************
    		final String TABLE_CREATE = "create table track_phones ("
    			+ "phone_id				nvarchar(36)  not null constraint pk_track_phones_tmp primary key unique"
    			+ ",track_id			    nvarchar(36) null"
    			+ ",phone_number			nvarchar(20) null"
    			+ ",c_name			    nvarchar(36) null"
    			+ ",company			    nvarchar(100) null"
    			+ ",create_date			datetime  null"
    			+ ");";
    		db.execSQL(TABLE_CREATE);
    		//备份回去*************************************************************************************
    		final String INIT_INSERT_PHONES = "INSERT INTO track_phones select  "
				+ "phone_id,track_id,phone_number,c_name ,'',create_date from tmp_track_phones";
    		db.execSQL(INIT_INSERT_PHONES);
    		db.execSQL("drop table tmp_track_phones");
    		}
    		ct.close();
        	
        	// 将当前的数据库版本号写到sys_pass中
        	db.execSQL("update sys_pass set pass_value = ? where pass_id = ?",
                    new Object[] { Integer.valueOf(11), "version" });                 
            // Reached only when the rebuild, if one was needed, and the version write of 11 above
            // both succeeded. The version is written even when no rebuild was needed, and it
            // shares this transaction.
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            // endTransaction commits only if setTransactionSuccessful ran, and rolls back after
            // any exception; the connection is closed after that in both cases.
            db.endTransaction();
            db.close();
        }   
    }
    //检查数据库版本
    private static void updateForVersion9(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	// Rebuilds my_calls only when its stored CREATE text lacks c_name, so a second run
        	// leaves the table and its rows untouched.
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' and sql like '%c_name%'";
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{
	    		// tmp_my_calls mirrors the 24 columns that updateForVersion7 leaves. The copy
	    		// selects s_task_id and s_call_id by name, so a table without them makes it throw
	    		// and the step roll back.
	    		final String TABLE_CREATE_TMP = "create table tmp_my_calls ("
	        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls_tmp primary key unique"
	        			+ ",phone_id			    nvarchar(36) null"
	        			+ ",call_end			    datetime  null"
	        			+ ",call_len			    int  null"
	        			+ ",call_status			nvarchar(1)  null"
	        			+ ",call_sim			    int  null"
	        			+ ",record_path			nvarchar(256)  null"
	        			+ ",has_upload			nvarchar(1)  null"
	        			+ ",upload_time			datetime  null"
	        			+ ",sys_call_id			int  null"
	        			+ ",call_s_id			nvarchar(36)"
	        			+ ",record_size			float  null"
	        			+ ",phone_number			nvarchar(20)  null"
	        			+ ",call_get			int  null"
	        			+ ",call_has_upload			nvarchar(1)  null"
	        			+ ",call_upload_time			datetime  null"
	        			+ ",user_id			int(20)  null"
	        			+ ",transfer_phone_number			nvarchar(20)  null"
	        			+ ",is_proxy			nvarchar(1)  null"
	        			+ ",call_way			int  null"
	        			+ ",call_begin			datetime  null"
	        			+ ",call_type			int  null"
	        			+ ",s_task_id			int  null"
	        			+ ",s_call_id			int  null"
	        			+ ");";
	        		db.execSQL(TABLE_CREATE_TMP);
	        		
	        		//备份老的*********************************************************************************
	        		String insSql = "INSERT INTO tmp_my_calls select "
	        					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,"
	        					+ "has_upload,upload_time,sys_call_id,call_s_id,record_size,"
	        					+ "phone_number,call_get,call_has_upload,call_upload_time,user_id,"
	        					+ "transfer_phone_number,is_proxy,call_way,call_begin,call_type,"
	        					+ "s_task_id,s_call_id "
	        					+ "from my_calls";
	        		db.execSQL(insSql);        	
	        		db.execSQL("drop table my_calls");
	        		//在创建新的表********************************************************************************
	        		final String TABLE_CREATE = "create table my_calls ("
	        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls primary key unique"
	        			+ ",phone_id			    int null"
	        			+ ",call_end			    datetime  null"
	        			+ ",call_len			    int  null"
	        			+ ",call_status			nvarchar(1)  null"
	        			+ ",call_sim			    int  null"
	        			+ ",record_path			nvarchar(256)  null"
	        			+ ",has_upload			nvarchar(1)  null"
	        			+ ",upload_time			datetime  null"
	        			+ ",sys_call_id			int  null"
	        			+ ",call_s_id			nvarchar(36)"
	        			+ ",record_size			float  null"
	        			+ ",phone_number			nvarchar(20)  null"
	        			+ ",call_get			int  null"
	        			+ ",call_has_upload			nvarchar(1)  null"
	        			+ ",call_upload_time			datetime  null"
	        			+ ",user_id			int(20)  null"
	        			+ ",transfer_phone_number			nvarchar(20)  null"
	        			+ ",is_proxy			nvarchar(1)  null"
	        			+ ",call_way			int  null"
	        			+ ",call_begin			datetime  null"
	        			+ ",call_type			int  null"
	        			+ ",s_task_id			int  null"
	        			+ ",s_call_id			int  null"
	        			+ ",c_name			nvarchar(36)  null"
	        			+ ");";
	        		db.execSQL(TABLE_CREATE);
	        		//备份回去*************************************************************************************
	        		final String INIT_INSERT_PHONES = "INSERT INTO my_calls select "
						+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,"
						+ "has_upload,upload_time,sys_call_id,call_s_id,record_size,"
						+ "phone_number,call_get,call_has_upload,call_upload_time,user_id, "
						+ "transfer_phone_number,is_proxy,call_way,call_begin,call_type,s_task_id,s_call_id,'' "
						+ "from tmp_my_calls";
	        		db.execSQL(INIT_INSERT_PHONES);
	        		db.execSQL("drop table tmp_my_calls");
    		}
    		ct.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }      
    }
    //检查数据库版本
    private static void updateForVersion8(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
            // Four separate create-if-absent checks with one cursor each; none of them copies
            // data, so existing tables and rows are left as they are.
            final String MY_SQL_MASTER = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_list' ";
      		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
      		if (ct.getCount()==0)
      		{
            	final String TABLE_CREATE = "create table track_list ("
            			+ "track_id				nvarchar(36)  not null constraint pk_track_list primary key unique"
            			+ ",track_name			    nvarchar(36) null"
            			+ ",create_date			datetime  null"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct.close();
            final String MY_SQL_MASTER2 = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'track_phones' ";
      		Cursor ct2 = db.rawQuery(MY_SQL_MASTER2, null);
      		if (ct2.getCount()==0)
      		{
            	// track_phones is created here without a company column; updateForVersion10 later
            	// rebuilds it to add one.
            	final String TABLE_CREATE = "create table track_phones ("
            			+ "phone_id				nvarchar(36)  not null constraint pk_track_phones primary key unique"
            			+ ",track_id			    nvarchar(36) null"
            			+ ",phone_number			nvarchar(20) null"
            			+ ",c_name			    nvarchar(36) null"
            			+ ",create_date			datetime  null"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct2.close();
      		
            //DBCASE-字段总表
            final String MY_SQL_MASTER3 = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'dbcase_chars' ";
      		Cursor ct3 = db.rawQuery(MY_SQL_MASTER3, null);
      		if (ct3.getCount()==0)
      		{
            	// Per the inline notes, column_name holds the real column a field maps to;
            	// nvarchar(12) fits the longest such name in dbcase_data, character40, at 11
            	// characters.
            	final String TABLE_CREATE = "create table dbcase_chars ("
            			+ "char_id				nvarchar(36)  not null constraint pk_dbcase_chars primary key unique"
            			+ ",char_name			nvarchar(30) null"
            			+ ",char_datatype			        int null"	//字段类型
            			+ ",char_decimal			        int  null"	//小数位
            			+ ",track_id			        nvarchar(36)  null"
            			+ ",char_sequence			        int  null"	//序号
            			+ ",char_multi			        nvarchar(1)  null"
            			+ ",char_unit			        nvarchar(10)  null"
            			+ ",char_null			        nvarchar(1)  null"
            			+ ",char_rows			        int  null"
            			+ ",column_name			        nvarchar(12)  null"//所对应的真实字段
            			+ ",last_md_date			        datetime  null"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct3.close();
      		
            //DBCASE-数据表
            final String MY_SQL_MASTER4 = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'dbcase_data' ";
      		Cursor ct4 = db.rawQuery(MY_SQL_MASTER4, null);
      		if (ct4.getCount()==0)
      		{
            	// One row per phone_id, with forty generic text slots character1 to character40,
            	// each nvarchar(150), that dbcase_chars rows can refer to through column_name.
            	final String TABLE_CREATE = "create table dbcase_data ("
            			+ "phone_id				nvarchar(36)  not null constraint pk_dbcase_data primary key unique"
            			+ ",track_id			nvarchar(36) null"
            			+ ",last_md_date			datetime null"//标记时间
            			+ ",character1			    nvarchar(150)  null"
            			+ ",character2			    nvarchar(150)  null"
            			+ ",character3			    nvarchar(150)  null"
            			+ ",character4			    nvarchar(150)  null"
            			+ ",character5			    nvarchar(150)  null"
            			+ ",character6			    nvarchar(150)  null"
            			+ ",character7			    nvarchar(150)  null"
            			+ ",character8			    nvarchar(150)  null"
            			+ ",character9			    nvarchar(150)  null"
            			+ ",character10			    nvarchar(150)  null"
            			+ ",character11			    nvarchar(150)  null"
            			+ ",character12			    nvarchar(150)  null"
            			+ ",character13			    nvarchar(150)  null"
            			+ ",character14			    nvarchar(150)  null"
            			+ ",character15			    nvarchar(150)  null"
            			+ ",character16			    nvarchar(150)  null"
            			+ ",character17			    nvarchar(150)  null"
            			+ ",character18			    nvarchar(150)  null"
            			+ ",character19			    nvarchar(150)  null"
            			+ ",character20			    nvarchar(150)  null"
            			+ ",character21			    nvarchar(150)  null"
            			+ ",character22			    nvarchar(150)  null"
            			+ ",character23			    nvarchar(150)  null"
            			+ ",character24			    nvarchar(150)  null"
            			+ ",character25			    nvarchar(150)  null"
            			+ ",character26			    nvarchar(150)  null"
            			+ ",character27			    nvarchar(150)  null"
            			+ ",character28			    nvarchar(150)  null"
            			+ ",character29			    nvarchar(150)  null"
            			+ ",character30			    nvarchar(150)  null"
            			+ ",character31			    nvarchar(150)  null"
            			+ ",character32			    nvarchar(150)  null"
            			+ ",character33			    nvarchar(150)  null"
            			+ ",character34			    nvarchar(150)  null"
            			+ ",character35			    nvarchar(150)  null"
            			+ ",character36			    nvarchar(150)  null"
            			+ ",character37			    nvarchar(150)  null"
            			+ ",character38			    nvarchar(150)  null"
            			+ ",character39			    nvarchar(150)  null"
            			+ ",character40			    nvarchar(150)  null"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct4.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
               
        }
        finally
        {
            // If any of the four creates throws, the empty catch leaves the transaction unmarked
            // and endTransaction rolls back all four together, including tables whose creation had
            // succeeded.
            db.endTransaction();
            db.close();
        }        
    }
    //检查数据库版本
    private static void updateForVersion7(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	// Rebuilds my_calls only when its CREATE text lacks s_task_id. The copy expects the 21
        	// columns that updateForVersion5 produces and fails, rolling the step back, if any of
        	// them is missing.
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' and sql like '%s_task_id%'";
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{
    		
    		
    		//*****************************       新表       ***********************************************************************************************************
    		final String TABLE_CREATE_TMP = "create table tmp_my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls_tmp primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",record_size			float  null"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ",call_get			int  null"
        			+ ",call_has_upload			nvarchar(1)  null"
        			+ ",call_upload_time			datetime  null"
        			+ ",user_id			int(20)  null"
        			+ ",transfer_phone_number			nvarchar(20)  null"
        			+ ",is_proxy			nvarchar(1)  null"
        			+ ",call_way			int  null"
        			+ ",call_begin			datetime  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE_TMP);
        		
        		//备份老的
        		String insSql = "INSERT INTO tmp_my_calls select "
        					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,"
        					+ "has_upload,upload_time,sys_call_id,call_s_id,record_size,"
        					+ "phone_number,call_get,call_has_upload,call_upload_time,user_id,"
        					+ "transfer_phone_number,is_proxy,call_way,call_begin "
        					+ "from my_calls";
        		db.execSQL(insSql);        	
        		db.execSQL("drop table my_calls");
        		//在创建新的表
        		final String TABLE_CREATE = "create table my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls primary key unique"
        			+ ",phone_id			    int null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",record_size			float  null"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ",call_get			int  null"
        			+ ",call_has_upload			nvarchar(1)  null"
        			+ ",call_upload_time			datetime  null"
        			+ ",user_id			int(20)  null"
        			+ ",transfer_phone_number			nvarchar(20)  null"
        			+ ",is_proxy			nvarchar(1)  null"
        			+ ",call_way			int  null"
        			+ ",call_begin			datetime  null"
        			+ ",call_type			int  null"
        			+ ",s_task_id			int  null"
        			+ ",s_call_id			int  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE);
        		//备份回去
        		final String INIT_INSERT_PHONES = "INSERT INTO my_calls select "
					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,"
					+ "has_upload,upload_time,sys_call_id,call_s_id,record_size,"
					+ "phone_number,call_get,call_has_upload,call_upload_time,user_id, "
					+ "transfer_phone_number,is_proxy,call_way,call_begin,2,0,0 "
					+ "from tmp_my_calls";
        		db.execSQL(INIT_INSERT_PHONES);
        		db.execSQL("drop table tmp_my_calls");
    		}
    		ct.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }      
    }
    /**
     * Creates login and appointment only where absent; each check is separate, so a database that
     * already has one of them gets only the other.
     */
    private static void updateForVersion6(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	 //登陆信息
            final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'login' ";
      		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
      		if (ct.getCount()==0)
      		{
            	// login_id is AUTOINCREMENT, so SQLite never reuses the id of a deleted row for a
            	// new one.
            	final String TABLE_CREATE = "create table login ("
            			+ "login_id			INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
            			+ ",phone			nvarchar(32)"
            			+ ",number			nvarchar(32)"
            			+ ",password			nvarchar(32)"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct.close();
        	//预约信息
            final String MY_SQL_MASTER2 = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'appointment' ";
      		Cursor ct2 = db.rawQuery(MY_SQL_MASTER2, null);
      		if (ct2.getCount()==0)
      		{
            	final String TABLE_CREATE = "create table appointment ("
            			+ "appointment_id				nvarchar(36)  not null constraint pk_appointmen primary key unique"
            			+ ",phone_id			int null"
            			+ ",create_date			        datetime  null"
            			+ ",notice_time			       datetime  null"
            			+ ",event_id			        int  null"
            			+ ",remind_type			        int  null"
            			+ ",phone_number			        nvarchar(20)"
            			+ ",c_name			        nvarchar(36)"
            			+ ",content			        nvarchar(200)"
            			+ ",has_read			        nvarchar(2)"
            			+ ");";
            	db.execSQL(TABLE_CREATE);
      		}
      		ct2.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }        
    }
    //检查数据库版本
    private static void updateForVersion45(Context context) {
        /* SYS_PASS 添加数据库版本号 */
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	// Uses the same call_get test as updateForVersion5, but copies only the first 11
        	// columns, because the version-3 table it serves has no phone_number.
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' and sql like '%call_get%'";
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{
        	// 老的数据库发现*********************************************************************************************************************************
    		final String TABLE_CREATE_TMP = "create table tmp_my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls_tmp primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ");";
        		db.execSQL(TABLE_CREATE_TMP);
        		
        		//备份老的
        		String insSql = "INSERT INTO tmp_my_calls select "
        					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id "
        					+ "from my_calls";
        		db.execSQL(insSql);        	
        		db.execSQL("drop table my_calls");
        		//在创建新的表
        		final String TABLE_CREATE = "create table my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",record_size			float  null"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ",call_get			int  null"
        			+ ",call_has_upload			nvarchar(1)  null"
        			+ ",call_upload_time			datetime  null"
        			+ ",user_id			int(20)  null"
        			+ ",transfer_phone_number			nvarchar(20)  null"
        			+ ",is_proxy			nvarchar(1)  null"
        			+ ",call_way			int  null"
        			+ ",call_begin			datetime  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE);
        		//备份回去
        		final String INIT_INSERT_PHONES = "INSERT INTO my_calls select "
					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id,"
					+ "0,'',1,'Y',null,0,'','N',0,null "
					+ "from tmp_my_calls";
        		db.execSQL(INIT_INSERT_PHONES);
        		db.execSQL("drop table tmp_my_calls");
    		}
    		ct.close();
        	// 将当前的数据库版本号写到sys_pass中
        	db.execSQL("update sys_pass set pass_value = ? where pass_id = ?",
                    new Object[] { Integer.valueOf(11), "version" });         
            // Marks the transaction good only after the version write of 11 above; this path
            // rebuilds my_calls alone and creates none of the tables from the other steps.
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }        
    }
    //检查数据库版本
    private static void updateForVersion5(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	// A my_calls without call_get is taken to have the 12-column shape that
        	// updateForVersion4 leaves, phone_number included; the copy fails and the step rolls
        	// back if that column is absent.
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' and sql like '%call_get%'";
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{
        	// 老的数据库发现*********************************************************************************************************************************
    		final String TABLE_CREATE_TMP = "create table tmp_my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls_tmp primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE_TMP);
        		
        		//备份老的
        		String insSql = "INSERT INTO tmp_my_calls select "
        					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id,phone_number "
        					+ "from my_calls";
        		db.execSQL(insSql);        	
        		db.execSQL("drop table my_calls");
        		//在创建新的表
        		final String TABLE_CREATE = "create table my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",record_size			float  null"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ",call_get			int  null"
        			+ ",call_has_upload			nvarchar(1)  null"
        			+ ",call_upload_time			datetime  null"
        			+ ",user_id			int(20)  null"
        			+ ",transfer_phone_number			nvarchar(20)  null"
        			+ ",is_proxy			nvarchar(1)  null"
        			+ ",call_way			int  null"
        			+ ",call_begin			datetime  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE);
        		//备份回去
        		final String INIT_INSERT_PHONES = "INSERT INTO my_calls select "
					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id,"
					+ "0,phone_number,1,'Y',null,0,'','N',0,null "
					+ "from tmp_my_calls";
        		db.execSQL(INIT_INSERT_PHONES);
        		db.execSQL("drop table tmp_my_calls");
    		}
    		ct.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }        
    }
    //检查数据库版本
    private static void updateForVersion4(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
        	
        	//取出原本数据**************************************************************************************************************************
        	
        	final String MY_SQL_MASTER = " select tbl_name from sqlite_master where type = 'table' and tbl_name = 'my_calls' and sql like '%phone_number%'";
    		// No phone_number in the stored CREATE text means the 11-column my_calls; the table is
    		// rebuilt with phone_number appended, and every existing row gets '' in it.
    		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
    		if (ct.getCount()==0)
    		{
    		
        	// 老的数据库发现*********************************************************************************************************************************
    		final String TABLE_CREATE_TMP = "create table tmp_my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls_tmp primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ");";
        		db.execSQL(TABLE_CREATE_TMP);
        		
        		//备份老的
        		String insSql = "INSERT INTO tmp_my_calls select "
        					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id "
        					+ "from my_calls";
        		db.execSQL(insSql);        	
        		db.execSQL("drop table my_calls");
        		//在创建新的表
        		final String TABLE_CREATE = "create table my_calls ("
        			+ "call_id				nvarchar(36)  not null constraint pk_my_calls primary key unique"
        			+ ",phone_id			    nvarchar(36) null"
        			+ ",call_end			    datetime  null"
        			+ ",call_len			    int  null"
        			+ ",call_status			nvarchar(1)  null"
        			+ ",call_sim			    int  null"
        			+ ",record_path			nvarchar(256)  null"
        			+ ",has_upload			nvarchar(1)  null"
        			+ ",upload_time			datetime  null"
        			+ ",sys_call_id			int  null"
        			+ ",call_s_id			nvarchar(36)"
        			+ ",phone_number			nvarchar(20)  null"
        			+ ");";
        		db.execSQL(TABLE_CREATE);
        		//备份回去
        		final String INIT_INSERT_PHONES = "INSERT INTO my_calls select "
					+ "call_id,phone_id,call_end,call_len,call_status,call_sim,record_path,has_upload,upload_time,sys_call_id,call_s_id,"
					+ "'' "
					+ "from tmp_my_calls";
        		db.execSQL(INIT_INSERT_PHONES);
        		db.execSQL("drop table tmp_my_calls");
    		}
    		ct.close();
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            db.close();
        }        
    }
    //检查数据库版本
    private static void updateForVersion3(Context context) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.readDatabase();
        db.beginTransaction();
        try
        {
            // Creates check_data only when it is absent; no other table is touched.
            final String MY_SQL_MASTER = "select tbl_name from sqlite_master where type = 'table' and tbl_name = 'check_data' ";
      		Cursor ct = db.rawQuery(MY_SQL_MASTER, null);
      		if (ct.getCount()==0)
      		{
            	final String TABLE_CREATE = "create table check_data ("
            			+ "check_id			    nvarchar(36)    not null constraint pk_check_data primary key unique"
            			+ ",check_status			nvarchar(1)   null"
            			+ ",check_phone			nvarchar(20)   null"
            			+ ",check_date             datetime        null"
            			+ ")";
            	db.execSQL(TABLE_CREATE);
      		}
            db.setTransactionSuccessful();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
            
            db.close();
        }        
    }
    
    /**
     * Deletes my_calls rows whose call_end falls at or before the moment three months back from
     * now. Rows with a null call_end give a null comparison and are kept; the cutoff string from
     * Common.getDateSqlString is bound as a parameter into SQLite's datetime().
     */
    public static void reduceData(Context context)
    {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.openDatabase();
    	
    	try
    	{
    		Calendar fromCal=Calendar.getInstance();
    		// Calendar.add pulls the day back into range when the target month is shorter, e.g.
    		// the 31st minus three months lands on the last day of a 30-day or shorter month.
    		fromCal.add(Calendar.MONTH, 0 - 3);
    		String fromTime = Common.getDateSqlString(fromCal);
    		
    		String SQL = "delete from my_calls where call_end <=datetime(?)";
    		db.execSQL(SQL, new String [] {fromTime});
    	}    		
    	catch(Exception ex)
    	{
    	}
    	finally
    	{
    		if (db != null) db.close();
    	}
    }
    
    /**
     * Copies oldPath to newPath in 4 KB chunks until read returns -1; FileOutputStream creates
     * newPath or truncates an existing file. A missing oldPath writes nothing and returns
     * normally, while errors on open, read or write propagate as IOException.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException { 
    	  int byteread = 0; 
    	  File oldfile = new File(oldPath); 
    	  if (oldfile.exists()) { 
    	   InputStream inStream = new FileInputStream(oldPath); 
    	   FileOutputStream fs = new FileOutputStream(newPath); 
    	   byte[] buffer = new byte[4096]; 
    	   while ( (byteread = inStream.read(buffer)) != -1) { 
    	    fs.write(buffer, 0, byteread); 
    	   } 
    	   inStream.close(); 
    	   fs.close(); 
    	  } 
    	 } 

}
