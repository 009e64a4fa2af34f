package soltevan.calculator.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import soltevan.calculator.gui.MainPanel;

/**
 * This class is for the library database (LibraryInfo objects). The attributes are
 * categories, subcategories and functions.
 */
public class LibraryDB implements Serializable {

    /**
     * Bumping this value makes existing Functions.cfg files fail to deserialize. That sends them
     * into the delete-or-exit prompt in getInstance().
     */
    private static final long serialVersionUID = 2L;

    public static final int LIST_CATEGORY = 0;
    public static final int LIST_SUBCATEGORY = 1;
    public static final int LIST_FUNCTIONS = 2;

    /**
     * The data-format version, separate from serialVersionUID. A stored version lower than this
     * triggers checkAndApplyUpgrade().
     */
    private static final int CURRENT_VERSION = 4;

    private static LibraryDB instance;     //holds an instance of LibraryDB

    private final Map<String, LibraryInfo> categories;
    private final Map<String, LibraryInfo> subcategories;
    private final Map<String, LibraryInfo> functions;

    private int version;

    /**
     * Non-final and reassigned when null in getFunctionShortcut and setFunctionShortcut. After
     * deserialization this field can be null, because field initializers do not run for
     * deserialized objects.
     */
    private List<List<String>> functionShortcuts = new ArrayList<>();


    //Returns the instance of the LibraryDB database.
    public static LibraryDB getInstance() {

        //if there is no instance in memory already ...
        if (instance == null) {

            File file = getFile();      //get the path of the LibraryDB database
            System.out.println("Load LibraryDB: " + file);

            if (!file.exists())         //if file doesn't exist ...
            {
                instance = new LibraryDB();     //create an instance

            } else    //if there is a LibraryDB database file ...
            {
                try {
                    instance = (LibraryDB) Util.loadObject(file);   //load the database
                    checkAndApplyUpgrade();     //check if there are any upgrades and apply them if necessary

                } catch (Exception e) {
                    e.printStackTrace();
                    if (ButtonType.OK == Util.showAlertAndWaitFx(Alert.AlertType.WARNING,
                            "Your existing functions library is incompatible with the new version. It will be deleted and all your functions will be lost. You may want to backup your library now before clicking OK. The library file is here:\n\n" +
                            file + "\n\nClick OK to delete the old library or click Cancel to exit the program.",
                            ButtonType.OK, ButtonType.CANCEL)) {
                        instance = new LibraryDB();
                        LibraryDB.save();
                    } else {
                        MainPanel.getInstance().exitFx();
                    }

                }

                // Reached only on the load path. If loading failed and the user cancelled,
                // instance can be null here.
                System.out.println("Function Library DB version = " + instance.version);
            }
        }

        return instance;    //return the instance of LibraryDB
    }

    /**
     * Check if there are any upgrades and apply them if necessary.
     */
    private static void checkAndApplyUpgrade() {
        if (instance.version < CURRENT_VERSION) {
            System.out.println("Upgrading LibraryDB from v" + instance.version + " to v" + CURRENT_VERSION);

            // Re-adding the defaults overwrites any entries with the same names. This is how
            // outdated constant values get replaced, while user entries with other names are kept.
            if (instance.version < 4) {
                instance.addNewFunctions();
                Util.showMessageDialogLater(Alert.AlertType.INFORMATION,
                        "The values of several physics constants in your functions library are updated.");
            }

            instance.version = CURRENT_VERSION;
            // Saved right away so the upgrade and its message do not repeat on the next start.
            save();
        }
    }

    private static File getFile() {
        String dir = Util.getAppDataDir();
        // Plain string concatenation, so getAppDataDir() is expected to end with a separator.
        String fileName = dir + "Functions.cfg";
        return new File(fileName);
    }


    public static void save() {
        File file = getFile();
        Util.saveObject(instance, file);
    }

    /**
     * Constructs a new LibraryDB database.
     */
    private LibraryDB() {
        categories = new HashMap<>();
        subcategories = new HashMap<>();
        functions = new HashMap<>();

        version = CURRENT_VERSION;

        addNewFunctions();
    }

    
    /**
     * Categories are added before the functions that refer to them. Every entry is keyed by name,
     * so calling this again replaces the defaults rather than duplicating them.
     */
    private void addNewFunctions() {
        this.add(LIST_CATEGORY, new LibraryInfo("Mathematics", ""));

        this.add(LIST_CATEGORY, new LibraryInfo("Engineering", ""));

        this.add(LIST_CATEGORY, new LibraryInfo("Statistics", ""));
        
        this.add(LIST_CATEGORY, new LibraryInfo("Finance", ""));

        this.add(LIST_CATEGORY, new LibraryInfo("Physics", ""));
        this.add(LIST_SUBCATEGORY, new LibraryInfo("Constants", "Common physics constants.", "Physics"));

        this.add(LIST_CATEGORY, new LibraryInfo("Chemistry", ""));


        this.add(LIST_FUNCTIONS, new LibraryInfo("AmortizedLoanPayment(AmountBorrowed,InterestRate,NumOfPayments)=AmountBorrowed*InterestRate/(1-(1+InterestRate)^(-NumOfPayments))",
                "", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("SpeedOfLight=299792458",
                "Speed of light in a vacuum.", "Physics", "Constants"));    //Speed of Light
        this.add(LIST_FUNCTIONS, new LibraryInfo("Cc=8.9875517873681764e9",
                "Coulomb constant.", "Physics", "Constants"));  //Coulomb Constant
        this.add(LIST_FUNCTIONS, new LibraryInfo("CelsiusToFahrenheit(Celsius)=Celsius*9/5+32",
                "Convert to Celsius Fahrenheit.", "Chemistry", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("CelsiusToKelvin(Celsius)=Celsius+273.15",
                "Convert Celsius to Kelvin.", "Chemistry", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("CompoundInterest(Principal,InterestRate,NumOfCompoundsPerYear,Years)=Principal*(1+InterestRate/NumOfCompoundsPerYear)^(NumOfCompoundsPerYear*Years)",
                "Final amount of principal at the end of Years.", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("Density(Mass,Volume)=Mass/Volume", "Equation of density.", "Chemistry", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("e0=8.8541878176204e-12",
                "Permittivity of a vacuum.", "Physics", "Constants"));    //Permittivity of a vacuum
        this.add(LIST_FUNCTIONS, new LibraryInfo("ec=1.602176565e-19",
                "Elementary Charge", "Physics", "Constants"));  //Elementary charge
        this.add(LIST_FUNCTIONS, new LibraryInfo("EffectiveRate(InterestRate,CompoundsPerYear)=(1+InterestRate/CompoundsPerYear)^CompoundsPerYear-1",
                "", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("FahrenheitToCelsius(Fahrenheit)=(Fahrenheit-32)*5/9",
                "Convert Fahrenheit to Celsius.", "Chemistry", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("FutureValue(PresentValue, InterestRatePerN, N)=PresentValue*(1+InterestRatePerN)^N",
                "Future value of a present amount.", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("g=9.80665",
                "Earth acceleration due to gravity.", "Physics", "Constants"));  //Gravity, g
        this.add(LIST_FUNCTIONS, new LibraryInfo("Gc=6.67384e-11",
                "Gravitational constant.", "Physics", "Constants"));    //Gravitational Constant
        this.add(LIST_FUNCTIONS, new LibraryInfo("h=6.62606957e-34",
                "Planck's constant.", "Physics", "Constants"));    //Planck's Constant, h
        this.add(LIST_FUNCTIONS, new LibraryInfo("k=1.3806488e-23",
                "Boltzmann's constant.", "Physics", "Constants"));  //Boltzmann's constant
        this.add(LIST_FUNCTIONS, new LibraryInfo("Me=9.10938291E-31",
                "Mass of an electron.", "Physics", "Constants"));  //Mass of Electron
        this.add(LIST_FUNCTIONS, new LibraryInfo("Mn=1.674927351e-27",
                "Mass of a neutron.", "Physics", "Constants"));  //Mass of Neutron
        this.add(LIST_FUNCTIONS, new LibraryInfo("Mp=1.672621777e-27",
                "Mass of a proton.", "Physics", "Constants"));  //Mass of Proton
        this.add(LIST_FUNCTIONS, new LibraryInfo("Na=6.0221413e23",
                "Avogadro's number.", "Physics", "Constants"));  //Avogadro's constant
        this.add(LIST_FUNCTIONS, new LibraryInfo("PresentValue(FutureValue, InterestRate, N)=FutureValue/((1+InterestRate)^N)",
                "Present value of a future amount.", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("Rc=8.3144621",
                "Gas constant.", "Physics", "Constants"));    //Gas Constant
        this.add(LIST_FUNCTIONS, new LibraryInfo("RemainingBalance(RegularPayment,InterestRate,NumOfPayments,NumOfPaymentsAlreadyMade)=RegularPayment*((1-(1+InterestRate)^(-(NumOfPayments-NumOfPaymentsAlreadyMade)))/InterestRate)",
                "", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("SimpleInterest(Principal,InterestRate,Years)=Principal*InterestRate*Years",
                "", "Finance", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("u=1.66053892e-27",
                "Atomic Mass", "Physics", "Constants"));  //Atomic Mass
        this.add(LIST_FUNCTIONS, new LibraryInfo("u0=4*pi*10^-7",
                "Permeability of a vacuum.", "Physics", "Constants"));  //Permeability of a vacuum


        // ********** Adds Math functions **********
        this.add(LIST_FUNCTIONS, new LibraryInfo(
                "factorial(x)=x*factorial(x-1); x>1\n" +
                        "factorial(x)=1",
                "Factorial of x.", "Mathematics", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("sqrt(x)=√x",
                "Squared root of x.", "Mathematics", "All"));
        this.add(LIST_FUNCTIONS, new LibraryInfo("mod(x,y)=x-floor(x/y)*y",
                "Remainder after division (modulo).", "Mathematics", "All"));
    }

    /**
     * Add a new entry into the database.
     *
     * @param type  the type of the entry, either LIST_CATEGORY, LIST_SUBCATEGORY
     *              or LIST_FUNCTIONS
     * @param entry the entry to be added.
     */
    public void add(int type, LibraryInfo entry) {
        // Keyed by name, so an entry with an existing name replaces the old one.
        Map<String, LibraryInfo> list = get(type);
        list.remove(entry.getName());
        list.put(entry.getName(), entry);
    }

    /**
     * Removes an entry from the database.
     *
     * @param type the type of the entry, either LIST_CATEGORY, LIST_SUBCATEGORY
     *             or LIST_FUNCTIONS
     * @param name the name of the entry to be removed.
     */
    public void remove(int type, String name) {
        var list = this.get(type);
        list.remove(name);
    }

    public Collection<LibraryInfo> getFunctions() {
        return functions.values();
    }

    public LibraryInfo getFunction(String functionName) {
        return functions.get(functionName);
    }

    /**
     * Any type other than LIST_CATEGORY or LIST_SUBCATEGORY maps to the functions table.
     */
    private Map<String, LibraryInfo> get(int type) {
        Map<String, LibraryInfo> list = null;
        switch (type) {
            case LIST_CATEGORY:
                list = this.categories;
                break;

            case LIST_SUBCATEGORY:
                list = this.subcategories;
                break;

            default:
                list = this.functions;
                break;
        }
        return list;
    }

    public void setFunctionShortcut(String funcName, int rowIndex, int colIndex) {
        System.out.println("setFunctionShortcut(" + funcName + ", " + rowIndex + ", " + colIndex + ")");

        // Repairs a null list left by deserializing an older file.
        if (functionShortcuts == null) {
            functionShortcuts = new ArrayList<>();
        }
        // The grid grows on demand. Gaps are filled with empty rows and "" cells, so a sparse
        // assignment such as row 3, column 1 still works.
        while (functionShortcuts.size() <= rowIndex) {
            functionShortcuts.add(new ArrayList<>(2));
        }

        List<String> row = functionShortcuts.get(rowIndex);
        while (row.size() <= colIndex) {
            row.add("");
        }

        row.set(colIndex, funcName);
        // Every change is saved to disk straight away.
        save();
    }

    public String getFunctionShortcut(int rowIndex, int colIndex) {
        // Repairs a null list left by deserializing an older file.
        if (functionShortcuts == null) {
            functionShortcuts = new ArrayList<>();
        }
        // Positions outside the grid return null, while filled gaps return "".
        if (functionShortcuts.size() <= rowIndex) {
            return null;
        }
        List<String> row = functionShortcuts.get(rowIndex);
        if (row.size() <= colIndex) {
            return null;
        }

        return row.get(colIndex);
    }

    /**
     * Returns true if the list specified by type contains an entry with
     * the specified name. More formally, returns true if the list contains a
     * entry with an name key such that entry.getName().equals(name).
     *
     * @param type the type of the entry, either LIST_CATEGORY, LIST_SUBCATEGORY
     *             or LIST_FUNCTIONS
     * @param info an entry of an entry in the list.
     * @return true if the list specified by type contains an entry with
     * the specified name.
     */
    public boolean contains(int type, LibraryInfo info) {
        return this.get(type).containsKey(info.getName());
    }

    /**
     * Returns an entry in the list specified by the type with the
     * specified name.
     *
     * @param type the type of the list to get the entry from.
     * @param name the name of the entry to get.
     * @return an entry in the list specified by the type.
     */
    public LibraryInfo get(int type, String name) {
        return this.get(type).get(name);
    }

    /**
     * Returns the entries in the list specified by the type.
     *
     * @param type the type of list to get the entries.
     * @return the entries in the list specified by the type.
     */
    public Collection<LibraryInfo> getList(int type) {
        return this.get(type).values();
    }
}
