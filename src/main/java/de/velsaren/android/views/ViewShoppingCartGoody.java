/*
 * Displays one cart goody row: an HTML condition text as the hint, the sale text as the title and
 * an image loaded by DownloadImageView. The constructor inflates the layout and caches the three
 * views. setShoppingCartGoody stores the goody for getShoppingCartGoody and fills all three views.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.data.ShoppingCartGoody;

public class ViewShoppingCartGoody extends FrameLayout
{
    private ShoppingCartGoody shoppingCartGoody;
    private DownloadImageView downloadImageView;
    private TextView tvHint;
    private TextView tvTitle;

    public ViewShoppingCartGoody(Context context)
    {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_shopping_cart_goody, this, true);
        downloadImageView = (DownloadImageView) findViewById(R.id.div);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }

    public void setShoppingCartGoody(ShoppingCartGoody shoppingCartGoody)
    {
        this.shoppingCartGoody = shoppingCartGoody;
        // The condition text is parsed as HTML, so its markup is rendered rather than shown
        // literally, while the sale text is shown as plain text.
        tvHint.setText(Html.fromHtml(shoppingCartGoody.getConditionText()));
        tvTitle.setText(shoppingCartGoody.getSaleText());
        downloadImageView.setImageUrlIfNecessary(shoppingCartGoody.getImage());
    }

    public ShoppingCartGoody getShoppingCartGoody()
    {
        return shoppingCartGoody;
    }
}
