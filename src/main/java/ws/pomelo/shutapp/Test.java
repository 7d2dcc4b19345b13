/*
 * Plain record with public nullable fields set by either constructor, plus a comparator that
 * orders records by _name, ignoring case and accents.
 */
package ws.pomelo.shutapp;

import android.annotation.SuppressLint;

import java.text.Normalizer;
import java.util.Comparator;

public class Test {

	public Test(){
		
	}
	
	/**
	 * Narrows the long to int, keeping only the low 32 bits.
	 */
	Test(long i){
		_id = (int) i;
	}
	
	Test(String name) {
		_name = name;
	}

	public Integer _id = null;
	public String _name = null;
	public String _lang = null;
	public Integer _type = null;
	public Integer _count = null;
	public Integer _popup = null;
	public Integer _group = null;
	public String _number = null;
	public String _img = null;
	public Integer _color = null;
	
	
	class ByName implements Comparator<Object> {

		@SuppressLint("NewApi")
		@Override
		public int compare(Object obj1, Object obj2) {
			int ret = 0;

			// Casting throws ClassCastException if either argument is not a Test.
			String name1 = ((Test)obj1)._name;
			String name2 = ((Test)obj2)._name;

			// Example: "Élodie" and "elodie" both become "elodie" after lower-casing, NFD
			// decomposition and stripping of combining marks, so they compare equal.
			if (name1 != null && name2 != null) {
				name1 = name1.toLowerCase();
				name2 = name2.toLowerCase();
				
				name1 = Normalizer.normalize(name1, Normalizer.Form.NFD);
				name1 = name1.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				name2 = Normalizer.normalize(name2, Normalizer.Form.NFD);
				name2 = name2.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				
				ret = name1.compareTo(name2);
			} else {
				// A null name sorts before any non-null one, and two nulls compare equal.
				ret = (name1 == null ? 0 : 1) - (name2 == null ? 0 : 1);
			}
			return ret;
		}

	}
	
}
