package soltevan.calculator.util;

import java.io.Serializable;

/**
 * One entry of the function library: a category, a subcategory or a function (or constant)
 * whose name comes from its definition text.
 */
public class LibraryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String category;
    private final String subcategory;
    private final String functions;

    /**
     * A category.
     */
    public LibraryInfo(String name, String description) {
        this(name, description, null, null, "");
    }

    /**
     * A subcategory of the given category.
     */
    public LibraryInfo(String name, String description, String category) {
        this(name, description, category, null, "");
    }

    /**
     * A function entry; "f(x)=x^2" is named f and "g=9.8" is named g.
     */
    public LibraryInfo(String functions, String description, String category, String subcategory) {
        this(nameOf(functions), description, category, subcategory, functions);
    }

    private LibraryInfo(String name, String description, String category, String subcategory, String functions) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.functions = functions;
    }

    private static String nameOf(String functions) {
        String name = functions;
        int equals = name.indexOf('=');
        if (equals != -1) {
            name = name.substring(0, equals);
        }
        int bracket = name.indexOf('(');
        if (bracket != -1) {
            name = name.substring(0, bracket);
        }
        return name.trim();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getFunctions() {
        return functions;
    }

    public String[] getFunctionsAsArray() {
        return functions.split("\n");
    }

    /**
     * True for a constant such as "g=9.80665", false for a function with parameters.
     */
    public boolean isVariable() {
        int equals = functions.indexOf('=');
        return equals != -1 && functions.substring(0, equals).indexOf('(') == -1;
    }

    public String toPathString() {
        StringBuilder path = new StringBuilder();
        for (String part : new String[]{category, subcategory}) {
            if (part != null) {
                path.append(part).append(" > ");
            }
        }
        return path.append(name).toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
