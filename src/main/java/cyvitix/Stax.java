/*
 * Entry point: builds the main window, keeps it in a static field and shows it.
 */
package cyvitix;

public class Stax {
    static ZseriesMainWindow hub;
    public static void main(String[] args) {
	hub = new ZseriesMainWindow();
	hub.setVisible(true);
    }
}
