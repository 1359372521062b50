/*
 * Holds the library version string as one public constant.
 */
package ie.nordavex.extremepush.util;

public class LibVersion {

    public static final String VER="a-13092024";
}
