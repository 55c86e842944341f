/*
 * Builds the rows of a product list from a list of Products, choosing one of five row layouts for
 * each position. getItemViewType maps each product to a type: three fixed names give a title row,
 * a terms row or a slide row, an unnamed product whose store id contains "welcome" gives a welcome
 * offer row, and any other product a plain offer row. getView inflates the layout for that type
 * and fills it from the product; offer rows also ask PremiumController for store details to show
 * the price. Taps on an offer row's content area, button, price or description text all report the
 * product's store id to the listener given to the constructor.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.SkuDetails;
import com.evnetro.controllers.PremiumController;
import com.evnetro.fragments.PrepaidFragment;
import com.evnetro.models.Products;
import com.evnetro.models.SlideBuyMinutes;

import java.util.ArrayList;

/**
 * Rows come from products and are picked by getItemViewType; count is one adapter-wide counter
 * shared by every image row and reset when such a row is built.
 */
public class ProductsAdapter extends BaseAdapter {

	/**
	 * Slide position used by the arrow listeners of image rows; it has no bounds, and the
	 * listeners fold it into the seven slides with a modulo.
	 */
	int count = 0;
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Products> products;
	/**
	 * Receives the store product id when an offer row is tapped; it is called only from click
	 * listeners, never while a row is being built.
	 */
	private ListAdapterListener mListener;
	/**
	 * Created once per adapter and shared by every offer row to look up store details for its
	 * product id.
	 */
	private PremiumController premiumController;

	public interface ListAdapterListener{
		void onClickAtProduct(String productId);
	}

	public ProductsAdapter(Context context, ArrayList<Products> products, ListAdapterListener listener) {
		// The list is stored, not copied, so getCount and getView read whatever it holds at the
		// time they run.
		this.products = products;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		premiumController = new PremiumController(context);
		mListener = listener;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Products getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the position and not the product if the
		// list is reordered.
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		// A named product is matched against the three fixed names from PrepaidFragment; a named
		// product that matches none of them falls through to type 3.
		if(products.get(position).getName() != null) {
			if (products.get(position).getName().equals(PrepaidFragment.PLAN_TITLE)) {
				return 0;
			} else if (products.get(position).getName().equals(PrepaidFragment.TERMS_OF_PURCHASE)) {
				return 1;
			} else if (products.get(position).getName().equals(PrepaidFragment.IMAGE)) {
				return 2;
			}
		}else{
			// Unnamed products are offers: a store id containing "welcome" selects the welcome
			// layout, type 4, and any other id the plain offer layout, type 3.
			if(products.get(position).getStoreProductId().contains("welcome")){
				return 4;
			}
		}

		return 3;
	}

	/**
	 * Must stay greater than every type getItemViewType returns, which range from 0 to 4.
	 */
	@Override
	public int getViewTypeCount() {
		// return the total number of view types in this adapter
		return 5;
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call inflates a new row, so every row gets fresh
		// listeners and every image row resets count.
		View vi = null;
		final Products productObject = products.get(position);

		int type = getItemViewType(position);

		switch (type) {
			case 0:
				vi = mInflater.inflate(R.layout.item_buy_minutes_title, null);
				TextView title = (TextView) vi.findViewById(R.id.title_buy_minutes);
				// The title row shows the product's status text rather than its name, because the
				// name only holds the marker that selected this type.
				title.setText(productObject.getStatus());
				break;

			case 1:
				vi = mInflater.inflate(R.layout.item_buy_minutes_purchase, null);

				TextView purchase = (TextView) vi.findViewById(R.id.txt_vw_terms_of_purchase);
				purchase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.shop.example/en/purchase"));
						context.startActivity(browserIntent);
					}
				});

				break;

			case 2:
				vi = mInflater.inflate(R.layout.item_why_buy_minutes, null);

				// Seven slides in a fixed order; the arrow listeners index this array modulo its
				// length, so the order here is the order the arrows walk through.
				SlideBuyMinutes[] slider = new SlideBuyMinutes[7];

				SlideBuyMinutes anonymous = new SlideBuyMinutes();
				anonymous.setImage(R.drawable.products_anonymous_2x);
				anonymous.setTitle(R.string.products_anonymous_calls_title);
				anonymous.setDescription(R.string.products_anonymous_calls_message);
				slider[0] = anonymous;

				SlideBuyMinutes inverted = new SlideBuyMinutes();
				inverted.setImage(R.drawable.products_inverted_callback_2x);
				inverted.setTitle(R.string.products_inverted_callback_title);
				inverted.setDescription(R.string.products_inverted_callback_message);
				slider[1] = inverted;

				SlideBuyMinutes landline = new SlideBuyMinutes();
				landline.setImage(R.drawable.products_landline_2x);
				landline.setTitle(R.string.products_landline_calls_title);
				landline.setDescription(R.string.products_landline_calls_message);
				slider[2] = landline;

				SlideBuyMinutes multiply = new SlideBuyMinutes();
				multiply.setImage(R.drawable.products_multiply_2x);
				multiply.setTitle(R.string.products_multiply_minutes_title);
				multiply.setDescription(R.string.products_multiply_minutes_message);
				slider[3] = multiply;

				SlideBuyMinutes neverExpire = new SlideBuyMinutes();
				neverExpire.setImage(R.drawable.products_never_expire_2x);
				neverExpire.setTitle(R.string.products_never_expiring_minutes_title);
				neverExpire.setDescription(R.string.products_never_expiring_minutes_message);
				slider[4] = neverExpire;

				SlideBuyMinutes noRoaming = new SlideBuyMinutes();
				noRoaming.setImage(R.drawable.products_no_roaming_2x);
				noRoaming.setTitle(R.string.products_no_roaming_title);
				noRoaming.setDescription(R.string.products_no_roaming_message);
				slider[5] = noRoaming;

				SlideBuyMinutes world = new SlideBuyMinutes();
				world.setImage(R.drawable.products_world_2x);
				world.setTitle(R.string.products_high_quality_calls_title);
				world.setDescription(R.string.products_high_quality_calls_message);
				slider[6] = world;


				// seta steps forward and setaInverted steps back through the slides.
				ImageView setaInverted = (ImageView) vi.findViewById(R.id.seta_inverted);
				final ImageView image = (ImageView) vi.findViewById(R.id.image);
				ImageView seta = (ImageView) vi.findViewById(R.id.seta);
				final TextView txtVwTitle = (TextView) vi.findViewById(R.id.title);
				final TextView txtVwDescription = (TextView) vi.findViewById(R.id.description);

					// A newly built row opens on slide 0, and count starts there again.
					count = 0;
					image.setImageResource(anonymous.getImage());
					txtVwTitle.setText(anonymous.getTitle());
					txtVwDescription.setText(anonymous.getDescription());
					seta.setVisibility(View.VISIBLE);

				seta.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

					count++;
					// Negative counts are mapped forward: count -1 shows the last slide.
					int i;
					if(count < 0)
						i = slider.length - (-count % slider.length);
					else
						i = count;
					// Worked example: count 9 gives i = 9 and slide 9 % 7 = 2; the modulo is also
					// needed after the negative branch, where count -7 gives i = 7 - 0 = 7 and so
					// slide 0.
					image.setImageResource(slider[i % slider.length].getImage());
					txtVwTitle.setText(slider[i % slider.length].getTitle());
					txtVwDescription.setText(slider[i % slider.length].getDescription());

				}
				});

				setaInverted.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Stepping back can push count below zero; it keeps running backwards
						// past zero: -1, -2 show the last slide and the one before it.
						count--;
						int i;
						if(count < 0)
							i = slider.length - (-count % slider.length);
						else
							i = count;
						// Stepping back from 0 gives count -1, so i = 7 - 1 = 6, the last slide;
						// count -8 gives i = 7 - 1 = 6 again, so going backwards wraps just like
						// going forwards.
						image.setImageResource(slider[i % slider.length].getImage());
						txtVwTitle.setText(slider[i % slider.length].getTitle());
						txtVwDescription.setText(slider[i % slider.length].getDescription());

					}
				});

				break;
			case 4:
				// The welcome offer row takes its description from the store details, unlike the
				// plain offer row, which builds it locally.
				vi = mInflater.inflate(R.layout.item_buy_minutes_welcome, null);

				LinearLayout contentBuyMinutesWelcome = (LinearLayout) vi.findViewById(R.id.content_buy_minutes);
				contentBuyMinutesWelcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The content area, the button, the price and the description all report
						// the same store id, so a tap anywhere on the row has the same effect.
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				Button buttonBuyMinuteWelcome = (Button) vi.findViewById(R.id.buttonBuyMinute);
				// The button shows the bare minute count; appending an empty string turns the int
				// into text.
				buttonBuyMinuteWelcome.setText(productObject.getMinutes()+"");
				buttonBuyMinuteWelcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				final TextView txtVwMinutesWelcome = (TextView) vi.findViewById(R.id.txt_vw_product_description);
				final TextView txtVwPriceWelcome = (TextView) vi.findViewById(R.id.txt_vw_price);
				// Price and description are filled only when the store details arrive; when they
				// come back null, both texts keep what the layout already holds.
				premiumController.queryPackDetails(new IabHelper.OnSkuDetailsLoadedListener() {
					@Override
					public void onSkuDetailsLoaded(SkuDetails skuDetails) {
						if (skuDetails != null) {
							txtVwPriceWelcome.setText(skuDetails.getPrice());
							txtVwMinutesWelcome.setText(skuDetails.getDescription());
						}
					}
				}, productObject.getStoreProductId());
				
				txtVwPriceWelcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				txtVwMinutesWelcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				break;
			case 3:

				// Plain offer row, used for every product that matches no other type.
				vi = mInflater.inflate(R.layout.item_buy_minutes, null);

				LinearLayout contentBuyMinutes = (LinearLayout) vi.findViewById(R.id.content_buy_minutes);
				contentBuyMinutes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				Button buttonBuyMinute = (Button) vi.findViewById(R.id.buttonBuyMinute);
				buttonBuyMinute.setText(productObject.getMinutes()+"");
				buttonBuyMinute.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				final TextView txtVwPrice = (TextView) vi.findViewById(R.id.txt_vw_price);
				// Only the price comes from the store here; a null result leaves the price text as
				// the layout holds it.
				premiumController.queryPackDetails(new IabHelper.OnSkuDetailsLoadedListener(){

					@Override
					public void onSkuDetailsLoaded(SkuDetails skuDetails){
						if(skuDetails != null) {
							txtVwPrice.setText(skuDetails.getPrice());
						}
					}
				}, productObject.getStoreProductId());

				txtVwPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});

				final TextView txtVwMinutes = (TextView) vi.findViewById(R.id.txt_vw_product_description);
				// The minute count is passed as a string into the buy_minutes_products_description
				// format, so the description is shown without waiting for the store.
				txtVwMinutes.setText(context.getString(R.string.buy_minutes_products_description,  Integer.toString(productObject.getMinutes())));
				txtVwMinutes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickAtProduct(productObject.getStoreProductId());
					}
				});
				break;
		}

		// vi stays null only for a type outside 0 to 4, and getItemViewType returns only those
		// five values.
		return vi;
	}
}
