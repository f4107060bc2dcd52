package su.obvaza;

/**
 * Marker of the Python model: the jar or directory holding this class also holds the Python
 * modules under Lib/ (Lib/asttree.py), see impl.parser.AstParser.
 */
public final class ObvazaDiscountPythonModel {

    /**
     * Private and empty, so the class cannot be instantiated from outside and only marks a
     * location.
     */
    private ObvazaDiscountPythonModel() {
    }
}
