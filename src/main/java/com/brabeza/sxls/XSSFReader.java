/*
 * Reads the first sheet of an .xlsx workbook into an SXLSFile of tasks, resources and resource
 * assignments. The first row the sheet's row iterator returns is the header: each recognised
 * heading maps its column to a numeric field code in mapXtoS, and other headings take custom text
 * slots. Each later non-blank row is read cell by cell through that map into one SXLSTask.
 * Comma-separated Resources become shared SXLSResource objects plus one assignment per name, and
 * Predecessors become an SXLSRelationList. After all rows are read, tasks are linked to children
 * whose outline number extends theirs by one dotted level.
 */
package com.brabeza.sxls;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XSSFReader {
    /**
     * Result under construction; each Read call replaces it, so the column map and lists from an
     * earlier call are not reused.
     */
    private SXLSFile sxlsFile;
    /**
     * Count of custom text slots taken so far by header columns, and so the next free slot. Read
     * resets it.
     */
    int nextTextColOpen = 0;

    /**
     * A text cell gives true only for "yes" in any case, so "Yes" and "YES" are true and any other
     * text returns false at once. Otherwise the cell is read as a number, and any value above zero
     * is true. If neither read succeeds, the result is false.
     */
    private boolean getBooleanValueFromCell(XSSFCell cell) {
        try {
            if (cell.getRichStringCellValue().getString().toLowerCase().equals("yes")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        // Reached only when the text read threw, as it does for a numeric cell.
        try {
            if (cell.getNumericCellValue() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Looks up the field code the header row gave this column, returning -1 for columns with no
     * recognised or slotted heading so callers can skip them.
     */
    private int getFieldFromColumn(int col) {
        Integer field = sxlsFile.mapXtoS.get(col);
        if (field == null) {
            return -1;
        } else
            return field.intValue();
    }

    /**
     * A row counts as blank when the text values of its Duration, Finish, Start, Task Name and %
     * Complete columns join to nothing but whitespace. Only text is counted: a date or number cell
     * throws on the string read and adds nothing, as does a null cell. So a row whose only value
     * is a date under Start is treated as blank.
     */
    private boolean isBlankRow(XSSFRow row) {
        boolean isBlank = true;
        short lastCell = row.getLastCellNum();
        StringBuffer rowText = new StringBuffer();
        XSSFCell cell = null;
        // getLastCellNum is one past the last cell index, or -1 for a row with no cells, in which
        // case the loop does not run and the row is blank.
        for (short col = 0; col < lastCell; col++) {
            cell = row.getCell(col);
            switch (getFieldFromColumn(col)) {
                case 0: { // duration
                    try {
                        rowText.append(cell.getRichStringCellValue().getString());
                    } catch (Exception z) {
                    }
                    break;
                }
                case 1: { // finish date
                    try {
                        rowText.append(cell.getRichStringCellValue().getString());
                    } catch (Exception z) {
                    }
                    break;
                }
                case 3: { // start date
                    try {
                        rowText.append(cell.getRichStringCellValue().getString());
                    } catch (Exception z) {
                    }
                    break;
                }
                case 4: { // task name
                    try {
                        rowText.append(cell.getRichStringCellValue().getString());
                    } catch (Exception z) {
                    }
                    break;
                }
                case 6: { // percent complete
                    try {
                        rowText.append(cell.getRichStringCellValue().getString());
                    } catch (Exception z) {
                    }
                    break;
                }
            }
        }
        // Trimming makes cells holding only spaces count as empty.
        String s = rowText.toString();
        s = s.trim();
        if (s.length() > 0)
            isBlank = false;
        return isBlank;
    }

    /**
     * Returns the cell's text, else its numeric value as a whole number, else an empty string when
     * both reads fail.
     */
    private String getCustomColumnText(XSSFCell cell) {
        String ret = "";
        try {
            ret = cell.getRichStringCellValue().getString();
        } catch (Exception a) {
            try {
                // The cast truncates toward zero, so 12.7 becomes "12" and 3.0 becomes "3".
                ret = Long.toString((long) cell.getNumericCellValue());
            } catch (Exception b) {
            }
        }
        return ret;
    }

    /**
     * True when child minus its last dotted part equals parent, e.g. "1" and "1.2" give true,
     * while "1" and "1.2.3" give false because the prefix is "1.2". A child without a dot makes
     * substring throw, and a null parent makes equals throw; either way the result is false.
     */
    private boolean isChild(String parent, String child) {
        boolean v = false;
        try {
            v = parent.equals(child.substring(0, child.lastIndexOf('.')));
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Builds and returns a new SXLSFile from the workbook at filename, throwing SXLSException when
     * the file cannot be opened or parsed or when a Start, Finish, % Complete, Outline Level,
     * Outline Number, Predecessors or WBS cell cannot be read as the type that field needs.
     */
    public SXLSFile Read(String filename) throws SXLSException {
        sxlsFile = new SXLSFile();
        // Custom slots are counted per file, so the counter must restart before the header row
        // assigns them again.
        nextTextColOpen = 0;
        XSSFWorkbook wb = null;
        try {
            File f = new File(filename);
            String canonicalPath = f.getCanonicalPath();
            // The raw filename is passed to HSSFReader.CheckPath before the file is opened; an
            // exception from it is wrapped in the same SXLSException as an open or parse failure.
            HSSFReader.CheckPath(filename);
            FileInputStream in = new FileInputStream(canonicalPath);
            wb = new XSSFWorkbook(in);
        } catch (Exception e) {
            throw new SXLSException(e, "The file could not be opened, or it was not in the proper format.");
        }
        // Only the first worksheet is read; any other sheets are ignored.
        XSSFSheet sheet = wb.getSheetAt(0);
        int rowIndex = 0;
        int nextResourceID = 1;
        // Holds tasks keyed by outline number so children can be found after all rows are read. A
        // TreeMap orders keys as strings, so "1.10" comes before "1.2", and a repeated outline
        // number keeps only the later task.
        TreeMap<String, SXLSTask> taskMap = new TreeMap<String, SXLSTask>();
        Iterator<Row> rowIterator = sheet.rowIterator();

        XSSFRow row = null;

        while (rowIterator.hasNext()) {
            // These per-row values are reset on every pass so nothing carries over from the
            // previous row. A field with no column keeps its default here, e.g. outline level 1.
            String name = null;
            Date start = null;
            Date finish = null;
            double duration = 0;
            String resources = null;
            String notes = null;
            int percentComplete = 0;
            int outlineLevel = 1;
            String outlineNumber = null;
            String predecessors = null;
            String predecessorsEdited = null;
            boolean summary = false;
            int id = 0;
            String wbs = null;
            boolean milestone = false;
            boolean critical = false;
            SXLSRelationList relations = null;

            row = (XSSFRow) rowIterator.next();

            boolean rowHasError = false;

            // rowIndex is 0 only for the first row returned, which is taken as the header whatever
            // it contains.
            if (rowIndex == 0) {
                // The header row maps each column to a field
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    XSSFCell cell = row.getCell(i);
                    if (null != cell) {
                        // Header cells are read as text, or a number as its whole value.
                        String columnName = getCustomColumnText(cell);
                        if (columnName.equals("Task Name")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(4));
                        } else if (columnName.equals("Start")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(3));
                        } else if (columnName.equals("Finish")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(1));
                        } else if (columnName.equals("Duration")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(0));
                        } else if (columnName.equals("Resources")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(2));
                        } else if (columnName.equals("Notes")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(5));
                        } else if (columnName.equals("% Complete")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(6));
                        } else if (columnName.equals("Outline Level")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(7));
                        } else if (columnName.equals("Outline Number")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(8));
                        } else if (columnName.equals("Predecessors")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(9));
                        } else if (columnName.equals("Summary")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(10));
                        } else if (columnName.equals("ID")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(11));
                        } else if (columnName.equals("WBS")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(12));
                        } else if (columnName.equals("Milestone")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(43));
                        } else if (columnName.equals("Critical")) {
                            sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(44));
                        } else {
                            // This is a custom text field
                            if (nextTextColOpen < sxlsFile.textCol.length) {
                                // Custom headings get codes 13 upward in order of appearance. Once
                                // every entry of textCol is taken, further unrecognised headings
                                // stay unmapped and their columns are skipped in data rows.
                                sxlsFile.mapXtoS.put(Integer.valueOf(i), Integer.valueOf(13
                                        + nextTextColOpen));
                                sxlsFile.textCol[nextTextColOpen] = columnName;
                                nextTextColOpen++;
                            }
                        }
                    }
                }
            } else {
                // Blank rows produce no task and no resources.
                if (isBlankRow(row)) {
                    continue;
                }
                // Thirty entries cover field codes 13 to 42, indexed by code minus 13. Starting
                // from SXLSFile.defaultCustomText means columns absent from the row keep the
                // default, which therefore needs at least 30 entries.
                String customText[] = new String[30];
                System.arraycopy(SXLSFile.defaultCustomText, 0, customText, 0, customText.length);
                // Outline number and ID default to the row index, so a sheet without those columns
                // still yields distinct outline numbers and IDs.
                outlineNumber = Integer.toString(rowIndex);
                summary = false;
                id = rowIndex;
                // Cells are visited left to right. If two columns map to the same field, the
                // rightmost value wins.
                for (short col = 0; col < row.getLastCellNum(); col++) {
                    XSSFCell cell = row.getCell(col);
                    int field = getFieldFromColumn(col);
                    if (-1 == field) {
                        continue;
                    }
                    if (null == cell) {
                        continue;
                    }
                    // Cleared for each cell, so only a failure in the cell just read can stop the
                    // row.
                    rowHasError = false;
                    switch (field) {
                        // A cell that is not a date, such as text, makes getDateCellValue throw.
                        // The message uses rowIndex + 1 to give a 1-based row number.
                        case 3: { // start date
                            try {
                                start = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new SXLSException(e, "The Start Date on row "
                                        + Integer.toString(rowIndex + 1) + " is not valid.");
                            }
                            break;
                        }
                        case 1: { // finish date
                            try {
                                finish = cell.getDateCellValue();
                            } catch (Exception e) {
                                throw new SXLSException(e, "The Finish Date on row "
                                        + Integer.toString(rowIndex + 1) + " is not valid.");
                            }
                            break;
                        }
                        case 0: { // duration
                            try {
                                // An unreadable duration falls back to 0, which later also marks
                                // the task a milestone.
                                duration = cell.getNumericCellValue();
                            } catch (Exception e) {
                                duration = 0;
                            }
                            break;
                        }
                        case 2: { // resources
                            try {
                                resources = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                resources = "";
                            }
                            break;
                        }
                        case 4: { // task name
                            try {
                                name = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                name = "";
                            }
                            break;
                        }
                        case 5: { // notes
                            try {
                                notes = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                notes = null;
                            }
                            break;
                        }
                        case 6: { // percent complete
                            try {
                                // The fraction is scaled by 100 through BigDecimal to avoid binary
                                // rounding: 0.29 times 100 as a double is 28.999999999999996 and
                                // would truncate to 28, while
                                // BigDecimal.valueOf(0.29).movePointRight(2) is exactly 29.
                                percentComplete = java.math.BigDecimal.valueOf(cell.getNumericCellValue()).movePointRight(2).intValue();
                            } catch (Exception e) {
                                throw new SXLSException(e, "The Percent Complete value on row "
                                        + Integer.toString(rowIndex + 1) + " is not valid.");
                            }
                            break;
                        }
                        case 7: { // outline level
                            try {
                                // The cast truncates, so 2.9 gives level 2.
                                outlineLevel = (int) cell.getNumericCellValue();
                            } catch (Exception e) {
                                throw new SXLSException(e, "The Outline Level value on row "
                                        + Integer.toString(rowIndex + 1) + " is not valid.");
                            }
                            break;
                        }
                        case 8: { // outline number
                            try {
                                outlineNumber = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    // Numeric outline numbers become text, and a trailing ".0" is
                                    // dropped so 3.0 gives "3" while 1.2 stays "1.2".
                                    outlineNumber = Double.toString(cell.getNumericCellValue());
                                    if (outlineNumber.endsWith(".0")) {
                                        outlineNumber = outlineNumber.substring(0, outlineNumber.lastIndexOf('.'));
                                    }
                                } catch (Exception z) {
                                    throw new SXLSException(e, "The Outline Number value on row "
                                            + Integer.toString(rowIndex + 1) + " is not valid.");
                                }
                            }
                            break;
                        }
                        case 9: { // predecessors
                            // Starts empty so a cell that is neither text nor number leaves no
                            // predecessors. A numeric cell of 4 becomes "4" after the ".0" is cut.
                            predecessors = "";
                            try {
                                predecessors = cell.getRichStringCellValue().getString();
                            } catch (Exception e) {
                                try {
                                    predecessors = Double.toString(cell.getNumericCellValue());
                                    if (predecessors.endsWith(".0")) {
                                        predecessors = predecessors.substring(0, predecessors.length() - 2);
                                    }
                                } catch (Exception z) {
                                }
                            }
                            predecessorsEdited = null;
                            if (predecessors != null) {
                                predecessorsEdited = predecessors.trim();
                            }
                            relations = null;
                            // An empty value or a lone "0" means the task has no predecessors, and
                            // relations stays null.
                            if (predecessorsEdited != null && predecessorsEdited.length() > 0 && !predecessorsEdited.equals("0")) {
                                // Compose the comma separated list of predecessor IDs into relations
                                relations = new SXLSRelationList();
                                int commaIndex = predecessorsEdited.indexOf(',');
                                int startIndex = 0;
                                // Each comma-terminated part is trimmed and parsed, e.g. "3, 5,8"
                                // yields 3 and 5 here, with 8 left for the final part after the
                                // loop. A part that is not an integer, including an empty one from
                                // ",,", aborts the whole read.
                                while (commaIndex >= 0) {
                                    String relatedTask = predecessorsEdited.substring(startIndex, commaIndex).trim();
                                    int relatedTaskID = 0;
                                    try {
                                        relatedTaskID = Integer.parseInt(relatedTask);
                                    } catch (NumberFormatException f) {
                                        throw new SXLSException(f, "The Predecessors value on row "
                                                + Integer.toString(rowIndex + 1) + " is not valid.");
                                    }
                                    relations.add(new SXLSRelation(relatedTaskID));
                                    startIndex = commaIndex + 1;
                                    commaIndex = predecessorsEdited.indexOf(',', startIndex);
                                }
                                // The text after the last comma, or the whole value when there is
                                // no comma, is the final ID.
                                String relatedTask = predecessorsEdited.substring(startIndex).trim();
                                int relatedTaskID = 0;
                                try {
                                    relatedTaskID = Integer.parseInt(relatedTask);
                                } catch (NumberFormatException f) {
                                    throw new SXLSException(f, "The Predecessors value on row "
                                            + Integer.toString(rowIndex + 1) + " is not valid.");
                                }
                                relations.add(new SXLSRelation(relatedTaskID));
                            } // end if predecessors is not null
                            break;
                        }
                        case 10: { // summary
                            summary = getBooleanValueFromCell(cell);
                            break;
                        }
                        case 11: { // ID
                            try {
                                // A non-numeric ID does not throw. It sets rowHasError, which
                                // drops the whole row without a task.
                                id = (int) cell.getNumericCellValue();
                            } catch (Exception e) {
                                rowHasError = true;
                            }
                            break;
                        }
                        case 12: { // WBS
                            try {
                                wbs = cell.getRichStringCellValue().getString();
                            } catch (Exception f) {
                                try {
                                    // Unlike outline number, a numeric WBS keeps its ".0", so 2
                                    // becomes "2.0".
                                    wbs = Double.toString(cell.getNumericCellValue());
                                } catch (Exception g) {
                                    throw new SXLSException(f, "The WBS value on row "
                                            + Integer.toString(rowIndex + 1) + " is not valid.");
                                }
                            }
                            break;
                        }
                        // custom text columns
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42: {
                            // The slot is the field code minus 13, matching the slot the header
                            // assigned.
                            customText[field - 13]
                                    = getCustomColumnText(cell);
                            break;
                        }
                        case 43: { // milestone
                            milestone = getBooleanValueFromCell(cell);
                            break;
                        }
                        case 44: { // critical
                            critical = getBooleanValueFromCell(cell);
                            break;
                        }
                    }
                    // Stops reading further cells once the row is known to be dropped.
                    if (rowHasError) {
                        break;
                    }
                }
                if (rowHasError) {
                    continue;
                }
                // The task is built from the values gathered above. Any field whose column was
                // absent or skipped keeps its default from the top of the loop.
                SXLSTask task = new SXLSTask(rowIndex, outlineNumber, name, start, finish, duration, notes, percentComplete);
                // Only tasks with a non-empty outline number can later be found as children.
                if (null != outlineNumber && outlineNumber.length() > 0) {
                    taskMap.put(outlineNumber, task);
                }
                task.setOutlineLevel(outlineLevel);
                if (relations != null) {
                    task.setPredecessors(relations);
                }
                task.setSummary(summary);
                task.setMilestone(milestone);
                // Duration 0 forces the milestone flag on whatever the Milestone column says.
                // Without a Duration column every task has duration 0, so every task becomes a
                // milestone.
                task.setMilestone((duration == 0) ? Boolean.TRUE : task.getMilestone());
                task.setCritical(critical);
                task.setID(id);

                if (wbs != null) {
                    task.setWBS(wbs);
                }

                // Only slots the header actually assigned are copied to the task.
                for (int i = 0; i < nextTextColOpen; i++) {
                    task.setCustomText(i, customText[i]);
                }
                sxlsFile.allTasks.add(task);
                if (resources != null && resources.length() > 0) {
                    // Names are trimmed and matched exactly against resourceMap, so "Ann" on two
                    // rows yields one resource with two assignments.
                    int index = resources.indexOf(',');
                    // A comma after the first character splits the list. Otherwise the whole value
                    // is taken as one name in the else branch.
                    if (index > 0) {
                        int startIndex = 0;
                        while (index >= 0) {
                            String resourceName = resources.substring(startIndex, index).trim();
                            SXLSResource resource = null;
                            if (!sxlsFile.resourceMap.containsKey(resourceName)) {
                                // IDs are handed out from 1 in the order names are first seen
                                // across the sheet.
                                resource = new SXLSResource(nextResourceID++, resourceName);
                                sxlsFile.resourceMap.put(resourceName, resource);
                                sxlsFile.allResources.add(resource);
                            } else {
                                resource = sxlsFile.resourceMap.get(resourceName);
                            }
                            SXLSResourceAssignment resourceAssignment = new SXLSResourceAssignment(task, resource);
                            sxlsFile.allResourceAssignments.add(resourceAssignment);
                            startIndex = index + 1;
                            index = resources.indexOf(',', startIndex);
                        }
                        // The text after the last comma is the final name and gets its assignment
                        // like the others.
                        String resourceName = resources.substring(startIndex).trim();
                        SXLSResource resource = null;
                        if (!sxlsFile.resourceMap.containsKey(resourceName)) {
                            resource = new SXLSResource(nextResourceID++, resourceName);
                            sxlsFile.resourceMap.put(resourceName, resource);
                            sxlsFile.allResources.add(resource);
                        } else {
                            resource = sxlsFile.resourceMap.get(resourceName);
                        }
                        SXLSResourceAssignment resourceAssignment = new SXLSResourceAssignment(task, resource);
                        sxlsFile.allResourceAssignments.add(resourceAssignment);
                    } else {
                        // A value that is only whitespace creates no resource and no assignment.
                        String resourceName = resources.trim();
                        if (resourceName.length() > 0) {
                            SXLSResource resource = null;
                            if (!sxlsFile.resourceMap.containsKey(resourceName)) {
                                resource = new SXLSResource(nextResourceID++, resourceName);
                                sxlsFile.resourceMap.put(resourceName, resource);
                                sxlsFile.allResources.add(resource);
                            } else {
                                resource = sxlsFile.resourceMap.get(resourceName);
                            }
                            SXLSResourceAssignment resourceAssignment = new SXLSResourceAssignment(task, resource);
                            sxlsFile.allResourceAssignments.add(resourceAssignment);
                        }
                    }
                }
            }
            rowIndex++;
        }

        // Each task is compared with every outline number in taskMap, so the cost grows with tasks
        // times outline numbers. Children are added in the map's string order of outline numbers.
        for (SXLSTask t : sxlsFile.allTasks) {
            Iterator<String> iter = taskMap.keySet().iterator();
            while (iter.hasNext()) {
                String outlineNumber = iter.next();
                if (isChild(t.outlineNumber, outlineNumber)) {
                    t.addChildTask(taskMap.get(outlineNumber));
                }
            }
        } // end for task
        // Returns the same object held in sxlsFile, which stays referenced until the next Read
        // call.
        return sxlsFile;
    } // end Read
} // end XSSFReader
