/*
 * Runs a Python condition parser inside an embedded Jython interpreter and turns its output into
 * chains of tree nodes. It also converts Python syntax errors into user-facing validation results.
 * The constructor must finish first: it imports the asttree module and binds a global named
 * parser, which parse then calls through the interpreter's namespace. parseSyntaxException needs
 * no interpreter state and only reads the exception it is given.
 */
package su.obvaza.loyalty.service.impl.parser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySyntaxError;
import org.python.core.PyTuple;
import org.python.util.PythonInterpreter;

import su.obvaza.ObvazaDiscountPythonModel;
import su.obvaza.loyalty.domain.xml.TreeContainerNode;
import su.obvaza.loyalty.domain.xml.TreeNode;
import su.obvaza.loyaltylib.convertor.discountsystem.PythonHelper;

public class AstParser {

	PythonInterpreter interpreter;

	/**
	 * Builds the module search paths from the code-source locations of the Jython runtime and of
	 * the discount model classes, each with /Lib appended. URISyntaxException escapes if either
	 * location cannot be turned into a URI.
	 */
	public AstParser() throws URISyntaxException {

		String jythonPath = Py.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

		String obvazaModel = ObvazaDiscountPythonModel.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

		PythonHelper.createPythonInterpeter(Arrays.asList(jythonPath + "/Lib", obvazaModel + "/Lib"));

		interpreter = PythonHelper.getPhytonInterpreter();

		// TODO Переделать
		interpreter = new PythonInterpreter();
		interpreter.exec("import sys");
		// These statements must run in this order because parse depends on the global parser
		// created by the last one; a failed import raises a PyException out of the constructor.
		interpreter.exec("from asttree import AstParser");
		interpreter.exec("parser = AstParser()");
	}

	/**
	 * Each element of the Python result is a dictionary whose values form one chain of nodes under
	 * a fresh empty-named container. The list receives the last node of each chain, not its top.
	 */
	public List<TreeNode> parse (String condition) {
		List<TreeNode> list = new ArrayList<>();
		// передаём условие в интерпретатор как переменную, а не как часть исполняемого кода Python
		interpreter.set("condition", condition.trim());
		interpreter.exec("result = parser.main(condition)");
		PyObject mas = interpreter.get("result");

		for (PyObject obj : mas.asIterable()) {
			TreeNode root = new TreeContainerNode("", "", "");
			PyDictionary dict = (PyDictionary)obj;
			for (PyObject o : obj.asIterable()) {
				String nodeName = dict.get(o).asString();
				// A node named cf or rf takes the next value into its own name instead of getting
				// a child: the values cf then x yield one node cf.x whose parent is the empty
				// root.
				if (root.getName().equals("cf") || root.getName().equals("rf")) {
					root.setName(root.getName() + "." + nodeName);
				} else {
					TreeNode node = new TreeContainerNode(nodeName, nodeName, "");
					node.setParent(root);
					((TreeContainerNode) root).addNode(node);
					// Descend so that the next value attaches below this node.
					root = node;
				}
			}

			list.add(root);
		}

		return list;
	}

	public AstParserContext parseSyntaxException(PySyntaxError ex) {
		AstParserContext context = new AstParserContext();

		context.setEx(ex);

		context.setType(ValidateResultType.ERROR);

		// Python SyntaxError arguments are (message, (filename, line, offset, text)), so index 2
		// of the inner tuple is the column offset.
		PyTuple tuple = (PyTuple) ex.value;
		PyObject obj = ((PyTuple)tuple.getArray()[1]).getArray()[2];

		context.setColumn(obj.asInt());

		PyString mesg = (PyString) tuple.getArray()[0];
		String exMessage = mesg.toString();
		// Only the text between the first pair of single quotes counts as the problem element; it
		// is null when the message has no quotes.
		String problemElement = StringUtils.substringBetween(exMessage, "'", "'");
		String msg = "";

		if (problemElement == null || problemElement.isEmpty()) {
			if (exMessage.contains("can't assign to ")) {
				msg = "Нельзя к оператору или к функции приравнивать значение";
			} else {
				msg = exMessage;
			}
		} else if ("\\n".equals(problemElement) || "\\n\\n".equals(problemElement)) {
			msg += "Проверьте наличие скобок ( ) [ ]. Проверьте, что выражение закончено правильно.";
			context.setUnknownObj(" ");
		} else {
			context.setUnknownObj(problemElement);
			msg = "Проверьте следующий элемент: " + problemElement;
		}

		context.setMessage(msg);

		return context;
	}

	/**
	 * Holds the result of translating one syntax error: the column and message to show, the
	 * offending element when one was found, and the original exception.
	 */
	public static class AstParserContext {
		private ValidateResultType type;
		private String message;
		private int column;
		private String unknownObj;
		private PyException ex;

		public AstParserContext() {}

		public int getColumn() {
			return column;
		}
		public void setColumn(int column) {
			this.column = column;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public PyException getEx() {
			return ex;
		}
		public void setEx(PyException ex) {
			this.ex = ex;
		}

		public String getUnknownObj() {
			return unknownObj;
		}

		public void setUnknownObj(String unknownObj) {
			this.unknownObj = unknownObj;
		}

		public ValidateResultType getType() {
			return type;
		}

		public void setType(ValidateResultType type) {
			this.type = type;
		}

	}

	/**
	 * parseSyntaxException always sets ERROR.
	 */
	public enum ValidateResultType {
		SUCCESS, WARNINNG, ERROR
	}

}
