/*
 * Shows a fixed list of products, with one inflated row per entry of the list model, which is
 * reused from the flow models under TAG(). Tapping a row resolves that entry's file name string
 * and asks the flow models to show that static content. A touch listener mirrors the pressed state
 * onto the row's header and description text.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProductList extends KWActivity {
	private ProductListModel model;
	private LinearLayout productList;
	
	//*******************************************************************
	// HOUSE KEEPING
	//*******************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		
		// if there already is a model, reuse it
		model = (ProductListModel) KWApp.getFlowModels().models.get(TAG());
		
		// if there is none, create a new one
		if (this.model == null) {
			
			model = new ProductListModel();
			KWApp.getFlowModels().models.put(TAG(), model);
		}
		
		productList = (LinearLayout)findViewById(R.id.ll_product_list);
		
		// The rows are built once, in onCreate. onResume adds nothing, so the rows are not rebuilt
		// when the screen returns.
		buildStaticList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void buildStaticList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		for (int i = 0; i < model.productList.size(); i++) {
			// A final copy of the loop index lets the click listener look up the entry of its own
			// row later.
			final int clickedItemNumber = i;
			// Inflating with attachToRoot false takes layout params from productList without
			// adding the row. addView at the end of the loop adds it.
			ViewGroup v = (ViewGroup)inflater.inflate(R.layout.product_list_row, productList, false);
			ImageView productIcon = (ImageView)v.findViewById(R.id.iv_product_icon);
			productIcon.setImageResource(model.productList.get(i).iconID);
			TextView productHeader = (TextView)v.findViewById(R.id.tv_product_header);
			productHeader.setText(model.productList.get(i).headerTextID);
			TextView productDescription = (TextView)v.findViewById(R.id.tv_product_description);
			productDescription.setText(model.productList.get(i).descriptionTextID);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KWApp.getFlowModels().requestToShowStaticContent(ProductList.this, getString(model.productList.get(clickedItemNumber).htmlFileNameID),true);				
				}
			});
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean pressed = false;
					// DOWN and MOVE mark both text views pressed; any other action, such as UP or
					// CANCEL, clears them.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
						pressed = true;
					}
					Log.d(TAG(), "got event "+event.getActionMasked());
					v.findViewById(R.id.tv_product_description).setPressed(pressed);
					v.findViewById(R.id.tv_product_header).setPressed(pressed);				
					// Returning false leaves the touch unconsumed, so the row's click listener
					// still gets the tap.
					return false;
				}
			});
			
			productList.addView(v);
		}		
	}
	
	//*******************************************************************
	// START / STOP
	//*******************************************************************
	public static String TAG() {
		return "ProductList";
	}	
}
