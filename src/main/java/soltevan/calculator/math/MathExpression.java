package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Class parses an expression or goes even further to declare a new
 * function/variable/equation.
 */
public class MathExpression {

	public static final String ROOT = "\u221a";
	public static final byte COMMA = 29;

	public static char PARAMETER_COMMA_CHAR = ',';
	public static char DECIMAL_CHAR = '.';
	public static char GROUP_CHAR = ',';

	// put shorter operators at the end if two operators have the same beginning
	// signs like <= and <
	public static final String[][] BINARY_OPERATORS =
			new String[][] { { " or " }, { " and " },
					{ ">=", ">", "<=", "<>", "<", "=" }, { "+", "-" },
					{ "*", "/" }, { "^" }};

	/**
	 * Codes are handed out in the order of the puts below, starting at FUNC_BEGIN. Reordering or
	 * inserting entries changes the code of every later function.
	 */
	public static final Map<String, Byte> FUNCTIONS;
	public static final Map<String, Byte> FUNC_PARAM;

	public static final String[] VARIABLES =
			new String[] { "x", "y", "z", "r", "\u03b8", "\u03c6", "u", "v" };

	public static final Map<String, Byte> operatorCodes;
	/**
	 * Kept above the operator codes 10–22 and COMMA (29), so function codes never collide with
	 * them.
	 */
	private static final byte FUNC_BEGIN = 30;

	private static boolean includeXY = false;
	private static boolean autoDeclare = true;

	private final ArrayList<String> newExpressionNames = new ArrayList<>(3);
	private final ArrayList<String> usedValidVariables = new ArrayList<>(3);
	private final ArrayList<String> usedVariables = new ArrayList<>();
	private final ArrayList<String> validVariables;
	private final String orgEquationStr;

	/**
	 * Top node of the Math Expression tree<br>
	 */
	private MathNode expression = null;
	/**
	 * Parameter variables in an equation that defines a (new) function at the
	 * left side of = <br>
	 */
	private ArrayList<String> paramList = null;
	/**
	 * Condition of a declared function, written after the ; sign<br>
	 */
	private MathNode condition = null;

	// TODO check uses of name and f(x) for variables; they are combined
	/**
	 * Name of the declared function or variable
	 */
	private String name = null;
	/**
	 * Short text representation of the result<br>
	 */
	private String resultStr = "...";

	/**
	 * true if it defines a variable = expression<br>
	 * equations are not variables<br>
	 */
	private boolean isVariable = false;
	/**
	 * true if this Math Expression declares a new function.
	 */
	private boolean isFunction = false;
	/**
	 * true if it is an equation with = sign<br>
	 * declared functions/variables are not equations<br>
	 */
	private boolean isEquation = false;
	private boolean isUsingPreviousEquation;

	static {
		operatorCodes = new HashMap<>(15);
		operatorCodes.put("+", (byte) 10);
		operatorCodes.put("-", (byte) 11);
		operatorCodes.put("*", (byte) 12);
		operatorCodes.put("/", (byte) 13);
		operatorCodes.put("^", (byte) 14);
		operatorCodes.put(">=", (byte) 15);
		operatorCodes.put(">", (byte) 16);
		operatorCodes.put("<=", (byte) 17);
		operatorCodes.put("<>", (byte) 18);
		operatorCodes.put("<", (byte) 19);
		operatorCodes.put("=", (byte) 20);
		operatorCodes.put(" and ", (byte) 21);
		operatorCodes.put(" or ", (byte) 22);
		operatorCodes.put(",", COMMA);
		// ';' shares the code of ',' so both split arguments in the same way.
		operatorCodes.put(";", COMMA);

		// codes of built-in functions
		byte funcCode = FUNC_BEGIN;
		FUNCTIONS = new HashMap<>(100);
		FUNCTIONS.put("asin", funcCode++);
		FUNCTIONS.put("acos", funcCode++);
		FUNCTIONS.put("atan2", funcCode++);
		FUNCTIONS.put("atan", funcCode++);
		FUNCTIONS.put("exp", funcCode++);
		FUNCTIONS.put("log", funcCode++);
		FUNCTIONS.put("ln", funcCode++);
		FUNCTIONS.put("abs", funcCode++);
		FUNCTIONS.put("rootn", funcCode++);
		// The skipped code keeps the codes that follow in their positions.
		funcCode++; // one code is left unused here
		FUNCTIONS.put("ceil", funcCode++);
		FUNCTIONS.put("floor", funcCode++);
		FUNCTIONS.put("max", funcCode++);
		FUNCTIONS.put("min", funcCode++);
		FUNCTIONS.put("int", funcCode++);
		FUNCTIONS.put("round", funcCode++);
		FUNCTIONS.put("sign", funcCode++);
		FUNCTIONS.put("sinh", funcCode++);
		FUNCTIONS.put("cosh", funcCode++);
		FUNCTIONS.put("tanh", funcCode++);
		FUNCTIONS.put("fraction", funcCode++);
		FUNCTIONS.put("rand", funcCode++);
		FUNCTIONS.put("sin", funcCode++);
		FUNCTIONS.put("cos", funcCode++);
		FUNCTIONS.put("tan", funcCode++);
		FUNCTIONS.put(ROOT, funcCode);

		// number of parameters of functions that do not take exactly one
		FUNC_PARAM = new HashMap<>(6);
		FUNC_PARAM.put("atan2", (byte) 2);
		FUNC_PARAM.put("rootn", (byte) 2);
		FUNC_PARAM.put("max", (byte) 2);
		FUNC_PARAM.put("min", (byte) 2);
		FUNC_PARAM.put("rand", (byte) 0);
	}

	public static void init(boolean includeXY, boolean autoDeclare) {
		MathExpression.includeXY = includeXY;
		MathExpression.autoDeclare = autoDeclare;
	}

	public MathExpression(String equation) {
		this(equation, null, false, true);
	}

	public MathExpression(String equation, ArrayList<String> validVariables) {
		this(equation, validVariables, false, true);
	}

	/**
	 * 
	 * @param equation string of the part of the current equation typed in a
	 *        single line
	 * @param validVariables
	 * @param isImplicit true for implicit graphs, false for explicit graphs
	 * @param allowEqual true for lines that can contain = sign and false for
	 *        other lines
	 */
	public MathExpression(String equation, ArrayList<String> validVariables,
			boolean isImplicit, boolean allowEqual) {
		this.orgEquationStr = equation;
		this.validVariables = validVariables;

		equation = removeQuotes(equation);

		equation = addSpaceAfterSqrt(equation);

		if (allowEqual == false && equation.indexOf('=') != -1)
			throw new RuntimeException(
					"Equal(=) sign cannot be used in non-implicit graph equation!");

		if (equation.indexOf('|') != -1)
			throw new RuntimeException("The '|' character is invalid.\nPlease use"
					+ " abs(x) function instead if you need"
					+ " the absolute value of a number.");

		isUsingPreviousEquation = false;
		String equationStr = equation.trim();
		if (equationStr.isEmpty() || equationStr.equals("()"))
			return;

		checkBrackets(equationStr);
		// divide left and right side of = sign, -1 if no = sign
		int eqIndex = equationStr.indexOf('=');

		// An '=' preceded by '<' or '>' belongs to the comparison operators ">=" or "<=", so it
		// does not make this line an equation or a declaration.
		if (eqIndex > 0) {
			char beforeEq = equationStr.charAt(eqIndex - 1);
			if (beforeEq == '<' || beforeEq == '>')
				eqIndex = -1;
		}

		int indexOfSemicolon = findIndexOfSemicolon(equationStr);
		// A ';' condition is accepted only after an '=' of a declaration. A ';' with no '=' or
		// before the '=' is rejected.
		if (((eqIndex == -1) && (indexOfSemicolon != -1))
				|| (indexOfSemicolon != -1) && (eqIndex > indexOfSemicolon))
			throw new RuntimeException("The condition symbol ; is only"
					+ " valid when declaring new functions."
					+ " It must be at the end of declared function"
					+ " and before the condition.");

		// no = sign: plain expression
		if (eqIndex == -1) {
			// In this mode a line starting with a doubled operator such as "++5" is rewritten to
			// "~+5". Here "~" stands for the previous equation, which parse also marks when it
			// meets it.
			if (License.isSMC()
					&& (equationStr.startsWith("++")
							|| equationStr.startsWith("--")
							|| equationStr.startsWith("**")
							|| equationStr.startsWith("//")
							|| equationStr.startsWith("^^"))) {
				equationStr = "~" + equationStr.substring(1);
				isUsingPreviousEquation = true;
			}
			expression = parse(equationStr);
		} else {
			// parse left & right sides of =
			String leftSide = equationStr.substring(0, eqIndex).trim();
			String rightSide = equationStr.substring(eqIndex + 1).trim();

			if (leftSide.isEmpty())
				throw new RuntimeException("Missing left side of = operator.");

			if (rightSide.isEmpty())
				throw new RuntimeException("Missing right side of = operator.");

			// Implicit graph lines always treat '=' as an equation, never as a declaration.
			if (isImplicit) {
				parseEquation(leftSide, rightSide);
			} else if (isValidVarName(leftSide)) {
				isVariable = true;
				name = leftSide;
				expression = parse(rightSide);
			} else {
				// might be new function definition or equation
				int bracketStart = leftSide.indexOf('(');
				// The left side is a function header only if a valid name is followed by a '('
				// whose matching ')' is its last character. Anything else, such as "3x(-e)" or
				// "2(x+1)", is parsed as an equation.
				if (bracketStart == -1
						|| !isValidVarName(leftSide.substring(0, bracketStart))
						|| indexOfClosingBracket(
								leftSide.substring(bracketStart)) != leftSide.substring(
										bracketStart).length()-1) {
					// either only function name or
					// function name + orphan ( e.g. 3x(-e))
					parseEquation(leftSide, rightSide);
					return;
				}
				isFunction = true;
				name = leftSide.substring(0, bracketStart).trim();
				if (isValidVarName(name)) {// TODO use this at other places
					// it is possible to write f(x)= 3 which is ambiguous and
					// confusing
					int i = 1;
					// parse function parameters
					String paramStr = leftSide.substring(bracketStart).trim();
					if (indexOfClosingBracket(paramStr) != paramStr.length()-1){
						parseEquation(leftSide, rightSide);
						return;
					}
					paramStr = paramStr.trim();
					// A declared function needs at least one parameter, so "f()=..." is refused.
					if (paramStr.equals("()"))
						throw new RuntimeException(
								"New functions need at least one parameter: "
										+ leftSide);
					// name = f
					// paramStr = (a,b)
					int n = countComma(paramStr) + 1;
					// The capacity comes from countComma, which skips commas inside nested
					// brackets. It is only a size hint; the loop below does the real split.
					paramList = new ArrayList<>(n);
					paramStr = paramStr.substring(1, paramStr.length()-1);
					int commaIndex;
					// Each comma-separated name must be a valid identifier. An empty name, as in
					// "f(a,,b)", is reported with its position i.
					while ((commaIndex = paramStr.indexOf(PARAMETER_COMMA_CHAR)) != -1) {
						String currParam = paramStr.substring(0, commaIndex).trim();
						if (currParam.isEmpty())
							throw new RuntimeException(
									"Missing name for " + i + "th parameter.");
						if (!isValidVarName(currParam))
							throw new RuntimeException("Invalid name for " + i + "th parameter: "
									+ currParam );
						paramList.add(currParam);
						paramStr = paramStr.substring(commaIndex + 1).trim();
						i++;
						// TODO possibility to limit the number of parameters
					}
					if (paramStr.isEmpty())
						throw new RuntimeException(
								"Missing name for " + i + "th parameter.");
					if (!isValidVarName(paramStr))
						throw new RuntimeException("Invalid name for " + i + "th parameter: "
								+ paramStr );
					paramStr = paramStr.trim();
					paramList.add(paramStr);

					FuncInfo funcInfo =
							Evaluator.getInstance().getFuncTable().get(name);
					if (funcInfo == null) {
						// A new table entry is created with i, which equals the number of
						// parameters just read. An existing entry for this name is reused as it
						// is.
						funcInfo = new FuncInfo(i);
						Evaluator.getInstance().getFuncTable().put(name,
								funcInfo);
					}

					addToFuncInfo(funcInfo);

					equationStr = rightSide; // parameter list is deleted from
					// equationStr

					// parse condition of the declared function
					indexOfSemicolon = findIndexOfSemicolon(equationStr);
					// The condition after ';' is parsed separately from the body, so "f(x)=x;x>0"
					// gives body "x" and condition "x>0".
					if (indexOfSemicolon != -1) {
						String conditionStr =
								equationStr.substring(indexOfSemicolon + 1).trim();
						equationStr = equationStr.substring(0, indexOfSemicolon).trim();
						condition = parse(conditionStr);
					}
				}
				expression = parse(equationStr);
			}
		}
	}

	// after declaring variable or func...
	public void addToFuncInfo(FuncInfo funcInfo) {
		String orgEquationStr = this.orgEquationStr.trim();
		boolean found = false;
		
		// avoid adding duplicate function definitions
		// e.g. f(x,y,p)=x+y\n
		//      f(x,y,p)=x+y\n
		for (MathExpression f : funcInfo.getFunctions()) {
			// Definitions are compared by their trimmed original text, so retyping the same line
			// does not register it twice. Different text for the same name is added as another
			// definition.
			if (orgEquationStr.equals(f.orgEquationStr)) {
				found = true;
				break;
			}
		}
		if (!found)
			funcInfo.getFunctions().add(this);
	}

	public static String removeQuotes(String equation) {
		int indexOfQuote;
		// Everything from an opening double quote up to its closing quote is cut out. An unmatched
		// quote drops the rest of the line, so "a\"b\"c" becomes "ac" and "a\"bc" becomes "a".
		while ((indexOfQuote = equation.indexOf('\"')) != -1) {
			int indexOfClosingQuote =
					equation.substring(indexOfQuote + 1).indexOf('\"');
			if (indexOfClosingQuote == -1) {
				equation = equation.substring(0, indexOfQuote);
			} else {
				equation =
						equation.substring(0, indexOfQuote) + equation.substring(
								indexOfClosingQuote + indexOfQuote + 2);
			}
		}
		return equation.trim();
	}

	public static String addSpaceAfterSqrt(String equation) {
		// put a space after the root sign
		for (int i = 0; i < equation.length(); i++) {
			// A space is put after the root sign unless a space or '(' already follows, so "√2"
			// becomes "√ 2" and the root name is matched like other functions.
			if (equation.charAt(i) == ROOT.charAt(0)) {
				if (i + 1 < equation.length()
						&& equation.charAt(i + 1) != ' '
						&& equation.charAt(i + 1) != '(')
				{
					equation = new StringBuilder(equation).insert(i + 1, " ")
							.toString();
					i++;// because 2 chars are processed
				}
			}
		}
		return equation;
	}

	public static boolean isComment(String text) {
		// a comment is a non-empty line that only consists of quoted text
		if (!text.trim().isEmpty()
				&& MathExpression.removeQuotes(text).trim().isEmpty())
			return true;
		return false;
	}

	public MathNode getExpression() {
		return expression;
	}

	public MathNode getCondition() {
		return condition;
	}

	// determines if there is a valid semicolon
	public int findIndexOfSemicolon(String equationStr) {
		int semicolonIndex = equationStr.indexOf(';');
		// if ; is not the parameter separator, it is always the condition sign
		if (PARAMETER_COMMA_CHAR != ';')
			return semicolonIndex;

		int openCount = 0;
		for (int i = semicolonIndex + 1; i < equationStr.length(); i++) {
			char chr = equationStr.charAt(i);
			if (chr == '(')
				openCount++;
			else if (chr == ')')
				openCount--;
		}
		if (openCount == 0)
			return semicolonIndex;
		else
			return -1;
	}

	// ---PARSING STARTS HERE
	/**
	 * Rewrites expression containing = sign as rightSide - (leftSide)
	 * 
	 * @param leftSide the first part of the equation separated with =
	 * @param rightSide the second part of the equation separated with =
	 */
	private void parseEquation(String leftSide, String rightSide) {
		name = null;
		// do this before rewriting equation to catch errors
		parse(leftSide);
		parse(rightSide);
		// "y=x^2" becomes "x^2-(y)", whose zero set is the equation.
		String equationStr = rightSide + "-(" + leftSide + ")";
		expression = parse(equationStr);
		isFunction = false;
		if (rightSide.trim().isEmpty()) {
			isEquation = false;
		} else {
			isEquation = true;
			isVariable = false;
		}
	}
	/**
	 * Parses the equation and creates a tree from it<br>
	 * New expressions and variables can be added<br>
	 * 
	 * @param equationStr
	 * @return
	 */
	private MathNode parse(String equationStr) {
		// below (), negate info and % , ! info are taken by a MathNode which is
		// the first parent value of the number or variable which is near the
		// leaf and operators are taken by parent MathNodes.
		boolean negate = false;
		boolean percentage = false;
		boolean factorial = false;

		MathNode num;
		equationStr = equationStr.trim();

		// try to create a number
		num = parseForNumber(equationStr, false, false, false);
		if (num != null)
			return num;

		// detect and record negative signs, two negatives make positive
		// remove all negative signs at the beginning of the expression
		boolean repeat = true;
		// Leading minus signs are removed one by one and toggle the negate flag, so "--3" gives
		// +3.
		while (repeat) {
			repeat = false;
			if (equationStr.startsWith("-")) {
				equationStr = equationStr.substring(1);
				negate = !negate;
				repeat = true;
				equationStr = equationStr.trim();
				if (equationStr.isEmpty())
					throw new RuntimeException(
							"Missing right side of negative (-) sign.");
			}
		}

		String result;
		// remove redundant brackets by replacing equationStr with the
		// inner part in brackets
		if (!equationStr.equals(
				equationStr = removeBrackets(equationStr))) {
			MathNode bracketNode = parse(equationStr);
			// do not add negate if it is null
			if (negate && (bracketNode != null))
				bracketNode.setNegate(!bracketNode.isNegate());
			return bracketNode;
		}

		// try to create a number after removing negative signs and brackets
		num = parseForNumber(equationStr, negate, false, false);
		if (num != null)
			return num;

		// add missing multiplications ONLY IF THE INPUT BASE IS DECIMAL OR LOWER
		if (Config.getInstance().getInputBase() <= 10)
			equationStr = addMultiplications(equationStr);

		// parse for binary operators (%,! are placed below)
		for (int i = 0; i < BINARY_OPERATORS.length; i++) {
			MathNode operatorNode =
					parseForOperator(BINARY_OPERATORS[i], equationStr);
			if (operatorNode != null) {
				// if ^ is processed, do nothing
				if (i <= 4) {
					// make the first operand negative if possible because
					// operators are parsed from left to right for sign
					// precedence
					// +3x^2-5+2 will be negative for element -5 as
					// +3x^2+ -5+2
					MathNode child = operatorNode.getChildren().get(0);
					if (child != null && negate)
						child.setNegate(!child.isNegate());
					negate = false;
				}
				operatorNode.setNegate(negate);
				return operatorNode;
			}
		}

		// Parameter names of the function being declared are used as they stand, ahead of any
		// function, library or global variable with the same name.
		if (paramList != null && paramList.contains(equationStr))
			return new MathNode(equationStr, negate, false, false);

		// parse for built-in functions
		MathNode functionNode = parseForFunctions(equationStr);
		if (functionNode != null) {
			functionNode.setNegate(negate);
			return functionNode;
		}

		// parse for custom functions
		MathNode cFunctionNode = parseForCustomFunctions(equationStr);
		if (cFunctionNode != null) {
			cFunctionNode.setNegate(negate);
			return cFunctionNode;
		}

		// parse for library functions and retry as custom function
		int indexOfBracket = indexOfBracketOrSpace(equationStr);
		// A library function is loaded into the function table and the custom-function parse is
		// then tried again.
		if (indexOfBracket != -1) {
			String func = equationStr.substring(0, indexOfBracket);
			boolean found = parseForLibraryFunctions(func, false);
			if (found) {
				cFunctionNode = parseForCustomFunctions(equationStr);
				if (cFunctionNode != null) {
					cFunctionNode.setNegate(negate);
					return cFunctionNode;
				}
			}
		}
		
		// parse for % sign
		result = endsWithOperator(equationStr, "%");
		if (result != null) {
			equationStr = result;
			MathNode node = parse(equationStr);
			if (node != null) {
				// a sign inside brackets stays: (-a)% is -(a%)
				node.setNegate(negate != node.isNegate());
				node.setPercentage(true);
			}
			return node;
		}

		// parse for ! sign
		result = endsWithOperator(equationStr, "!");
		if (result != null) {
			equationStr = result;
			MathNode node = parse(equationStr);
			if (node != null) {
				node.setNegate(negate);
				node.setPercentage(percentage);
				node.setFactorial(true);
			}
			return node;
		}

		// parse for previously assigned variables like c,ans,d
		if (Evaluator.getInstance().getVarTable().get(equationStr) != null) {
			if (usedVariables.contains(equationStr) == false)// no duplicates
				usedVariables.add(equationStr);
			return new MathNode(equationStr, negate, percentage, factorial);
		}

		// x,y,z,r,theta type variables
		if (includeXY && !isFunction
				&& (!isVariable || Evaluator.getInstance().getVarTable()
						.containsKey(name))) {
			for (int i = 0; i < VARIABLES.length; i++)
				if (VARIABLES[i].equalsIgnoreCase(equationStr)) {
					// Matching is case-insensitive, and the name is stored in lower case.
					if (validVariables != null && validVariables.contains(equationStr.toLowerCase())) {
						usedValidVariables.add(equationStr.toLowerCase());
						isVariable = false;
						return new MathNode(equationStr.toLowerCase(), negate, percentage, factorial);
					}
					
					String switchToGraphType;
					// The index into VARIABLES picks the hint: 0–2 are x,y,z; 3–4 are r and θ; 5
					// is φ; 6 and above are u,v.
					if (i < 3)// cartesian
						switchToGraphType = "'Cartesian'";
					else if (i < 5)// polar cylindrical spherical
						switchToGraphType =
								"'Polar' or 'Cylindrical' or 'Spherical'";
					else if (i < 6)// phi
						switchToGraphType = "'Spherical'";
					else
						switchToGraphType = "'Parametric'";
					throw new RuntimeException("Variable '" + equationStr
							+ "' cannot be used in this graph type."+
							"\nPlease switch to " + switchToGraphType
							+ " graph type if you need to use this variable.");
				}
		}

		if (equationStr.equals("~")) {
			isUsingPreviousEquation = true;
			return new MathNode(equationStr, negate, percentage, factorial);
		}

		if (equationStr.equals("pi")) {
			return new MathNode(equationStr, negate, percentage, factorial,
					Evaluator.getInstance().getMath().pi());
		}

		// Euler's number
		if (equationStr.equals("e")) {
			return new MathNode(equationStr, negate, percentage, factorial,
					Evaluator.getInstance().getMath().exp(null));
		}

		// parse for library functions that do not need brackets
		parseForLibraryFunctions(equationStr, true);

		if (Evaluator.getInstance().getVarTable().get(equationStr) != null) {
			if (usedVariables.contains(equationStr) == false)// no duplicates
				usedVariables.add(equationStr);
			return new MathNode(equationStr, negate, percentage, factorial);
		}

		// try to create a number again
		num = parseForNumber(equationStr, negate, percentage, factorial);
		if (num != null)
			return num;

		// auto define new variables and functions
		if (autoDeclare) {
			// Without a bracket, an unknown valid name is auto-declared as a variable and recorded
			// once in newExpressionNames.
			if (indexOfBracket == -1) {
				if (paramList != null && paramList.contains(equationStr)) {
					return new MathNode(equationStr, negate, percentage,
							factorial);
				} else if (!isValidVarName(equationStr))
					throw new RuntimeException("'" + equationStr
							+ "' is not a valid variable name!\n"
							+ "Valid names should start with a letter and not contain special characters.");
				else {
					if (usedVariables.contains(equationStr) == false)// no
																		// duplicates
						usedVariables.add(equationStr);

					if (Evaluator.getInstance().getVarTable()
							.get(equationStr) == null
							&& newExpressionNames.contains(equationStr) == false)
						newExpressionNames.add(equationStr);
					return new MathNode(equationStr, negate, percentage,
							factorial);
				}
			} else {
				String funcName = equationStr.substring(0, indexOfBracket);
				if (!isValidVarName(funcName)) {
					throw new RuntimeException("'" + funcName + 
							"' is not a valid function name!\n"
							+ "Valid names should start with a letter and not contain special characters.");
				} else {
					// The declared form is built from the comma count: "g(1,2)" is recorded as
					// "g(x,y)", and three or more commas switch to a,b,c,…, so four arguments give
					// "g(a,b,c,d)". parse then returns null for this call.
					int commas = countComma(equationStr.substring(indexOfBracket));
					char c;
					if (commas < 3)
						c = 'x';
					else
						c = 'a';
					char[] params = new char[1 + commas * 2];
					int i = 0;
					for (i = 0; i < commas * 2; i += 2) {
						params[i] = c;
						params[i+1] = PARAMETER_COMMA_CHAR;
						c++;
						// an extra parameter is added in the below line
					}
					params[i] = c;
					String funcNameParam = funcName + "(" + new String(params) + ")";
					newExpressionNames.add(funcNameParam);
					
					return null;
				}
			}
		}
		// For a single-character name the hint about a missing '*' or space is left out.
		throw new RuntimeException("'" + equationStr + "' is not declared!"
				+ (equationStr.length() == 1 ? ""
						: " Or missing multiplication sign (*) or space character!"));
	}

	public boolean endsWithClosingBracket(String equationStr, int indexOfOpeningBracket) {
		// True when the '(' at the given index is closed by the last character. For "f(x)" and
		// index 1 this is true; for "f(x)+1" it is false.
		return indexOfClosingBracket(equationStr.substring(indexOfOpeningBracket)) +
				 indexOfOpeningBracket == equationStr.length() - 1;
	}

	private int indexOfBracketOrSpace(String equationStr) {
		int indexOfBracket = equationStr.indexOf('(');
		int indexOfSpace = equationStr.indexOf(' ');
		// A space before the first '(' ends the name, so "sin (x)" yields index 3.
		if (indexOfSpace != -1 && indexOfSpace < indexOfBracket)
			return indexOfSpace;
		
		if (indexOfBracket != -1 && endsWithClosingBracket(
				equationStr, indexOfBracket))
			return indexOfBracket;
		
		return -1;
	}

	private String endsWithOperator(String equationStr, String op) {
		equationStr = equationStr.trim();
		if (equationStr.endsWith(op)) {
			// the operator belongs to previous expression
			equationStr = equationStr.substring(0, equationStr.length() - 1);
			if (equationStr.trim().isEmpty())
				throw new RuntimeException(
						"There must be a value before operator " + op);
			equationStr = equationStr.trim();
			if (equationStr.endsWith(op))
				throw new RuntimeException("The " + op + " sign is repeated"
						+ " twice or more in " + equationStr + op
						+ ". Remove the extras!");
			return equationStr;
		}
		return null;
	}

	private MathNode parseForNumber(String equationStr, boolean negate,
			boolean percentage, boolean factorial) {
		Number number;
		try {
			// In base 10 the text goes through Util.createNumberBig; other bases pass it on
			// unchanged. A NumberFormatException only means "not a number" here.
			if (Config.getInstance().getInputBase() == 10) {
				number = Evaluator.getInstance().getMath()
						.createNumber(Util.createNumberBig(equationStr));
			} else {
				number = Evaluator.getInstance().getMath()
						.createNumber(equationStr);
			}
			return new MathNode(equationStr, negate, percentage, factorial,
					number);
		} catch (NumberFormatException e) {
			// not a number
			return null;
		}
	}

	private boolean parseForLibraryFunctions(String func, boolean evaluate) {
		boolean found = false;
		LibraryInfo info = LibraryDB.getInstance().getFunction(func);
		if (info != null) {
			for (String f : info.getFunctionsAsArray()) {
				// Every definition of the library entry is parsed, which registers its functions.
				// With evaluate set, they are also run so that variables get their values; a
				// NAResultException is printed and not rethrown.
				MathExpression expression = new MathExpression(f);
				if (evaluate) {
					try {
						Evaluator.getInstance().evaluate(expression, false);
					} catch (NAResultException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		return found;
	}
	
	/**
	 * <b>BE CAREFUL WHEN MODIFIING THIS METHOD</b><br>
	 * adds * signs where it is missing<br>
	 * digit letter : 2x = 2*x<br>
	 * digit function : 2sinx = 2*sinx<br>
	 * letters bracket : x(2+y) = x*(2+y) if x is not a function<br>
	 * <br>
	 * @param equationStr
	 * @return
	 */
	private String addMultiplications(String equationStr) {
		// 3xy = 3*x*y
		int i = 0;
		// digits
		while (i < equationStr.length()) {
			char firstChar;
			do {
				// The first pass inserts '*' after a number that is followed by a letter or root
				// sign, so "2x" becomes "2*x". Digits that follow letters are kept as part of the
				// name, so "x2" is unchanged.
				firstChar = equationStr.charAt(i++);
			} while (firstChar != DECIMAL_CHAR && !Character.isDigit(firstChar)
					&& i < equationStr.length());

			// skip sinx parts
			// 37sinx = (37*(sin(x)))
			if (i > 1 && isLetter(equationStr.charAt(i - 2))) {
				// digits after letters belong to the name
				while (i < equationStr.length()
						&& (Character.isDigit(equationStr.charAt(i))
								|| isLetter(equationStr.charAt(i))))
					i++;
			} else {
				// add a multiplication in next if
				while (i < equationStr.length()
						&& (Character.isDigit(equationStr.charAt(i))
								|| equationStr.charAt(i) == DECIMAL_CHAR))
					i++;

				// take spaces as one whitespace
				boolean foundSpace = false;
				while (i < equationStr.length()
						&& equationStr.charAt(i) == ' ') {
					i++;
					foundSpace = true;
				}

				if (i != equationStr.length()) {
					char charAt = equationStr.charAt(i);
					if (isLetter(charAt)
							|| charAt == ROOT.charAt(0)
							|| (Character.isDigit(charAt) && foundSpace)) {// 4 5
						String rightSide = equationStr.substring(i);

						if (notStartWithAndOr(rightSide)) {
							// 4 (scientific notation)
							int scientificNotation =
									isScientificNotation(rightSide);
							// An exponent such as "E5" or "E-4" after a number is skipped, so
							// "2E5" is not rewritten as "2*E5".
							if (scientificNotation != -1) {
								i += scientificNotation;
							} else if (Character
									.isDigit(rightSide.charAt(0)) == false) {// 4
																				// 5
								equationStr = equationStr.substring(0, i) + "*"
										+ rightSide;
							}
						}
					}
				}
			}
		}

		// chains of letters - 3 sin(x) = 3*sin(x)
		int index = 0;
		// The second pass joins two letter runs separated by spaces with '*', unless the left run
		// ends in a function name or either side is "and"/"or". So "3 x y" becomes "3 x*y".
		while (index < equationStr.length()) {
			char firstChar;
			do {
				firstChar = equationStr.charAt(index++);
			} while (index < equationStr.length()
					&& !Character.isLetter(firstChar));

			while (index < equationStr.length()
					&& Character.isLetter(equationStr.charAt(index))) {
				index++;
			}

			if (index < equationStr.length()
					&& (equationStr.charAt(index) == ROOT.charAt(0)
							|| (equationStr.charAt(index) == ' '
									&& notEndWithFunction(
											equationStr.substring(0, index))))) {
				// skip the spaces
				while (index < equationStr.length()
						&& equationStr.charAt(index) == ' ')
					index++;
				if (index < equationStr.length()
						&& (Character.isLetter(equationStr.charAt(index))
								|| equationStr.charAt(index) == ROOT.charAt(0))) {
					// limit the interval of add of * sign
					String leftSide = equationStr.substring(0, index);
					String rightSide = equationStr.substring(index);

					// no * next to and/or
					if (endsWithAndOr(leftSide) == false
							&& notStartWithAndOr(rightSide))
						equationStr = leftSide + "*" + rightSide;
				}
			}
		}

		// add brackets
		// xsin50 = x*sin(50)
		// xy(3+4) = x*y*(3+4)
		int openBracket;
		String s = equationStr;
		equationStr = "";
		while ((openBracket = s.indexOf('(')) != -1) {
			equationStr = equationStr + s.substring(0, openBracket);
			// Trailing spaces are kept while " and " or " or " is present, so those operators keep
			// their surrounding spaces.
			if (!equationStr.contains(" and ")
					&& !equationStr.contains(" or "))
				equationStr = equationStr.trim();

			if (!equationStr.trim().isEmpty()) {
				char prevChar = equationStr.charAt(equationStr.length() - 1);
				// The third pass puts '*' before a '(' unless the text so far ends in a function
				// name. After a digit '*' is always added; after a letter it is added only if the
				// whole text so far equals pi, e, a known variable, a parameter of this
				// declaration or a graph variable.
				if (notEndWithFunction(equationStr)) {
					// xsin50
					if (Character.isDigit(prevChar)) {
						equationStr = equationStr + "*";
					} else if (Character.isLetter(prevChar)) {
						// a chain of letters (function or variable)
						// xyz (2+3)
						StringBuilder sb = new StringBuilder();
						sb.append(prevChar);
						for (int k = equationStr.length() - 2; k >= 0; k--)
							sb.insert(0, equationStr.charAt(k));

						if (sb.toString().equals("pi")
								|| sb.toString().equals("e")
								|| Evaluator.getInstance().getVarTable()
										.containsKey(sb.toString())
								|| (isFunction && paramList != null && paramList
										.contains(sb.toString()))) {
							equationStr = equationStr + "*";
						} else if (isXYZ(sb.toString())) {// 3xy
							equationStr = equationStr + "*";
						}
					}
				}
			}
			s = s.substring(openBracket);
			int closeBracket = indexOfClosingBracket(s);
			equationStr = equationStr + s.substring(0, closeBracket + 1);
			s = s.substring(closeBracket + 1);
			// After a closing bracket, '*' is inserted before a following '(', digit, letter or
			// root sign, so "(a!)x" becomes "(a!)*x".
			if (!s.isEmpty()) {
				char nextChar = s.trim().charAt(0);
				// ignore spaces; (sin(50))(90)
				if (nextChar == '(' || Character.isDigit(nextChar)
						|| Character.isLetter(nextChar)
						|| nextChar == ROOT.charAt(0)) {
					// (a!)x is analyzed to be ((a!)*x)
					if (notStartWithAndOr(s)) {
						equationStr = equationStr + "*";
					}
				}
				
			}
		}
		equationStr = equationStr + s;

		return equationStr;
	}

	// 1E-4 : length of the scientific notation part is returned
	// return -1 if it is not a scientific notation
	private int isScientificNotation(String ePlusExponent) {
		ePlusExponent = ePlusExponent.trim();
		// The value returned is the length of the exponent part. "E-4" gives 3 and "E5x" gives 2.
		// A '.' inside the exponent makes it invalid.
		if (ePlusExponent.length() < 2)
			return -1;
		char c = ePlusExponent.charAt(0);
		if (c == 'E') {
			char secondChar = ePlusExponent.charAt(1);
			int exponentIndex;
			if (secondChar == '-' || secondChar == '+')
				exponentIndex = 2;
			else
				exponentIndex = 1;
			if (Character.isDigit(ePlusExponent.charAt(exponentIndex))) {
				for (int i = exponentIndex; i < ePlusExponent.length(); i++) {
					c = ePlusExponent.charAt(i);
					// 3.e
					if (c == DECIMAL_CHAR) {
						return -1;
						// 3E54f
					} else if (!Character.isDigit(c)) {
						return i;
					}
				}
				return ePlusExponent.length();
			}
			return -1;
		} else {
			return -1;
		}
	}

	private boolean isXYZ(String var) {
		if (includeXY) {
			for (String v : VARIABLES)
				if (var.equals(v))
					return true;
			return false;
		} else {
			return false;
		}
	}

	private boolean isLetter(char charAt) {
		return Character.isLetter(charAt) || charAt == '_';
	}

	public boolean notStartWithAndOr(String rightSide) {

		return !rightSide.trim().startsWith("and")
				&& !rightSide.trim().startsWith("or");
	}

	public boolean endsWithAndOr(String leftSide) {
		return leftSide.trim().endsWith("and") || leftSide.trim().endsWith("or");
	}

	protected boolean notEndWithFunction(String equationStr) {
		// y=sinx+sin50+fx+(3+2)

		Iterator<String> func = FUNCTIONS.keySet().iterator();

		while (func.hasNext()) {
			// ignore case for operator situations
			if (equationStr.toLowerCase().endsWith(func.next())) {
				return false;
			}
		}
		// fx
		func = Evaluator.getInstance().getFuncTable().keySet().iterator();
		while (func.hasNext()) {
			if (equationStr.endsWith(func.next()))
				return false;
		}

		Collection<LibraryInfo> libraryFunc =
				LibraryDB.getInstance().getList(LibraryDB.LIST_FUNCTIONS);
		for (LibraryInfo f : libraryFunc) {
			if (equationStr.endsWith(f.getName()))
				return false;
		}
		return true;
	}

	public static boolean isValidVarName(String equationStr) {
		equationStr = equationStr.trim();
		if (equationStr.isEmpty())
			return false;

		// Names follow Unicode identifier rules, so "x1" and "θ" are valid and "1x" and "a+b" are
		// not.
		if (!Character.isUnicodeIdentifierStart(equationStr.charAt(0)))
			return false;

		for (int i = 1; i < equationStr.length(); i++) {
			char c = equationStr.charAt(i);
			if (!Character.isUnicodeIdentifierPart(c))
				// contains special characters like + and !
				return false;
		}

		return true;
	}

	/**
	 * Splits the given equation at the given operators outside brackets
	 * 
	 * @param operators e.g. '+','-'
	 * @param equationStr
	 * @return null if no operator used in equationStr
	 */
	private MathNode parseForOperator(String[] operators, String equationStr) {
		MathNode root = null;
		int lastIndex = 0;
		String op = "";

		for (int index = 0; index < equationStr.length(); index++) {
			String str = equationStr.substring(index);
			
			// Bracketed groups are jumped over as a whole, so operators inside brackets never
			// split this level.
			if (str.charAt(0) == '(') {
				// ignore brackets
				index += indexOfClosingBracket(str);
			} else {
				for (String operator : operators) {
					op = operator;

					// At the very end of the text, " and " or " or " is matched without its
					// trailing space, so a trailing keyword is still found and then reported as a
					// missing right side.
					if (str.length() < op.length()
							&& op.endsWith(" ")) {
						// remove last space
						op = op.substring(0, op.length() - 1);
					}

					// Operators inside each group are tried in array order. This is why ">=" must
					// come before ">" and "<=" before "<" in BINARY_OPERATORS.
					if (str.startsWith(op)) {// does not consider white spaces at the end
						// check if negative sign is valid
						// checked for empty string to prevent 3x(-4) = 3x-4
						// = rightSide starts at -4 error
						String leftOfOperator =
								equationStr.substring(lastIndex, index).trim();
						char leftSideLastChar;
						if (leftOfOperator.length()-1 >= 0)
							leftSideLastChar = leftOfOperator.charAt(leftOfOperator.length()-1);
						else
							leftSideLastChar = ' ';
						
						// A '-' with nothing before it, or directly after another arithmetic
						// operator, is a sign and not a subtraction. So "3*-2" is not split at
						// '-'; the minus is handled later by the negation loop in parse.
						if (op.equals("-")
								&& (leftOfOperator.isEmpty()
										|| (leftSideLastChar == '+')
										|| (leftSideLastChar == '-')
										|| (leftSideLastChar == '*')
										|| (leftSideLastChar == '/')
										|| (leftSideLastChar == '^'))) {
							continue;
						}

						// scientific notation
						if ((op.equals("-") || op.equals("+"))
								&& (leftSideLastChar == 'E') &&
									(leftOfOperator.length() - 2 >= 0)
								&& Character.isDigit(leftOfOperator.charAt(leftOfOperator.length() - 2))) {
							// Prevents "2E-4" from being split at '-'. For "2E-4+1", '-' is at
							// index 2 and the call sees "E-4+1", which returns 3. The index moves
							// to 3, and the loop increment then lands on the '+' at index 4, which
							// is split normally.
							int scientificNotation = isScientificNotation(
									"E" + equationStr.substring(index));
							if (scientificNotation != -1) {
								index += (scientificNotation - 2);
								// +2 and -2 is eliminated
								break;
							}
						}
						
						// The node is created on the first split. Every left operand is appended
						// with the code of the operator that follows it, and the final right
						// operand gets code 0. "1+2-3" gives children 1(+), 2(-), 3(0).
						if (root == null) {
							root = new MathNode(equationStr);
						}
						if (leftOfOperator.trim().isEmpty()) {
							throw new RuntimeException(
									"Missing left side of the " +
								  op + " operator\n:" + equationStr);
						}
						MathNode leftSide = parse(leftOfOperator);
						root.addChild(leftSide, operatorCodes.get(op));
						lastIndex = index + op.length();
						// Skips the rest of a multi-character operator. The -1 offsets the loop's
						// own increment.
						index = index + op.length() - 1; // -1 for for loop
						break;
					}
				}
			}
		}
		if (root != null) {
			String rightOfOperator = equationStr.substring(lastIndex);
			if (rightOfOperator.trim().isEmpty())
				throw new RuntimeException("Missing right side of the " +
							  op + " operator:\n" + equationStr);
				MathNode rightSide = parse(rightOfOperator);
				root.addChild(rightSide, (byte) 0);
			}
		return root;
	}

	private MathNode parseForFunctions(String equationStr) {
		// The longest matching prefix wins, so "atan2(…)" is not read as "atan" and "sinh" is not
		// read as "sin".
		int longest = 0;
		String func = null;
		for (String f : FUNCTIONS.keySet()) {// built-in functions
			if (equationStr.startsWith(f)) {
				int len = f.length();
				if (longest < len) {
					longest = len;
					func = f;
				}
			}
		}
		if (func == null) {
			return null;
		} else {
			Byte funcCode = FUNCTIONS.get(func);
			if (funcCode != null) {
				Byte expectedNumOfParams = FUNC_PARAM.get(func);
				if (expectedNumOfParams == null)
					expectedNumOfParams = 1;
				
				int openBracket = func.length();
				String afterBracket = equationStr.substring(openBracket);
				// A built-in name must be followed by '(', a space or nothing. Otherwise, as in
				// "sinx2", the text is not a built-in call here.
				if (!(afterBracket.startsWith("(") ||
						afterBracket.startsWith(" "))
						&& !afterBracket.trim().isEmpty() ) {
					return null;
				}

				String param = "()";
				if (!afterBracket.trim().isEmpty()) {
					int closeBracket = indexOfClosingBracket(afterBracket);
					// Text after the argument's closing bracket means the function is only part of
					// a larger term, so null is returned.
					if (closeBracket < afterBracket.trim().length() - 1)
						// after bracket there is something besides space as char
						return null;

					param = afterBracket.substring(0, closeBracket + 1).trim();
				}
				int currNumOfParams;
				if (param.equals("()"))
					currNumOfParams = 0;
				else
					currNumOfParams = countComma(param) + 1;
				if (currNumOfParams != expectedNumOfParams) {
					throw new RuntimeException("Wrong number of parameters. Function '"
							+ func + "' takes " + expectedNumOfParams + " parameter"
							+ (expectedNumOfParams > 1 ? "s" : "") + ".");
				}
				MathNode root = new MathNode(equationStr);
				// Empty brackets "()" would make removeBrackets throw, so they are kept as they
				// are.
				try {
					param = removeBrackets(param);
				} catch (Exception e) {
					// empty brackets () are kept as they are
				}
				if (currNumOfParams == 0) {
					// A call with no arguments, as in "rand()", gets the constant 0 as its child.
					root.addChild(parse("0"), funcCode);
				} else if (currNumOfParams == 1) {
					root.addChild(parse(param), funcCode);
				} else {
					// Several arguments are split with the parameter separator used as a binary
					// operator, so each argument becomes one child.
					root.addChild(parseForOperator(new String[] { String.valueOf(PARAMETER_COMMA_CHAR) },
							param), funcCode);
				}
				return root;
			}
		}
		return null;
	}

	private String removeBrackets(String param) {
		param = param.trim();
		// Only one outer pair that spans the whole text is removed. "(a)+(b)" is left as it is;
		// empty content throws.
		if (param.charAt(0) == '(') {
			if (indexOfClosingBracket(param) == param.length()-1) {
				param = param.substring(1, param.length()-1);
			}
		}
		if (param.trim().isEmpty())
			throw new RuntimeException("Invalid entry: empty brackets ()");
		return param;
	}

	private MathNode parseForCustomFunctions(String equationStr) {
		int n = indexOfBracketOrSpace(equationStr);
		if (n == -1)
			n = equationStr.length();

		String func = equationStr.substring(0, n).trim();
		FuncInfo funcInfo = Evaluator.getInstance().getFuncTable().get(func);
		if (funcInfo != null) { // f(a,b,x,y)
			int expectedNumOfParams = funcInfo.getNumOfParameters();
			int openBracket = func.length();
			// A declared name must be followed by '(' or a space. A bare name such as "f" alone is
			// an error.
			if (openBracket < equationStr.length() &&
					(equationStr.charAt(openBracket) == '(' || equationStr.charAt(openBracket) == ' ')) {
				int closeBracket = openBracket +
						indexOfClosingBracket(equationStr.substring(openBracket));
				String param = equationStr.substring(openBracket, closeBracket + 1);
				param = param.trim();

				// The argument count must match exactly, and "()" is refused, because declared
				// functions take at least one parameter.
				if (countComma(param) + 1 == expectedNumOfParams && !param.equals("()")) {
					MathNode root = new MathNode(equationStr);
					param = removeBrackets(param);
					if (expectedNumOfParams == 1) {
						root.addChild(parse(param), (byte) 0);
					} else {
						root.addChild(
								parseForOperator(new String[] { String.valueOf(PARAMETER_COMMA_CHAR)},
										param),
								(byte) 0);
					}

					root.setFunctions(funcInfo);
					usedVariables.add(func);
					return root;
				} else {
					throw new RuntimeException("Wrong number of parameters. Function '"
							+ func + "' takes " + expectedNumOfParams
							+ " parameter" + (expectedNumOfParams > 1 ? "s" : "")
							+ ".");
				}
			} else {
				throw new RuntimeException("Opening bracket expected after the function '"
								+ func + "'");
			}
		}
		return null;
	}

	/**
	 * Returns index of the closing bracket of first opening bracket in str
	 * String must start with opening bracket ( or a letter character
	 * 
	 * @param str
	 * @return index of the closing bracket; if str does not start with a
	 *         bracket, index of the last char before the first operator
	 */
	private int indexOfClosingBracket(String str) {
		// In bracket mode this returns the index of the ')' that balances the first '('. Otherwise
		// it returns the index just before the first character outside brackets that is not a
		// letter, digit, space, ',', '.', ';' or the root sign. For "ab+c" the result is 1.
		boolean bracket = str.charAt(0) == '(';
		int openCount = 0;
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			switch (chr) {
			case '(':
				openCount++;
				break;
			case ')':
				openCount--;
				if (bracket && openCount == 0)
					return i;
				break;
			default:
				if (!bracket && openCount == 0) {
					if (chr == ' ')
						continue;
					// comma is valid in 3x,2x cases, f(x,y) definition
					if (chr == ',')
						continue;
					// . sign is valid in 2.71sin(x), detect decimal point
					if (chr == '.')
						continue;
					// ; case: f(x;x>3)
					if (chr == ';')
						continue;
					if (Character.isLetterOrDigit(chr))
						continue;
					if(chr==ROOT.charAt(0))
						continue;
					
					// Points at the last character of the leading operand, not at the operator
					// itself.
					return i-1;
				}
			}
		}
		// With no leading bracket the operand runs to the end. An unbalanced leading bracket is an
		// error.
		if (!bracket) {
			return str.length()-1;
		} else {
			throw new RuntimeException("Missing closing bracket in: " +
					str);
		}
	}

	/**
	 * Checks for invalid opening and closing brackets
	 * 
	 * @param str
	 * @throws RuntimeException if there is an invalid bracket
	 */
	private void checkBrackets(String str) {
		int openCount = 0;
		int start = 0;
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			if (chr == '(') {
				if (openCount == 0)
					start = i;
				openCount++;
			} else if (chr == ')') {
				openCount--;
				// Brackets are counted from left to right. A ')' without a matching '(' is
				// reported from the start of the current top-level group.
				if (openCount < 0)
					throw new RuntimeException("Too many closing brackets in: "
							+ str.substring(start, i+1));
			}
		}
		if (openCount != 0)
			throw new RuntimeException("Missing closing bracket in: " +
					str.substring(start));
	}

	/**
	 * @param s (a,b,c,d) or a,b,c,d or b,cos(x,y,z)
	 * @return 3 for (a,b,c,d)
	 */
	private int countComma(String s) {
		// Strips the first and last characters whenever the text starts with '(', so the whole of
		// s is assumed to be one bracketed list. For "(a,b,cos(x,y))" the nested brackets are
		// skipped and the result is 2.
		if (s.charAt(0) == '(') {
			s = s.substring(1, s.length()-1);
		}

		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '(')
				i += indexOfClosingBracket(s.substring(i));
			else if (s.charAt(i) == PARAMETER_COMMA_CHAR)
				count++;
		}
		return count;
	}

	// ---PARSING ENDS
	// HERE---------------------------------------------------------------------------------------------------
	public ArrayList<String> getParamList() {
		return paramList;
	}

	public String getName() {
		return name;
	}

	public boolean isFunction() {
		return isFunction;
	}

	public boolean isVariable() {
		return isVariable;
	}

	public ArrayList<String> getNewExpressionNames() {
		return newExpressionNames;
	}

	public String getEquationStr() {
		return orgEquationStr;
	}

	public boolean isEquation() {
		return isEquation;
	}

	public ArrayList<String> getUsedValidVariables() {
		return usedValidVariables;
	}
	
	@Override
	public String toString() {
		return orgEquationStr;
	}

	public void setResultText(String resultStr) {
		this.resultStr = resultStr;
	}

	public String getResultStr() {
		return resultStr;
	}

	public boolean isUsingPreviousEquation() {
		return isUsingPreviousEquation;
	}

}
