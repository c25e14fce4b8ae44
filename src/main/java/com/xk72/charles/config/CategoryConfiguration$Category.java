package com.xk72.charles.config;

import com.xk72.net.Location;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** A highlight rule: transactions at the location that meet every condition get the colour. */
public class CategoryConfiguration$Category {
    private Color color;
    private Location location;
    /**
     * After loading, this can be null if the file has no conditions element.
     * CategoryConfiguration.init() then gives it an empty list.
     */
    private List<CategoryConfiguration$CategoryCondition> conditions = new ArrayList<>();

    public Color getColor() {
        return color;
    }

    /**
     * A null colour or location is stored as given; nothing here checks it.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<CategoryConfiguration$CategoryCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<CategoryConfiguration$CategoryCondition> conditions) {
        this.conditions = conditions;
    }
}
