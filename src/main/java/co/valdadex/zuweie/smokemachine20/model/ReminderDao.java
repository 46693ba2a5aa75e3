/*
 * Maps Reminder objects to rows of the REMINDER table through greenDAO. The column order is shared
 * by four places and they must stay in step: the Properties ordinals, the columns in createTable,
 * the bind positions in bindValues, and the cursor offsets in readEntity. On insert or update,
 * bindValues writes an entity's fields into the statement. On query, readEntity rebuilds or
 * refreshes an entity from a cursor row. After an insert, updateKeyAfterInsert copies the
 * generated row id back onto the entity.
 */
package co.valdadex.zuweie.smokemachine20.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "REMINDER".
 */
public class ReminderDao extends AbstractDao<Reminder, Long> {

    /**
     * This name is also written as a literal in the create and drop SQL, so a rename must change
     * both.
     */
    public static final String TABLENAME = "REMINDER";

    /**
     * Properties of entity Reminder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 marks the primary key, stored in the "_id" column rather than one named after
         * the field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Notes = new Property(2, String.class, "notes", false, "NOTES");
        /**
         * Primitive-typed properties like this one cannot hold null, which is why their columns
         * are created NOT NULL.
         */
        public final static Property Reminder_type = new Property(3, int.class, "reminder_type", false, "REMINDER_TYPE");
        public final static Property Reminder_temp = new Property(4, int.class, "reminder_temp", false, "REMINDER_TEMP");
        public final static Property Reminder_time = new Property(5, long.class, "reminder_time", false, "REMINDER_TIME");
        public final static Property Setuptime = new Property(6, long.class, "setuptime", false, "SETUPTIME");
        /**
         * A boolean property is stored as an INTEGER column holding 1 or 0.
         */
        public final static Property Used = new Property(7, boolean.class, "used", false, "USED");
        public final static Property Tempunit = new Property(8, int.class, "tempunit", false, "TEMPUNIT");
    }


    public ReminderDao(DaoConfig config) {
        super(config);
    }
    
    public ReminderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing true lets this run against a database that already has the table without raising
        // an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"REMINDER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"NOTES\" TEXT," + // 2: notes
                "\"REMINDER_TYPE\" INTEGER NOT NULL ," + // 3: reminder_type
                "\"REMINDER_TEMP\" INTEGER NOT NULL ," + // 4: reminder_temp
                "\"REMINDER_TIME\" INTEGER NOT NULL ," + // 5: reminder_time
                "\"SETUPTIME\" INTEGER NOT NULL ," + // 6: setuptime
                "\"USED\" INTEGER NOT NULL ," + // 7: used
                "\"TEMPUNIT\" INTEGER NOT NULL );"); // 8: tempunit
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REMINDER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Reminder entity) {
        // Statements are reused between entities, so without clearing, a null title or notes would
        // keep the previous entity's bound value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so the INTEGER PRIMARY KEY column gets a new row
        // id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(3, notes);
        }
        // SQL parameters are 1-based, so each position is the property ordinal plus one;
        // reminder_type at ordinal 3 binds to position 4.
        stmt.bindLong(4, entity.getReminder_type());
        stmt.bindLong(5, entity.getReminder_temp());
        stmt.bindLong(6, entity.getReminder_time());
        stmt.bindLong(7, entity.getSetuptime());
        // For example, used == true binds 1 and false binds 0, matching how readEntity decodes the
        // column.
        stmt.bindLong(8, entity.getUsed() ? 1L: 0L);
        stmt.bindLong(9, entity.getTempunit());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Reminder entity) {
        // This overload repeats the DatabaseStatement version for the platform SQLiteStatement, so
        // a change to the bindings must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(3, notes);
        }
        stmt.bindLong(4, entity.getReminder_type());
        stmt.bindLong(5, entity.getReminder_temp());
        stmt.bindLong(6, entity.getReminder_time());
        stmt.bindLong(7, entity.getSetuptime());
        stmt.bindLong(8, entity.getUsed() ? 1L: 0L);
        stmt.bindLong(9, entity.getTempunit());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start partway through a row; with offset 0 the key
        // is read from column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Reminder readEntity(Cursor cursor, int offset) {
        // Only the three nullable columns are null-checked; the NOT NULL columns are read directly
        // into primitives.
        Reminder entity = new Reminder( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // notes
            cursor.getInt(offset + 3), // reminder_type
            cursor.getInt(offset + 4), // reminder_temp
            cursor.getLong(offset + 5), // reminder_time
            cursor.getLong(offset + 6), // setuptime
            cursor.getShort(offset + 7) != 0, // used
            cursor.getInt(offset + 8) // tempunit
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Reminder entity, int offset) {
        // Fills an existing instance in place, using the same column order as the
        // constructor-based overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNotes(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setReminder_type(cursor.getInt(offset + 3));
        entity.setReminder_temp(cursor.getInt(offset + 4));
        entity.setReminder_time(cursor.getLong(offset + 5));
        entity.setSetuptime(cursor.getLong(offset + 6));
        // Any nonzero stored value reads back as true.
        entity.setUsed(cursor.getShort(offset + 7) != 0);
        entity.setTempunit(cursor.getInt(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Reminder entity, long rowId) {
        // For example, an insert with a null id that SQLite stores as row 7 sets the entity's id
        // to 7, so later updates and deletes target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Reminder entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Reminder entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows greenDAO to update existing rows for this entity.
        return true;
    }

}
