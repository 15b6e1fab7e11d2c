/*
 * Reads the first sheet of a legacy binary Excel workbook, opened through Apache POI's POIFS and
 * HSSF classes, into an SXLSFile of tasks, resources and resource assignments. Read takes the
 * first row returned as a header and maps each column to a numeric field code in mapXtoS. Every
 * later non-blank row is then decoded cell by cell through that mapping into one SXLSTask.
 * Resource names are split on commas and shared across rows by name. After all rows are read,
 * tasks are linked to the tasks one outline segment below them.
 */
package com.brabeza.sxls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class HSSFReader{

    /**
     * The file being built by the current Read. getFieldFromColumn reads its column mapping, so it
     * must be set before any row is decoded.
     */
    private SXLSFile sxlsFile;

    /**
     * Count of custom text columns claimed by the header. It also bounds how many custom text
     * values are copied onto each task.
     */
    int nextTextColOpen = 0;

    public HSSFReader(){
    }

    /**
     * A text cell is true only for "yes" in any case; other text is false without the numeric
     * value being tried. A non-text cell falls back to its numeric value, true when above zero, so
     * 1 is true and 0 is false. Anything unreadable gives false.
     */
    private boolean getBooleanValueFromCell(HSSFCell cell){
        try {
            String value = cell.getRichStringCellValue().getString();
            return (value.toLowerCase().equals("yes"));
        }catch (Exception t1){
            try{
                double num = cell.getNumericCellValue();
                return num > 0;
            }catch(Exception t2){
                return false;
            }
        }

    }
    
    /**
     * Returns the field code the header gave this column, or -1 when the column was not mapped.
     */
    private int getFieldFromColumn(int column){
        Integer custom = sxlsFile.mapXtoS.get(column);
        return (custom == null) ? -1 : custom.intValue();
    }

    /**
     * Counts a row as blank when the text of its duration, finish, start, name and percent
     * complete columns trims to nothing. Only text values count: numeric, date and missing cells
     * throw inside the catch blocks and add nothing. So a row holding only numbers in these
     * columns is treated as blank and skipped. A row with no cells has a last cell number of -1
     * and is blank.
     */
    private boolean isBlankRow(HSSFRow row){
        	int cellNum = row.getLastCellNum();
        	StringBuffer rowText = new StringBuffer();
        	for (short i = 0; i < cellNum; i++) {
        		HSSFCell cell = row.getCell(i);
        		
        		switch (getFieldFromColumn(i)) {
        		case 0:
        			try {
        				rowText.append(cell.getRichStringCellValue().getString());
        			} catch (Exception e) {
        				// single numeric value
        			}
        			break;
        		case 1:
        			try {
        				rowText.append(cell.getRichStringCellValue().getString());
        			} catch (Exception e) {
        				// single date value
        			}
        			break;
        		case 3:
        			try {
        				rowText.append(cell.getRichStringCellValue().getString());
        			} catch (Exception e) {
        				// single date value
        			}
        			break;
        		case 4:
        			try {
        				rowText.append(cell.getRichStringCellValue().getString());
        			} catch (Exception e) {
        				// single text value
        			}
        			break;
        		case 6:
        			try {
        				rowText.append(cell.getRichStringCellValue().getString());
        			} catch (Exception e) {
        				// single percentage value
        			}
        			break;
        		}
        	}
        	return rowText.toString().trim().length() == 0;
    }

    /**
     * Returns a text cell as it is and a numeric cell truncated to a whole number, so 12.0 gives
     * "12" and 3.7 gives "3". Any other cell gives an empty string.
     */
    private String getCustomColumnText(HSSFCell cell) {
	    String value;
	    try{
	        value = cell.getRichStringCellValue().getString();
	    }catch(Exception t){
	        try{
	            double check = cell.getNumericCellValue();
	            //it was a number, return it as a number instead of a decimal
	            value = Long.toString((long)check);
	        }catch (Exception t2){
	            value = "";
	        }
	    }
	    return value;
    }
    
    /**
     * True only when potentialChild is one dotted segment below parent, such as "2.1" under "2". A
     * value with no dot, or a null argument, throws inside the try and yields false.
     */
    private boolean isChild(String parent, String potentialChild){
        try{
            String extractedParent = potentialChild.substring(0, potentialChild.lastIndexOf('.'));
            return (parent.equals(extractedParent));
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Only opening the file is wrapped with the generic message. Validation errors while decoding
     * rows leave as their own SXLSException, with a 1-based row number taken from rowCount.
     */
    public SXLSFile Read(String path) throws SXLSException{
    	
        sxlsFile = new SXLSFile();
        nextTextColOpen = 0;
        HSSFWorkbook workbook;
        try{
        	// The path as given is checked first; its canonical path is what gets opened.
        	HSSFReader.CheckPath(path);
            // A file that is not a binary workbook container fails here and gets the generic
            // message.
            POIFSFileSystem input = new POIFSFileSystem(new FileInputStream(new File(path).getCanonicalPath()));
            workbook = new HSSFWorkbook(input);
        }catch (Exception ex){
            throw new SXLSException(ex,"The file could not be opened, or it was not in the proper format.");
        }

        // Only the first sheet is read.
        HSSFSheet sheet = workbook.getSheetAt(0);

        // Counts the header and each row that produced a task; blank and skipped rows do not
        // advance it. It therefore also supplies the default ID and outline number for the next
        // task.
        int rowCount = 0;
        // Resource IDs start at 1 for each Read and advance only when a new resource name appears.
        int nextResourceID = 1;

        // Maps outline number to task and is used after the row loop to attach children. A
        // repeated outline number keeps only the later task.
        TreeMap parentChildMatching = new TreeMap();

        java.util.Iterator rows = sheet.rowIterator();

        int outlineLevel = 1;

        while (rows.hasNext()){
            // Per-row values are reset here and by the declarations below, so nothing carries over
            // from the previous row.
            outlineLevel = 1;
            String taskName = null;
            Date start = null;
            Date finish = null;
            double duration = 0;
            String notes = null;
            String resources = null;
            int percentComplete = 0;
            String wbs = null;
            SXLSRelationList predecessors = null;
            boolean summary = false;
            int id;
            boolean isMilestone = false;
            boolean isCritical = false;
            
            HSSFRow row = (HSSFRow)rows.next();

            boolean skipRow = false;

            // The first row returned is the header. It maps known column names to fixed field
            // codes and other names to custom text slots, reading the names through
            // getCustomColumnText so numeric headers become whole-number text.
            if (rowCount == 0){
                for (int column = 0; column < row.getLastCellNum(); column++){
                    HSSFCell cell = row.getCell(column);
                    if (null != cell){
	                    String columnName = getCustomColumnText(cell);
	                    if (columnName.equals("Task Name")){
	                        sxlsFile.mapXtoS.put(column, 4);
	                    }else if (columnName.equals("Start")){
	                        sxlsFile.mapXtoS.put(column, 3);
	                    }else if (columnName.equals("Finish")){
	                        sxlsFile.mapXtoS.put(column, 1);
	                    }else if (columnName.equals("Duration")){
	                        sxlsFile.mapXtoS.put(column, 0);
	                    }else if (columnName.equals("Resources")){
	                        sxlsFile.mapXtoS.put(column, 2);
	                    }else if (columnName.equals("Notes")){
	                        sxlsFile.mapXtoS.put(column, 5);
	                    }else if (columnName.equals("% Complete")){
	                        sxlsFile.mapXtoS.put(column, 6);
	                    }else if (columnName.equals("Outline Level")){
	                        sxlsFile.mapXtoS.put(column, 7);
	                    }else if (columnName.equals("Outline Number")){
	                        sxlsFile.mapXtoS.put(column, 8);
	                    }else if (columnName.equals("Predecessors")){
	                        sxlsFile.mapXtoS.put(column, 9);
	                    }else if (columnName.equals("Summary")){
	                        sxlsFile.mapXtoS.put(column, 10);
	                    }else if (columnName.equals("ID")){
	                        sxlsFile.mapXtoS.put(column, 11);
	                    }else if (columnName.equals("WBS")){
	                        sxlsFile.mapXtoS.put(column, 12);
	                    }else if (columnName.equals("Milestone")){
	                        sxlsFile.mapXtoS.put(column, 43);
	                    }else if (columnName.equals("Critical")){
	                        sxlsFile.mapXtoS.put(column, 44);
	                    }else {
	                        // Once every textCol slot is taken, further unrecognised columns stay
	                        // unmapped and are ignored in data rows.
	                        if (nextTextColOpen < sxlsFile.textCol.length){
	                            sxlsFile.mapXtoS.put(column, nextTextColOpen + 13);
	                            sxlsFile.textCol[nextTextColOpen] = columnName;
	                            nextTextColOpen++;
	                        }
	
	                    }
                    }
                }
            }else{
            	if (isBlankRow(row)){
                	continue;
                }

                // Custom text starts from the first 30 default values, one for each of field codes
                // 13 to 42.
                String[] customText = new String[30];
                System.arraycopy(SXLSFile.defaultCustomText, 0, customText, 0, customText.length);

                // These defaults apply when the row has no Outline Number or ID column: the first
                // data row gets outline "1" and ID 1.
                String outlineNumber = Integer.toString(rowCount);

                id = rowCount;

                for (short i = 0; i < row.getLastCellNum(); i++){
                    HSSFCell cell = row.getCell(i);
                    int columnFunction = getFieldFromColumn(i);
                

                    // Unmapped columns and missing cells leave the row's defaults in place.
                    if (-1 != columnFunction && null != cell){
                        skipRow = false;
                        switch (columnFunction){
                            case 0:
                                try{
                                    // A non-numeric duration becomes 0, which later also marks the
                                    // task as a milestone.
                                    duration = cell.getNumericCellValue();
                                }catch (Exception t){
                                    duration = 0;
                                }
                                break;
                            case 1:
                                try{
                                    // Finish and start must be readable as dates. A failure aborts
                                    // the whole read rather than skipping the row.
                                    finish = cell.getDateCellValue();
                                }catch (Exception t){
                                    throw new SXLSException(t, "The Finish Date on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                }
                                break;
                            case 2:
                                try{
                                    resources = cell.getRichStringCellValue().getString();
                                }catch(Exception t){
                                    resources = "";
                                }
                                break;
                            case 3:
                                try{
                                    start = cell.getDateCellValue();
                                }catch (Exception t){
                                    throw new SXLSException(t, "The Start Date on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                }
                                break;
                            case 4:
                                try{
                                    taskName = cell.getRichStringCellValue().getString();
                                }catch(Exception t){
                                    taskName = "";
                                }
                                break;
                            case 5:
                                try{
                                    notes = cell.getRichStringCellValue().getString();
                                }catch (Exception t){
                                    notes = null;
                                }
                                break;
                            case 6:
                                try{
                                    // The sheet holds a fraction. BigDecimal.valueOf works from
                                    // the double's decimal text, so 0.29 becomes 29 rather than
                                    // the 28 that 0.29 * 100 truncates to. intValue then drops any
                                    // remaining fraction, so 0.755 gives 75.
                                    percentComplete = java.math.BigDecimal.valueOf(cell.getNumericCellValue()).movePointRight(2).intValue();
                                }catch (Exception t1){
                                    throw new SXLSException(t1, "The Percent Complete value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                }
                                break;
                            case 7:
                                try {
                                    // A fractional outline level is truncated toward zero.
                                    outlineLevel = (int) cell.getNumericCellValue();
                                } catch (Exception t1) {
                                    throw new SXLSException(t1, "The Outline Level value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                }
                                break;
                            case 8:
                                try{
                                    outlineNumber = cell.getRichStringCellValue().getString();
                                }catch (Exception t1){
                                    try{
                                        // A numeric outline number loses a trailing ".0", so 3.0
                                        // becomes "3" while 1.2 stays "1.2".
                                        outlineNumber = Double.toString(cell.getNumericCellValue());
                                        if (outlineNumber.endsWith(".0")){
                                            outlineNumber = outlineNumber.substring(0, outlineNumber.lastIndexOf('.'));
                                        }
                                    }catch(Exception t2){
                                        throw new SXLSException(t1, "The Outline Number value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                    }
                                }
                                break;
                            case 9:
                                // Stays empty when the cell is neither text nor number, which then
                                // means no predecessors.
                                String preds = "";
                                try{
                                    preds = cell.getRichStringCellValue().getString();
                                }catch(Exception t1){
                                    try{
                                        preds = Double.toString(cell.getNumericCellValue());
                                        if (preds.endsWith(".0")){
                                            preds = preds.substring(0, preds.length() -2);
                                        }
                                    }catch (Exception t2){
                                    }
                                }

                                // A blank value or "0" means no predecessors. Otherwise each
                                // comma-separated piece must be an integer: "3, 5" gives relations
                                // to 3 and 5, while "3,,5" or a numeric 2.5 aborts the read.
                                if (preds != null && preds.trim().length() > 0 && !preds.trim().equals("0")){
                                    predecessors = new SXLSRelationList();
                                    int commaIndex = 0;
                                    int lastComma = 0;

                                    commaIndex = preds.indexOf(',');

                                    while (commaIndex >= 0){
                                        int taskId;
                                        SXLSRelation predTask;
                                        try{
                                            taskId = Integer.parseInt(preds.substring(lastComma, commaIndex).trim());
                                            predTask = new SXLSRelation(taskId);
                                            predecessors.add(predTask);
                                        }catch (NumberFormatException e){
                                            //Could not parse this number. This means something is wrong with the record.
                                            //We need to alert the user
                                            throw new SXLSException(e, "The Predecessors value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                        }

                                        lastComma = commaIndex + 1;
                                        commaIndex = preds.indexOf(',', lastComma);
                                    }

                                    int taskId = 0;
                                    SXLSRelation predTask;
                                    try{
                                        // The text after the last comma is the final ID; with no
                                        // comma, it is the whole value.
                                        taskId = Integer.parseInt(preds.substring(lastComma).trim());
                                        predTask = new SXLSRelation(taskId);
                                        predecessors.add(predTask);
                                    }catch (NumberFormatException e){
                                        //Could not parse this number. This means something is wrong with the record.
                                        //We need to alert the user
                                        throw new SXLSException(e, "The Predecessors value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                    }
                                }else{
                                    predecessors = null;
                                }
                                break;
                            case 10:
				                summary = getBooleanValueFromCell(cell);
                                break;
                            case 11:
                                try{
                                    // A fractional ID is truncated toward zero.
                                    id = (int)cell.getNumericCellValue();
                                }catch(Exception t){
                                    skipRow = true;
                                    break;
                                }
                                break;
                            case 12:
                                try {
                                    wbs = cell.getRichStringCellValue().getString();
                                } catch (Exception t1) {
                                    try {
                                        // A numeric WBS keeps its ".0", so 2 becomes "2.0".
                                        wbs = Double.toString(cell.getNumericCellValue());
                                    } catch (Exception t2) {
                                        throw new SXLSException(t1, "The WBS value on row " + Integer.toString(rowCount + 1) + " is not valid.");
                                    }
                                }
                                break;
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
                            case 42:
                                // Field codes 13 to 42 map to custom text slots 0 to 29.
                                customText[columnFunction - 13] = getCustomColumnText(cell);
                                break;
                            case 43:
				                isMilestone = getBooleanValueFromCell(cell);
                                break;
                            case 44:
				                isCritical = getBooleanValueFromCell(cell);
                                break;
                            default:
                                break;
                        }

                        // an unreadable ID skips the rest of the row
                        if (skipRow){
                            break;
                        }
                    }
                }//for int column

                // A skipped row adds no task and does not advance rowCount.
                if (skipRow){
                	continue;
                }

                // The task is built with rowCount; setID below then applies the ID column value
                // when one was read.
                SXLSTask task = new SXLSTask(rowCount, outlineNumber, taskName, start, finish, duration, notes, percentComplete);
                // Only tasks with a non-empty outline number can be found as children later.
                if (null != outlineNumber && outlineNumber.length() > 0){
                    parentChildMatching.put(outlineNumber, task);
                }

                task.setOutlineLevel(outlineLevel);
                if (predecessors != null){
                    task.setPredecessors(predecessors);
                }

                task.setSummary(summary);
                task.setMilestone(isMilestone);
                // A zero duration always marks a milestone; otherwise the Milestone column value
                // stands.
                task.setMilestone((duration == 0) ? Boolean.TRUE : task.getMilestone());
                task.setCritical(isCritical);
                task.setID(id);

                if (wbs != null){
                    task.setWBS(wbs);
                }
                // Only slots claimed by header columns are copied onto the task.
                for (int i = 0; i < nextTextColOpen; i++){
                    task.setCustomText(i, customText[i]);
                }

                sxlsFile.allTasks.add(task);

                // Resources are keyed by trimmed name in resourceMap, so a name seen on an earlier
                // row reuses its resource. For example, "Ann, Bob" creates IDs 1 and 2, and a
                // later "Bob" reuses ID 2. Each name on the row adds one assignment.
                if (resources != null && resources.length() > 0)
                {
                    SXLSResource tempResource = null;
                    SXLSResourceAssignment assignment;

                    int commaIndex = resources.indexOf(',');
                    // With no comma, the whole trimmed value is one name, and an all-space value
                    // assigns nothing.
                    if (commaIndex <= 0){
                        String resourceName = resources.trim();
                        if (resourceName.length() > 0){
                            if (!sxlsFile.resourceMap.containsKey(resourceName)){
                                tempResource = new SXLSResource(nextResourceID++, resourceName);
                                sxlsFile.resourceMap.put(resourceName, tempResource);
                                sxlsFile.allResources.add(tempResource);
                            }else{
                                tempResource = sxlsFile.resourceMap.get(resourceName);
                            }

                            assignment = new SXLSResourceAssignment(task, tempResource);
                            sxlsFile.allResourceAssignments.add(assignment);
                        }
                    }else{

                    int lastComma = 0;

                    while (commaIndex >= 0){
                        String resName = resources.substring(lastComma, commaIndex).trim();

                        if (!sxlsFile.resourceMap.containsKey(resName)){
                            tempResource = new SXLSResource(nextResourceID++, resName);
                            sxlsFile.resourceMap.put(resName, tempResource);
                            sxlsFile.allResources.add(tempResource);
                        }else{
                            tempResource = sxlsFile.resourceMap.get(resName);
                        }

                        assignment = new SXLSResourceAssignment(task, tempResource);
                        sxlsFile.allResourceAssignments.add(assignment);

                        lastComma = commaIndex + 1;
                        commaIndex = resources.indexOf(',', lastComma);
                    }

                    // The part after the last comma is the final name.
                    String resName = resources.substring(lastComma).trim();

                    if (!sxlsFile.resourceMap.containsKey(resName)){
                        tempResource = new SXLSResource(nextResourceID++, resName);
                        sxlsFile.resourceMap.put(resName, tempResource);
                        sxlsFile.allResources.add(tempResource);
                    }else{
                        tempResource = sxlsFile.resourceMap.get(resName);
                    }

                    assignment = new SXLSResourceAssignment(task, tempResource);
                    sxlsFile.allResourceAssignments.add(assignment);
                    }
                }
            }
            rowCount++;
        }//while (rows.hasNext())


        //Set the parent child relationships
        java.util.Iterator allTasks = sxlsFile.allTasks.iterator();
        while (allTasks.hasNext()){
            SXLSTask task = (SXLSTask)allTasks.next();
            Set children = parentChildMatching.keySet();
            Iterator possChildren = children.iterator();
            while (possChildren.hasNext()){
                String childOutline = (String)possChildren.next();
                if (isChild(task.outlineNumber, childOutline)){
                    task.addChildTask((SXLSTask)parentChildMatching.get(childOutline));
                }
            }
        }

        return sxlsFile;
    }
    
	/* Checks the file name and path for invalid characters */
	public static void CheckPath(String path) throws IOException {
		String fSep = System.getProperty("file.separator");
		// Each segment between platform separators is tested on its own against both patterns, and
		// the first match throws IOException. Only the path as given is checked, before Read
		// resolves its canonical form.
		String[] pathArray = path.split(Pattern.quote(fSep));
		String regex = "[^\\w\\s\\W]";
		String regex2 = "\\.\\.|\\.\\./|\\.\\.%255c|%00|%252e%252e%255c|\\.%252e|%252e\\.";
		Pattern p = Pattern.compile(regex);
		Pattern p2 = Pattern.compile(regex2);
		Matcher m;
		Matcher m2;
		for (String pathSegment : pathArray) {
			m = p.matcher(pathSegment);
			m2 = p2.matcher(pathSegment);
			if (m.find() || m2.find()) {
				throw new IOException("Invalid File Name");
			}
		}
	} 
}
