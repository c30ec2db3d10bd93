package brush.luck.com.brush.model;

/**
 * A province row of the city table, for the province wheel.
 */
public class Sort {
    private String id;
    private String sortName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }
}
