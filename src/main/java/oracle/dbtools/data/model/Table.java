package oracle.dbtools.data.model;

/**
 * A table as a {@link Baseable} hands it out.
 */
public class Table {
}
