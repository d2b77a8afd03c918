/*
 * Describes a table-like model: read its table, columns and column types, rename the table, and
 * replace or add columns.
 */
package oracle.dbtools.data.model;

public interface Baseable {

    public Table getTable();

    public Column[] getColumns();

    public Column getColumn(int offset);
    
    public String getDataType(Column col);

    //
    // Edit Operations
    //
    
    public void setTableName(String name);

    public void setColumns(Column[] columns);
    
    public void addColumn(Column newColumn);   

}
