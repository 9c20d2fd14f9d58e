/*
 * Gives Spring Data Page and Pageable a compact JSON form and reads it back into concrete types. A
 * page travels as content, number, size and totalElements and is rebuilt as a PageImpl whose
 * content list is typed from the declared Page<T> through createContextual. A pageable travels as
 * page, size and a sort array, or as an unpaged flag. Each writer's field names must match the
 * ones its paired reader looks for.
 */
package com.ixrelio.remote.wire;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Spring Data {@link Page} and {@link Pageable} don't serialise cleanly with a
 * plain ObjectMapper — {@link Page} exposes a lot of bean noise and both are
 * interfaces Jackson can't construct as-is. This module writes them as small
 * JSON objects and rebuilds concrete {@link PageImpl}/{@link PageRequest}
 * instances when reading.
 */
final class PageModule extends SimpleModule {

    PageModule() {
        super("EbosPage");
        addSerializer(Page.class, new PageSerializer());
        addSerializer(Pageable.class, new PageableSerializer());
        addDeserializer(Page.class, new PageDeserializer(null));
        addDeserializer(Pageable.class, new PageableDeserializer());
    }

    private static final class PageSerializer extends StdSerializer<Page> {
        PageSerializer() { super(Page.class); }

        @Override
        public void serialize(Page page, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            gen.writeFieldName("content");
            // Content goes through the provider, so each element uses the mapper's own
            // serialisers, including entity object ids and lazy handling.
            provider.defaultSerializeValue(page.getContent(), gen);
            gen.writeNumberField("number", page.getNumber());
            gen.writeNumberField("size", page.getSize());
            gen.writeNumberField("totalElements", page.getTotalElements());
            gen.writeEndObject();
        }
    }

    /**
     * Contextual so {@code content} is built with the real element type of the
     * declared {@code Page<T>}, falling back to {@code Object}.
     */
    private static final class PageDeserializer extends StdDeserializer<Page> implements ContextualDeserializer {
        private final JavaType elementType;

        PageDeserializer(JavaType elementType) {
            super(Page.class);
            this.elementType = elementType;
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
            JavaType contextual = ctxt.getContextualType();
            // For a declared Page<Sale> the contextual type has one contained type, Sale; a raw
            // Page or no contextual type yields Object, so elements come back as maps, lists and
            // scalars.
            JavaType element = (contextual != null && contextual.containedTypeCount() > 0)
                    ? contextual.containedType(0) : ctxt.constructType(Object.class);
            return new PageDeserializer(element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Page deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JavaType element = elementType != null ? elementType : ctxt.constructType(Object.class);
            JavaType listType = ctxt.getTypeFactory().constructCollectionType(List.class, element);
            JsonDeserializer<Object> listDeserializer = ctxt.findContextualValueDeserializer(listType, null);

            // Jackson may hand over the parser on START_OBJECT or already on the first FIELD_NAME;
            // stepping past the brace lets one loop handle both.
            if (p.currentToken() == JsonToken.START_OBJECT) {
                p.nextToken();
            }
            List<Object> content = List.of();
            int number = 0;
            int size = 0;
            long total = 0L;
            // Each pass sits on a field name, moves to its value, consumes it and steps once more,
            // so the loop ends on END_OBJECT, where Jackson expects a deserialiser to stop. Fields
            // may come in any order, and missing ones keep their zero defaults.
            while (p.currentToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                p.nextToken();
                switch (field) {
                    case "content" -> {
                        // The list deserialiser consumes through the closing bracket; a null
                        // result becomes an empty list so PageImpl always gets a list.
                        Object value = listDeserializer.deserialize(p, ctxt);
                        content = value == null ? List.of() : (List<Object>) value;
                    }
                    case "number" -> number = p.getIntValue();
                    case "size" -> size = p.getIntValue();
                    case "totalElements" -> total = p.getLongValue();
                    // skipChildren jumps an unknown object or array to its end token and does
                    // nothing for a scalar, keeping the loop aligned.
                    default -> p.skipChildren();
                }
                p.nextToken();
            }
            // Example: number 2, size 10 and totalElements 35 give PageRequest.of(2, 10) with
            // total 35; a size of 0 or less gives an unpaged page, and a negative number is
            // clamped to page 0.
            Pageable pageable = size > 0 ? PageRequest.of(Math.max(number, 0), size) : Pageable.unpaged();
            return new PageImpl<>(content, pageable, total);
        }
    }

    /** Serialised by its fields rather than as bean noise. */
    private static final class PageableSerializer extends StdSerializer<Pageable> {
        PageableSerializer() { super(Pageable.class); }

        @Override
        public void serialize(Pageable pageable, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            if (pageable.isUnpaged()) {
                gen.writeBooleanField("unpaged", true);
            } else {
                gen.writeNumberField("page", pageable.getPageNumber());
                gen.writeNumberField("size", pageable.getPageSize());
                gen.writeArrayFieldStart("sort");
                for (Sort.Order order : pageable.getSort()) {
                    gen.writeStartObject();
                    gen.writeStringField("property", order.getProperty());
                    // Only property and direction are written, e.g.
                    // {"property":"date","direction":"DESC"}, and the reader rebuilds each order
                    // from just these two.
                    gen.writeStringField("direction", order.getDirection().name());
                    gen.writeEndObject();
                }
                gen.writeEndArray();
            }
            gen.writeEndObject();
        }
    }

    private static final class PageableDeserializer extends StdDeserializer<Pageable> {
        PageableDeserializer() { super(Pageable.class); }

        @Override
        public Pageable deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = ctxt.readTree(p);
            if (node.path("unpaged").asBoolean(false)) {
                return Pageable.unpaged();
            }
            List<Sort.Order> orders = new ArrayList<>();
            for (JsonNode order : node.path("sort")) {
                String property = order.path("property").asText("");
                // Orders without a property name are dropped; Sort.Direction.fromString ignores
                // case and throws IllegalArgumentException for text that is neither ASC nor DESC.
                if (!property.isBlank()) {
                    orders.add(new Sort.Order(Sort.Direction.fromString(order.path("direction").asText("ASC")), property));
                }
            }
            // PageRequest.of refuses a negative page or a size below one, hence the clamps:
            // {"page":-3,"size":0} becomes page 0, size 1, unsorted, and a missing size becomes
            // 20.
            return PageRequest.of(Math.max(node.path("page").asInt(0), 0),
                    Math.max(node.path("size").asInt(20), 1),
                    orders.isEmpty() ? Sort.unsorted() : Sort.by(orders));
        }
    }
}
