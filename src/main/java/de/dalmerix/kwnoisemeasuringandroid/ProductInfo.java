/*
 * Holds the four resource IDs for one product row: an icon drawable, header and description
 * strings, and a string resource that holds the product's HTML file name.
 */
package de.dalmerix.kwnoisemeasuringandroid;

public class ProductInfo {
	public int iconID;
	public int headerTextID;
	public int descriptionTextID;
	public int htmlFileNameID;
	
	public ProductInfo(int iconDrawableID, int headerTextInfoID, int descriptionTextInfoID, int htmlFileNameInfoID) {
		iconID = iconDrawableID;
		headerTextID = headerTextInfoID;
		descriptionTextID = descriptionTextInfoID;
		htmlFileNameID = htmlFileNameInfoID;
	}
}
