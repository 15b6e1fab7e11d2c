/*
 * Holds one task as public mutable fields. The constructor sets the eight core values, the setters
 * fill outline level, predecessors, flags, WBS and custom text, and addChildTask builds the child
 * list.
 */
package com.brabeza.sxls;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One task, read from one row of a plan.
 */
public class SXLSTask {

    public int id;
    public String outlineNumber;
    public String name;
    public Date start;
    public Date finish;
    public double duration;
    public String notes;
    /**
     * A whole percent: the tests expect a sheet value of 0.29 to arrive as 29.
     */
    public int percentComplete;
    public int outlineLevel;
    /**
     * Starts empty, so a task with no predecessors can be looped over without a null check.
     */
    public SXLSRelationList predecessors = new SXLSRelationList();
    public boolean summary;
    public boolean milestone;
    public boolean critical;
    public String wbs;
    /**
     * Slot n holds the text of the custom column named SXLSFile.textCol[n].
     */
    public String[] customText = new String[30];
    /**
     * The tasks whose outline number is this task's followed by one more segment.
     */
    public List<SXLSTask> childTasks = new ArrayList<SXLSTask>();

    public SXLSTask(int id, String outlineNumber, String name, Date start, Date finish, double duration, String notes, int percentComplete) {
        this.id = id;
        this.outlineNumber = outlineNumber;
        this.name = name;
        this.start = start;
        this.finish = finish;
        this.duration = duration;
        this.notes = notes;
        this.percentComplete = percentComplete;
    }

    public void setOutlineLevel(int outlineLevel) {
        this.outlineLevel = outlineLevel;
    }

    /**
     * Replaces the list object rather than adding to it, and keeps the caller's list, not a copy.
     */
    public void setPredecessors(SXLSRelationList predecessors) {
        this.predecessors = predecessors;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public void setMilestone(boolean milestone) {
        this.milestone = milestone;
    }

    public boolean getMilestone() {
        return milestone;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setWBS(String wbs) {
        this.wbs = wbs;
    }

    /**
     * slot must be 0 to 29 or this throws ArrayIndexOutOfBoundsException; slots that are never set
     * stay null.
     */
    public void setCustomText(int slot, String text) {
        customText[slot] = text;
    }

    /**
     * Appends with no duplicate check, so child order is the order of the calls.
     */
    public void addChildTask(SXLSTask child) {
        childTasks.add(child);
    }
}
