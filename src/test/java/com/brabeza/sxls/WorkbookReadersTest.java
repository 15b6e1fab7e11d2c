/*
 * Builds each workbook in memory with POI, saves it to a temporary file and reads it back through
 * HSSFReader or XSSFReader. The PLAN rows drive one shared check of task fields, milestones,
 * percentages, predecessors, children, custom columns and shared resources. Smaller tables test
 * skipped rows, the row number in a bad predecessor message, and the single open-failure message
 * for refused paths and non-workbook files.
 */
package com.brabeza.sxls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads workbooks made here with POI through HSSFReader (.xls) and XSSFReader (.xlsx).
 */
public class WorkbookReadersTest {

    private static final String OPEN_FAILED = "The file could not be opened, or it was not in the proper format.";
    private static final Date MAR15 = new GregorianCalendar(2021, 2, 15).getTime();
    private static final Date MAR20 = new GregorianCalendar(2021, 2, 20).getTime();

    /**
     * The header has eleven cells and each data row ten, so the numeric header 2024 names a column
     * that no row fills. Owner holds text, a number or nothing, and the Resources cells carry
     * spaces to test trimming.
     */
    private static final Object[][] PLAN = {
        {"ID", "Outline Number", "Task Name", "Start", "Finish", "Duration", "% Complete", "Predecessors", "Resources", "Owner", 2024},
        {1, "1", "Build", MAR15, MAR20, 5, 0.29, null, "Ann , Bob", "Kim"},
        {2, "1.1", "Design", MAR15, MAR15, 0, 1, "", " Bob ", 42},
        {3, "1.2", "Test", MAR15, MAR20, 3, 0, "2, 1", "Ann", null},
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes rows to the first sheet; null leaves the cell out. */
    private String write(Workbook wb, String name, Object[]... rows) throws IOException {
        Sheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object v = rows[r][c];
                // Strings, Dates and Numbers each get a cell; any other non-null type fails the
                // cast to Number.
                if (v instanceof String) {
                    row.createCell(c).setCellValue((String) v);
                } else if (v instanceof Date) {
                    row.createCell(c).setCellValue((Date) v);
                } else if (v != null) {
                    row.createCell(c).setCellValue(((Number) v).doubleValue());
                }
            }
        }
        File f = new File(tmp.getRoot(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            wb.write(out);
        }
        // The workbook is closed after writing, so each call needs a new one.
        wb.close();
        return f.getPath();
    }

    /** Reads the rows through HSSFReader, then through XSSFReader. */
    private List<SXLSFile> readBoth(Object[]... rows) throws Exception {
        List<SXLSFile> files = new ArrayList<SXLSFile>();
        // Index 0 is the .xls result and index 1 the .xlsx one. The two names keep the files apart
        // in the same folder.
        files.add(new HSSFReader().Read(write(new HSSFWorkbook(), "plan.xls", rows)));
        files.add(new XSSFReader().Read(write(new XSSFWorkbook(), "plan.xlsx", rows)));
        return files;
    }

    private void checkPlan(SXLSFile file) {
        assertEquals(3, file.allTasks.size());
        SXLSTask build = file.allTasks.get(0), design = file.allTasks.get(1), test = file.allTasks.get(2);
        assertEquals(1, build.id);
        assertEquals("Build", build.name);
        assertEquals(MAR15, build.start);
        assertEquals(MAR20, build.finish);
        assertEquals(5.0, build.duration, 0);
        // The sheet holds 0.29, which must arrive as 29.
        assertEquals(29, build.percentComplete);
        assertFalse(build.getMilestone());
        // Design's duration is 0, while Build's is 5.
        assertTrue("zero duration makes a milestone", design.getMilestone());
        assertEquals(100, design.percentComplete);

        assertEquals(2, test.predecessors.size());
        assertEquals(2, test.predecessors.get(0).taskId);
        // Order follows the cell text "2, 1", not task order.
        assertEquals(1, test.predecessors.get(1).taskId);
        // An empty Predecessors string gives an empty list.
        assertEquals(0, design.predecessors.size());
        assertEquals(List.of(design, test), build.childTasks);

        assertEquals("Owner", file.textCol[0]);
        // A numeric header cell becomes its text without a decimal part.
        assertEquals("2024", file.textCol[1]);
        assertEquals("Kim", build.customText[0]);
        assertEquals("42", design.customText[0]);
        // Test's Owner cell is missing, and it reads as the empty string.
        assertEquals("", test.customText[0]);

        // Names are trimmed and shared: Ann is 1, Bob is 2, whichever row names them again.
        assertEquals(2, file.allResources.size());
        // Each entry is task id:resource id name, in row order and then cell order: row 1 names
        // Ann then Bob, row 2 names Bob, and row 3 names Ann.
        String[] expected = {"1:1 Ann", "1:2 Bob", "2:2 Bob", "3:1 Ann"};
        assertEquals(expected.length, file.allResourceAssignments.size());
        for (int i = 0; i < expected.length; i++) {
            SXLSResourceAssignment a = file.allResourceAssignments.get(i);
            assertEquals(expected[i], a.task.id + ":" + a.resource.id + " " + a.resource.name);
        }
    }

    @Test
    public void readsXlsPlan() throws Exception {
        // A second read with the same reader gives the same result.
        HSSFReader reader = new HSSFReader();
        String path = write(new HSSFWorkbook(), "plan.xls", PLAN);
        reader.Read(path);
        // The first result is discarded and only the second is checked. Nothing the first read
        // leaves in the reader may change the second, such as doubled resources or shifted custom
        // columns.
        checkPlan(reader.Read(path));
    }

    @Test
    public void readsXlsxPlan() throws Exception {
        XSSFReader reader = new XSSFReader();
        String path = write(new XSSFWorkbook(), "plan.xlsx", PLAN);
        reader.Read(path);
        checkPlan(reader.Read(path));
    }

    @Test
    public void skipsBlankRowsAndDropsRowsWithTextId() throws Exception {
        for (SXLSFile file : readBoth(
                new Object[] {"ID", "Duration", "Task Name"},
                new Object[] {7, 1, "First"},
                new Object[] {8, 2, " "},
                new Object[] {"x", 1, "Dropped"},
                new Object[] {null, null, "Sparse"})) {
            // Of the four data rows, the one whose name is a single space and the one with text ID
            // x yield no task.
            assertEquals(2, file.allTasks.size());
            assertEquals("First", file.allTasks.get(0).name);
            SXLSTask sparse = file.allTasks.get(1);
            assertEquals("Sparse", sparse.name);
            // Skipped and dropped rows are not counted, so the default id and outline number follow on.
            assertEquals(2, sparse.id);
            assertEquals("2", sparse.outlineNumber);
        }
    }

    @Test
    public void badPredecessorFailsNamingItsRow() throws Exception {
        Object[] header = {"Task Name", "Duration", "Predecessors"};
        try {
            // Row numbers count the header as row 1, so the bad cell in the third sheet row is row
            // 3; the numeric 0 in the row before it does not fail.
            new HSSFReader().Read(write(new HSSFWorkbook(), "bad.xls", header, new Object[] {"A", 1, 0}, new Object[] {"B", 1, "1,x"}));
            fail();
        } catch (SXLSException e) {
            assertEquals("The Predecessors value on row 3 is not valid.", e.getMessage());
        }
        try {
            // Here the bad cell sits on the first data row, so the message names row 2.
            new XSSFReader().Read(write(new XSSFWorkbook(), "bad.xlsx", header, new Object[] {"A", 1, "1,x"}));
            fail();
        } catch (SXLSException e) {
            assertEquals("The Predecessors value on row 2 is not valid.", e.getMessage());
        }
    }

    @Test
    public void refusesBadPathsAndFilesThatAreNotWorkbooks() throws Exception {
        // A good workbook reached through "..": the failure comes from CheckPath, kept as the cause.
        write(new XSSFWorkbook(), "plan.xlsx", PLAN);
        String encoded = tmp.newFolder("x").getPath() + "/../plan.xlsx";
        File text = tmp.newFile("text.xls");
        Files.writeString(text.toPath(), "not a workbook");
        // Both readers are tried on both paths. Only the .. path is also checked for its cause;
        // the text file just has to fail.
        for (String path : new String[] {encoded, text.getPath()}) {
            for (int reader = 0; reader < 2; reader++) {
                try {
                    if (reader == 0) {
                        new HSSFReader().Read(path);
                    } else {
                        new XSSFReader().Read(path);
                    }
                    fail();
                } catch (SXLSException e) {
                    assertEquals(OPEN_FAILED, e.getMessage());
                    if (path.equals(encoded)) {
                        assertEquals("Invalid File Name", e.getCause().getMessage());
                    }
                }
            }
        }
    }
}
