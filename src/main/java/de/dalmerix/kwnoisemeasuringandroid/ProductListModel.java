/*
 * Builds the fixed product catalogue once, in constructor order, and ProductList shows the rows in
 * this order. Each of the seven entries pairs an icon drawable with header and description strings
 * and a string that holds an HTML file name.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import java.util.ArrayList;
import java.util.List;

public class ProductListModel {
	public List<ProductInfo> productList = new ArrayList<ProductInfo>();
	
	public ProductListModel() {
		super();
		// The fourth argument is a string resource ID, not a file. ProductList calls getString on
		// it when the row is tapped.
		productList.add(new ProductInfo(R.drawable.img_produkte_zugbegrenzer,
				R.string.product_header_01,
				R.string.product_description_01,
				R.string.product_file_01));
		productList.add(new ProductInfo(R.drawable.img_produkte_schalldaempfer,
				R.string.product_header_02,
				R.string.product_description_02,
				R.string.product_file_02));
		productList.add(new ProductInfo(R.drawable.img_produkte_abgasklappen,
				R.string.product_header_03,
				R.string.product_description_03,
				R.string.product_file_03));
		productList.add(new ProductInfo(R.drawable.img_produkte_rauchsauger,
				R.string.product_header_04,
				R.string.product_description_04,
				R.string.product_file_04));
		productList.add(new ProductInfo(R.drawable.img_produkte_ofenregelung,
				R.string.product_header_05,
				R.string.product_description_05,
				R.string.product_file_05));
		productList.add(new ProductInfo(R.drawable.img_produkte_oemloesungen,
				R.string.product_header_06,
				R.string.product_description_06,
				R.string.product_file_06));
		productList.add(new ProductInfo(R.drawable.img_produkte_abgasanlagen,
				R.string.product_header_07,
				R.string.product_description_07,
				R.string.product_file_07));
	}
}
