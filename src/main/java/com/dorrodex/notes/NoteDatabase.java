/*
 * Stores notes as JSON text in a single SQLite table through static methods, and keeps one
 * in-memory array of the loaded notes tagged with an owner string. Every read or write first calls
 * openDatabase. That method moves a database file found on external storage, seeds a missing local
 * file from the app assets, makes sure the table and both columns exist, and reuses the open
 * handle while the directory is unchanged. loadAll fills the cache, and each write clears it with
 * setCache(null), so the next loadAll or exists reads the table again. init must run before any
 * method that opens the database with appContext.
 */
package com.dorrodex.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;

public class NoteDatabase
{
    public static final String DB_FILE_NAME = "notes.db";
    public static final String TABLE_NAME = "notes";
    /**
     * Shared open handle, returned by openDatabase as long as databasePath still matches the
     * private notes directory.
     */
    private static SQLiteDatabase database;
    /**
     * Directory the shared handle was opened in, compared with the current directory before the
     * handle is reused.
     */
    private static String databasePath;
    public static final String COLUMN_ID = "id";
    /**
     * Holds the text produced by AppUtils.noteToJson, which loadAll parses back with JSONObject.
     */
    public static final String COLUMN_XML = "xml";
    /**
     * Set by init and passed to openDatabase by every method except count2, so it must be set
     * before they are called.
     */
    public static Context appContext;
    /**
     * Tag compared with cache.owner; after it changes, getCache returns null until setCache stores
     * notes under the new value.
     */
    public static String cacheOwner = "common";

    /**
     * Only records the context; nothing is opened until the first read or write.
     */
    public static void init(Context context)
    {
        appContext = context;
    }

    /**
     * Updates the row whose id matches note.id, or inserts a new row if none matches. Returns
     * false when the database can't be opened or any call throws.
     */
    public static boolean save(Note note)
    {
        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID,note.id);
            cv.put(COLUMN_XML,AppUtils.noteToJson(note));
            // exists checks the cached or freshly loaded notes, not the table itself, so this
            // check may run loadAll and fill the cache just before setCache(null) clears it again.
            if(exists(note.id))
            {
                db.update(TABLE_NAME,cv,COLUMN_ID+"=?",new String[]{String.valueOf(note.id)});
            }
            else
            {
                db.insert(TABLE_NAME,null,cv);
            }

            setCache(null);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Inserts every non-null note in one transaction and does not check for existing ids, so each
     * note becomes a new row. Returns false for null or empty input.
     */
    public static boolean saveAll(Note[] notes)
    {
        if(notes == null) return false;
        if(notes.length == 0) return false;

        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        db.beginTransaction();
        for(int i=0;i<notes.length;i++)
        {
            Note n = notes[i];
            if(n == null) continue;

            String xml = AppUtils.noteToJson(n);
            // Doubling single quotes keeps the JSON inside the quoted SQL literal; for example,
            // it's becomes it''s.
            if(xml != null && xml.length()>0) xml = xml.replace("'","''");
            db.execSQL("insert into "+TABLE_NAME+" ("+COLUMN_ID+","+COLUMN_XML+") values ('"+n.id+"','"+xml+"')");
            setCache(null);
        }
        // Marks the batch as committed, so endTransaction writes all the inserts together.
        db.setTransactionSuccessful();
        db.endTransaction();

        return true;
    }

    /**
     * Removes every row and clears the cache; returns false if opening or the delete fails.
     */
    public static boolean deleteAll()
    {
        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        try
        {
            db.delete(TABLE_NAME,null,null);

            setCache(null);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Removes the row whose id equals note.id, then clears the cache.
     */
    public static boolean delete(Note note)
    {
        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        try
        {
            db.delete(TABLE_NAME,COLUMN_ID+"=?",new String[]{String.valueOf(note.id)});

            setCache(null);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Same as delete, but takes the id as a string and binds it directly as the query argument.
     */
    public static boolean deleteById(String noteId)
    {
        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        try
        {
            db.delete(TABLE_NAME,COLUMN_ID+"=?",new String[]{String.valueOf(noteId)});

            setCache(null);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Scans the cached notes and loads them when the cache is empty. Returns false when the table
     * is empty or fails to load, because loadAll then returns null.
     */
    public static boolean exists(long noteId)
    {
        Note[] notes = getCache();
        if(notes == null) notes = loadAll();
        if(notes != null)
        {
            for(int i=0;i<notes.length;i++)
            {
                if(notes[i].id == noteId) return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached array if there is one. Otherwise it reads every row, parses each xml
     * column into a Note and caches the result. An empty table yields null rather than an empty
     * array, and null is never cached, so the table is queried again on each call. Any exception,
     * such as invalid JSON in one row, discards every row read so far and returns null.
     */
    public static Note[] loadAll()
    {
        // Loads run one at a time, so a second caller waiting here finds the cache already filled
        // by the check below.
        synchronized(lock)
        {
            if(getCache() != null) return getCache();

            ArrayList<Note> notesList = new ArrayList<>();

            SQLiteDatabase db = openDatabase(appContext);
            if(db == null) return null;

            try
            {
                Cursor cur = db.query(TABLE_NAME,null,null,null,null,null,null,null);
                if(cur != null)
                {
                    cur.moveToFirst();
                    int columnCount = cur.getColumnCount();

                    while(!cur.isAfterLast())
                    {
                        Note note = null;

                        // Finds the xml column by name rather than by position, so the column
                        // order in the table doesn't matter.
                        for(int i=0;i<columnCount;i++)
                        {
                            String columnName = cur.getColumnName(i);
                            if(columnName.equals(COLUMN_XML))
                            {
                                String xml = cur.getString(i);
                                note = AppUtils.noteFromJson(new JSONObject(xml));
                            }
                        }

                        if(note != null) notesList.add(note);

                        cur.moveToNext();
                    }
                    cur.close();
                }
            }
            catch(Exception e)
            {
                return null;
            }

            Note[] notes = null;
            if(notesList.size()>0)
            {
                notes = notesList.toArray(new Note[notesList.size()]);
            }
            if(notes != null)
            {
                NoteDatabase.setCache(notes);
                return notes;
            }
            return null;
        }
    }

    /**
     * Returns the shared handle and reopens it when the notes directory changes. The
     * external-storage migration check runs on every call, before the reuse test. Returns null if
     * opening or altering the table throws, and callers treat null as failure.
     */
    private static SQLiteDatabase openDatabase(Context context)
    {
        // Private app directory that holds the local database file; it also serves as the key for
        // reusing the handle.
        String cacheDir = context.getDir("notes",Context.MODE_PRIVATE).getAbsolutePath();

        //1.若旧数据库文件在外部存储的DesktopNotes/appdata目录，则复制到本地并删除原数据库
        String oldDbPath = AppUtils.getSdcardPath()+"/DesktopNotes/appdata"+"/"+DB_FILE_NAME;
        File f = new File(oldDbPath);
        if(f.exists())
        {
            try
            {
                AppUtils.copyFileToDir(oldDbPath,cacheDir);
                f.delete();
            }
            catch(Exception e) {}
        }

        // The handle is reused only when it was opened in this same directory; otherwise it is
        // closed and the file is reopened below.
        if(databasePath != null && databasePath.equals(cacheDir) && database != null) return database;

        try
        {
            // Closing first keeps the handle that is about to be replaced from staying open.
            if(database != null && database.isOpen()) database.close();
            database = null;

            //2.如果缓存数据库不存在，则将assets路径下的默认数据库复制到本地缓存
            f = new File(cacheDir+"/"+DB_FILE_NAME);
            if(!f.exists())
            {
                try
                {
                    // Copies the asset of the same name through MainPage's context, 10 KB at a
                    // time. Any failure is ignored, and the open below still runs.
                    InputStream in = MainPage.getInstance().getContext().getAssets().open(DB_FILE_NAME);
                    FileOutputStream out = new FileOutputStream(f);

                    byte[] bytes = new byte[10*1024];
                    int len;
                    while ((len = in.read(bytes)) > 0)
                    {
                        out.write(bytes, 0, len);
                    }
                    in.close();
                    out.close();
                }
                catch(Exception e) {}
            }

            //得到数据库对象
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cacheDir+"/"+DB_FILE_NAME, null);

            //创建本地数据库
            String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(";
            sql += COLUMN_ID+" integer";
            sql += ", "+COLUMN_XML+" varchar";
            sql += ")";
            db.execSQL(sql);

            //添加新字段
            Cursor cursor = db.query(TABLE_NAME,null,null,null,null,null,null);
            // Reads the column names with an unfiltered query, so an older file that lacks a
            // column gets it added.
            String[] colsName = cursor.getColumnNames();
            cursor.close();
            String colsNameString = "";
            if(colsName != null)
            {
                for(int i=0;i<colsName.length;i++)
                {
                    colsNameString += colsName[i]+",";
                }
            }
            // Tests the comma-joined name list as a substring; for example, with columns id and
            // xml the string is "id,xml," and both checks pass.
            if(!colsNameString.contains(COLUMN_ID))
            {
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD "+COLUMN_ID+" integer");
            }
            if(!colsNameString.contains(COLUMN_XML))
            {
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD "+COLUMN_XML+" varchar");
            }

            database = db;
            databasePath = cacheDir;
            return database;
        }
        catch(Exception e)
        {
            System.out.println(""+e.getMessage());
        }

        return null;
    }

    /**
     * Counts rows using the context it is given rather than appContext; returns 0 if opening or
     * the query fails.
     */
    public static int count2(Context context)
    {
        SQLiteDatabase db = openDatabase(context);
        if(db == null) return 0;

        try
        {
            Cursor cur = db.rawQuery("select count(*) from "+TABLE_NAME, null);
            if(cur != null)
            {
                cur.moveToFirst();
                int count = cur.getInt(0);
                cur.close();

                return count;
            }
        }
        catch(Exception e) {}

        return 0;
    }

    /**
     * Pairs a notes array with the owner tag it was stored under.
     */
    private static class CachedNotes
    {
        public String owner;
        public Note[] notes;

        public CachedNotes(String owner,Note[] notes)
        {
            this.owner = owner;
            this.notes = notes;
        }
    }

    /**
     * The single cache entry shared by all methods; it starts with owner "common" and no notes.
     */
    public static CachedNotes cache = new CachedNotes("common",null);
    /**
     * Both branches end the same way: the owner becomes cacheOwner and notes replaces the held
     * array. Passing null therefore clears the cache for the current owner.
     */
    public static void setCache(Note[] notes)
    {
        boolean sameOwner = false;
        if(cache.owner.equals(cacheOwner))
        {
            sameOwner = true;
            cache.notes = notes;
        }

        if(sameOwner == false)
        {
            cache.owner = cacheOwner;
            cache.notes = notes;
        }
    }

    /**
     * Returns the cached notes only when they belong to the current cacheOwner, so changing the
     * owner makes loadAll read the table again.
     */
    private static Note[] getCache()
    {
        if(cache.owner.equals(cacheOwner)) return cache.notes;
        return null;
    }

    /**
     * In this class, only loadAll synchronizes on this object.
     */
    public static Object lock = new Object();

    /**
     * Rewrites the row of each non-null note by id in one transaction, then clears the cache once.
     * An id with no row matches nothing, so no row is added for it.
     */
    public static boolean updateAll(Note[] notes)
    {
        SQLiteDatabase db = openDatabase(appContext);
        if(db == null) return false;

        db.beginTransaction();
        for(int i=0;i<notes.length;i++)
        {
            Note n = notes[i];
            if(n == null) continue;

            String xml = AppUtils.noteToJson(n);
            if(xml != null && xml.length()>0) xml = xml.replace("'","''");
            db.execSQL("update "+TABLE_NAME+" set "+COLUMN_ID+"='"+n.id+"',"+COLUMN_XML+"='"+xml+"' where "+COLUMN_ID+"="+n.id);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        setCache(null);

        return true;
    }
}
