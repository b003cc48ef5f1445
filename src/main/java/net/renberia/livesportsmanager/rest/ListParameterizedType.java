package net.renberia.livesportsmanager.rest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type List&lt;elementClass&gt;, for Gson to decode a JSON array of that class.
 */
class ListParameterizedType implements ParameterizedType {

    private Class elementClass;

    ListParameterizedType(Class elementClass) {
        this.elementClass = elementClass;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[]{elementClass};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
