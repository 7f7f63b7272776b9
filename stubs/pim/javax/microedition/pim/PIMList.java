/*
 * Stand-in for JSR-75's PIMList (see PIM).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public abstract class PIMList {
    public abstract Enumeration items() throws PIMException;

    public abstract void close() throws PIMException;
}
