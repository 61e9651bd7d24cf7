/*
 * Prints a fixed version string to standard output when run as a program.
 */
package air.com.coolGames.penguinDestroyer;

public class GetVersionCode {
	public static void main(String[] args) {
		String version="1.1.5";
		System.out.println(version);
	}

}
