/*
 * Builds, once at class initialisation, the single ObjectMapper used on both sides of the remote
 * wire. It combines the modules from this package with field-only property access and an
 * introspector that adds object ids to entities. Callers reach it through mapper(); create can
 * also be called within the package to build a separate mapper with the same settings.
 */
package com.ixrelio.remote.wire;

import com.ixrelio.security.User;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.ObjectIdInfo;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.persistence.Entity;

/**
 * The one {@link ObjectMapper} for the REST wire, shared by both ends so the
 * client serialises and parses identically to the server.
 */
public final class WireJson {

    private static final ObjectMapper MAPPER = create();

    private WireJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    static ObjectMapper create() {
        // The visibility calls are order-sensitive: ALL set to NONE first turns off getters,
        // setters and is-getters, and the FIELD and CREATOR settings after it turn those two back
        // on; reversed, ALL would cancel them. Unknown properties are ignored so either side may
        // carry fields the other lacks, and empty beans serialise as {} instead of failing.
        return JsonMapper.builder()
                // Java time (LocalDate, OffsetDateTime, …) as ISO-8601 strings.
                .addModule(new JavaTimeModule())
                .addModule(new Jdk8Module())
                // Uninitialised Hibernate collections/proxies render as null; initialised
                // ones delegate to the default serialisers — see LazySafeModule.
                .addModule(new LazySafeModule())
                // Page/Pageable interfaces — Jackson can't introspect them as beans.
                .addModule(new PageModule())
                // File/Path travel by value (name + base64 bytes).
                .addModule(new FileModule())
                // Entities get object ids so a repeated entity is written once and referenced.
                .annotationIntrospector(new EntityIdentityIntrospector())
                // Users may be sent, but never with their password hash.
                .addMixIn(User.class, UserMixin.class)
                // Plain field access only: no getters run during serialisation.
                .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .visibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }

    /** Strips the password hash from serialised {@link User}s. */
    abstract static class UserMixin {
        /**
         * A mixin matches members by name, so this field must keep the name of User's password
         * hash field; if that field is renamed the ignore no longer applies.
         */
        @JsonIgnore
        String passwordHash;
    }

    /**
     * Gives every {@link Entity} without a declared object id an {@code @id}
     * object id (an int sequence resolved by Jackson's {@link SimpleObjectIdResolver}),
     * so identity round-trips instead of being re-split.
     */
    static final class EntityIdentityIntrospector extends JacksonAnnotationIntrospector {
        @Override
        public ObjectIdInfo findObjectIdInfo(Annotated annotated) {
            // An explicit identity annotation on the type wins, so only entities without one get
            // the default.
            ObjectIdInfo explicit = super.findObjectIdInfo(annotated);
            if (explicit != null) {
                return explicit;
            }
            // With IntSequenceGenerator, the first time an entity appears in one write it is
            // emitted in full with an "@id" number such as 1, and later appearances are written as
            // just 1; numbering starts over for each write.
            if (annotated.hasAnnotation(Entity.class)) {
                return new ObjectIdInfo(
                        PropertyName.construct("@id"),
                        Object.class,
                        ObjectIdGenerators.IntSequenceGenerator.class,
                        SimpleObjectIdResolver.class);
            }
            return null;
        }
    }
}
