/*
 * Holds a major.minor[.update] version, parsed from text or given as numbers. Equality and hashing
 * use only major and minor, so 9.2.1 equals 9.2, and toString shows update only when it is
 * non-zero.
 */
package soltevan.calculator.util;

public class Version {

    private final int major;
    private int minor;
    private int update = 0;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public Version(int major, int minor, int update) {
        this.major = major;
        this.minor = minor;
        this.update = update;
    }

    /**
     * Splits at up to two dots: "10.3.4" gives 10, 3 and 4, while "10" leaves minor and update at
     * 0. A non-numeric part throws NumberFormatException.
     */
    public Version(String txt) {
        txt = txt.trim();
        int indexOfDot = txt.indexOf('.');
        if (indexOfDot == -1) {
            major = Integer.parseInt(txt);
        } else {
            major = Integer.parseInt(txt.substring(0, indexOfDot));
            txt = txt.substring(indexOfDot + 1);
            indexOfDot = txt.indexOf('.');
            if (indexOfDot == -1) {
                minor = Integer.parseInt(txt);
            } else {
                minor = Integer.parseInt(txt.substring(0, indexOfDot));
                update = Integer.parseInt(txt.substring(indexOfDot + 1));
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Version) {
            Version otherVersion = (Version) other;
            return this.major == otherVersion.major && this.minor == otherVersion.minor;
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        // Hashes only the fields equals compares, so versions that differ only in update share a
        // hash.
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor + (update == 0 ? "" : "." + update);
    }

}
