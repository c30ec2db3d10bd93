// Stand-in for the app's server: the in-memory data (tables, relations, sessions, uploads) and the seed loader.
package brush.luck.com.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Store {

    /** Rows by id; each row a map of field → value, its id kept as text under idKey. */
    static class Table extends LinkedHashMap<String, Map<String, Object>> {
        final String idKey;
        int next = 1;

        Table(String idKey) {
            this.idKey = idKey;
        }

        Map<String, Object> add(Map<String, Object> row) {
            String id = String.valueOf(next++);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put(idKey, id);
            r.putAll(row);
            put(id, r);
            return r;
        }

        List<Map<String, Object>> where(String key, Object value) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : values()) {
                if (String.valueOf(value).equals(String.valueOf(r.get(key)))) {
                    out.add(r);
                }
            }
            return out;
        }
    }

    final Table users = new Table("uid");
    final Table acts = new Table("aid");
    final Table actMembers = new Table("id");
    final Table reports = new Table("id");
    final Table signs = new Table("id");
    final Table stores = new Table("sid");
    final Table trains = new Table("sid");
    final Table videos = new Table("video_id");
    final Table comments = new Table("comment_id");
    final Table replies = new Table("rid");
    final Table posts = new Table("sns_id");
    final Table records = new Table("sid");
    final Table ranks = new Table("sid");
    final Table messages = new Table("mid");
    final Table feedback = new Table("id");
    final Table matches = new Table("mid");
    final Table news = new Table("new_id");
    final Table brands = new Table("brand_id");
    final Table equipments = new Table("equipment_id");
    final List<Map<String, Object>> ads = new ArrayList<>();
    Map<String, Object> version = new LinkedHashMap<>();
    /** region id → {pid, name} */
    final Map<String, String[]> regions = new HashMap<>();

    /** Pairs "kind|a|b": follow (uid, buid), afollow (uid, aid), snshit (uid, sns_id), rankhit (uid, sid),
     *  cnews / cvideo (uid, id), equip (uid, equipment_id). Insertion-ordered. */
    final Set<String> rel = new LinkedHashSet<>();
    final Map<String, String> sessions = new HashMap<>();
    /** "mobile|type" → {code, expiry millis} */
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Store() {
        try (InputStreamReader in = new InputStreamReader(
                Store.class.getResourceAsStream("/brush/luck/com/backend/seed.json"), StandardCharsets.UTF_8)) {
            Map<String, Object> seed = (Map<String, Object>) conv(JsonParser.parseReader(in));
            for (Map<String, Object> r : list(seed.get("regions"))) {
                regions.put(s(r.get("id")), new String[]{s(r.get("pid")), s(r.get("name"))});
            }
            load(matches, seed.get("matches"));
            load(news, seed.get("news"));
            load(brands, seed.get("brands"));
            load(equipments, seed.get("equipments"));
            load(stores, seed.get("stores"));
            load(trains, seed.get("trains"));
            ads.addAll(list(seed.get("ads")));
            version = (Map<String, Object>) seed.get("version");
            for (Map<String, Object> n : news.values()) {
                files.put("news" + n.get("new_id") + ".html", ("<html><head><meta charset=\"utf-8\"><title>" + n.get("title")
                        + "</title></head><body><h1>" + n.get("title") + "</h1><p>" + n.get("body") + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            images(seed);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    /** The placeholder image files (folder seed/ beside seed.json) of every image name the seed holds. */
    private void images(Object o) throws IOException {
        if (o instanceof Map) {
            for (Object v : ((Map<?, ?>) o).values()) {
                images(v);
            }
        } else if (o instanceof List) {
            for (Object v : (List<?>) o) {
                images(v);
            }
        } else if (o instanceof String && ((String) o).matches("[\\w.]+\\.(png|jpg)")) {
            try (InputStream in = Store.class.getResourceAsStream("/brush/luck/com/backend/seed/" + o)) {
                if (in != null) {
                    files.put((String) o, in.readAllBytes());
                }
            }
        }
    }

    private static void load(Table t, Object rows) {
        for (Map<String, Object> r : list(rows)) {
            String id = s(r.get(t.idKey));
            t.put(id, new LinkedHashMap<>(r));
            t.next = Math.max(t.next, Integer.parseInt(id) + 1);
        }
    }

    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
    }

    static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** JSON to maps and lists; every scalar as text (numbers keep their written form). */
    static Object conv(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                m.put(en.getKey(), conv(en.getValue()));
            }
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) {
                l.add(conv(x));
            }
            return l;
        }
        return e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- relations

    boolean has(String kind, Object a, Object b) {
        return rel.contains(kind + "|" + a + "|" + b);
    }

    /** @return true when the pair is now present */
    boolean toggle(String kind, Object a, Object b) {
        String k = kind + "|" + a + "|" + b;
        if (rel.remove(k)) {
            return false;
        }
        rel.add(k);
        return true;
    }

    /** the b of every (kind, a, b) when right, else the a of every (kind, a, b) */
    List<String> related(String kind, Object x, boolean right) {
        List<String> out = new ArrayList<>();
        for (String k : rel) {
            String[] p = k.split("\\|");
            if (p[0].equals(kind) && p[right ? 1 : 2].equals(String.valueOf(x))) {
                out.add(p[right ? 2 : 1]);
            }
        }
        return out;
    }

    /** drop every pair of kind whose b is x */
    void unrelate(String kind, Object x) {
        rel.removeIf(k -> k.startsWith(kind + "|") && k.endsWith("|" + x));
    }

    // ---- regions

    String regionName(Object id) {
        String[] r = regions.get(s(id));
        return r == null ? "" : r[1];
    }

    /** "省-市-区" as the app builds it; parts not in the table are left out */
    String cityCn(Object province, Object city, Object town) {
        StringBuilder sb = new StringBuilder();
        for (Object id : new Object[]{province, city, town}) {
            String n = regionName(id);
            if (!n.isEmpty()) {
                sb.append(sb.length() > 0 ? "-" : "").append(n);
            }
        }
        return sb.toString();
    }
}
