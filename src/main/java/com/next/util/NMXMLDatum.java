/*
 * Base for objects filled from XML by reflection on their public fields. A subclass names its tag
 * and its parser class, and the two recursive methods call a public static method of the same name
 * on that parser, passing this object. Values are read and written by public field name, and
 * storeValueInField parses a string into the field's primitive or Date type. Renames from
 * overriddenFields become a map from a string-holding field to a typed field, and the sync methods
 * copy each pair one way. Errors are printed and swallowed, so a failed read gives null and a
 * failed write leaves the field unchanged.
 */
package com.next.util;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NMXMLDatum {
	/**
	 * Matched case-sensitively, so "True" or "on" is not recognised.
	 */
	static private Set<String> trueStrings;
	/**
	 * Key is the field holding the raw string; value is the typed field it maps to.
	 */
	private Map<String, String> renamedFields;	
	static {
		trueStrings = new HashSet<String>();
		trueStrings.add("YES");
		trueStrings.add("Yes");
		trueStrings.add("yes");
		trueStrings.add("true");
		trueStrings.add("TRUE");
		trueStrings.add("1");
	}
	{
		// Per object, as each subclass overrides overriddenFields with its own renames.
		renamedFields = new HashMap<String, String>();
		// This runs before any subclass field initializers, so an override should return constants
		// rather than read its own fields.
		Pair<String, String>[] overridden = overriddenFields();
		if (overridden != null) {
			for (Pair<String, String> pair : overridden) {
				renamedFields.put(pair.first, pair.second);
			}
		}
	}
	
	public abstract String XMLtag();
	public abstract Class<? extends NMXMLParser> getParserClass();
	
	public void recursivelyAssignTypedFieldsFromStrings() {
		callStaticMethodFromParser("recursivelyAssignTypedFieldsFromStrings");
	}
	public void recursivelyAssignStringsFromTypedFields() {
		callStaticMethodFromParser("recursivelyAssignStringsFromTypedFields");
	}

	private void callStaticMethodFromParser(String methodName) {
		try {
			// The parser method must be public static and declared with exactly an NMXMLDatum
			// parameter, or this lookup fails.
			Method method = getParserClass().getMethod(methodName, NMXMLDatum.class);
			method.invoke(null,  this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	public <V> void setValueForKey(String key, V value) {
	    Class<? extends NMXMLDatum> thisClass = this.getClass();

		try {
			 // getField sees only public fields, including inherited ones; a value of the wrong
			 // type throws IllegalArgumentException, which is caught below.
			 Field field = thisClass.getField(key);
			 field.set(this, value);
		 } catch(Exception e) {
		     e.printStackTrace();
		 }
	}
	
	protected void assignStringsFromTypedFields() {
		syncStringDataFromOverriddenFields(false);
	}
	protected void assignTypedFieldsFromStrings() {
		syncStringDataFromOverriddenFields(true);
	}
	
	private void syncStringDataFromOverriddenFields(boolean fromString) {
		for (String oldField : renamedFields.keySet()) {
			String newField = renamedFields.get(oldField);
			if (fromString) {
				// The old field must hold a String, or the cast throws ClassCastException, which
				// is not caught here.
				storeValueInField((String) getValueForKey(oldField, true), newField);
			} else {
				setValueForKey(oldField, getStringFromField(newField));
			}
	    }
	}
    
	protected void storeValueInField(String valueString, String fieldName) {
	    Class<? extends NMXMLDatum> thisClass = this.getClass();
	    
		try {
			Object o = valueString;
			 Field field = thisClass.getField(fieldName);
			 Class<?> classOfField = field.getType();
			 // "YES" fails Boolean.valueOf but passes valueIsTrue, giving true; null or "no" gives
			 // false. A null string makes the number parsers throw, so those fields keep their old
			 // value.
			 if (classOfField == boolean.class) { o = Boolean.valueOf(valueString) || valueIsTrue(valueString, false); }
			 else if (classOfField == int.class) { o = Integer.valueOf(valueString); }
			 else if (classOfField == double.class) { o = Double.valueOf(valueString); }
			 else if (classOfField == float.class) { o = Float.valueOf(valueString); }
			 else if (classOfField == Date.class) { o = new Date(valueString); }
			 field.set(this, o);
		 } catch(Exception e) {
		     e.printStackTrace();
		 }
	}
	protected String getStringFromField(String fieldName) {
	    Class<? extends NMXMLDatum> thisClass = this.getClass();

		String result = null;
		try {
			 Field field = thisClass.getField(fieldName);
			 Object o = field.get(this);
			 // A null field value throws here, and the method returns null.
			 result = o.toString();
		 } catch(Exception e) {
		     e.printStackTrace();
		 }
		return result;
	}
	
	protected Pair<String, String>[] overriddenFields() {
		return null;
	}
	
	public boolean hasField(String key) {
	   Class<? extends NMXMLDatum> thisClass = this.getClass();
	   boolean answer = false;
        try {
            // Only public fields count, matching what the getters and setters can reach.
            thisClass.getField(key);
            answer = true;
        } catch (NoSuchFieldException e) {
        }
        return answer;
	}
	
	/** Convenience method to fetch a String value for a given reflection key. */
	public String getString(String key) {
		return (String) getValueForKey(key, true);
	}
	
	@SuppressWarnings("unchecked")
	public <V> V getValueForKey(String key, boolean verbose) {
	    Class<? extends NMXMLDatum> thisClass = this.getClass();
	    V result = null;
		try {
			 Field field = thisClass.getField(key);
			 result = (V) field.get(this);
		 } catch(Exception e) {
			 if (verbose) {
				 e.printStackTrace();
			 }
		 }
		return result;
	}
	
	public List<NMXMLDatum> getArray() {
		// Verbose is off, so a subclass without this field quietly yields null.
		return (List<NMXMLDatum>) getValueForKey("_NMXArray", false);
	}
	
	public Map<String, NMXMLDatum> getDict() {
		return (Map<String, NMXMLDatum>) getValueForKey("_NMXDict", false);
	}
	
	// True for a recognised "true" string, otherwise the given default
	public static boolean valueIsTrue(String value, boolean defaultResult) {
		if (trueStrings.contains(value)) { defaultResult = true; }
		return defaultResult;
	}
	public static String escapeQuotes(String s) {
		// Writes XML's own escapes for an attribute value or text. Ampersands must be escaped
		// first, or the ampersand of each added escape would be escaped again: a&"b becomes
		// a&amp;&quot;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
