package com.alladex.unit;

/**
 * One time slot as a plain value: start and end hour and minute, seven weekday flags, the delete
 * flag and the on/off flag, each an int as stored in the water table.
 */
public class CellModel {

    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;
    private int sunday;

    private int delState;
    private int onOffState;

    public int getStartHour() { return startHour; }

    public void setStartHour( int startHour ) { this.startHour = startHour; }

    public int getStartMinute() { return startMinute; }

    public void setStartMinute( int startMinute ) { this.startMinute = startMinute; }

    public int getEndHour() { return endHour; }

    public void setEndHour( int endHour ) { this.endHour = endHour; }

    public int getEndMinute() { return endMinute; }

    public void setEndMinute( int endMinute ) { this.endMinute = endMinute; }

    public int getMonday() { return monday; }

    public void setMonday( int monday ) { this.monday = monday; }

    public int getTuesday() { return tuesday; }

    public void setTuesday( int tuesday ) { this.tuesday = tuesday; }

    public int getWednesday() { return wednesday; }

    public void setWednesday( int wednesday ) { this.wednesday = wednesday; }

    public int getThursday() { return thursday; }

    public void setThursday( int thursday ) { this.thursday = thursday; }

    public int getFriday() { return friday; }

    public void setFriday( int friday ) { this.friday = friday; }

    public int getSaturday() { return saturday; }

    public void setSaturday( int saturday ) { this.saturday = saturday; }

    public int getSunday() { return sunday; }

    public void setSunday( int sunday ) { this.sunday = sunday; }

    public int getDelState() { return delState; }

    public void setDelState( int delState ) { this.delState = delState; }

    public int getOnOffState() { return onOffState; }

    public void setOnOffState( int onOffState ) { this.onOffState = onOffState; }
}
