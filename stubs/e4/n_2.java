// Replacement for the JSON object class of an obfuscated JSON library that the app's build carried;
// it hands on to gson's JsonObject.
package e4;

import com.google.gson.JsonObject;

public class n_2 {
    final JsonObject json = new JsonObject();

    public void r(String key, String value) {
        json.addProperty(key, value);
    }

    public void p(String key, Number value) {
        json.addProperty(key, value);
    }

    public void o(String key, Boolean value) {
        json.addProperty(key, value);
    }

    public void n(String key, i_2 value) {
        json.add(key, value.json);
    }
}
