/*
 * Holds one row of the RECIPE table as a plain bean that RecipeDao fills from a cursor and binds
 * back into SQL.
 */
package co.valdadex.zuweie.smokemachine20.model;

/**
 * A custom recipe sequence slot: its index on the smoker (S01 to S50), title, content and the path
 * of its photo.
 */
public class Recipe {

    /**
     * Null until the row is inserted; RecipeDao then stores the new row id here, and a non-null id
     * is what marks the recipe as already stored.
     */
    private Long id;
    private int index;
    private String title;
    private String content;
    private String photo;

    /**
     * Argument order matches the column order RecipeDao.readEntity reads in.
     */
    public Recipe(Long id, int index, String title, String content, String photo) {
        this.id = id;
        this.index = index;
        this.title = title;
        this.content = content;
        this.photo = photo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
