package com.brabeza.sxls;

import java.util.ArrayList;

/**
 * A task's predecessors, in the order the Predecessors cell lists them.
 */
public class SXLSRelationList extends ArrayList<SXLSRelation> {
}
