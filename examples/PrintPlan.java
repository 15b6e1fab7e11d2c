/*
 * Chooses a reader by the file's suffix (.xlsx, .xls, and anything else as CSV), reads the plan,
 * then prints one line per task and one line per resource assignment. A read failure prints its
 * message and exits with status 1.
 */
import com.brabeza.sxls.CSVReader;
import com.brabeza.sxls.HSSFReader;
import com.brabeza.sxls.SXLSException;
import com.brabeza.sxls.SXLSFile;
import com.brabeza.sxls.SXLSRelation;
import com.brabeza.sxls.SXLSResourceAssignment;
import com.brabeza.sxls.SXLSTask;
import com.brabeza.sxls.XSSFReader;

/**
 * Prints the tasks and resource assignments of the .xls, .xlsx or .csv plan named on the command
 * line.
 */
public class PrintPlan {

    public static void main(String[] args) {
        String path = args[0];
        SXLSFile plan;
        try {
            if (path.endsWith(".xlsx")) {
                plan = new XSSFReader().Read(path);
            } else if (path.endsWith(".xls")) {
                plan = new HSSFReader().Read(path);
            } else {
                plan = new CSVReader().Read(path);
            }
        } catch (SXLSException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Never reached after System.exit, but the compiler needs it to treat plan as
            // definitely assigned below.
            return;
        }
        for (SXLSTask t : plan.allTasks) {
            // %tF prints each date as year-month-day. The predecessor IDs and the children's
            // outline numbers are appended after the formatted text.
            StringBuilder line = new StringBuilder(String.format(
                    "Task %d [%s] %s: start %tF, finish %tF, duration %s, %d%% complete, notes %s, predecessors",
                    t.id, t.outlineNumber, t.name, t.start, t.finish, t.duration, t.percentComplete, t.notes));
            for (SXLSRelation r : t.predecessors) {
                line.append(' ').append(r.taskId);
            }
            line.append(", children");
            for (SXLSTask child : t.childTasks) {
                line.append(' ').append(child.outlineNumber);
            }
            // Custom columns print in slot order and stop at the first unnamed slot. Each task's
            // text comes from the same slot index.
            for (int i = 0; i < plan.textCol.length && plan.textCol[i] != null; i++) {
                line.append(", ").append(plan.textCol[i]).append(": ").append(t.customText[i]);
            }
            System.out.println(line);
        }
        for (SXLSResourceAssignment a : plan.allResourceAssignments) {
            System.out.println("Assignment: task " + a.task.id + ", resource " + a.resource.id + " " + a.resource.name);
        }
    }
}
