/*
 * Builds LibraryInfo entries from definition text and checks the name taken from before the
 * bracket or equals sign, the split of a multi-line definition into one string per line, the " > "
 * path joining the two category strings and the name, and which entries count as variables. It
 * also checks that Version parses its text.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LibraryInfoTest {

    @Test
    void aFunctionEntryIsNamedFromItsDefinition() {
        LibraryInfo function = new LibraryInfo("Density(Mass,Volume)=Mass/Volume", "", "Chemistry", "All");
        // Spaces around the name are trimmed: " SpeedOfLight " becomes SpeedOfLight.
        LibraryInfo constant = new LibraryInfo(" SpeedOfLight =299792458", "", "Physics", "Constants");
        LibraryInfo multiLine = new LibraryInfo("factorial(x)=x*factorial(x-1); x>1\nfactorial(x)=1", "", "Mathematics", "All");

        assertEquals("Density", function.getName());
        assertEquals("SpeedOfLight", constant.getName());
        assertEquals("factorial", multiLine.getName());
        assertArrayEquals(new String[]{"factorial(x)=x*factorial(x-1); x>1", "factorial(x)=1"}, multiLine.getFunctionsAsArray());
        assertEquals("Physics > Constants > SpeedOfLight", constant.toPathString());

        assertTrue(constant.isVariable());
        assertFalse(function.isVariable());
        assertFalse(multiLine.isVariable());
    }

    /**
     * A version read from its text, such as "9.2.1", is the version the text names.
     */
    @Test
    void aVersionIsReadFromItsText() {
        assertEquals("9.2.1", new Version("9.2.1").toString());
        // Surrounding spaces are ignored, and a two-part version prints with two parts.
        assertEquals("9.2", new Version(" 9.2 ").toString());
        assertEquals(new Version(9, 2, 1), new Version("9.2.1"));
    }
}
