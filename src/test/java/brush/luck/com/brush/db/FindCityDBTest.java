/*
 * Tests the area data read through FindCityDB. Provinces give ids, cities are fetched by province
 * id, and districts by city id. getAddressCitys supplies the pinyin-indexed city list, and
 * selectCityByName maps a name to a city id. PinyinComparators orders CityItem index keys. Each
 * test gets its own FindCityDB because JUnit creates a fresh instance per test, and @After closes
 * it.
 */
package brush.luck.com.brush.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brush.luck.com.brush.model.CityItem;
import brush.luck.com.brush.model.District;
import brush.luck.com.brush.model.Model;
import brush.luck.com.brush.model.PinyinComparators;
import brush.luck.com.brush.model.Sort;
import brush.luck.com.brush.pinyin_listview.ContactItemInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The region picker and the city list read the shipped area data through FindCityDB. */
@RunWith(RobolectricTestRunner.class)
public class FindCityDBTest {
    private final FindCityDB db = new FindCityDB(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        db.closeDataBase();
    }

    @Test
    public void provincesCitiesAndDistrictsFollowTheParentIds() {
        Map<String, String> provinces = new HashMap<String, String>();
        // Maps each province name to its id so that cities can be requested by their parent id.
        for (Sort s : db.getProvinces()) provinces.put(s.getSortName(), s.getId());
        assertTrue(provinces.keySet().containsAll(java.util.Arrays.asList("北京", "上海", "江苏", "广东")));

        List<String> jiangsu = new ArrayList<String>();
        // Concatenates name and id so that one containsAll checks both together, e.g. "无锡157".
        for (Model m : db.getCitys(provinces.get("江苏"))) jiangsu.add(m.getModelName() + m.getId());
        assertTrue(jiangsu.containsAll(java.util.Arrays.asList("无锡157", "苏州154")));

        List<String> wuxi = new ArrayList<String>();
        for (District d : db.getDistrict("157")) wuxi.add(d.getDistrictName());
        assertTrue(wuxi.contains("滨湖区"));
        // A city with no districts yields an empty list rather than null.
        assertEquals(0, db.getDistrict("1017").size());
    }

    @Test
    public void cityListHasEveryHotCityWithItsPinyinAndNoProvinceOrDistrict() {
        Map<String, CityItem> byName = new HashMap<String, CityItem>();
        // Every entry of the city list is cast to CityItem and keyed by its display name; a
        // repeated name keeps the last entry.
        for (ContactItemInterface c : db.getAddressCitys()) byName.put(c.getDisplayInfo(), (CityItem) c);
        String[][] hot = {{"无锡", "157"}, {"北京", "36"}, {"上海", "38"}, {"广州", "376"},
                {"深圳", "385"}, {"苏州", "154"}, {"长沙", "260"}, {"重庆", "39"}};
        for (String[] h : hot) {
            // The city name is the assertion message, so a failure reports which hot city has the
            // wrong id.
            assertEquals(h[0], h[1], byName.get(h[0]).getCityInfoId());
        }
        assertEquals("wuxi", byName.get("无锡").getFullName());
        assertEquals("chongqing", byName.get("重庆").getFullName());
        // Province and district names must not appear among the city entries.
        assertTrue(!byName.containsKey("江苏") && !byName.containsKey("滨湖区"));

        assertEquals("157", db.selectCityByName("无锡"));
        // A province name is not a city, so selectCityByName returns an empty string for it.
        assertEquals("", db.selectCityByName("江苏"));
    }

    @Test
    public void theContactSortPutsAtKeysFirstAndHashKeysLastWhenKeysRepeat() {
        List<CityItem> list = new ArrayList<CityItem>();
        // Each of the 32 characters becomes the index key of a CityItem with an empty display
        // name.
        for (char c : "dcfbgfgu@@h#p@q@azgsih@@qjxz@#@y".toCharArray()) list.add(new CityItem("", String.valueOf(c)));
        Collections.sort(list, new PinyinComparators());
        StringBuilder keys = new StringBuilder();
        for (CityItem c : list) keys.append(c.getItemForIndex());
        // The expected order puts all 8 '@' keys first, then letters alphabetically with repeats
        // adjacent, then both '#' keys last.
        assertEquals("@@@@@@@@abcdffggghhijpqqsuxyzz##", keys.toString());
    }
}
