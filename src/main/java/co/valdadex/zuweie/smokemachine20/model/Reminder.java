/*
 * Reminder entity stored through the ReminderDao registered in DaoSession. The type selects a
 * cook, probe 1, probe 2 or time reminder, and the temperature is stored in the unit named by
 * tempunit. The short setters return this so calls can be chained, while the field-named setters
 * return void.
 */
package co.valdadex.zuweie.smokemachine20.model;

import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;

public class Reminder {

    /**
     * Values for reminder_type; nothing in this class checks that a value is one of these.
     */
    public static final int TYPE_COOK   = 0;
    public static final int TYPE_P1     = 1;
    public static final int TYPE_P2     = 2;
    public static final int TYPE_TIME   = 3;

    /**
     * Values for tempunit, which decides how reminder_temp is read back by the temperature getters
     * below.
     */
    public static final int UNIT_F      = 0;
    public static final int UNIT_C      = 1;

    private boolean used = false;
    private int tempunit = UNIT_F;  // 提醒单位, 0 是华氏度, 1 是摄氏度.

    private Long id;
    private String title;
    private String notes;
    private int reminder_type;
    private int reminder_temp;
    private long reminder_time;
    private long setuptime;

    public Reminder() {
    }

    public Reminder(Long id, String title, String notes, int reminder_type, int reminder_temp, long reminder_time, long setuptime, boolean used, int tempunit) {
        this.id = id;
        this.title = title;
        this.notes = notes;
        this.reminder_type = reminder_type;
        this.reminder_temp = reminder_temp;
        this.reminder_time = reminder_time;
        this.setuptime = setuptime;
        this.used = used;
        this.tempunit = tempunit;
    }

    public Reminder setTitle (String title) {
        this.title = title;
        return this;
    }

    public Reminder setNotes (String notes) {
        this.notes = notes;
        return this;
    }

    public Reminder setType (int type) {
        this.reminder_type = type;
        return this;
    }

    public Reminder setTemp (int temp) {
        this.reminder_temp = temp;
        return this;
    }

    /**
     * The Long is unboxed into a primitive field, so passing null throws a NullPointerException.
     */
    public Reminder setTime (Long time) {
        this.reminder_time = time;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getNotes() {
        return notes;
    }

    public int getReminder_type() {
        return reminder_type;
    }

    public void setReminder_type(int reminder_type) {
        this.reminder_type = reminder_type;
    }

    public int getReminder_temp() {
        return reminder_temp;
    }

    public void setReminder_temp(int reminder_temp) {
        this.reminder_temp = reminder_temp;
    }

    public long getReminder_time() {
        return reminder_time;
    }

    public void setReminder_time(long reminder_time) {
        this.reminder_time = reminder_time;
    }

    public boolean getUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public long getSetuptime() {
        return setuptime;
    }

    public void setSetuptime(long setuptime) {
        this.setuptime = setuptime;
    }

    public int getTempunit() {
        return tempunit;
    }

    public void setTempunit(int tempunit) {
        this.tempunit = tempunit;
    }


    /**
     * Converts only when the stored unit is Celsius. Any other tempunit value, including UNIT_F,
     * returns reminder_temp unchanged. For example, a reminder_temp of 100 with UNIT_C goes
     * through ToolUtils.temp_c2f, while with UNIT_F it is returned as 100.
     */
    public int getFTemp () {
        return tempunit == UNIT_C ? ToolUtils.temp_c2f(reminder_temp) : reminder_temp;
    }


    /**
     * Mirror of getFTemp: converts only when the stored unit is Fahrenheit. With UNIT_C, or any
     * other value, the raw reminder_temp is returned.
     */
    public int getCTemp () {
        return tempunit == UNIT_F ? ToolUtils.temp_f2c(reminder_temp) : reminder_temp;
    }

    /**
     * Only UNIT_C selects Celsius; every other unit argument falls through to Fahrenheit.
     */
    public int getTemp (int unit) {
        return unit == UNIT_C ? getCTemp() : getFTemp();
    }
}
