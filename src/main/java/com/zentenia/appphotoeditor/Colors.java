/*
 * Supplies two fixed palettes as lists of six-digit hex strings with no leading '#'. Each call
 * builds and returns a new ArrayList, so a caller may add, remove or reorder entries without
 * affecting later calls. Entries keep their insertion order, so an index into a palette stays
 * stable only as long as the add calls are not reordered.
 */
package com.zentenia.appphotoeditor;

import java.util.ArrayList;
import java.util.List;

public class Colors {

	/**
	 * Returns 57 entries, at indices 0 to 56. Inserting or removing an entry in the middle shifts
	 * every later index.
	 */
	public static List<String> getLipsColors() {
		List<String> list = new ArrayList<String>();
		list.add("ffffff");
		list.add("ff3599");
		list.add("e31c79");
		list.add("e11b58");
		list.add("df0748");
		
		list.add("e2457c");
		list.add("ff4e78");
		list.add("f07ca1");
		list.add("ff99a4");
		list.add("f97cbe");
		
		list.add("a7192f");
		list.add("c6012f");
		list.add("e8012d");
		
		list.add("d44259");
		list.add("efa5b2");
		list.add("ff73dc");
		list.add("d190e4");
		list.add("feafff");
		
		list.add("791555");
		list.add("8e1153");
		list.add("b00b74");
		list.add("b3498b");
		list.add("ac5276");
		
		list.add("bf3364");
		list.add("df3661");

		list.add("e9444a");
		list.add("ec434a");
		
		list.add("da2a1d");
		list.add("fe5252");
		list.add("f85c45");
		list.add("fd5828");
		list.add("ff896b");
		list.add("ff7f02");
		list.add("eb7d5c");
		list.add("d7826e");
		list.add("d6938a");
		
		list.add("b9645f");

		list.add("b6785f");
		list.add("ac5b57");
		list.add("ab4553");
		list.add("c33c4e");
		
		list.add("9c3838");

		list.add("930101");
		list.add("b0000d");
		
		list.add("672322");
		list.add("6b2937");
		list.add("550a33");
		list.add("442632");
		list.add("000000");
		list.add("0a5b20");
		
		list.add("4116ec");
		list.add("1be016");
		list.add("1deddd");
		list.add("fec502");
		list.add("b2b4b3");
		list.add("a20eb8");
		list.add("b73fda");	
		return list;
	}

	/**
	 * Returns 20 entries, at indices 0 to 19, with "000000" as the last one.
	 */
	public static List<String> getEyeLashesColors() {
		List<String> list = new ArrayList<String>();
        list.add("170f0c");
        list.add("353535");
        list.add("515151");
        list.add("838383");
        list.add("4f3421");
        list.add("8a4e34");
        list.add("b45c2a");
        list.add("441f1f");
        list.add("551819");
        list.add("6d0002");
        list.add("ab6900");
        list.add("944201");
        list.add("464505");
        list.add("2c0c3e");
        list.add("522654");
        list.add("ad8854");
        list.add("bf874c");
        list.add("8d6a48");
        list.add("dc6ac3");
        list.add("000000");
		return list;
	}

}
