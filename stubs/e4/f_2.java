// Replacement for the serializer of an obfuscated JSON library that the app's build carried; it
// hands on to gson.
package e4;

import com.google.gson.Gson;

public class f_2 {
    public String q(n_2 value) {
        return new Gson().toJson(value.json);
    }
}
