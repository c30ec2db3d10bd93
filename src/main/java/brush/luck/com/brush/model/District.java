package brush.luck.com.brush.model;

/**
 * A district row of the city table, for the district wheel.
 */
public class District {
    private String id;
    private String districtName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }
}
