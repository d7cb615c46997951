/*
 * Shows a popup list of quantities from 1 up to the product's cart maximum and reports the one the
 * user picks. The constructor builds the list and registers the popup itself as the item-click
 * listener. A tap turns the row position into a quantity, notifies the listener, then closes the
 * popup. Anchoring and showing the popup are left to the caller.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Product;

import java.util.ArrayList;

public class ProductQuantityPicker extends ListPopupWindow implements AdapterView.OnItemClickListener {

  private OnQuantitySelectedListener onQuantitySelectedListener;
  private Context context;

  public ProductQuantityPicker(Context context, Product product, int currentQuantity,
      OnQuantitySelectedListener onQuantitySelectedListener) {
    super(context);
    this.context = context;
    this.onQuantitySelectedListener = onQuantitySelectedListener;

    int maxCart = product.getMaxInCart();
    ArrayList<Integer> quantities = new ArrayList<Integer>();
    // Quantities run from 1 to maxCart inclusive, so position p holds p + 1. For example, maxCart
    // 3 gives rows 1, 2 and 3, and a maximum of 0 or less gives an empty list.
    for (int i = 1; i <= maxCart; i++) {
      quantities.add(i);
    }

    setAdapter(new ListAdapter(quantities));
    setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Relies on the list starting at 1: tapping position 2 selects quantity 3. The listener is
    // notified before dismiss() is called.
    onQuantitySelectedListener.onQuantitySelected(position + 1);
    dismiss();
  }

  public interface OnQuantitySelectedListener {
    public void onQuantitySelected(int quantity);
  }

  private class ListAdapter extends BaseAdapter {

    private ArrayList<Integer> amounts;

    public ListAdapter(ArrayList<Integer> amounts) {
      super();
      this.amounts = amounts;
    }

    @Override
    public int getCount() {
      return amounts.size();
    }

    @Override
    public Integer getItem(int position) {
      return amounts.get(position);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView textView;
      // A recycled row gets all its styling applied again below, so new and reused rows look the
      // same.
      if (convertView == null) {
        textView = new TextView(context);
      } else {
        textView = (TextView) convertView;
      }

      textView.setTextAppearance(context, R.style.AppTheme_TextStyle_Standard);
      textView.setMinHeight(Constants.DP_48);
      textView.setMinWidth(Constants.DP_48);
      textView.setGravity(Gravity.CENTER);
      textView.setPadding(Constants.DP_8, Constants.DP_8, Constants.DP_8, Constants.DP_8);
      textView.setText(String.valueOf(getItem(position)));

      return textView;
    }
  }

}
