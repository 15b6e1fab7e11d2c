/*
 * Reads a comma-separated task list into an SXLSFile. Read resets the reader's shared state (the
 * target file, the header index in fieldKeys and the next free custom text slot), checks the path,
 * loads every line and hands the lines to getFileFromData. That method maps each header column to
 * a numeric field code in mapXtoS, builds one SXLSTask per later line through getTaskFromRow, then
 * links parents to children by outline number. Any failure leaves Read as an SXLSException with a
 * generic message.
 */
package com.brabeza.sxls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSVReader{

    /**
     * The file being built by the current Read; it is replaced at the start of each call.
     */
    private SXLSFile sxlsFile;

    /**
     * Maps lowercased header text to its column index. It is filled from the header line and read
     * by getFieldViaKey; a repeated header keeps the later column.
     */
    Map fieldKeys = new HashMap();

    /**
     * Next free index in sxlsFile.textCol. Columns with unrecognised headers take slots in header
     * order and get field code slot + 13.
     */
    int nextTextColOpen = 0;

    /**
     * Returns the row's value in the column that the header named field. Returns an empty string
     * when no header named the field. The parse calls below then throw, and the exception is
     * rewrapped as SXLSException.
     */
    private String getFieldViaKey(String[] fields, String field) {
    	String retVal = "";
    	if (fieldKeys.containsKey(field))
    		retVal = fields[(Integer)fieldKeys.get(field)];
    	return retVal;
    }
    
    /**
     * Builds one task by looking up each value through the header index. Dates must be in
     * MM/dd/yyyy form, and id and percent complete must be integers. Any parse or index failure is
     * rethrown as SXLSException carrying only the original message.
     */
    private SXLSTask getTaskFromRow(String[] fields, int rowId) throws SXLSException{
    	String outlineNumber = null;
    	String name = null;
    	Date start = null;
    	Date finish = null;
    	double duration = 0;
    	String notes = null;
    	String resources = null;
    	int percentComplete = 0;
    	int outlineLevel = 1;
    
    	try {
    		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

    		int id = Integer.parseInt(getFieldViaKey(fields, "id"));
    		outlineNumber = getFieldViaKey(fields, "outline");
    		name = getFieldViaKey(fields, "name");
    		start = formatter.parse(getFieldViaKey(fields, "start"));
    		finish = formatter.parse(getFieldViaKey(fields, "finish"));
    		duration = Double.parseDouble(getFieldViaKey(fields, "duration"));
    		notes = getFieldViaKey(fields, "notes");
    		percentComplete = Integer.parseInt(getFieldViaKey(fields, "percentcomplete"));
    		
    		return new SXLSTask(id, outlineNumber, name, start, finish, duration, notes, percentComplete);
    	}catch (Exception e){
    		throw new SXLSException(e.getMessage());
    	}
    }

    private SXLSFile getFileFromData(String[] data) throws SXLSException{
    	// The header is split without a limit, so trailing empty header names are dropped. An
    	// empty file still yields one empty header and no rows.
    	String[] fields = data[0].split(",");
    	
    	for (int field = 0; field < fields.length; field++) {
    		// Keys are lowercased here, while the field-code checks below compare the original
    		// text with case.
    		fieldKeys.put(fields[field].toLowerCase(), field);
    		String fieldName = fields[field];
    		if (fieldName.equals("Task Name")){
    			sxlsFile.mapXtoS.put(field, 4);
    		}else if (fieldName.equals("Start")){
    			sxlsFile.mapXtoS.put(field, 3);
    		}else if (fieldName.equals("Finish")){
    			sxlsFile.mapXtoS.put(field, 1);
    		}else if (fieldName.equals("Duration")){
    			sxlsFile.mapXtoS.put(field, 0);
    		}else if (fieldName.equals("Resources")){
    			sxlsFile.mapXtoS.put(field, 2);
    		}else if (fieldName.equals("Notes")){
    			sxlsFile.mapXtoS.put(field, 5);
    		}else if (fieldName.equals("% Complete")){
    			sxlsFile.mapXtoS.put(field, 6);
    		}else if (fieldName.equals("Outline Level")){
    			sxlsFile.mapXtoS.put(field, 7);
    		}else if (fieldName.equals("Outline Number")){
    			sxlsFile.mapXtoS.put(field, 8);
    		}else if (fieldName.equals("Predecessors")){
    			sxlsFile.mapXtoS.put(field, 9);
    		}else if (fieldName.equals("Summary")){
    			sxlsFile.mapXtoS.put(field, 10);
    		}else if (fieldName.equals("ID")){
    			sxlsFile.mapXtoS.put(field, 11);
    		}else if (fieldName.equals("WBS")){
    			sxlsFile.mapXtoS.put(field, 12);
    		}else if (fieldName.equals("Milestone")){
    			sxlsFile.mapXtoS.put(field, 43);
    		}else if (fieldName.equals("Critical")){
    			sxlsFile.mapXtoS.put(field, 44);
    		}else {
    			// Once every textCol slot is taken, further unrecognised columns get no mapping.
    			if (nextTextColOpen < sxlsFile.textCol.length){
    				sxlsFile.mapXtoS.put(field, nextTextColOpen + 13);
    				sxlsFile.textCol[nextTextColOpen] = fieldName;
    				nextTextColOpen++;
    			}
    		}
    	}

    	for (int row = 1; row < data.length; row++) {
    		// The -1 limit keeps trailing empty values, so "1,a,," gives four fields and header
    		// column indexes stay in range for rows that end in blanks.
    		String[] rowFields = data[row].split(",", -1);
    		SXLSTask task = getTaskFromRow(rowFields, row);
    		sxlsFile.getAllTasks().add(task);
    	}

    	// Each task gets as children the tasks whose outline number is its own plus one segment.
    	for (SXLSTask parent : sxlsFile.getAllTasks())
    		for (SXLSTask child : sxlsFile.getAllTasks())
    			if (isChild(parent.outlineNumber, child.outlineNumber))
    				parent.addChildTask(child);

    	return sxlsFile;
    }

    /**
     * Returns the stream's lines in order. Joining with '\n' and splitting again drops trailing
     * empty lines, since String.split discards trailing empty strings. Closing the reader also
     * closes the stream.
     */
    private String[] getFileContent(FileInputStream fs) throws IOException{
    	try(BufferedReader br = new BufferedReader(new InputStreamReader(fs))) {
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while ((line = br.readLine()) != null) {
    			sb.append(line);
    			sb.append('\n');
    		}
    		return sb.toString().split("\n");
    	}
    }
    
    /**
     * True only when potentialChild is one dotted segment below parent: "1.2" is a child of "1",
     * but "1.2.3" is not. A value with no dot makes substring throw, and so does a null argument;
     * both give false, so top-level tasks have no parent.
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
     * Every exception, including an SXLSException from row parsing, is wrapped with the same
     * generic message and kept as the cause.
     */
    public SXLSFile Read(String path) throws SXLSException{
        sxlsFile = new SXLSFile();
        nextTextColOpen = 0;
        fieldKeys.clear();
        try{
        	// The path is checked as given, before "." and ".." segments are resolved, and its
        	// canonical path is then opened.
        	CSVReader.CheckPath(path);
            sxlsFile = getFileFromData(getFileContent(new FileInputStream(new File(path).getCanonicalPath())));
        }catch (Exception ex){
            throw new SXLSException(ex,"The file could not be opened, or it was not in the proper format.");
        }
        return sxlsFile;        
    }
    
	/* Checks the file name and path for invalid characters */
	public static void CheckPath(String path) throws IOException {
		String fSep = System.getProperty("file.separator");
		// Each segment between separators is tested on its own against both patterns, and the
		// first match throws IOException.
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
