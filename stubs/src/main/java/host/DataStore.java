// The host stand-in's data: one in-memory store of rows by entity number, seeded from JSON.
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    public static void clear() {
        TABLES.clear();
    }

    /** Adds the rows of a seed file: { "entity": [ { "id": 1, ... } ] }. */
    public static void load(Path seed) throws IOException {
        loadJson(new String(Files.readAllBytes(seed), java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void loadJson(String json) throws IOException {
        JsonNode root = new ObjectMapper().readTree(json);
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> table = it.next();
            for (JsonNode row : table.getValue()) {
                add(table.getKey(), row(table.getKey(), row));
            }
        }
    }

    private static DynamicObject row(String typeName, JsonNode node) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(typeName));
        // the seed's fields in its order, then the type's defaults of the fields it does not give
        Map<String, Object> defaults = new LinkedHashMap<>(row.toMap());
        row.toMap().clear();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            row.set(field.getKey(), value(field.getKey(), field.getValue()));
        }
        defaults.keySet().removeAll(row.toMap().keySet());
        row.toMap().putAll(defaults);
        return row;
    }

    private static Object value(String name, JsonNode node) {
        if (node.isArray()) {
            DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(name));
            for (JsonNode element : node) {
                DynamicObject entryRow = row(name, element);
                if (entryRow.getPkValue() == null) {
                    entryRow.set("id", ID.genLongId());
                }
                if (entryRow.get("seq") == null) {
                    entryRow.set("seq", entry.size() + 1);
                }
                entry.add(entryRow);
            }
            return entry;
        }
        if (node.isObject()) {
            return row(name, node);
        }
        String storeType = FormHost.property("store.type." + name);
        if (node.isIntegralNumber() && !"decimal".equals(storeType)) {
            // a whole number is a long, but where the platform's field is an integer or a decimal
            return "int".equals(storeType) ? (Object) node.asInt() : (Object) node.asLong();
        }
        if (node.isNumber()) {
            return new BigDecimal(node.asText());
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        return node.isNull() ? null : node.asText();
    }

    /** The stored rows of an entity, created empty on first use. */
    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(table(entity), k -> new ArrayList<>());
    }

    /**
     * This app's entity "soeem_X" extends the evaluation service's "bes_X": both name one table (the named evaluators'
     * tracking rows, soeem_trackevaluatorrea, extend bes_trackevaluatorreal).
     */
    private static String table(String entity) {
        if ("soeem_trackevaluatorrea".equals(entity)) {
            return "bes_trackevaluatorreal";
        }
        return entity.startsWith("soeem_") ? "bes_" + entity.substring("soeem_".length()) : entity;
    }

    /** Stores a row, giving it an id when it has none. */
    public static DynamicObject add(String entity, DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", ID.genLongId());
        }
        rows(entity).add(row);
        return row;
    }

    /** Stores a copy of a row, replacing the stored row with its id; a row without an id gets one. Returns the id. */
    public static Object save(String entity, DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || QFilter.compare(id, 0L) == 0) {
            row.set("id", ID.genLongId());
        } else {
            rows(entity).removeIf(stored -> QFilter.compare(stored.getPkValue(), id) == 0);
        }
        // this app's entity extends the evaluation service's: its metadata names the references
        prepareToStore(table(entity).replaceFirst("^bes_", "soeem_"), row);
        rows(entity).add(copy(row));
        return row.getPkValue();
    }

    /**
     * A row as the platform stores it: the rows of its entries, at any depth, that have no id get one, as the
     * platform's save gives them (not a multi base-data field's); a base-data field of the entity ("ENTITY.ref.FIELD")
     * set to an id holds the row it refers to, as the platform reloads it.
     */
    private static void prepareToStore(String entity, DynamicObject row) {
        new ArrayList<>(row.toMap().entrySet()).stream().filter(field -> field.getValue() instanceof Long)
                .forEach(field -> Optional.ofNullable(FormHost.referencedEntity(entity, field.getKey()))
                        .flatMap(referenced -> query(referenced, new QFilter("id", "=", field.getValue())).stream().findFirst())
                        .ifPresent(referencedRow -> row.set(field.getKey(), referencedRow)));
        row.toMap().values().stream().filter(DynamicObjectCollection.class::isInstance)
                .flatMap(entry -> ((DynamicObjectCollection) entry).stream()).forEach(entryRow -> {
                    boolean multiBaseData = entryRow.toMap().containsKey("fbasedataid_id");
                    if (!multiBaseData && (entryRow.getPkValue() == null || QFilter.compare(entryRow.getPkValue(), 0L) == 0)) {
                        entryRow.set("id", ID.genLongId());
                    }
                    prepareToStore(entity, entryRow);
                });
    }

    /** Copies of the rows of an entity that pass all filters. */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<QFilter> all = filters == null ? Collections.emptyList()
                : Arrays.stream(filters).filter(f -> f != null).collect(Collectors.toList());
        return TABLES.getOrDefault(table(entity), Collections.emptyList()).stream()
                .filter(row -> all.stream().allMatch(f -> f.matches(row)))
                .map(DataStore::copy).collect(Collectors.toList());
    }

    /**
     * The values at a dotted property path of a row: through references, and through every row of an entry.
     * A reference held as its id answers "id" with that id.
     */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> current = new ArrayList<>(Collections.singletonList(row));
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                        next.add(entryRow.get(name));
                    }
                } else if (value instanceof DynamicObject) {
                    next.add(((DynamicObject) value).get(name));
                } else if (value != null && "id".equals(name)) {
                    next.add(value);
                }
            }
            current = next;
        }
        List<Object> flat = new ArrayList<>();
        for (Object value : current) {
            if (value instanceof DynamicObjectCollection) {
                flat.addAll((DynamicObjectCollection) value);
            } else {
                flat.add(value);
            }
        }
        return flat;
    }

    /** The order of rows by "field [asc|desc], ...". */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(row -> first(row, words[0]), QFilter::compare);
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        return order;
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = DataStore.values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A deep copy of a row, as a fresh load from the database would give. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        copy.toMap().clear();
        row.toMap().forEach((name, value) -> copy.set(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection entry = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(entry.getDynamicObjectType());
            entry.forEach(entryRow -> copy.add(copy(entryRow)));
            return copy;
        }
        return value instanceof DynamicObject ? copy((DynamicObject) value) : value;
    }
}
