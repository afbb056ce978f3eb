/*
 * Starts the program by creating and showing the main z-series window.
 */
package cyvitix;

public class newStax {

	public static void main(String[] args) {
		
		ZseriesMainWindow w = new ZseriesMainWindow();
		w.setVisible(true);
	}
}
