/*
 * Reads display names and phone numbers from a contacts cursor into two maps: one keyed by the
 * last ten digits and one keyed by the list label. Each label is also appended to
 * MainActivity.usernames. write should run once over an unread cursor and ends by messaging
 * handler1.
 */
package fv01.vok;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

// Телефонная книга из курсора контактов
public class GetPhoneBook {

	// номер -> контакт
	HashMap<String, phoneBookObj> phoneBook = new HashMap<String, phoneBookObj>();
	// надпись в списке -> номер
	HashMap<String, String> phoneBook2 = new HashMap<String, String>();
	Cursor cursor;

	GetPhoneBook(Cursor cursor) {
		this.cursor = cursor;
	}

	public void write() {
		int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		while (cursor.moveToNext()) {
			String name = cursor.getString(nameColumn);
			// оставляем последние 10 цифр, как в Nik'е
			String number = String.valueOf(cursor.getString(numberColumn)).replaceAll("\\D", "");
			if (number.length() < 10)
				continue;
			number = number.substring(number.length() - 10);
			if (phoneBook.containsKey(number))
				continue;
			// A repeated name gets its number appended, so labels stay unique as keys of
			// phoneBook2.
			String text = phoneBook2.containsKey(name) ? name + " " + number : name;
			phoneBook.put(number, new phoneBookObj(name, number));
			phoneBook2.put(text, number);
			MainActivity.usernames.add(text);
		}
		MainActivity.handler1.sendEmptyMessage(0);
	}
}
