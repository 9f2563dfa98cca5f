/*
 * Holds a category's id, name, icon and sort order as plain fields; id and name can be read back
 * through getters, while icon and order are only written, by the full constructor or their
 * setters.
 */
package net.tellelix;

/**
 * A category of the radio list, read from the raw category_list resource.
 */
public class Category {
    private int id;
    private String name;
    private String icon;
    private int order;

    public Category() {
    }

    public Category(int id, String name, String icon, int order) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
