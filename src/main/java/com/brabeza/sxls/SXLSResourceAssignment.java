package com.brabeza.sxls;

/**
 * One resource assigned to one task.
 */
public class SXLSResourceAssignment {

    public SXLSTask task;
    public SXLSResource resource;

    public SXLSResourceAssignment(SXLSTask task, SXLSResource resource) {
        this.task = task;
        this.resource = resource;
    }
}
