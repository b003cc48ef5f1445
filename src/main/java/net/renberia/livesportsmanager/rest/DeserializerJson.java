package net.renberia.livesportsmanager.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Decodes the response envelope with plain Gson, then re-parses "data" as classToDeserialize, or
 * as a list of it, depending on the JSON shape.
 */
class DeserializerJson implements JsonDeserializer<MyResponse> {

    private Class classToDeserialize;

    DeserializerJson(Class classToDeserialize) {
        this.classToDeserialize = classToDeserialize;
    }

    @Override
    public MyResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject content = json.getAsJsonObject();
        // A fresh Gson without this adapter registered avoids calling back into this deserializer
        // for MyResponse.
        MyResponse message = new Gson().fromJson(json, typeOfT);

        // If "data" is absent, setData receives null.
        JsonElement data = content.get("data");
        Type dataType;
        // A JSON array becomes a list of the class, and anything else (an object, a number, a
        // string or null) a single instance, or null.
        if (data instanceof JsonArray) {
            dataType = new ListParameterizedType(this.classToDeserialize);
        } else {
            dataType = this.classToDeserialize;
        }

        message.setData(new Gson().fromJson(data, dataType));

        return message;
    }
}
