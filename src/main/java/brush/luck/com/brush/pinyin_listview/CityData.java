/*
 * Builds a sample contact list from an embedded JSON object whose cities array holds city names.
 * Each name becomes a CityItem paired with the value PinYin.getPinYin returns for that name, and
 * is returned as a ContactItemInterface. The list keeps the array's order, so callers needing
 * index order must sort it, for example with a comparator on getItemForIndex.
 */
package brush.luck.com.brush.pinyin_listview;

import brush.luck.com.brush.model.CityItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityData {

    /**
     * Written with single-quoted strings, which the org.json parser accepts; adding a city means
     * adding one quoted entry to the cities array.
     */
    static String cityJson = "{'cities':['上海市','北京市','杭州市','广州市','南京市','苏州市','深圳市','成都市','重庆市','天津市','宁波市','扬州市','无锡市','福州市','厦门市','武汉市','西安市','沈阳市','大连市','青岛市','济南市','海口市','石家庄市','唐山市','秦皇岛市','邯郸市','邢台市','保定市','张家口市','承德市','沧州市','廊坊市','衡水市','太原市','大同市','阳泉市','长治市','晋城市','朔州市','晋中市','运城市','忻州市','临汾市','吕梁市','呼和浩特市','包头市','赤峰市','鄂尔多斯市','呼伦贝尔市','乌兰察布市','巴彦淖尔市','鞍山市','抚顺市','本溪市','丹东市','锦州市','营口市','阜新市','辽阳市','盘锦市','铁岭市','朝阳市','葫芦岛市','长春市','吉林市','四平市','通化市','松原市','延边市','哈尔滨市','齐齐哈尔市','鹤岗市','双鸭山市','大庆市','伊春市','佳木斯市','七台河市','牡丹江市','黑河市','绥化市','大兴安岭市','徐州市','常州市','南通市','连云港市','淮安市','盐城市','镇江市','泰州市','宿迁市','温州市','嘉兴市','湖州市','绍兴市','金华市','衢州市','舟山市','台州市','丽水市','合肥市','芜湖市','蚌埠市','淮南市','马鞍山市','淮北市','铜陵市','安庆市','黄山市','滁州市','阜阳市','宿州市','六安市','亳州市','池州市','宣城市','莆田市','三明市','泉州市','漳州市','南平市','龙岩市','宁德市','南昌市','景德镇市','萍乡市','九江市','新余市','鹰潭市','赣州市','吉安市','宜春市','抚州市','上饶市','淄博市','枣庄市','东营市','烟台市','潍坊市','济宁市','泰安市','威海市','日照市','莱芜市','临沂市','德州市','聊城市','滨州市','菏泽市','郑州市','开封市','洛阳市','平顶山市','安阳市','鹤壁市','新乡市','焦作市','濮阳市','许昌市','漯河市','三门峡市','南阳市','商丘市','信阳市','周口市','驻马店市','黄石市','十堰市','宜昌市','襄阳市','鄂州市','荆门市','孝感市','荆州市','黄冈市','咸宁市','随州市','恩施州市','仙桃市','潜江市','天门市','株洲市','湘潭市','衡阳市','邵阳市','岳阳市','常德市','张家界市','益阳市','郴州市','永州市','怀化市','娄底市','湘西市','韶关市','珠海市','汕头市','佛山市','江门市','湛江市','茂名市','肇庆市','惠州市','梅州市','汕尾市','河源市','阳江市','清远市','东莞市','中山市','潮州市','揭阳市','云浮市','南宁市','柳州市','桂林市','梧州市','北海市','防城港市','钦州市','贵港市','玉林市','贺州市','河池市','自贡市','攀枝花市','泸州市','德阳市','绵阳市','广元市','遂宁市','内江市','乐山市','南充市','眉山市','宜宾市','广安市','达州市','雅安市','巴中市','资阳市','贵阳市','六盘水市','遵义市','安顺市','铜仁地区','毕节地区','昆明市','曲靖市','玉溪市','保山市','昭通市','普洱市','丽江市','临沧市','拉萨市','铜川市','宝鸡市','咸阳市','渭南市','延安市','汉中市','榆林市','安康市','商洛市','兰州市','嘉峪关市','金昌市','天水市','武威市','张掖市','平凉市','酒泉市','庆阳市','定西市','陇南市','西宁市','银川市','石嘴山市','吴忠市','固原市','乌鲁木齐市','克拉玛依市','长沙市','三亚市','中卫市']}";


    /**
     * Returns a new list on each call, parsing the whole string again every time.
     */
    public static List<ContactItemInterface> getSampleContactList() {
        List<ContactItemInterface> list = new ArrayList<ContactItemInterface>();
        try {
            JSONObject jsonObject = new JSONObject(cityJson);
            JSONArray cities = jsonObject.getJSONArray("cities");
            // One CityItem per array entry, in array order, so the result size equals the number
            // of entries.
            for (int i = 0; i < cities.length(); i++) {
                String cityName = cities.getString(i);
                list.add(new CityItem(cityName, PinYin.getPinYin(cityName)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
