package com.brabeza.sxls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plan read from a spreadsheet: its tasks, resources and resource assignments.
 */
public class SXLSFile {

    /**
     * Text each task's 30 custom text slots start from.
     */
    public static String[] defaultCustomText = Collections.nCopies(30, "").toArray(new String[0]);

    /**
     * Sheet column to field code, filled from the header row.
     */
    public Map<Integer, Integer> mapXtoS = new HashMap<Integer, Integer>();

    /**
     * The header names of the custom text columns; slot n holds code 13 + n.
     */
    public String[] textCol = new String[30];

    public List<SXLSTask> allTasks = new ArrayList<SXLSTask>();

    public List<SXLSResource> allResources = new ArrayList<SXLSResource>();

    public List<SXLSResourceAssignment> allResourceAssignments = new ArrayList<SXLSResourceAssignment>();

    /**
     * Resources by trimmed name.
     */
    public Map<String, SXLSResource> resourceMap = new HashMap<String, SXLSResource>();

    public List<SXLSTask> getAllTasks() {
        return allTasks;
    }
}
