package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.reflect.TypeToken;

public final class d implements TypeAdapterFactory {
    private final ConstructorConstructor a;

    public d(ConstructorConstructor constructorConstructor) {
        this.a = constructorConstructor;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        JsonAdapter annotation = typeToken.getRawType().getAnnotation(JsonAdapter.class);
        if (annotation == null) {
            // Returning null lets Gson move on to the next factory for types without the
            // annotation.
            return null;
        }
        return (TypeAdapter<T>) a(this.a, gson, typeToken, annotation);
    }

    // Instantiates the class named by @JsonAdapter and turns it into a TypeAdapter.
    TypeAdapter<?> a(ConstructorConstructor constructorConstructor, Gson gson, TypeToken<?> typeToken, JsonAdapter annotation) {
        Object instance = constructorConstructor.get(TypeToken.get(annotation.value())).construct();
        TypeAdapter<?> typeAdapter;
        if (instance instanceof TypeAdapter) {
            typeAdapter = (TypeAdapter<?>) instance;
        } else if (instance instanceof TypeAdapterFactory) {
            // A factory may decline the type and return null; that null is returned as is, without
            // the nullSafe wrapper.
            typeAdapter = ((TypeAdapterFactory) instance).create(gson, typeToken);
        } else {
            if (!(instance instanceof JsonSerializer)) {
                if (!(instance instanceof JsonDeserializer)) {
                    throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
                }
            }
            // The check above ensures at least one of the serializer and the deserializer is
            // non-null.
            JsonDeserializer deserializer = instance instanceof JsonDeserializer ? (JsonDeserializer) instance : null;
            typeAdapter = new TreeTypeAdapter(instance instanceof JsonSerializer ? (JsonSerializer) instance : null, deserializer, gson, typeToken, null);
        }
        if (typeAdapter == null) {
            return typeAdapter;
        }
        // The nullSafe wrapper handles JSON null and Java null itself, so the adapter never
        // receives them.
        if (annotation.nullSafe()) {
            return typeAdapter.nullSafe();
        }
        return typeAdapter;
    }
}
