package oracle.dbtools.data.model;

/**
 * A column as a {@link Baseable} hands it out.
 */
public class Column {
}
