/*
 * Builds a tree of NMXMLDatum objects from an XML stream by driving an XmlPullParser event loop,
 * and can write such a tree back out as XML text. Subclasses fill the static tables: state2tagName
 * links integer states to the tag of the open object, elementTree says which child tags each tag
 * accepts and how they attach, and tagName2class, tagName2ivarName and attr2name supply class and
 * field names. While parsing, a stack of open objects and a current state decide where each child
 * goes, and unknown or misplaced tags switch to skipping until that tag closes. After the stream
 * ends, typed fields are derived from the string fields; dumping does the reverse conversion
 * first. The tables are static, so one set is shared by every parser in the process.
 */
package com.next.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances are created by reflection from the root datum's getParserClass(), so a subclass needs
 * an accessible no-argument constructor.
 */
public abstract class NMXMLParser {
	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_WARN = 2;
	public static final int LOG_LEVEL_INFO = 3;
	public static final int LOG_LEVEL_DEBUG = 4;
	
	/**
	 * Compared with >=, so a level enables itself and every lower one; for example WARN (2) prints
	 * errors and warnings but not info or debug messages.
	 */
	public static int logLevel = LOG_LEVEL_NONE;

	/**
	 * State 0 means no object is open yet; the first recognised tag is checked against the initial
	 * state's entry in state2tagName.
	 */
	private static final int NMXParser_state_initial = 0;
	/**
	 * Marks both the end of parsing, once the root tag closes, and an unknown tag, since
	 * stateFromTagName returns it when no state matches.
	 */
	static final Integer NMXMLParser_state_finished = -1;
	
	/**
	 * Closing a tag with this name ends the tree, whichever object is then the parent.
	 */
	public static String rootContainerName; //this must be defined in subclasses
	
	// dictionary of tag names that enclose the containing objects that can show up in that state
	protected static Map<String,Map<String,Set<String>>> elementTree;

	// dictionary of tag names to class names
	protected static Map<String, String> tagName2class;
	/**
	 * Every object tag needs an entry here; without one its closing tag is logged as an error and
	 * the object is never attached to its parent.
	 */
	protected static Map<String, String> tagName2ivarName;
	/**
	 * Also searched backwards by getFirstKeyForValue, so each tag name should appear once; with
	 * duplicates the state found first in hash order wins.
	 */
	protected static Map<Integer,String> state2tagName;
	
	/**
	 * Maps XML attribute and simple element names to field names; its "id" entry names the field
	 * used as the key in a parent's dictionary.
	 */
	protected static Map<String, String> attr2name;

	/**
	 * Helper for building the static tables in subclasses, used with makeHashMap.
	 */
	public static <L,Res> PairData<L,Res> makePair(L a, Res b) {
		return new PairData<L,Res>(a,b);
	}
	
	/**
	 * A later pair with a key already present overwrites the earlier value.
	 */
	@SafeVarargs
	public static <K,V> Map<K,V> makeHashMap(PairData<K,V> ... hash_table_args) {
		Map<K,V> result = new HashMap<K,V>();
		for(PairData<K,V> p : hash_table_args) {
			result.put(p.a,p.b);
		}
		return result;
	}
	
	/**
	 * Keeps the argument order.
	 */
	@SafeVarargs
	public static <V> List<V> makeArrayList(V ... arr_elems) {
		List<V> result = new ArrayList<V>();
		for(V elem: arr_elems) {
			result.add(elem);
		}
		return result;
	}
	
	/**
	 * Duplicates collapse to one entry and the order is not kept.
	 */
	@SafeVarargs
	public static <V> Set<V> makeHashSet(V ... arr_elems) {
		Set<V> result = new HashSet<V>();
		for(V elem: arr_elems) {
			result.add(elem);
		}
		return result;
	}
	
    /**
     * Collects text between tags; null means no text since the last tag event.
     */
    String currentTextBody;
    /**
     * Top of the stack is the open object that receives the next child element.
     */
    Stack<NMXMLDatum> currentTree;
    /**
     * While set, every event is ignored until an end tag with this name; in <a><a></a></a>
     * skipping stops at the inner </a>, so the outer close is then handled as a normal end tag.
     */
    String currentSkippingTag;
    int currentState;
    /**
     * Name of the text-only element being read while inSimpleTextElement is true.
     */
    String simpleTextElement;
    boolean inSimpleTextElement;

	boolean finishedParsing;
    NMXMLDatum rootElement;

	/**
	 * Fields not reset in loadState keep their Java defaults of null and false.
	 */
	public NMXMLParser() {
		loadState();
	}
	
	protected void loadState() { //called during init
		currentState = NMXParser_state_initial;
		finishedParsing= false;
		currentTree = new Stack<NMXMLDatum>();
		currentTextBody = null;
		rootElement = null;
	}

	/**
	 * Serialises an element and its descendants recursively. Fields are visited in HashMap order,
	 * so attribute order is not fixed. Non-null String fields become attributes, datum-valued
	 * fields and _NMXArray entries become nested elements, and an element with no contained text
	 * is self-closed; for example an element with tag "item" whose only set field is v_name="x",
	 * with no attr2name entry, gives <item name="x"/>.
	 */
	public static String dumpXMLTextForElement(NMXMLDatum element) {
		String containedText = "";
		String attributeValues = "";
		
		// Typed values may have changed since parsing, so the string fields are refreshed before
		// being read.
		recursivelyAssignStringsFromTypedFields(element); //so that stringFields are not empty or stale
		
		Map<String,Object> allProperties = getAllPropertiesOfElement(element);
		Object propertyValue;
		for(String propertyName: allProperties.keySet()) {
			propertyValue = allProperties.get(propertyName);
			if(propertyName.equals("_NMXArray") && (propertyValue!=null)) { //need to output all the class descendants first before writing the text body itself
				for(Object descendant_elem : (List<?>)propertyValue) {
					if(descendant_elem instanceof NMXMLDatum) {
						containedText = containedText + dumpXMLTextForElement((NMXMLDatum)descendant_elem);
					} else if(descendant_elem instanceof String) {
						// Text runs stored in the array have no tag of their own, so each is
						// wrapped in an auto_text element.
						containedText = containedText + String.format("<auto_text>%s</auto_text>\n", NMXMLDatum.escapeQuotes((String)descendant_elem));
					}
				}
			} else if(propertyName.equals("_NMXText") && (allProperties.keySet().contains("_NMXArray")== false) && (propertyValue!=null) && (propertyValue instanceof String)) {
				containedText = containedText + NMXMLDatum.escapeQuotes((String)propertyValue);
			} else if((propertyName.equals("_NMXDict")==false) && (propertyValue!=null)) {
				// The fallback removes every occurrence of "v_", not only a leading one.
				String originalPropertyName = attr2name.get(propertyName);
				if(originalPropertyName == null) { //fall back to the field name without the v_ prefix
					originalPropertyName = propertyName.replace("v_","");
				}
				if(propertyValue instanceof String) {
					attributeValues = attributeValues + String.format(" %s=\"%s\"", originalPropertyName, NMXMLDatum.escapeQuotes((String)propertyValue));
				} else if(propertyValue instanceof NMXMLDatum) { //this is the case of a property that is itself an object
					containedText = containedText + dumpXMLTextForElement((NMXMLDatum)propertyValue);
				}
			}
		}
		
		String result = "";
		String originalXMLTag = element.XMLtag();
		
		// Contained text is either child elements or escaped body text; no separator is added
		// between children other than auto_text lines.
		if(containedText.length()>0) {
			result = String.format("<%s%s>%s</%s>", originalXMLTag, attributeValues, containedText, originalXMLTag);
		} else {
			result = String.format("<%s%s/>", originalXMLTag, attributeValues);
		}
		return result;
	}
	
	/**
	 * A missing file prints a stack trace and returns null without starting a parse.
	 */
	public static NMXMLDatum rootXMLElementFromParsingFile(Class<? extends NMXMLDatum> rootElementClass, File inputXMLFile) {
		 InputStream inStream = null;
		 try {
			 inStream = new FileInputStream(inputXMLFile);
		 } catch (FileNotFoundException e) {
			 e.printStackTrace();
		 }
		 return (inStream != null ? rootXMLElementFromParsingInputStream(rootElementClass, inStream) : null);
	}
	
	/**
	 * An asset that cannot be opened prints a stack trace and returns null.
	 */
	public static NMXMLDatum rootXMLElementFromParsingAssetName(Class<? extends NMXMLDatum> rootElementClass, Context appContext, String assetName) {
		InputStream inStream = null;
		try {
			inStream = appContext.getAssets().open(assetName);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return(inStream != null ? rootXMLElementFromParsingInputStream(rootElementClass, inStream) : null);
	}
    
    //main factory method that should work for most parsers
    public static NMXMLDatum rootXMLElementFromParsingInputStream(Class<? extends NMXMLDatum> rootElementClass, InputStream inStream) {
    	// The root datum is built first and handed to its parser, so the first matching tag fills
    	// this object instead of a new one. If either object cannot be instantiated, the result is
    	// null.
    	NMXMLParser selfParser = null;
    	NMXMLDatum rootEl = null;
		try {
			rootEl = rootElementClass.newInstance();
	    	selfParser = rootEl.getParserClass().newInstance();
	    	selfParser.rootElement = rootEl;
		} catch(InstantiationException iex) {} catch(IllegalAccessException iaex) {}
    	
    	// A null stream or parser gives a null result.
    	if(selfParser==null || inStream == null) {
    		rootEl = null;
    	} else {
    		// The stream is closed here after parsing, and a close failure is ignored.
    		selfParser.parseStream(inStream);
    		try {
    			inStream.close();
    		} catch(IOException ioex) {}
    	}
    	
        return rootEl;
    }
    
    /**
     * Runs the pull loop and forwards each event to the did* handlers. Namespace awareness is off,
     * so prefixed tags arrive with their prefix in the name. Any exception stops parsing and
     * prints a stack trace; the tree built so far stays in rootElement, but its typed fields are
     * not assigned.
     */
    private void parseStream(InputStream inStream) {
    	try {
    		XmlPullParserFactory pullParserFactory;
    		pullParserFactory = XmlPullParserFactory.newInstance();
    		pullParserFactory.setNamespaceAware(false);
    		XmlPullParser xpp = pullParserFactory.newPullParser();
    		
    		// The encoding is fixed to UTF-8 whatever the document declares.
    		xpp.setInput(inStream, "utf-8");
    		
    		int eventType = xpp.getEventType();
    		
    		while(eventType != XmlPullParser.END_DOCUMENT) {
    			switch(eventType) {
    		    	case XmlPullParser.START_DOCUMENT:
    		    		didStartDocument();
    		    		break;
    		    	case XmlPullParser.START_TAG:
    		    		didStartElement(xpp.getName(), getAttributeDictAtStartTag(xpp));
    		    		break;
    		    	case XmlPullParser.END_TAG:
    		    		didEndElement(xpp.getName());
    		    		break;
    		    	case XmlPullParser.TEXT:
    		    		didGetText(xpp);
    		    		break;
            	} //end of switch
    			// next() merges entity references and CDATA into TEXT events, so those never reach
    			// the switch as separate types.
    			eventType = xpp.next();
    		} // end of while loop
    		System.gc();
    		finishedParsing = true;
    		if(logLevel >= LOG_LEVEL_INFO) {
    			Log.d("NMXML","finished parsing for element " + NMXMLParser.rootContainerName);
    		}
    		// Runs only after a complete parse; it fills typed fields from the strings gathered
    		// during parsing.
    		recursivelyAssignTypedFieldsFromStrings(rootElement);
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Depth-first: the element first, then every datum in its array, then each named nonsimple
     * child listed under the element's tag in elementTree.
     */
    public static void recursivelyAssignStringsFromTypedFields(NMXMLDatum element) {
    	if(element == null) { //absent nonsimple children come in as null
    		return;
    	}
    	element.assignStringsFromTypedFields();
    	List<NMXMLDatum> array = element.getArray();
		if(array != null) {
			for(Object elt : array) {
				if(elt instanceof NMXMLDatum) {
					recursivelyAssignStringsFromTypedFields((NMXMLDatum)elt);
				}
			}
		}
    	Set<String> nonsimpleElements = null;
    	if(elementTree.get(element.XMLtag())!=null) {
    		nonsimpleElements = elementTree.get(element.XMLtag()).get("nonsimple_elements");
    	}
    	if(nonsimpleElements!=null) {
    		for(String elt: nonsimpleElements) {
    			// The child is read from the field named for its tag; an absent child gives null,
    			// which the check at the top returns from.
    			recursivelyAssignStringsFromTypedFields((NMXMLDatum)element.getValueForKey(NMXMLParser.tagName2ivarName.get(elt), true));
    		}
    	}
    }

    /**
     * Same walk and order as recursivelyAssignStringsFromTypedFields, converting strings into
     * typed fields instead.
     */
    public static void recursivelyAssignTypedFieldsFromStrings(NMXMLDatum element) {
    	if(element != null) { //absent nonsimple children come in as null
	    	element.assignTypedFieldsFromStrings();
    		List<NMXMLDatum> array = element.getArray();
			if((array!=null) && (array.size()>0)) {
				for(Object elt : array) {
					if(elt instanceof NMXMLDatum) {
						recursivelyAssignTypedFieldsFromStrings((NMXMLDatum)elt);
					}
				}
			}
	    	if(elementTree.get(element.XMLtag())!=null) {
		    	Set<String> nonsimpleElements = null;
		    	if(elementTree.get(element.XMLtag())!=null) {
		    		nonsimpleElements = elementTree.get(element.XMLtag()).get("nonsimple_elements");
		    	}
		    	if(nonsimpleElements!=null) {
		    		for(String elt: nonsimpleElements) {
		    			recursivelyAssignTypedFieldsFromStrings((NMXMLDatum)element.getValueForKey(NMXMLParser.tagName2ivarName.get(elt), true));
		    		}
		    	}
	    	}
    	}
    }

    /**
     * Copies attributes into a name-to-value map; an empty map means the tag had no attributes.
     */
    private Map<String,String> getAttributeDictAtStartTag(XmlPullParser xpp) {
    	Map<String,String> attributeDict = new HashMap<String,String>();
    	String attrName;
    	String attrValue;
    	int count = xpp.getAttributeCount();
    	for(int i=0; i<count; i++) {
    		attrName = xpp.getAttributeName(i);
    		attrValue = xpp.getAttributeValue(i);
    		attributeDict.put(attrName, attrValue);
    	}
    	return attributeDict;
    }
    
    /**
     * Closes the current context. A simple text element stores its trimmed text in a parent field
     * or the parent's array. An object element is popped, gets its own text, and is attached to
     * the parent as a field or as an array entry plus dictionary entry; the state then returns to
     * the parent's tag. Closing the root tag with an empty stack stores the root.
     */
    private void didEndElement(String elementName) {
    	if(logLevel >= LOG_LEVEL_DEBUG)
    		Log.d("NMXML",String.format("didEndElement %s, state was %d", elementName, currentState));
    	
    	if(currentSkippingTag != null) {
    		if(currentSkippingTag.equals(elementName)) {
    			currentSkippingTag = null;
    			if(logLevel >= LOG_LEVEL_DEBUG)
    				Log.d("NMXML",String.format("finished skipping element %s", elementName));
    		}
    	} else {
    		String currentText = null;
    		if(currentTextBody != null) {
    			// Text is trimmed, so whitespace-only bodies become "" and are not stored.
    			currentText = currentTextBody.trim();	
    		}
    		currentTextBody = null;
    		if(currentText==null) {
    			currentText = "";
    		}
    		
    		// The flag is cleared before the checks below, so a simple element ends even when its
    		// value is rejected.
    		if(inSimpleTextElement) {
    			inSimpleTextElement = false;
    			String currentParentTag = state2tagName.get(currentState);
    			if((currentParentTag != null) && (currentParentTag.length()>0)) {
    				if(this.simpleTextElement.equals(elementName)) {
    	    			String ivarName = attr2name.get(elementName);
    	    			NMXMLDatum parentObject = currentTree.lastElement();
    	    			// simple_elements fill a named field; simple_contained_elements append the
    	    			// text to the parent's array instead.
    	    			if(stateHasDescendingElement(currentState, simpleTextElement, "simple_elements")) {
    	    				if(ivarName != null) {
    		    				parentObject.setValueForKey(ivarName, currentText);
    	    				}
    	    				simpleTextElement = null;
    	    			} else if(stateHasDescendingElement(currentState, simpleTextElement, "simple_contained_elements")) {
    	    				addObjectToArrayIn(parentObject, currentText);
    	    				simpleTextElement = null;
    	    			} else {
    	    				if(logLevel >= LOG_LEVEL_ERROR)
    	    					Log.e("NMXML",String.format("parse error: simple text element %s was finished but not allowed inside the element %s", elementName, currentParentTag));
    	    			}
    				} else {
    					if(logLevel >= LOG_LEVEL_ERROR)
    						Log.e("NMXML",String.format("parse error: cannot finish the element %s while inside the simple text element %s", elementName, simpleTextElement));
    				}
    			} else {
    				if(logLevel >= LOG_LEVEL_ERROR)
    					Log.e("NMXML",String.format("configuration error: null parent tag for simple text in state %d", currentState));    				
    			}
    		} else {
    			if(!elementName.equals(state2tagName.get(currentState))){
    				if(logLevel >= LOG_LEVEL_ERROR)
    					Log.e("NMXML",String.format("parse error: closing tag '%s' while in opened tag '%s'", elementName, state2tagName.get(currentState)));
    			}
    			// The pop happens even after a mismatched closing tag has been logged.
    			NMXMLDatum currentObject = currentTree.pop();
    			if(logLevel >= LOG_LEVEL_DEBUG)
    				Log.d("NMXML",String.format("after pop, has currentTree %s", currentTree.toString()));
    			NMXMLDatum currentParentObject;
    			if(currentTree.size()>0) {
    				currentParentObject = currentTree.lastElement();
    			} else {
    				currentParentObject = null;
    			}
    			// For example, closing an "item" whose parent on the stack is a "list" sets
    			// parentState to the state mapped to "list".
    			Integer parentState = 0;
    			if((currentParentObject!=null)&&(elementName.equals(NMXMLParser.rootContainerName)==false)) {
    				parentState = stateFromTagName(currentParentObject.XMLtag());
    			} else {
    				parentState = NMXMLParser_state_finished;
    			}
    			if((currentParentObject==null)&&(elementName.equals(NMXMLParser.rootContainerName)==false)) {
    				if(logLevel >= LOG_LEVEL_ERROR)
    					Log.e("NMXML",String.format("configuration error: null parent tag for parent state %d in state %d", parentState, currentState));
    			} else {
    				currentState	= parentState;
    				String ivarName = tagName2ivarName.get(elementName);
    				if(ivarName != null) {
    					if((currentText != null) && (currentText.length()>0)) {
    						currentObject.setValueForKey("_NMXText", currentText);
    						// Passed false so an object without an _NMXArray field drops the text
    						// without a warning.
    						addObjectToArrayIn(currentObject, currentText, false);
    					}
    					if(currentParentObject != null) {
    						if(parentState != NMXMLParser_state_finished) {
		    					if(stateHasDescendingElement(parentState, elementName, "nonsimple_elements")) {
		    						currentParentObject.setValueForKey(ivarName, currentObject);
		    					} else if(stateHasDescendingElement(parentState, elementName, "nonsimple_contained_elements")) {
		    						addObjectToArrayIn(currentParentObject, currentObject);
		    						// Contained objects are also indexed by id in the parent's
		    						// dictionary.
		    						addObjectToDictionaryOfAnother(currentObject, currentParentObject);
		    					} else {
		    						if(logLevel >= LOG_LEVEL_ERROR)
		    							Log.e("NMXML",String.format("error: element '%s' was finished but not allowed inside the element %s", elementName, currentParentObject.XMLtag()));
		    					}
    						}
	    					if(logLevel >= LOG_LEVEL_DEBUG)
	    						Log.d("NMXML",String.format("updated the element %s, which is now %s", currentParentObject.XMLtag(), currentParentObject));
    					} else {
    						if(currentState != NMXMLParser_state_finished) {
	    						if(logLevel >= LOG_LEVEL_ERROR)
	    							Log.e("NMXML",String.format("configuration error: parent tag is null but end state is not reached. ???"));
    						} else {
       							if(logLevel >= LOG_LEVEL_DEBUG)
       								Log.d("NMXML",String.format("finished parsing, have root object %s", currentObject));
    							rootElement = currentObject;
    						}
    					}
    				} else {
    					if(logLevel >= LOG_LEVEL_ERROR)
    						Log.e("NMXML",String.format("error: subelement name %s is not present in dictionary tagName2ivarName", elementName));
    				}
    			}
    		}
    	}
    }
    
    /**
     * Logs a warning when the parent has no array to take the object.
     */
    private void addObjectToArrayIn(NMXMLDatum currentObject, Object currentText) {
    	addObjectToArrayIn(currentObject, currentText, true);
    }
    
    @SuppressWarnings("unchecked")
	private void addObjectToArrayIn(NMXMLDatum parentObject, Object obj, boolean verbose) {
    	Object parentArrayObject = parentObject.getValueForKey("_NMXArray", verbose);
    	List<Object> parentArray;
    	if((parentArrayObject != null) && (parentArrayObject instanceof List)){
    		parentArray = (List<Object>) parentArrayObject;
    		parentArray.add(obj);
    	} else if((verbose) && (logLevel >= LOG_LEVEL_WARN)) {
    		Log.w("NMXML", "cannot add object '"+obj.toString()+"' to array of object '"+parentObject.toString()+"'");
    	}
    }
    
    /**
     * Opens a new context. Text before this tag is flushed to the open object first, so for <p>Hi
     * <b>x</b></p> "Hi" is stored before <b> is handled. Simple tags only set a flag; nonsimple
     * tags create an object, assign its attributes and push it. Any other tag starts skipping
     * until it closes.
     */
    private void didStartElement(String elementName, Map<String,String> attributeDict) {
    	if(logLevel >= LOG_LEVEL_DEBUG)
    		Log.d("NMXML",String.format("didStartElement %s, state was %d, dictionary %s", elementName, currentState, attributeDict.toString()));
    	
    	if(currentSkippingTag != null) {
    		if(logLevel >= LOG_LEVEL_DEBUG)
    			Log.d("NMXML",String.format("is in skipping mode for the tag '%s' and so will ignore the start of tag '%s'", currentSkippingTag, elementName));
    	} else if(inSimpleTextElement) {
    		if(logLevel >= LOG_LEVEL_ERROR)
    			Log.e("NMXML",String.format("error: cannot start a new element '%s' inside of a simple text element %s, will start skipping", elementName, simpleTextElement));
    		// Nested elements are not allowed inside simple text, so the new tag is skipped while
    		// the simple element stays open.
    		currentSkippingTag = elementName;
    	} else {
			String currentText = null;
			if(currentTextBody != null) {
				currentText = currentTextBody.trim();
			}
			currentTextBody = null;
			NMXMLDatum currentObject;
			if(currentTree.size()>0) {
				currentObject = currentTree.lastElement();
			} else {
				currentObject = null;
			}
			if((currentText != null) && (currentText.length()>0)) {
				// _NMXText keeps only the latest text run, while the array keeps every run in
				// order.
				currentObject.setValueForKey("_NMXText", currentText);
				addObjectToArrayIn(currentObject, currentText);
			}
			
			
			if(stateHasDescendingElement(currentState, elementName, "simple_elements") || stateHasDescendingElement(currentState, elementName, "simple_contained_elements")) {
				inSimpleTextElement = true;
				simpleTextElement = elementName;
			} else if(stateHasDescendingElement(currentState, elementName, "nonsimple_elements") || stateHasDescendingElement(currentState, elementName, "nonsimple_contained_elements")) {
				NMXMLDatum newObject = null;
				// At the initial state the pre-built root is reused, so the caller's root object
				// receives the parsed data.
				if((currentState == NMXParser_state_initial) && (rootElement != null)) {
					newObject = rootElement; //the root element was already created by rootXMLElementFromParsingInputStream
				} else {
					try {
						// The class is looked up by its fully qualified name from tagName2class.
						newObject = (NMXMLDatum) Class.forName(tagName2class.get(elementName)).newInstance();
						if(logLevel >= LOG_LEVEL_DEBUG) Log.d("NMXML",String.format("created object '%s' for starting tag '%s'", newObject, elementName));
					} catch(ClassNotFoundException cnfex) {} catch(InstantiationException iex) {} catch(IllegalAccessException iaex) {} 
				}
				if(attributeDict.isEmpty() == false) {
					assignPropertiesToObject(attributeDict, newObject);
				}
				// A tag with no state cannot hold children, so it is skipped rather than pushed.
				Integer newState = stateFromTagName(elementName);
				if(newState != NMXMLParser_state_finished) {
        			currentState = newState;
        			currentTree.push(newObject);
        			if(logLevel >= LOG_LEVEL_DEBUG) Log.d("NMXML",String.format("after push has currentTree %s", currentTree));
				} else {
					if(logLevel >= LOG_LEVEL_ERROR)
						Log.e("NMXML",String.format("starting to skip element tag %s", elementName));
					currentSkippingTag = elementName;
				}
			} else {
				if(logLevel >= LOG_LEVEL_DEBUG)
					Log.d("NMXML",String.format("does not recognize starting tag '%s' while in opened tag '%s', so will start skipping everything until this element is closed", elementName, state2tagName.get(currentState)));
				currentSkippingTag = elementName;
			}
    	}
    }
    	
    /**
     * Appends so text split over several events between two tags is joined; text inside a skipped
     * element is dropped.
     */
    private void didGetText(XmlPullParser xpp) {
    	if(currentSkippingTag == null) {
	    	if(currentTextBody == null) {
	    		currentTextBody = "";
	    	} 
	    	currentTextBody = currentTextBody + xpp.getText();
    	}
    }
    
    
    /**
     * Marks the parse as unfinished and resets the state to initial.
     */
    private void didStartDocument() {
		finishedParsing = false;
		currentState = NMXParser_state_initial;
		if(logLevel >= LOG_LEVEL_INFO) 
			Log.d("NMXML","didStartDocument for root element "+NMXMLParser.rootContainerName);
    }
    
    /**
     * Linear scan that returns the first matching key in the map's iteration order, or null if
     * none matches; value must not be null.
     */
    public static <K,V> K getFirstKeyForValue(Map<K,V> map, V value) {
    	for(Map.Entry<K,V> entry : map.entrySet()) {
    		if(value.equals(entry.getValue())) {
    			return entry.getKey();
    		}
    	}
    	return null;
    }
    
    /**
     * An unmapped tag is logged and becomes the finished state.
     */
    private Integer stateFromTagName(String elementName) {
    	Integer s = NMXMLParser.getFirstKeyForValue(state2tagName, elementName);
    	if(s == null) {
    		if(logLevel >= LOG_LEVEL_ERROR) 
    			Log.e("NMXML","Configuration error: no element known for tag "+elementName);
    		s = NMXMLParser_state_finished;
    	}
    	return s;
    }
    
    /**
     * True only when the tag for state lists elementName under elementType, one of
     * simple_elements, simple_contained_elements, nonsimple_elements or
     * nonsimple_contained_elements; missing table entries give false.
     */
    private boolean stateHasDescendingElement(Integer state, String elementName, String elementType) {
    	boolean result = false;
    	String tagName = state2tagName.get(state);
    	if(tagName != null) {
    		Map<String,Set<String>> tagDict = elementTree.get(tagName);
    		if(tagDict != null) {
    			Set<String> tagSet = tagDict.get(elementType);
    			if(tagSet != null) {
    				result = tagSet.contains(elementName);
    			}
    		} else {
    			if(logLevel >= LOG_LEVEL_ERROR)
    				Log.e("NMXML",String.format("Configuration error: dictionary for state %d, tag name %s is missing in elementTree table",state,tagName));
    		}
    	} else {
    		if(logLevel >= LOG_LEVEL_ERROR)
    			Log.e("NMXML",String.format("Configuration error: tag name for state %d is missing in state2tagName table",state));
    	}
    	return result;
    }

    /**
     * Keys the child by the value of its id field, whose name comes from attr2name's "id" entry;
     * children without that field or with a null id are left out, and a repeated id replaces the
     * earlier child.
     */
    private void addObjectToDictionaryOfAnother(NMXMLDatum obj, NMXMLDatum parentObj) {
    	Map<String,NMXMLDatum> parentDict = parentObj.getDict();
    	if(parentDict != null) {
    		String idName = attr2name.get("id");
    		if((idName != null) && (obj.hasField(idName))) {
	    		String idString = (String)obj.getValueForKey(idName,false);
	    		if(idString != null) {
	    			parentDict.put(idString, obj);
	    		}
    		} else {
    			if(logLevel >= LOG_LEVEL_DEBUG)
    				Log.d("NMXML", "Info: the element "+obj.XMLtag()+" does not have property 'id'");
    		}
    	} else {
    		if(logLevel >= LOG_LEVEL_WARN)
    			Log.w("NMXML", "Warning: the element "+parentObj.XMLtag()+" does not have a dictionary");
    	}
    }
    
    /**
     * getDeclaredFields returns only the fields declared on the object's own class, not inherited
     * ones; null values are left out, and keys are the field names.
     */
    public static Map<String,Object> getAllPropertiesOfElement(NMXMLDatum obj) {
    	Map<String, Object> result = new HashMap<String, Object>();
    	Class<? extends NMXMLDatum> objClass = obj.getClass();
    	Field[] fields = objClass.getDeclaredFields();
    	for(Field f : fields) {
    		Object value = obj.getValueForKey(f.getName(), true);
    		if(value != null) {
    			result.put(f.getName(), value);
    		}
    	}
    	return result;
    }
    
    /**
     * Attribute names go through attr2name or are used as given; values stay strings until
     * recursivelyAssignTypedFieldsFromStrings runs after parsing.
     */
    private void assignPropertiesToObject(Map<String,String> attributeDict, NMXMLDatum obj) {
    	if(attributeDict != null) {
	    	for(String key : attributeDict.keySet()) {
	    		String cleanKey = attr2name.get(key);
	    		if(cleanKey == null) {
	    			cleanKey = key;
	    		}
	    		String value = attributeDict.get(key);
	    		obj.setValueForKey(cleanKey,value);
	    	}
    	}
    }

}
