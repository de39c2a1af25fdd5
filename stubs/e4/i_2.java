// Replacement for the JSON array class of an obfuscated JSON library that the app's build carried;
// it hands on to gson's JsonArray.
package e4;

import com.google.gson.JsonArray;

public class i_2 {
    final JsonArray json = new JsonArray();

    public void n(n_2 value) {
        json.add(value.json);
    }

    public void o(String value) {
        json.add(value);
    }

    public int size() {
        return json.size();
    }
}
