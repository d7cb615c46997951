package de.velsaren.android.data;

/**
 * One page of a product list together with its paging block.
 */
public class PaginationProducts {
    private Pagination pagination;
    /**
     * Either field is null when the reply lacks its key.
     */
    private Product[] products;

    /**
     * @return the pagination
     */
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * @return the products
     */
    public Product[] getProducts() {
        return products;
    }
}
