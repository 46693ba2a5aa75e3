/*
 * Maps Statistics objects to the STATISTICS table for greenDAO. Every column but the id and
 * TTPOINTS is NOT NULL, so name, notes and subtitle must be set before insert, while the int
 * fields are primitives that are bound in every case. The Ttpoint list is stored as one TEXT
 * value: ttpointsConverter turns the list into a string when binding and back into a list when
 * reading. Properties ordinals, the column order in createTable, the bind indexes and the cursor
 * offsets all line up, so changing a field means changing each of them together.
 */
package co.valdadex.zuweie.smokemachine20.model;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import co.valdadex.zuweie.smokemachine20.model.Statistics.TtpointsConverter;
import co.valdadex.zuweie.smokemachine20.model.Statistics.Ttpoint;

/**
 * DAO for table "STATISTICS".
 */
public class StatisticsDao extends AbstractDao<Statistics, Long> {

    public static final String TABLENAME = "STATISTICS";

    /**
     * Properties of entity Statistics.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the offset within this entity's cursor columns; the bind index used in
         * bindValues is one higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Notes = new Property(2, String.class, "notes", false, "NOTES");
        public final static Property Subtitle = new Property(3, String.class, "subtitle", false, "SUBTITLE");
        public final static Property Tempunit = new Property(4, int.class, "tempunit", false, "TEMPUNIT");
        public final static Property Acttemp = new Property(5, int.class, "acttemp", false, "ACTTEMP");
        public final static Property Setcooktime = new Property(6, int.class, "setcooktime", false, "SETCOOKTIME");
        public final static Property Setsmokertime = new Property(7, int.class, "setsmokertime", false, "SETSMOKERTIME");
        public final static Property Setcooktemp = new Property(8, int.class, "setcooktemp", false, "SETCOOKTEMP");
        public final static Property Setp1temp = new Property(9, int.class, "setp1temp", false, "SETP1TEMP");
        public final static Property Setp2temp = new Property(10, int.class, "setp2temp", false, "SETP2TEMP");
        public final static Property Outsidetemp = new Property(11, int.class, "outsidetemp", false, "OUTSIDETEMP");
        /**
         * Declared as String because the column holds the converter's text, not the list type of
         * the entity field.
         */
        public final static Property Ttpoints = new Property(12, String.class, "ttpoints", false, "TTPOINTS");
    }

    /**
     * One converter per DAO, used both ways: list to TEXT in bindValues and TEXT to list in
     * readEntity.
     */
    private final TtpointsConverter ttpointsConverter = new TtpointsConverter();

    public StatisticsDao(DaoConfig config) {
        super(config);
    }

    public StatisticsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never reuse an id, even after the highest row is deleted, so
        // an id once given to a record stays unique for the table's life.
        db.execSQL("CREATE TABLE " + constraint + "\"STATISTICS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"NOTES\" TEXT NOT NULL ," + // 2: notes
                "\"SUBTITLE\" TEXT NOT NULL ," + // 3: subtitle
                "\"TEMPUNIT\" INTEGER NOT NULL ," + // 4: tempunit
                "\"ACTTEMP\" INTEGER NOT NULL ," + // 5: acttemp
                "\"SETCOOKTIME\" INTEGER NOT NULL ," + // 6: setcooktime
                "\"SETSMOKERTIME\" INTEGER NOT NULL ," + // 7: setsmokertime
                "\"SETCOOKTEMP\" INTEGER NOT NULL ," + // 8: setcooktemp
                "\"SETP1TEMP\" INTEGER NOT NULL ," + // 9: setp1temp
                "\"SETP2TEMP\" INTEGER NOT NULL ," + // 10: setp2temp
                "\"OUTSIDETEMP\" INTEGER NOT NULL ," + // 11: outsidetemp
                "\"TTPOINTS\" TEXT);"); // 12: ttpoints
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STATISTICS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Statistics entity) {
        // Clearing first makes a skipped TTPOINTS bind as NULL rather than keep the previous
        // entity's text.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These three are bound without a null guard, unlike TTPOINTS, because their columns are
        // NOT NULL.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getNotes());
        stmt.bindString(4, entity.getSubtitle());
        // Each int widens to long for binding; SQLite stores it as INTEGER and readEntity narrows
        // it back with getInt.
        stmt.bindLong(5, entity.getTempunit());
        stmt.bindLong(6, entity.getActtemp());
        stmt.bindLong(7, entity.getSetcooktime());
        stmt.bindLong(8, entity.getSetsmokertime());
        stmt.bindLong(9, entity.getSetcooktemp());
        stmt.bindLong(10, entity.getSetp1temp());
        stmt.bindLong(11, entity.getSetp2temp());
        stmt.bindLong(12, entity.getOutsidetemp());

        // A null list leaves the column NULL; an empty list still goes through the converter and
        // is stored as its text.
        List<Ttpoint> ttpoints = entity.getTtpoints();
        if (ttpoints != null) {
            stmt.bindString(13, ttpointsConverter.convertToDatabaseValue(ttpoints));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Statistics entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so a Statistics with
        // a null name, notes or subtitle fails here.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getNotes());
        stmt.bindString(4, entity.getSubtitle());
        stmt.bindLong(5, entity.getTempunit());
        stmt.bindLong(6, entity.getActtemp());
        stmt.bindLong(7, entity.getSetcooktime());
        stmt.bindLong(8, entity.getSetsmokertime());
        stmt.bindLong(9, entity.getSetcooktemp());
        stmt.bindLong(10, entity.getSetp1temp());
        stmt.bindLong(11, entity.getSetp2temp());
        stmt.bindLong(12, entity.getOutsidetemp());

        List<Ttpoint> ttpoints = entity.getTtpoints();
        if (ttpoints != null) {
            stmt.bindString(13, ttpointsConverter.convertToDatabaseValue(ttpoints));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; the first column of that
        // block is the id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Statistics readEntity(Cursor cursor, int offset) {
        // Arguments follow the Statistics constructor in column order, so reordering Properties
        // without this list would put values into the wrong fields. A NULL TTPOINTS yields a null
        // list without calling the converter.
        Statistics entity = new Statistics( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // notes
            cursor.getString(offset + 3), // subtitle
            cursor.getInt(offset + 4), // tempunit
            cursor.getInt(offset + 5), // acttemp
            cursor.getInt(offset + 6), // setcooktime
            cursor.getInt(offset + 7), // setsmokertime
            cursor.getInt(offset + 8), // setcooktemp
            cursor.getInt(offset + 9), // setp1temp
            cursor.getInt(offset + 10), // setp2temp
            cursor.getInt(offset + 11), // outsidetemp
            cursor.isNull(offset + 12) ? null : ttpointsConverter.convertToEntityProperty(cursor.getString(offset + 12)) // ttpoints
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Statistics entity, int offset) {
        // Overwrites every field of an existing instance, so the refreshed object matches the row,
        // including a null list when TTPOINTS is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setNotes(cursor.getString(offset + 2));
        entity.setSubtitle(cursor.getString(offset + 3));
        entity.setTempunit(cursor.getInt(offset + 4));
        entity.setActtemp(cursor.getInt(offset + 5));
        entity.setSetcooktime(cursor.getInt(offset + 6));
        entity.setSetsmokertime(cursor.getInt(offset + 7));
        entity.setSetcooktemp(cursor.getInt(offset + 8));
        entity.setSetp1temp(cursor.getInt(offset + 9));
        entity.setSetp2temp(cursor.getInt(offset + 10));
        entity.setOutsidetemp(cursor.getInt(offset + 11));
        entity.setTtpoints(cursor.isNull(offset + 12) ? null : ttpointsConverter.convertToEntityProperty(cursor.getString(offset + 12)));
     }

    @Override
    protected final Long updateKeyAfterInsert(Statistics entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity now has a key and hasKey reports it as
        // stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Statistics entity) {
        // Null-safe, unlike hasKey below, which dereferences the entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Statistics entity) {
        // greenDAO's save() uses this to choose between update and insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update() rewrite stored rows of this table.
        return true;
    }

}
