import java.util.Vector;

/**
 * Vector helpers shared by ContactEntry and CommSession.
 */
public final class VectorUtil {

    /**
     * A new Vector with the elements of a followed by those of b; a null argument counts as empty.
     */
    public static Vector concatenate(Vector a, Vector b) {
        Vector result = new Vector();
        for (int i = 0; a != null && i < a.size(); i++) {
            result.addElement(a.elementAt(i));
        }
        for (int i = 0; b != null && i < b.size(); i++) {
            result.addElement(b.elementAt(i));
        }
        return result;
    }
}
