package brush.luck.com.brush.model;

/**
 * A city row of the city table, for the city wheel.
 */
public class Model {
    private String id;
    private String modelName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
