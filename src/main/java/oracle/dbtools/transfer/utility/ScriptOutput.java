package oracle.dbtools.transfer.utility;

/**
 * What a script run on a target gave back. rc stays -1 when the script never ran.
 */
public class ScriptOutput {

    public String stdout;

    public String stderr;

    public int rc = -1;
}
