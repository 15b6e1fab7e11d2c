/*
 * Writes small CSV plans into a per-test temporary folder and checks what CSVReader returns. It
 * covers parsed fields, children linked by outline number, custom column names, a reused reader,
 * and one shared error message for bad rows and bad paths.
 */
package com.brabeza.sxls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVReaderTest {

    private static final String HEADER = "ID,Outline,Name,Start,Finish,Duration,PercentComplete,Notes\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        // newFile fails if the name already exists in the folder, so each test uses distinct
        // names.
        File f = tmp.newFile(name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    @Test
    public void readsCsvPlan() throws Exception {
        CSVReader reader = new CSVReader();
        SXLSFile file = reader.Read(write("plan.csv", HEADER
                + "1,1,Build,03/15/2021,03/20/2021,5,50,first\n"
                + "2,1.1,Design,03/15/2021,03/17/2021,2.5,25,\n"));
        List<SXLSTask> tasks = file.getAllTasks();
        assertEquals(2, tasks.size());
        SXLSTask build = tasks.get(0), design = tasks.get(1);
        assertEquals(1, build.id);
        assertEquals("1", build.outlineNumber);
        assertEquals("Build", build.name);
        // GregorianCalendar months count from zero, so 2 is March; the expected date is local
        // midnight.
        assertEquals(new GregorianCalendar(2021, 2, 15).getTime(), build.start);
        assertEquals(new GregorianCalendar(2021, 2, 20).getTime(), build.finish);
        assertEquals(5.0, build.duration, 0);
        assertEquals("first", build.notes);
        assertEquals(50, build.percentComplete);
        assertEquals(2, design.id);
        assertEquals("1.1", design.outlineNumber);
        assertEquals(2.5, design.duration, 0);
        // An empty last field gives the empty string, not null.
        assertEquals("", design.notes);
        assertEquals(25, design.percentComplete);
        // Design's outline 1.1 is Build's 1 plus one segment, so Build has one child and Design
        // none.
        assertEquals(List.of(design), build.childTasks);
        assertEquals(List.of(), design.childTasks);
        // Headers the XLS readers do not know are the custom columns.
        assertEquals("Outline", file.textCol[0]);

        // A second read with the same reader keeps nothing of the first header.
        SXLSFile again = reader.Read(write("again.csv", "ID,Outline,Name,Start,Finish,Duration,PercentComplete\n"
                + "1,1,Build,03/15/2021,03/20/2021,5,50\n"));
        // The second header has no Notes column, so notes come back empty.
        assertEquals("", again.allTasks.get(0).notes);
        assertEquals("Outline", again.textCol[0]);
    }

    @Test
    public void badRowOrRefusedPathFailsWithTheOpenMessage() throws Exception {
        try {
            // The start 2021-03-15 is not in the month/day/year form of the good rows, so the
            // whole read fails.
            new CSVReader().Read(write("plan.csv", HEADER + "1,1,Build,2021-03-15,03/20/2021,5,50,first\n"));
            fail();
        } catch (SXLSException e) {
            assertEquals("The file could not be opened, or it was not in the proper format.", e.getMessage());
        }
        try {
            write("good.csv", HEADER + "1,1,Build,03/15/2021,03/20/2021,5,50,first\n");
            // The folder x plus .. leads back to good.csv, which exists, yet the read is refused;
            // the cause carries its own message.
            new CSVReader().Read(tmp.newFolder("x").getPath() + "/../good.csv");
            fail();
        } catch (SXLSException e) {
            assertEquals("The file could not be opened, or it was not in the proper format.", e.getMessage());
            assertEquals("Invalid File Name", e.getCause().getMessage());
        }
    }
}
