/*
 * Lets a logged-in customer invite others by e-mail, a Facebook share dialog or a tweet. onClick
 * reads the stored customer id and drops the click when it is not positive. The e-mail and tweet
 * paths need the customer's invite code, so the first click fetches the customer record through
 * NetworkManager, caches it in the customer field and then builds the intent; later clicks reuse
 * the cached record without a request. The Facebook path uses no customer data and shares the
 * domain of the shop whose ISO code matches the app's shop_iso_code resource.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Shop;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.Utilities;

import java.util.List;

public class InviteFriendsFragment extends BaseFragment implements View.OnClickListener {

    public static InviteFriendsFragment newInstance() {
        return new InviteFriendsFragment();
    }

    /**
     * Null until a customer fetch succeeds, then kept for the life of this fragment instance; the
     * e-mail and Twitter paths share it, so one fetch serves both buttons.
     */
    private Customer customer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        view.findViewById(R.id.btn_email).setOnClickListener(this);
        view.findViewById(R.id.btn_facebook).setOnClickListener(this);
        view.findViewById(R.id.btn_twitter).setOnClickListener(this);
        return view;
    }

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public void onClick(View v) {
        int customerId = AppPreferences.getInstance().getCustomerId(getActivity());
        // A stored id of zero or less means no customer is known, and the click does nothing and
        // shows nothing.
        if (customerId > 0) {
            switch (v.getId()) {
                case R.id.btn_email: onBtnEmailClicked(customerId); break;
                case R.id.btn_facebook: onBtnFacebookClicked(); break;
                case R.id.btn_twitter: onBtnTwitterClicked(customerId); break;
            }
        }
    }

    private void onBtnTwitterClicked(int customerId) {
        if (this.customer != null) {
            startTwitterIntent();
        } else {
            // When the response carries no object the listener does nothing, so customer stays
            // null and the next click sends the request again. The loading text is built by
            // inserting the my_customer_data string into loading_data.
            NetworkRequest networkRequest = new NetworkRequest<Customer>(Customer.class, "/customer/" + customerId, NetworkRequest.HttpMethod.GET, getString(R.string.loading_data, getString(R.string.my_customer_data)), new OnNetworkRequestCompletedListener<Customer>() {

                @Override
                public void onNetworkRequestCompleted(NetworkResponse<Customer> response) {
                    if (response.getResponseObject() != null) {
                        InviteFriendsFragment.this.customer = response.getResponseObject();
                        startTwitterIntent();
                    }
                }
            });
            NetworkManager networkManager = new NetworkManager(this);
            networkManager.doHttpRequest(networkRequest);
        }
    }

    private void startTwitterIntent() {
        if (this.customer != null) {
            // The invitation link is a fixed base address followed by the customer's invite code.
            String invitationUrl = "https://www.shop.example/i/" + this.customer.getInvitecode();
            String tweetText = Html.fromHtml(getString(R.string.invite_friends_twitter)).toString();
            // Both values are URL-encoded before going into the query string, so spaces or an
            // ampersand in the tweet text cannot split or end the text parameter early.
            String uri = String.format("https://twitter.com/intent/tweet?text=%1$s&url=%2$s", Utilities.getStringAsURLEncoded(tweetText), Utilities.getStringAsURLEncoded(invitationUrl));
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            PackageManager pm = getActivity().getPackageManager();
            // Lists every installed activity that can open this web intent.
            List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
            // prefer the Twitter app if it is installed
            for (ResolveInfo info : matches) {
                // The loop does not break, so if several matching packages start with com.twitter
                // the last one in the list is used; if none matches, the intent stays unbound and
                // the system resolves it as a plain link.
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                    i.setPackage(info.activityInfo.packageName);
                }
            }
            startActivity(i);
        }
    }

    private void onBtnFacebookClicked() {
        Shop[] shops = AppPreferences.getInstance().getShops();
        // With no stored shops, or an empty array, the button does nothing.
        if (shops != null && shops.length > 0) {
            Shop currentShop = null;
            String shopIsoCode = BaseApplication.getInstance().getResources().getString(R.string.shop_iso_code);
            for (Shop shop : shops) {
                // Calling equalsIgnoreCase on the resource string means a shop with a null ISO
                // code simply fails the match; the first matching shop wins.
                if (shopIsoCode.equalsIgnoreCase(shop.getIsoCode())) {
                    currentShop = shop;
                    break;
                }
            }
            if (currentShop != null) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.app_name_release))
                .setContentDescription(getString(R.string.invite_friends_facebook))
                .setContentUrl(Uri.parse(currentShop.getDomain()))
                .setImageUrl(Uri.parse("http://www.shop.example/media/teaser/logo_200x100.jpg"))
                .build();
                
                ShareDialog.show(this, content);
            }
        }
    }

    private void onBtnEmailClicked(int customerId) {
        if (this.customer != null) {
            startEmailIntent();
        } else {
            NetworkRequest networkRequest = new NetworkRequest<Customer>(Customer.class, "/customer/" + customerId, NetworkRequest.HttpMethod.GET, getString(R.string.loading_data, getString(R.string.my_customer_data)), new OnNetworkRequestCompletedListener<Customer>() {

                @Override
                public void onNetworkRequestCompleted(NetworkResponse<Customer> response) {
                    if (response.getResponseObject() != null) {
                        InviteFriendsFragment.this.customer = response.getResponseObject();
                        startEmailIntent();
                    }
                }
            });
            NetworkManager networkManager = new NetworkManager(this);
            networkManager.doHttpRequest(networkRequest);
        }
    }

    private void startEmailIntent() {
        if (this.customer != null) {
            String subject = getString(R.string.invite_friends_email_subject, this.customer.getFirstName(), this.customer.getLastName());
            String invitationUrl = "https://www.shop.example/i/" + this.customer.getInvitecode();
            String message = getString(R.string.invite_friends_email_body, invitationUrl);
            // The message/rfc822 type limits the chooser to apps that handle e-mail messages; the
            // subject is filled with the customer's first and last name and the body with the
            // invitation link.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, "");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, message);
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i , "E-Mail"));
        }
    }
}
