package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/** The highlight rules, in order. */
public class CategoryConfiguration extends AbstractConfiguration {
    private List<CategoryConfiguration$Category> categories = new ArrayList<>();

    @Override
    public void init() {
        // Loading skips the initializer, so the list itself may be null.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        // A rule read from a file may also lack its condition list, so each rule is filled in too.
        for (CategoryConfiguration$Category category : categories) {
            if (category.getConditions() == null) {
                category.setConditions(new ArrayList<>());
            }
        }
    }

    public List<CategoryConfiguration$Category> getCategories() {
        return categories;
    }

    public void setCategories(List<CategoryConfiguration$Category> categories) {
        List<CategoryConfiguration$Category> old = this.categories;
        this.categories = categories;
        // No event fires when the new list equals the old one by content.
        firePropertyChange("categories", old, categories);
    }
}
