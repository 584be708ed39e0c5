/*
 * Picks a concrete Field subclass for each JSON object by its "type" string and lets a separate
 * Gson fill the object's fields. A missing or unknown type falls through to Field itself.
 */
package me.lannono.cetscore.query;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import me.lannono.cetscore.entities.CaptchaField;
import me.lannono.cetscore.entities.Field;
import me.lannono.cetscore.entities.SelectField;
import me.lannono.cetscore.entities.TextField;

/**
 * Makes a TextField, SelectField or CaptchaField by the JSON's "type". Anything else, such as a
 * select's option, stays a plain Field.
 */
public class FieldAdapter implements JsonDeserializer<Field> {

    /**
     * A plain Gson with no adapter registered, so fromJson below does not route back into this
     * adapter and cannot recurse; nested Field values inside the chosen class are read as plain
     * Field by it.
     */
    private final Gson gson = new Gson();

    @Override
    public Field deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // With no "type" key the value is null; each constant's equals(null) is false, so the
        // object becomes a plain Field.
        String type = object.has("type") ? object.get("type").getAsString() : null;
        Class<? extends Field> fieldClass = Field.class;
        if (Field.TEXT.equals(type)) {
            fieldClass = TextField.class;
        } else if (Field.SELECT.equals(type)) {
            fieldClass = SelectField.class;
        } else if (Field.CAPTCHA.equals(type)) {
            fieldClass = CaptchaField.class;
        }
        // The whole object, "type" included, is mapped onto the chosen class by matching member
        // names.
        return gson.fromJson(object, fieldClass);
    }
}
