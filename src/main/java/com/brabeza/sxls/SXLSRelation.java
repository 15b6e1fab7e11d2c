package com.brabeza.sxls;

/**
 * A predecessor of a task, by the predecessor's task ID.
 */
public class SXLSRelation {

    public int taskId;

    public SXLSRelation(int taskId) {
        this.taskId = taskId;
    }
}
