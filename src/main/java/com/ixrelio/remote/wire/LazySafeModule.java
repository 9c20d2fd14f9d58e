/*
 * Keeps Hibernate lazy state from driving serialisation. A Serializers provider installed in
 * setupModule answers only for HibernateProxy subclasses and for collections or maps that
 * implement PersistentCollection; for every other type it returns null, so Jackson's normal lookup
 * continues. The three serialisers it hands out first ask Hibernate.isInitialized, writing null
 * for anything not yet loaded so no database access is triggered. Otherwise they pass the real
 * object, each element or each map value back to the provider by runtime type.
 */
package com.ixrelio.remote.wire;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;

/**
 * Gives lazy Hibernate proxies and persistent collections a finite rendering.
 *
 * <ul>
 *   <li><b>Uninitialised</b> lazy proxies and persistent collections serialise to
 *       {@code null}.</li>
 *   <li><b>Initialised</b> ones serialise by <em>delegating to the default
 *       serialiser on the wrapped value</em> (or on each element / entry value).</li>
 * </ul>
 */
final class LazySafeModule extends SimpleModule {

    LazySafeModule() {
        super("EbosLazySafe");
    }

    @Override
    public void setupModule(SetupContext context) {
        // Calling super first keeps whatever SimpleModule itself registers; the lazy provider is
        // added on top of it.
        super.setupModule(context);
        context.addSerializers(new LazySerializers());
    }

    private static final class LazySerializers extends Serializers.Base {
        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDesc) {
            // Runtime proxy classes subclass the entity and implement HibernateProxy, so the raw
            // class test catches them, while plain entities get null and keep their normal
            // serialiser.
            return HibernateProxy.class.isAssignableFrom(type.getRawClass()) ? new ProxySerializer() : null;
        }

        @Override
        public JsonSerializer<?> findCollectionSerializer(SerializationConfig config, CollectionType type,
                BeanDescription beanDesc, TypeSerializer elementTypeSerializer,
                JsonSerializer<Object> elementValueSerializer) {
            // Only Hibernate's collection wrappers match; an ordinary ArrayList or HashSet yields
            // null and keeps Jackson's own collection serialiser.
            return PersistentCollection.class.isAssignableFrom(type.getRawClass()) ? new CollectionSerializer() : null;
        }

        @Override
        public JsonSerializer<?> findMapSerializer(SerializationConfig config, MapType type, BeanDescription beanDesc,
                JsonSerializer<Object> keySerializer, TypeSerializer elementTypeSerializer,
                JsonSerializer<Object> elementValueSerializer) {
            return PersistentCollection.class.isAssignableFrom(type.getRawClass()) ? new MapSerializer() : null;
        }
    }

    private static final class ProxySerializer extends StdSerializer<Object> {
        ProxySerializer() { super(Object.class); }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (!Hibernate.isInitialized(value)) {
                gen.writeNull();
                return;
            }
            // getImplementation returns the loaded target, which is not itself a proxy, so
            // defaultSerializeValue picks the entity's own serialiser instead of coming back here.
            Object real = ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation();
            if (real == null) {
                gen.writeNull();
            } else {
                provider.defaultSerializeValue(real, gen);
            }
        }
    }

    private static final class CollectionSerializer extends StdSerializer<Object> {
        CollectionSerializer() { super(Object.class); }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (!Hibernate.isInitialized(value)) {
                gen.writeNull();
                return;
            }
            gen.writeStartArray();
            // Each element is looked up by its own runtime class, so the declared element type and
            // any element serialiser Jackson had chosen are not used; null elements go through the
            // provider's null serialiser.
            for (Object element : (Collection) value) {
                if (element == null) {
                    provider.defaultSerializeNull(gen);
                } else {
                    provider.defaultSerializeValue(element, gen);
                }
            }
            gen.writeEndArray();
        }
    }

    private static final class MapSerializer extends StdSerializer<Object> {
        MapSerializer() { super(Object.class); }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (!Hibernate.isInitialized(value)) {
                gen.writeNull();
                return;
            }
            gen.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are written with String.valueOf rather than a key serialiser, so a Long key
                // 5 becomes the field name "5" and a null key becomes "null".
                gen.writeFieldName(String.valueOf(entry.getKey()));
                if (entry.getValue() == null) {
                    provider.defaultSerializeNull(gen);
                } else {
                    provider.defaultSerializeValue(entry.getValue(), gen);
                }
            }
            gen.writeEndObject();
        }
    }
}
