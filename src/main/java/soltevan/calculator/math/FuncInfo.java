package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One user-defined function name: its definitions in order, each with its optional condition,
 * and the values already computed for given arguments.
 */
public class FuncInfo {
    private final int numOfParameters;
    private final ArrayList<MathExpression> functions = new ArrayList<>();
    private final Map<Map<String, ? extends Number>, Number> cache = new HashMap<>();

    public FuncInfo(int numOfParameters) {
        this.numOfParameters = numOfParameters;
    }

    public int getNumOfParameters() {
        return numOfParameters;
    }

    public ArrayList<MathExpression> getFunctions() {
        return functions;
    }

    /**
     * @return the value cached for exactly these argument values, or null
     */
    @SuppressWarnings("unchecked")
    public <T extends Number> T getCache(Map<String, T> arguments) {
        return arguments == null ? null : (T) cache.get(arguments);
    }

    public <T extends Number> void addCache(Map<String, T> arguments, T value) {
        cache.put(new HashMap<>(arguments), value);
    }
}
