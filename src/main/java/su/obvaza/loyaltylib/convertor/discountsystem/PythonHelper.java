package su.obvaza.loyaltylib.convertor.discountsystem;

import java.util.List;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * The shared Jython interpreter and the Python path of the model modules.
 */
public final class PythonHelper {

    /**
     * Read and written only under the class lock, since both static methods are synchronized.
     */
    private static PythonInterpreter interpreter;

    private PythonHelper() {
    }

    /**
     * Adds the paths to sys.path of the default Jython system state, so that every interpreter
     * created afterwards with new PythonInterpreter() imports from them too, and creates the
     * shared interpreter on the first call. A path already present is not added again.
     */
    public static synchronized void createPythonInterpeter(List<String> pythonPaths) {
        PySystemState systemState = Py.getSystemState();
        PyList path = systemState.path;
        for (String pythonPath : pythonPaths) {
            PyObject entry = Py.newStringOrUnicode(pythonPath);
            // __contains__ compares by Python equality, so a path given twice, in one call or
            // across calls, is added once.
            if (!path.__contains__(entry)) {
                path.append(entry);
            }
        }
        // The shared interpreter is created after the paths are added, so its first imports
        // already see them.
        if (interpreter == null) {
            interpreter = new PythonInterpreter();
        }
    }

    /**
     * The interpreter created by createPythonInterpeter, null before the first call.
     */
    public static synchronized PythonInterpreter getPhytonInterpreter() {
        return interpreter;
    }
}
