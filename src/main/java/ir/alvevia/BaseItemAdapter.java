/*
 * Holds one item's id and its title, date, image, content, link and style strings.
 */
package ir.alvevia;

public class BaseItemAdapter {
	int id;
	String title;
	String date;
	String image;
	String content;
	String link;
	String linkTitle;
	String contentFont;
	String contentColor;
}
