/*
 * Part of the stand-in for Realm Java (see io.realm.Realm), written for this project: the stored
 * fields of an entity class, read and written by reflection. Every non-static, non-transient field
 * declared by the class or its superclasses (below RealmObject) is a stored field; the one
 * annotated @PrimaryKey is the key.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class Schema {

    private static final Map<Class<?>, Schema> SCHEMAS = new ConcurrentHashMap<>();

    final Class<?> type;
    final List<Field> fields;
    final Field primaryKey;
    private final Map<String, Field> byName;
    private final Constructor<?> constructor;

    static Schema of(Class<?> type) {
        return SCHEMAS.computeIfAbsent(type, Schema::new);
    }

    private Schema(Class<?> type) {
        this.type = type;
        List<Field> all = new ArrayList<>();
        Map<String, Field> names = new LinkedHashMap<>();
        Field key = null;
        for (Class<?> k = type; k != RealmObject.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                all.add(f);
                names.put(f.getName(), f);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = f;
                }
            }
        }
        this.fields = Collections.unmodifiableList(all);
        this.byName = names;
        this.primaryKey = key;
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " needs a public constructor with no arguments.", e);
        }
    }

    Field field(String name) {
        return byName.get(name);
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    RealmObject newInstance() {
        try {
            RealmObject obj = (RealmObject) constructor.newInstance();
            initLists(obj);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    /**
     * A managed object's lists are never null: null list fields get an empty RealmList.
     */
    void initLists(RealmObject obj) {
        for (Field f : fields) {
            if (f.getType() == RealmList.class && get(f, obj) == null) {
                set(f, obj, new RealmList<>());
            }
        }
    }

    Object key(Object obj) {
        return get(primaryKey, obj);
    }

    /**
     * The object of the table whose primary key equals the given one, or null.
     */
    RealmObject find(List<RealmObject> table, Object key) {
        for (RealmObject o : table) {
            if (Objects.equals(key(o), key)) {
                return o;
            }
        }
        return null;
    }

    /**
     * The values of the stored fields; lists are copied, so later adds do not change the copy.
     */
    Object[] read(Object obj) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object v = get(fields.get(i), obj);
            if (v instanceof List) {
                v = new ArrayList<Object>((List<?>) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            values[i] = v;
        }
        return values;
    }

    /**
     * Puts back values taken by read(); a list field keeps its list instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void write(Object obj, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Field f = fields.get(i);
            Object v = values[i];
            if (v instanceof List) {
                Object current = get(f, obj);
                if (current instanceof List) {
                    ((List) current).clear();
                    ((List) current).addAll((List) v);
                    continue;
                }
                RealmList list = new RealmList();
                list.addAll((List) v);
                v = list;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            set(f, obj, v);
        }
    }
}
