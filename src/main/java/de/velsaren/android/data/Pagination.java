package de.velsaren.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Paging block of a list response. The two annotated fields map snake_case keys, while limit is
 * matched by its own name.
 */
public class Pagination {

    @SerializedName("act_page")
    private int actPage;
    private int limit;
    @SerializedName("number_pages")
    private int numberPages;

    /**
     * @return the actPage
     */
    public int getActPage() {
        return actPage;
    }

    /**
     * @param actPage the actPage to set
     */
    public void setActPage(int actPage) {
        this.actPage = actPage;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @param limit the limit to set
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * @return the numberPages
     */
    public int getNumberPages() {
        return numberPages;
    }

    /**
     * @param numberPages the numberPages to set
     */
    public void setNumberPages(int numberPages) {
        this.numberPages = numberPages;
    }
}
