/*
 * Plain holder pairing a numeric id with a display name.
 */
package co.dalrevio;

public class Category {
	public int id;
	public String name;

	public Category() {
	}
}
