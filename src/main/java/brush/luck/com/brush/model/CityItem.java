package brush.luck.com.brush.model;

import brush.luck.com.brush.pinyin_listview.ContactItemInterface;

/**
 * A city of the city list: its name (nickName, shown), its pinyin (fullName, the sort and search key)
 * and its region id.
 */
public class CityItem implements ContactItemInterface {
    private String nickName;
    private String fullName;
    private String cityId;

    public CityItem() {
    }

    public CityItem(String nickName, String fullName) {
        this.nickName = nickName;
        this.fullName = fullName;
    }

    @Override
    public String getItemForIndex() {
        return fullName;
    }

    @Override
    public String getDisplayInfo() {
        return nickName;
    }

    @Override
    public String getCityInfoId() {
        return cityId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
}
