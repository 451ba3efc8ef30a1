package com.garrevan.bean;

import com.ixritec.ralvitra.bean.export.Category;

/**
 * A row of the sectioned model grid: a header row names a category, an item row holds a model
 * and the name of the top-level category it sits under.
 */
public class CategorySection {
    private final boolean header;
    private final Category category;
    private String rootPreName;

    public CategorySection(boolean isHeader, Category category) {
        this.header = isHeader;
        this.category = category;
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * Returns the category for header rows and item rows alike, typed as Object. rootPreName stays
     * null until it is set.
     */
    public Object getObject() {
        return category;
    }

    public void setRootPreName(String rootPreName) {
        this.rootPreName = rootPreName;
    }
}
