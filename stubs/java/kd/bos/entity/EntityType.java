/*
 * Stand-in for the platform's entity metadata: an entity (or one of its entries) with its
 * display name, its properties and, for the main entity, all its entries by name. Built from the
 * data file's "metadata" section:
 *   "<entity>": {"name": "...", "fields": {"<field>": "<display name>"},
 *                "entries": {"<entry>": {"name": ..., "fields": {...}, "entries": {...}}}}
 * A property's column alias is "f" + its field name.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;

public class EntityType {

    private final LocaleString displayName;

    private final List<Property> properties = new ArrayList<>();

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    /** The entity from its metadata (may be null: then only the name is known). */
    public EntityType(String name, JSONObject metadata) {
        String display = metadata == null ? null : metadata.getString("name");
        this.displayName = new LocaleString(display == null ? name : display);
        allEntities.put(name, this);
        JSONObject fields = metadata == null ? null : metadata.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                properties.add(new Property(field));
            }
        }
        JSONObject entries = metadata == null ? null : metadata.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                allEntities.putAll(new EntityType(entry, entries.getJSONObject(entry)).allEntities);
            }
        }
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** This entity and every entry under it (at any depth), by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** One field of an entity. */
    public static class Property implements IMetadata {

        private final String name;

        Property(String name) {
            this.name = name;
        }

        @Override
        public String getAlias() {
            return "f" + name;
        }
    }
}
