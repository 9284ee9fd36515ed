/*
 * Holds a person record as seven strings: code, first name, last name, birth date, entry date,
 * modification date and description. The constructor fills all seven at once. Every field has a
 * plain getter and setter, and none is parsed, checked or guarded against null, so dates stay in
 * whatever text form the caller supplies.
 */
package gr.symedex.ie.polychronakis.videoanalyst.data;

public class Person {
	private String code, name, lastname, birth, entry, modified, des;

	public Person(String newCode,
			String newName,
			String newLastname,
			String newBirth,
			String newEntry,
			String newModified,
			String newDes) {
		this.code = newCode;
		this.name = newName;
		this.lastname = newLastname;
		this.birth = newBirth;
		this.entry = newEntry;
		this.modified = newModified;
		this.des = newDes;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBirth() {
		return birth;
	}

	public String getCode() {
		return code;
	}

	public String getDes() {
		return des;
	}

	public String getEntry() {
		return entry;
	}

	public String getLastname() {
		return lastname;
	}

	public String getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}
}
