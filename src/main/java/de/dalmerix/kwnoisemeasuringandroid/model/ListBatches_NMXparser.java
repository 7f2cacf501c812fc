/*
 * Sets up an XML parser for a list of batches whose elements nest as list, batch, measurement.
 * Three nested datum classes hold each element's attributes as string fields. Batch and list also
 * have an array and a dictionary for child datums. loadState first runs the base class setup and
 * then fills the inherited lookup tables: tag to class name, tag to slot name, allowed nesting,
 * state number to tag, and attribute to field name.
 */
package de.dalmerix.kwnoisemeasuringandroid.model;

import com.next.util.NMXMLDatum;
import com.next.util.NMXMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListBatches_NMXparser extends com.next.util.NMXMLParser {

	/**
	 * States 1 to 4 are parser-level states, and element states start at 5 with one per tag;
	 * state2tagName below is keyed by these numbers, so renumbering must change both places.
	 */
	public static final Integer ListBatches_state_NMXbegin = 1;
	public static final Integer ListBatches_state_NMXend = 2;
	public static final Integer ListBatches_state_NMXerror = 3;
	public static final Integer ListBatches_state_NMXtextelement = 4;

	public static final Integer ListBatches_state_list = 5;
	public static final Integer ListBatches_state_batch = 6;
	public static final Integer ListBatches_state_measurement = 7;

	/**
	 * Leaf datum that holds only an id; it has no array or dictionary because elementTree lists no
	 * children under "measurement".
	 */
	public static class ListBatches_measurement extends NMXMLDatum {
		public String v_id;


		@Override
		public Class<? extends NMXMLParser> getParserClass() {
			return ListBatches_NMXparser.class;
		}

		@Override
		public String XMLtag() {
			return "measurement";
		}
		
		@Override
		public String toString() {
			return String.format("<%s, XML tag='measurement', v_id='%s'>", "ListBatches_measurement", this.v_id);
		}
	}

	public static class ListBatches_batch extends NMXMLDatum {
		public String v_date;
		public String v_id;
		public String v_name;
		public String v_number;
		
		/**
		 * Child datum holders; toString prints their sizes and contents, and elementTree allows
		 * "measurement" as the contained element of "batch".
		 */
		public List<Object> _NMXArray = new ArrayList<Object>();
		public Map<String, NMXMLDatum> _NMXDict = new HashMap<String, NMXMLDatum>();


		@Override
		public Class<? extends NMXMLParser> getParserClass() {
			return ListBatches_NMXparser.class;
		}

		@Override
		public String XMLtag() {
			return "batch";
		}
		
		@Override
		public String toString() {
			return String.format("<%s, XML tag='batch', array has %d elements and is %s, dictionary has %d elements and is %s, v_date='%s', v_number='%s', v_id='%s', v_name='%s'>", "ListBatches_batch", this._NMXArray.size(), this._NMXArray.toString(), this._NMXDict.size(), this._NMXDict.toString(), this.v_date, this.v_number, this.v_id, this.v_name);
		}
	}

	public static class ListBatches_list extends NMXMLDatum {
		
		public List<Object> _NMXArray = new ArrayList<Object>();
		public Map<String, NMXMLDatum> _NMXDict = new HashMap<String, NMXMLDatum>();


		@Override
		public Class<? extends NMXMLParser> getParserClass() {
			return ListBatches_NMXparser.class;
		}

		@Override
		public String XMLtag() {
			return "list";
		}
		
		@Override
		public String toString() {
			return String.format("<%s, XML tag='list', array has %d elements and is %s, dictionary has %d elements and is %s>", "ListBatches_list", this._NMXArray.size(), this._NMXArray.toString(), this._NMXDict.size(), this._NMXDict.toString());
		}
	}

	@Override
	protected void loadState() {
		// The base setup runs first so that the tables assigned below replace whatever it sets.
		super.loadState();
		
		// The class names use '$', the binary name Java gives nested classes, so renaming or
		// moving a nested class means editing these strings too.
		this.tagName2class = makeHashMap(makePair("list", "de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser$ListBatches_list"), makePair("batch", "de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser$ListBatches_batch"), makePair("measurement", "de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser$ListBatches_measurement"));
		
		this.tagName2ivarName = makeHashMap(makePair("list", "_the_list"), makePair("batch", "_the_batch"), makePair("measurement", "_the_measurement"));
		
		// The key "" stands for the document level, whose only non-simple element is "list";
		// "list" contains "batch" and "batch" contains "measurement".
		this.elementTree = makeHashMap(makePair("", makeHashMap(makePair("nonsimple_elements", makeHashSet(new String[] {"list"})))), makePair("list", makeHashMap(makePair("nonsimple_contained_elements", makeHashSet(new String[] {"batch"})))), makePair("batch", makeHashMap(makePair("nonsimple_contained_elements", makeHashSet(new String[] {"measurement"})))));
		
		// State 0 maps to "", the same key as the document level in elementTree; states 1 to 4
		// have no entry here.
		this.state2tagName = makeHashMap(makePair(0, ""), makePair(ListBatches_state_list, "list"), makePair(ListBatches_state_batch, "batch"), makePair(ListBatches_state_measurement, "measurement"));
		
		// One map serves every tag, keyed only by attribute name, so "id" targets v_id on both
		// batch and measurement, and each target names a public field declared above.
		this.attr2name = makeHashMap(makePair("date", "v_date"), makePair("number", "v_number"), makePair("name", "v_name"), makePair("id", "v_id"));
		
		this.rootContainerName = "list";
	}
}
