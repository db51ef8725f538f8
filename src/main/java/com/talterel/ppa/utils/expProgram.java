/*
 * Bean that Gson reads from and writes to the stored program JSON through its private fields.
 * loops and goToId are kept as strings and converted on every get. An unset value reads as 0, but
 * a non-numeric one makes the getter throw NumberFormatException.
 */
package com.talterel.ppa.utils;

/**
 * One intervalometer program: start delay, number of cycles, spacing and exposure (seconds), and
 * the program to go to when it ends (1-based, 0 for none). Stored as JSON under
 * "exp_programs_gson"; loops and goToId are kept as text.
 */
public class expProgram {

    private String id;
    private String loops;
    private String goToId;
    private int dlTime;
    private int spTime;
    private int exTime;

    public void setId(String id) {
        this.id = id;
    }

    /** Number of cycles; 0 when unset. */
    public int getLoops() {
        return parse(loops);
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    /** The program to go to when this one ends, 1-based; 0 (none) when unset. */
    public int getGoToId() {
        return parse(goToId);
    }

    public void setGoToId(String goToId) {
        this.goToId = goToId;
    }

    public int getDlTime() {
        return dlTime;
    }

    public void setDlTime(int dlTime) {
        this.dlTime = dlTime;
    }

    public int getSpTime() {
        return spTime;
    }

    public void setSpTime(int spTime) {
        this.spTime = spTime;
    }

    public int getExTime() {
        return exTime;
    }

    public void setExTime(int exTime) {
        this.exTime = exTime;
    }

    private static int parse(String value) {
        // The value is trimmed first, so " 3 " gives 3. null, meaning a field that was never set
        // or is absent from the JSON, gives 0.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }
}
