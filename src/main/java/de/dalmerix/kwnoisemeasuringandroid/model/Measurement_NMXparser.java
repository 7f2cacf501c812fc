/*
 * Sets up an XML parser for a single measurement element that contains data elements. Two datum
 * classes hold each element's attributes as string fields, and the measurement datum also has an
 * array and a dictionary for children. loadState runs the base setup and then fills the inherited
 * tables that map tags to classes, slot names and nesting, state numbers to tags, and attributes
 * to fields.
 */
package de.dalmerix.kwnoisemeasuringandroid.model;

import com.next.util.NMXMLDatum;
import com.next.util.NMXMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Measurement_NMXparser extends com.next.util.NMXMLParser {

	public static final Integer Measurement_state_NMXbegin = 1;
	public static final Integer Measurement_state_NMXend = 2;
	public static final Integer Measurement_state_NMXerror = 3;
	public static final Integer Measurement_state_NMXtextelement = 4;

	/**
	 * Element states start after the four parser-level states; these numbers key state2tagName, so
	 * both places change together.
	 */
	public static final Integer Measurement_state_data = 5;
	public static final Integer Measurement_state_measurement = 6;

	/**
	 * Leaf datum with three strings; elementTree gives "data" no children.
	 */
	public static class Measurement_data extends NMXMLDatum {
		public String v_dba;
		public String v_freq;
		public String v_maxdba;


		@Override
		public Class<? extends NMXMLParser> getParserClass() {
			return Measurement_NMXparser.class;
		}

		@Override
		public String XMLtag() {
			return "data";
		}
		
		@Override
		public String toString() {
			return String.format("<%s, XML tag='data', v_dba='%s', v_freq='%s', v_maxdba='%s'>", "Measurement_data", this.v_dba, this.v_freq, this.v_maxdba);
		}
	}

	public static class Measurement_measurement extends NMXMLDatum {
		public String v_date;
		public String v_dba;
		public String v_duration;
		public String v_id;
		public String v_maxdba;
		public String v_name;
		public String v_number;
		
		public List<Object> _NMXArray = new ArrayList<Object>();
		public Map<String, NMXMLDatum> _NMXDict = new HashMap<String, NMXMLDatum>();


		@Override
		public Class<? extends NMXMLParser> getParserClass() {
			return Measurement_NMXparser.class;
		}

		@Override
		public String XMLtag() {
			return "measurement";
		}
		
		@Override
		public String toString() {
			return String.format("<%s, XML tag='measurement', array has %d elements and is %s, dictionary has %d elements and is %s, v_duration='%s', v_maxdba='%s', v_date='%s', v_name='%s', v_dba='%s', v_number='%s', v_id='%s'>", "Measurement_measurement", this._NMXArray.size(), this._NMXArray.toString(), this._NMXDict.size(), this._NMXDict.toString(), this.v_duration, this.v_maxdba, this.v_date, this.v_name, this.v_dba, this.v_number, this.v_id);
		}
	}

	@Override
	protected void loadState() {
		super.loadState();
		
		// '$' is the Java binary-name separator for nested classes, so these strings must follow
		// any rename of the nested types.
		this.tagName2class = makeHashMap(makePair("data", "de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser$Measurement_data"), makePair("measurement", "de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser$Measurement_measurement"));
		
		this.tagName2ivarName = makeHashMap(makePair("data", "_the_data"), makePair("measurement", "_the_measurement"));
		
		// At the document level ("") the only non-simple element is "measurement", which in turn
		// contains "data".
		this.elementTree = makeHashMap(makePair("", makeHashMap(makePair("nonsimple_elements", makeHashSet(new String[] {"measurement"})))), makePair("measurement", makeHashMap(makePair("nonsimple_contained_elements", makeHashSet(new String[] {"data"})))));
		
		this.state2tagName = makeHashMap(makePair(0, ""), makePair(Measurement_state_data, "data"), makePair(Measurement_state_measurement, "measurement"));
		
		// The table is shared by both tags, so "dba" and "maxdba" fill the fields of that name on
		// both measurement and data, while "freq" exists only on data.
		this.attr2name = makeHashMap(makePair("maxdba", "v_maxdba"), makePair("name", "v_name"), makePair("dba", "v_dba"), makePair("number", "v_number"), makePair("date", "v_date"), makePair("duration", "v_duration"), makePair("freq", "v_freq"), makePair("id", "v_id"));
		
		// Matches the single top-level entry in elementTree.
		this.rootContainerName = "measurement";
	}
}
