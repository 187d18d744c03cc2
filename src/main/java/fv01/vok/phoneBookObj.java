/*
 * Holds a contact's display name and the ten-digit number that GetPhoneBook derived for it.
 */
package fv01.vok;

// Запись телефонной книги
public class phoneBookObj {

	String name;
	String number;

	phoneBookObj(String name, String number) {
		this.name = name;
		this.number = number;
	}
}
