/*
 * Carries one station's id, name, stream url, logo key, category id, code and player choice
 * through getters and setters, while isFavorite and listenCount are public fields that callers set
 * directly.
 */
package net.tellelix;

/**
 * One station of the radio list. Equality is identity, so lists find and remove the very object
 * they were given.
 */
public class Radio {
    private int id;
    private String name;
    private String url;
    private String logo;
    private int categoryId;
    private String code;
    private boolean playWithVitamio;
    /**
     * MainActivity sets this together with Session.addFavorite or removeFavorite, and the provider
     * marks stored favorites with it when it loads the list, so views can draw a radio's star from
     * the object alone.
     */
    public boolean isFavorite;
    public int listenCount;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isPlayWithVitamio() {
        return playWithVitamio;
    }

    public void setPlayWithVitamio(boolean playWithVitamio) {
        this.playWithVitamio = playWithVitamio;
    }
}
