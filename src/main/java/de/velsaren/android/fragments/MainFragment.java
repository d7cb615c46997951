/*
 * Shows the home list of product categories and a special offer, laid out in rows. Each onResume
 * calls revalidateData, which shows the filter button only when logged in and takes the category
 * overview and special offer from DataProvider, either at once when it holds valid data or after
 * loadMainData finishes. displayData turns the categories into a list of row lists, an optional
 * lead row and then alternating two-category and one-category rows, and hands it to the adapter
 * chosen in onCreateView by the is_tablet resource. Each adapter maps a row to view type 0, 1 or 2
 * by its contents and size, and pads the last row when the filter button is visible.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.velsaren.android.R;
import de.velsaren.android.activities.FilterActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.Constants;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.LargeProductDetailView;
import de.velsaren.android.views.SmallProductDetailView;
import de.velsaren.android.views.SpecialProductDetailView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainFragment extends BaseFragment {

    /**
     * Both come from DataProvider; the adapters recognise the lead row by comparing specialOffer
     * by identity, so the row lists must hold this same object.
     */
    private ProductOverview categoryOverview, specialOffer;
    private ListView listView;
    /**
     * Chosen once per view creation; its rows are replaced as a whole through
     * setDisplayCategories.
     */
    private MainListAdapter listAdapter;
    /**
     * Its visibility also decides whether the last list row gets bottom padding.
     */
    private View llFilterButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        this.listView = (ListView)view.findViewById(R.id.list_view);
        // displayData checks the same resource, so the row layout it builds always matches the
        // adapter chosen here.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            this.listAdapter = new TabletAdapter();
        } else {
            this.listAdapter = new PhoneAdapter();
        }
        this.listView.setAdapter(listAdapter);

        this.llFilterButton = view.findViewById(R.id.ll_filter_button);
        this.llFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FilterActivity.class);
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Shared base for both adapters: each inner list is one list row holding one or two
     * categories, or the items of the lead row.
     */
    private abstract class MainListAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount returns 0 until data has been displayed.
         */
        public ArrayList<List<?>> displayCategories = new ArrayList<List<?>>();

        /**
         * Replaces the reference rather than merging, and notifies so the ListView asks for counts
         * and views again.
         */
        public void setDisplayCategories(ArrayList<List<?>> categories) {
            this.displayCategories = categories;
            this.notifyDataSetChanged();
        }
    }

    private class TabletAdapter extends MainListAdapter {

        @Override
        public int getViewTypeCount() {
            // Type 0 is the lead row, 1 a row of two small categories, 2 a row with one large
            // item. The ListView only hands back a convertView built for the same type, which the
            // casts in getView rely on.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            List<?> rowData = this.displayCategories.get(position);
            // Only position 0 can be type 0, and only if it contains a welcome category or the
            // exact specialOffer object; otherwise it is sized like any other row. Example:
            // [welcome, offer] gives 0, while a first row of two ordinary categories gives 1.
            if (position == 0) {
                for (Object o : rowData) {
                    if (o instanceof Category && ((Category)o).isWelcomeCategory()) {
                        return 0;
                    } else if (MainFragment.this.specialOffer != null && o == MainFragment.this.specialOffer) {
                        return 0;
                    }
                }
                if (rowData.size() == 2) {
                    return 1;
                }
                return 2;
            } else {
                if (rowData.size() == 2) {
                    return 1;
                }
                return 2;
            }
        }

        @Override
        public int getCount() {
            return this.displayCategories.size();
        }

        @Override
        public List<?> getItem(int position) {
            return this.displayCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            List<?> rowData = this.displayCategories.get(position);
            if (getItemViewType(position) == 0) {
                // The lead row can hold one or two items, so a recycled layout is rebuilt when its
                // child count differs from the row size; each child is told whether the row holds
                // a single item.
                if (convertView == null || ((LinearLayout)convertView).getChildCount() != rowData.size()) {
                    convertView = new LinearLayout(getActivity());
                    LinearLayout ll = (LinearLayout)convertView;
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    for (int i=0; i<rowData.size(); i++) {
                        SpecialProductDetailView spdv = new SpecialProductDetailView(getActivity(), rowData.size() == 1);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 1;
                        // The default margin goes only between children, never before the first
                        // one.
                        if (i > 0) {
                            lp.leftMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_default);
                        }
                        ll.addView(spdv, lp);
                    }
                }

                LinearLayout ll = (LinearLayout)convertView;
                for (int i=0; i<rowData.size(); i++) {
                    Object o = rowData.get(i);
                    SpecialProductDetailView spdv = (SpecialProductDetailView)ll.getChildAt(i);
                    // Each child is filled according to the type of its item, so the welcome
                    // category and the offer can appear in either order.
                    if (o instanceof ProductOverview) {
                        spdv.setSpecialOffer((ProductOverview)o);
                    } else if (o instanceof Category) {
                        spdv.setWelcomeCategory((Category)o);
                    }
                }
            } else if (getItemViewType(position) == 1) {
                // Type 1 views always come from createTwoColumnRowView, so children 0 and 1 are
                // known to be SmallProductDetailView.
                if (convertView == null) {
                    convertView = createTwoColumnRowView();
                }

                SmallProductDetailView spdv1 = (SmallProductDetailView)((LinearLayout)convertView).getChildAt(0);
                SmallProductDetailView spdv2 = (SmallProductDetailView)((LinearLayout)convertView).getChildAt(1);

                Category c1 = (Category)rowData.get(0);
                Category c2 = (Category)rowData.get(1);

                spdv1.setCategory(c1);
                spdv2.setCategory(c2);
                // c2 is null when the categories ran out, as createTwoColumns produces; INVISIBLE
                // keeps the empty cell's space so the first cell stays half width, and VISIBLE
                // must be set again because views are recycled.
                if (c2 == null) {
                    spdv2.setVisibility(View.INVISIBLE);
                } else {
                    spdv2.setVisibility(View.VISIBLE);
                }
            } else {
                if (convertView == null) {
                    // A RelativeLayout wraps one LargeProductDetailView at the fixed one-column
                    // row height.
                    RelativeLayout rl = new RelativeLayout(getActivity());
                    LargeProductDetailView ldv = new LargeProductDetailView(getActivity());
                    rl.addView(ldv, ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(R.dimen.main_fragment_one_column_row_height));
                    convertView = rl;
                }
                LargeProductDetailView ldv = (LargeProductDetailView)((RelativeLayout)convertView).getChildAt(0);
                // A single-item row may hold either a ProductOverview or a Category, and both are
                // handled.
                if (rowData.get(0) instanceof ProductOverview) {
                    ldv.setSpecialOffer((ProductOverview)rowData.get(0));
                } else {
                    ldv.setCategory((Category)rowData.get(0));
                }

            }

            // leave room below the last row for the floating filter button
            if (position == this.displayCategories.size() - 1 && llFilterButton.getVisibility() == View.VISIBLE) {
                // The padding is DP_48 plus the default margin; the else branch resets it to zero
                // because a recycled view may still carry padding from an earlier use as the last
                // row.
                int padding = Constants.DP_48 + (int)getActivity().getResources().getDimension(R.dimen.margin_default);
                convertView.setPadding(0, 0, 0, padding);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }

            return convertView;
        }

    }

    private class PhoneAdapter extends MainListAdapter {

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            List<?> rowData = this.displayCategories.get(position);
            // Type 0 only when position 0 is a single-item row holding exactly the specialOffer
            // object; every other row is type 1 if it has two entries and type 2 otherwise.
            if (MainFragment.this.specialOffer == null || position != 0 || rowData.size() != 1 || rowData.get(0) != MainFragment.this.specialOffer) {
                if (rowData.size() == 2) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }

        @Override
        public int getCount() {
            return this.displayCategories.size();
        }

        @Override
        public List<?> getItem(int position) {
            return this.displayCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            List<?> rowData = this.displayCategories.get(position);

            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = new SpecialProductDetailView(getActivity(), false);
                }
                SpecialProductDetailView spdv = (SpecialProductDetailView)convertView;

                // Type 0 here already implies a single-item row, so the size check only guards the
                // cast.
                if (rowData.size() == 1) {
                    spdv.setSpecialOffer((ProductOverview)rowData.get(0));
                }

            } else if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = createTwoColumnRowView();
                }

                SmallProductDetailView spdv1 = (SmallProductDetailView)((LinearLayout)convertView).getChildAt(0);
                SmallProductDetailView spdv2 = (SmallProductDetailView)((LinearLayout)convertView).getChildAt(1);

                Category c1 = (Category)rowData.get(0);
                Category c2 = (Category)rowData.get(1);

                spdv1.setCategory(c1);
                spdv2.setCategory(c2);
                if (c2 == null) {
                    spdv2.setVisibility(View.INVISIBLE);
                } else {
                    spdv2.setVisibility(View.VISIBLE);
                }
            } else {
                if (convertView == null) {
                    RelativeLayout rl = new RelativeLayout(getActivity());
                    LargeProductDetailView ldv = new LargeProductDetailView(getActivity());
                    rl.addView(ldv, ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(R.dimen.main_fragment_one_column_row_height));
                    convertView = rl;
                }
                LargeProductDetailView ldv = (LargeProductDetailView)((RelativeLayout)convertView).getChildAt(0);
                if (rowData.get(0) instanceof ProductOverview) {
                    ldv.setSpecialOffer((ProductOverview)rowData.get(0));
                } else {
                    ldv.setCategory((Category)rowData.get(0));
                }

            }

            // leave room below the last row for the floating filter button
            if (position == this.displayCategories.size() - 1 && llFilterButton.getVisibility() == View.VISIBLE) {
                int padding = Constants.DP_48 + (int)getActivity().getResources().getDimension(R.dimen.margin_default);
                convertView.setPadding(0, 0, 0, padding);
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }

            return convertView;
        }

    }

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so login state and server data are checked again whenever the
        // screen comes back into view.
        revalidateData();
    }

    private void revalidateData() {
        if (AppPreferences.getInstance().isLoggedIn(getActivity())) {
            this.llFilterButton.setVisibility(View.VISIBLE);
        } else {
            this.llFilterButton.setVisibility(View.GONE);
        }
        if (DataProvider.getInstance().hasValidMainData()) {
            // The first time either object is missing, both are taken and shown without comparing
            // anything.
            if (this.categoryOverview == null || this.specialOffer == null) {
                this.categoryOverview = DataProvider.getInstance().getCategoryOverview();
                this.specialOffer = DataProvider.getInstance().getSpecialOffer();
                displayData();
            } else {
                ProductOverview newCategoryOverview = DataProvider.getInstance().getCategoryOverview();
                ProductOverview newSpecialOffer = DataProvider.getInstance().getSpecialOffer();
                // The rows are rebuilt only when either object's server time differs; otherwise
                // the adapter is just told to redraw its existing rows.
                if (newCategoryOverview.getServertime() != this.categoryOverview.getServertime() || newSpecialOffer.getServertime() != this.specialOffer.getServertime()) {
                    this.categoryOverview = DataProvider.getInstance().getCategoryOverview();
                    this.specialOffer = DataProvider.getInstance().getSpecialOffer();
                    displayData();
                } else {
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Without valid data the load runs asynchronously, and the callback stores both
            // objects and displays them.
            DataProvider.getInstance().loadMainData(getBaseActivity(), new Runnable() {

                @Override
                public void run() {
                    MainFragment.this.categoryOverview = DataProvider.getInstance().getCategoryOverview();
                    MainFragment.this.specialOffer = DataProvider.getInstance().getSpecialOffer();
                    displayData();
                }
            });
        }
    }

    /**
     * Pairs categories[i] with categories[i + 1], or with null when i is the last index; for
     * length 3 and i = 2 the result is [categories[2], null]. The list returned by Arrays.asList
     * has a fixed size.
     */
    private List<Category> createTwoColumns(Category[] categories, int i) {
        Category c1 = categories[i];
        Category c2 = null;
        if (i + 1 < categories.length) {
            c2 = categories[i + 1];
        }
        return Arrays.asList(c1, c2);
    }

    private void displayData() {
        // With no overview or no categories nothing changes, and the adapter keeps whatever rows
        // it had.
        if (this.categoryOverview != null && Utilities.isArrayFilled(this.categoryOverview.getCategories())) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                final ArrayList<Category> allCategoriesList = new ArrayList<Category>();
                Collections.addAll(allCategoriesList, this.categoryOverview.getCategories());
                // The special offer only earns a place in the lead row if it actually has
                // products.
                boolean hasValidSpecialOffer = this.specialOffer != null && Utilities.isArrayFilled(this.specialOffer.getProducts());
                Category welcomeCategory = null;
                for (Category c : allCategoriesList) {
                    if (c.isWelcomeCategory()) {
                        welcomeCategory = c;
                        break;
                    }
                }
                // The first welcome category found is taken out of the normal rows so it appears
                // only in the lead row.
                if (welcomeCategory != null) {
                    allCategoriesList.remove(welcomeCategory);
                }
                ArrayList<List<?>> rowDataList = new ArrayList<List<?>>();
                if (hasValidSpecialOffer || welcomeCategory != null) {
                    ArrayList<Object> specialOfferData = new ArrayList<Object>();
                    if (welcomeCategory != null) {
                        specialOfferData.add(welcomeCategory);
                    }
                    if (hasValidSpecialOffer) {
                        specialOfferData.add(this.specialOffer);
                    }
                    rowDataList.add(specialOfferData);
                }

                // rows alternate between two small categories and one large category
                boolean lastRowHadTwoColumns = false;
                Category[] allCategories = allCategoriesList.toArray(new Category[allCategoriesList.size()]);
                // Example with categories A to E: i = 0 gives [A, B], i = 2 gives [C], i = 3 gives
                // [D, E]; with only A to D the last row is [D, null].
                for (int i=0; i<allCategoriesList.size(); i++) {
                    List<Category> categories = null;
                    if (lastRowHadTwoColumns) {
                       categories = Arrays.asList(allCategories[i]);
                       rowDataList.add(categories);
                       lastRowHadTwoColumns = false;
                    } else {
                        categories = createTwoColumns(allCategories, i);
                        rowDataList.add(categories);
                        lastRowHadTwoColumns = true;
                        // The extra step skips the second category already placed in this row.
                        i++;
                    }
                }

                listAdapter.setDisplayCategories(rowDataList);
            } else {
                // The phone layout has no welcome-category handling, so such a category stays in
                // the normal rows; the offer row is a one-item list of the offer object, matching
                // PhoneAdapter's identity check.
                Category[] allCategories = this.categoryOverview.getCategories();
                boolean hasValidSpecialOffer = this.specialOffer != null && Utilities.isArrayFilled(this.specialOffer.getProducts());                
                ArrayList<List<?>> rowDataList = new ArrayList<List<?>>();
                if (hasValidSpecialOffer) {
                    List<?> specialOfferData = Arrays.asList(this.specialOffer);
                    rowDataList.add(specialOfferData);
                }
                boolean lastRowHadTwoColumns = false;
                for (int i=0; i<allCategories.length; i++) {
                    List<Category> categories = null;
                    if (lastRowHadTwoColumns) {
                        categories = Arrays.asList(allCategories[i]);
                        rowDataList.add(categories);
                        lastRowHadTwoColumns = false;
                    } else {
                        categories = createTwoColumns(allCategories, i);
                        rowDataList.add(categories);
                        lastRowHadTwoColumns = true;
                        i++;
                    }
                }
                listAdapter.setDisplayCategories(rowDataList);
            }
        }
    }

    /**
     * Both cells have width 0 and weight 1, so they split the width equally; only the first gets a
     * right margin, which forms the gap between them.
     */
    private LinearLayout createTwoColumnRowView() {
        LinearLayout ll = new LinearLayout(getActivity());

        SmallProductDetailView spdv1 = new SmallProductDetailView(getActivity());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, (int) getActivity().getResources().getDimension(R.dimen.main_fragment_two_column_row_height));
        lp1.rightMargin = (int) getActivity().getResources().getDimension(R.dimen.margin_default);
        lp1.weight = 1;
        ll.addView(spdv1, lp1);
        SmallProductDetailView spdv2 = new SmallProductDetailView(getActivity());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, (int) getActivity().getResources().getDimension(R.dimen.main_fragment_two_column_row_height));
        lp2.weight = 1;
        ll.addView(spdv2, lp2);

        return ll;
    }

}
