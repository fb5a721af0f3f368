/*
 * Holds a main method that accepts arguments and does nothing.
 */
package ralbezo;

public class Ralbezo {

	public static void main(String[] args) {
	}

}
