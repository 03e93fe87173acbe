package org.dorralix.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.b.a.d;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.dorralix.beam.provider.IssueCollection;
import org.junit.Test;

public class ParsingTest {

    @Test
    public void toSqlListQuotesEachValue() {
        assertEquals("(\"a\",\"b\"\"c\")", IssueCollection.toSqlList(Arrays.asList("a", "b\"c")));
        assertEquals("(\"null\")", IssueCollection.toSqlList(Collections.singletonList(null)));
        assertEquals("", IssueCollection.toSqlList(Collections.emptyList()));
    }

    static class Upper extends TypeAdapter<Named> {
        @Override
        public void write(JsonWriter out, Named value) throws IOException {
            out.value(value.name.toUpperCase());
        }

        @Override
        public Named read(JsonReader in) throws IOException {
            return new Named(in.nextString().toUpperCase());
        }
    }

    static class Reverse implements JsonDeserializer<Reversed> {
        @Override
        public Reversed deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type type,
                com.google.gson.JsonDeserializationContext context) {
            return new Reversed(new StringBuilder(json.getAsString()).reverse().toString());
        }
    }

    @JsonAdapter(Upper.class)
    static class Named {
        final String name;

        Named(String name) {
            this.name = name;
        }
    }

    @JsonAdapter(Reverse.class)
    static class Reversed {
        final String name;

        Reversed(String name) {
            this.name = name;
        }
    }

    @JsonAdapter(String.class)
    static class Wrong {
    }

    @Test
    public void jsonAdapterFactoryBuildsTheAnnotatedAdapter() throws IOException {
        Gson gson = new Gson();
        d factory = new d(new ConstructorConstructor(Collections.emptyMap()));
        assertNull(factory.create(gson, TypeToken.get(String.class)));

        TypeAdapter<Named> named = factory.create(gson, TypeToken.get(Named.class));
        assertEquals("\"ANA\"", named.toJson(new Named("ana")));
        assertEquals("null", named.toJson(null));
        assertEquals("LUIS", named.fromJsonTree(new JsonPrimitive("luis")).name);

        TypeAdapter<Reversed> reversed = factory.create(gson, TypeToken.get(Reversed.class));
        assertEquals("ram", reversed.fromJsonTree(new JsonPrimitive("mar")).name);

        assertThrows(IllegalArgumentException.class, () -> factory.create(gson, TypeToken.get(Wrong.class)));
    }
}
