// Stand-in for the phrase API (/apis/apimovilV3.php): a small working replacement with its own small
// data set. It computes each answer from the request: comprobarModificaciones sends what the app
// lacks or has older (new, modified, deleted; at most pageSize phrases a reply, "limite"="si" while
// more remain; at most perItem of one category or subcategory, "*_terminada"="no" while more of it
// remain), comprobarImagenFrase the full image, comprobarUsuarioMovil checks the user and
// answers, recogerFavorito / recogerValoracion record the stat. Tests may change the data.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PhraseApiServer {
    public static final String PATH = "/apis/apimovilV3.php";

    /** Categories: 1 and 3 have no subcategories, 2 has subcategories 21 and 22. */
    public static final int CAT_AMOR = 1, CAT_HUMOR = 2, CAT_VIDA = 3, SUB_CORTOS = 21, SUB_LARGOS = 22;
    /** Phrases: with image and answer, plain, hidden on Android, with an .mp3, with an .mp4. */
    public static final int PHRASE_IMAGE_ANSWER = 101, PHRASE_PLAIN = 102, PHRASE_HIDDEN = 103,
            PHRASE_MP3 = 202, PHRASE_MP4 = 203;

    public static class Item {
        public int id, catId, subId;
        public String texto, extra;         // extra: description (category) or answer (phrase)
        public byte[] img, fullImg;
        public String url, fileType;
        public boolean hidden;
        public long created, modified;
    }

    /** Largest number of phrases (new, modified or deleted) sent in one reply. */
    public volatile int pageSize = 50;
    /** Largest number of phrases sent for one category (its own) or subcategory in one reply; the rest
     *  follow in a later one, and the item is sent as unfinished (*_terminada "no") until then. */
    public volatile int perItem = Integer.MAX_VALUE;
    /** When true, comprobarModificaciones is refused (an error reply the app cannot read). */
    public volatile boolean refuse;
    public final Map<Integer, Item> categories = new TreeMap<>(), subcategories = new TreeMap<>(), phrases = new TreeMap<>();
    /** Device id -> notification type of every accepted user check. */
    public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final List<JSONObject> favorites = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> ratings = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final String base;
    /** The one installed last (the start installs one). */
    public static volatile PhraseApiServer installed;
    private long clock = 1000;

    public static PhraseApiServer install(StubServer server) {
        final PhraseApiServer api = new PhraseApiServer(server.base());
        server.handle(PATH, form -> api.answer(form));
        server.serve("/media/frase202.mp3", mp3(), "audio/mpeg");
        server.serve("/media/frase203.mp4", mp4(), "video/mp4");
        return installed = api;
    }

    PhraseApiServer(String base) {
        this.base = base;
        category(CAT_AMOR, "Amor", png(8, 0xcc3344));
        category(CAT_HUMOR, "Humor", null);
        category(CAT_VIDA, "Vida", null);
        subcategory(SUB_CORTOS, CAT_HUMOR, "Chistes cortos", png(8, 0x33aa44));
        subcategory(SUB_LARGOS, CAT_HUMOR, "Chistes largos", null);
        phrase(PHRASE_IMAGE_ANSWER, CAT_AMOR, 0, "El amor todo lo puede", "Y todo lo espera").img = png(16, 0x884422);
        phrase(PHRASE_PLAIN, CAT_AMOR, 0, "Amar es dar", null);
        phrase(PHRASE_HIDDEN, CAT_AMOR, 0, "Frase oculta en Android", null).hidden = true;
        phrase(201, CAT_HUMOR, SUB_CORTOS, "Un chiste corto", null).img = png(16, 0x2244aa);
        phrase(PHRASE_MP3, CAT_HUMOR, SUB_CORTOS, "Chiste para escuchar", null).url = base + "/media/frase202.mp3";
        phrase(PHRASE_MP4, CAT_HUMOR, SUB_LARGOS, "Chiste para ver", null).url = base + "/media/frase203.mp4";
        phrase(204, CAT_HUMOR, SUB_LARGOS, "¿Qué es un chiste largo?", "Uno que no acaba").img = png(16, 0xaa8800);
        phrase(301, CAT_VIDA, 0, "La vida es bella", null);
        phrase(302, CAT_VIDA, 0, "Vive y deja vivir", null).img = png(16, 0x008888);
        phrases.get(PHRASE_MP3).fileType = "mp3";
        phrases.get(PHRASE_MP4).fileType = "mp4";
    }

    // ---- data changes a test may make ----

    public synchronized Item category(int id, String texto, byte[] img) {
        Item c = item(categories, id, 0, 0, texto, "Frases de " + texto);
        c.img = img;
        return c;
    }

    public synchronized Item subcategory(int id, int catId, String texto, byte[] img) {
        Item s = item(subcategories, id, catId, 0, texto, null);
        s.img = img;
        return s;
    }

    /** Adds a phrase (subId 0: straight under its category); the newest one is added last. */
    public synchronized Item phrase(int id, int catId, int subId, String texto, String answer) {
        Item p = item(phrases, id, catId, subId, texto, answer);
        p.fullImg = png(64, 0x101010 * (id % 15));
        return p;
    }

    public synchronized void editPhrase(int id, String texto) {
        phrases.get(id).texto = texto;
        phrases.get(id).modified = ++clock;
    }

    public synchronized void deletePhrase(int id) {
        phrases.remove(id);
    }

    public synchronized void deleteSubcategory(int id) {
        subcategories.remove(id);
        phrases.values().removeIf(p -> p.subId == id);
    }

    public synchronized void deleteCategory(int id) {
        categories.remove(id);
        subcategories.values().removeIf(s -> s.catId == id);
        phrases.values().removeIf(p -> p.catId == id);
    }

    private Item item(Map<Integer, Item> table, int id, int catId, int subId, String texto, String extra) {
        Item i = new Item();
        i.id = id;
        i.catId = catId;
        i.subId = subId;
        i.texto = texto;
        i.extra = extra;
        i.created = i.modified = ++clock;
        table.put(id, i);
        return i;
    }

    // ---- answers ----

    synchronized JSONObject answer(Map<String, String> form) throws Exception {
        String tarea = String.valueOf(form.get("tarea"));
        switch (tarea) {
            case "comprobarModificaciones":
                return refuse ? new JSONObject().put("existe_error", "si") : modifications(form);
            case "comprobarImagenFrase": {
                Item p = phrases.get(new JSONObject(form.get("frase")).getInt("fra_id"));
                JSONObject img = new JSONObject().put("fra_id", new JSONObject(form.get("frase")).getInt("fra_id"));
                img.put("existe_imagen", p != null && p.fullImg != null ? "si" : "no");
                if (p != null && p.fullImg != null)
                    img.put("fra_img", b64(p.fullImg));
                return new JSONObject().put("fra_imagen", new JSONArray().put(img));
            }
            case "comprobarUsuarioMovil": {
                JSONObject user = new JSONObject(form.get("usuario_movil"));
                String type = user.optString("usm_tipo_notificacion");
                boolean ok = !user.optString("usm_device_id").isEmpty() && user.has("usm_token_user")
                        && java.util.Arrays.asList("Semanal", "Diario", "Frase", "Ninguna").contains(type);
                if (ok)
                    users.put(user.getString("usm_device_id"), type);
                return new JSONObject().put("existe_error", ok ? "no" : "si");
            }
            case "recogerFavorito":
            case "recogerValoracion": {
                JSONObject stat = new JSONObject(form.get(tarea.equals("recogerFavorito") ? "favorito" : "valoracion"));
                boolean ok = phrases.containsKey(stat.optInt("stat_fra_id"));
                if (ok)
                    (tarea.equals("recogerFavorito") ? favorites : ratings).add(stat);
                return new JSONObject().put("existe_error", ok ? "no" : "si");
            }
            default:
                return new JSONObject().put("existe_error", "si").put("descripcion", "tarea desconocida");
        }
    }

    private JSONObject modifications(Map<String, String> form) throws Exception {
        // What the app has: id -> modification date (0 when it has none), and where each item sits.
        Map<Integer, Long> appCats = new HashMap<>(), appSubs = new HashMap<>(), appPhrases = new HashMap<>();
        Map<Integer, Integer> appSubCat = new HashMap<>(), appPhraseCat = new HashMap<>();
        JSONArray known = form.containsKey("categorias") ? new JSONObject(form.get("categorias")).getJSONArray("categorias") : new JSONArray();
        for (int i = 0; i < known.length(); i++) {
            JSONObject c = known.getJSONObject(i);
            int catId = c.getInt("cat_id");
            appCats.put(catId, c.optLong("cat_fecha_modificacion"));
            JSONArray subs = c.getJSONArray("subcategorias");
            for (int j = 0; j < subs.length(); j++) {
                appSubs.put(subs.getJSONObject(j).getInt("sub_id"), subs.getJSONObject(j).optLong("sub_fecha_modificacion"));
                appSubCat.put(subs.getJSONObject(j).getInt("sub_id"), catId);
            }
            for (String key : new String[]{"frases_categorias", "frases_subcategorias"}) {
                JSONArray fras = c.getJSONArray(key);
                for (int j = 0; j < fras.length(); j++) {
                    appPhrases.put(fras.getJSONObject(j).getInt("fra_id"), fras.getJSONObject(j).optLong("fra_fecha_modificacion"));
                    appPhraseCat.put(fras.getJSONObject(j).getInt("fra_id"), catId);
                }
            }
        }
        JSONArray out = new JSONArray();
        boolean anyNew = false;
        int sent = 0;
        boolean cut = false;
        for (int catId : appCats.keySet())
            if (!categories.containsKey(catId))
                out.put(new JSONObject().put("cat_id", catId).put("borrada", "si"));
        for (Item c : categories.values()) {
            JSONArray subsOut = new JSONArray(), catPhrases = new JSONArray();
            for (Map.Entry<Integer, Integer> e : appSubCat.entrySet())
                if (e.getValue() == c.id && !subcategories.containsKey(e.getKey()))
                    subsOut.put(new JSONObject().put("sub_id", e.getKey()).put("borrada", "si"));
            for (Map.Entry<Integer, Integer> e : appPhraseCat.entrySet())
                if (e.getValue() == c.id && !phrases.containsKey(e.getKey()) && !cut) {
                    catPhrases.put(new JSONObject().put("fra_id", e.getKey()).put("borrada", "si"));
                    cut = ++sent >= pageSize;
                }
            for (Item s : subcategories.values()) {
                if (s.catId != c.id)
                    continue;
                JSONArray subPhrases = new JSONArray();
                boolean subDone = true;
                for (Item p : phrases.values())
                    if (p.subId == s.id && !cut && changed(appPhrases, p) && (subDone = subPhrases.length() < perItem)) {
                        subPhrases.put(phraseJson(p, appPhrases.containsKey(p.id)));
                        cut = ++sent >= pageSize;
                    }
                if (changed(appSubs, s) || subPhrases.length() > 0)
                    subsOut.put(itemJson("sub", s, appSubs.containsKey(s.id)).put("sub_cat_id", c.id).put("existe_fecha_ult", "si")
                            .put("sub_terminada", subDone ? "si" : "no").put("sub_fecha_ultinsercion", clock)
                            .put("existe_descripcion", "no").put("tiene_frases", subPhrases.length() > 0 ? "si" : "no").put("fra", subPhrases));
                anyNew |= !appSubs.containsKey(s.id);
            }
            boolean catDone = true;
            for (Item p : phrases.values())
                if (p.catId == c.id && p.subId == 0 && !cut && changed(appPhrases, p) && (catDone = catPhrases.length() < perItem)) {
                    catPhrases.put(phraseJson(p, appPhrases.containsKey(p.id)));
                    cut = ++sent >= pageSize;
                }
            if (changed(appCats, c) || subsOut.length() > 0 || catPhrases.length() > 0)
                out.put(itemJson("cat", c, appCats.containsKey(c.id)).put("cat_descripcion", enc(c.extra)).put("existe_fecha_ult", "si")
                        .put("cat_terminada", catDone ? "si" : "no").put("cat_fecha_ultinsercion", clock)
                        .put("tiene_subcategorias", subsOut.length() > 0 ? "si" : "no").put("sub", subsOut)
                        .put("tiene_frases", catPhrases.length() > 0 ? "si" : "no").put("fra", catPhrases));
            anyNew |= !appCats.containsKey(c.id);
            if (cut)
                break;
        }
        // A full page may leave more behind: the app asks again until a reply is not full.
        return new JSONObject().put("limite", cut ? "si" : "no")
                .put("existe_categorias_nuevas", anyNew && out.length() > 0 ? "si" : "no")
                .put("existe_categorias_modificadas", out.length() > 0 ? "si" : "no").put("cat", out);
    }

    private static boolean changed(Map<Integer, Long> app, Item i) {
        return !app.containsKey(i.id) || app.get(i.id) < i.modified;
    }

    private JSONObject itemJson(String k, Item i, boolean known) throws Exception {
        JSONObject o = new JSONObject().put(k + "_id", i.id).put(k + "_texto", enc(i.texto))
                .put("existe_imagen", i.img != null ? "si" : "no").put(k + "_oculta", i.hidden ? "S" : "N")
                .put("existe_fecha_mod", "si").put(k + "_fecha_modificacion", i.modified).put("modificada", known ? "si" : "no");
        if (i.img != null)
            o.put(k + "_img", b64(i.img));
        if (i.hidden)
            o.put(k + "_tipos_movil", "Android");
        return o;
    }

    private JSONObject phraseJson(Item p, boolean known) throws Exception {
        JSONObject o = itemJson("fra", p, known).put("fra_app_id", 1).put("fra_cat_id", p.catId).put("fra_sub_id", p.subId)
                .put("existe_respuesta", p.extra != null ? "si" : "no").put("existe_url", p.url != null ? "si" : "no")
                .put("fra_fecha_creacion", p.created).put("existe_img_tipo", p.img != null ? "si" : "no")
                .put("existe_archivo_tipo", p.fileType != null ? "si" : "no");
        o.put("fra_respuesta", enc(p.extra)).put("fra_url", enc(p.url)).put("fra_archivo_tipo", p.fileType);
        if (p.img != null)
            o.put("fra_img_tipo", "png");
        return o;
    }

    private static String enc(String text) throws Exception {
        return text == null ? null : URLEncoder.encode(text, "UTF-8");
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    // ---- media made in code ----

    /** A square PNG of one colour (RGB), size x size pixels. */
    public static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buf = new byte[raw.size() + 64];
            byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", idat);
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
    public static byte[] mp3() {
        byte[] frames = new byte[417 * 10];
        for (int i = 0; i < 10; i++) {
            frames[i * 417] = (byte) 0xff;
            frames[i * 417 + 1] = (byte) 0xfb;
            frames[i * 417 + 2] = (byte) 0x90;
            frames[i * 417 + 3] = (byte) 0x64;
        }
        return frames;
    }

    /** An MP4 file type box followed by an empty media data box. */
    public static byte[] mp4() {
        return ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isomiso2".getBytes())
                .putInt(8).put("mdat".getBytes()).array();
    }
}
