package com.torrovik.manager.service;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used by the API to describe an object in context of it's model.
 */
public class ServiceObject implements Serializable {

    private static final String TAG = "Manager::" + ServiceObject.class.getSimpleName();

    /**
     * Excluded by name in jsonObject, so it is never sent to the server.
     */
    public Boolean saturated = false; // used for determining if a lite version of an object should fetch the full version before use

    /**
     * Determine the ObjectID of this model
     * @return  value or null if not found
     */
    public Integer getObjectID() {
        try {
            // The id must be a public Integer field named "id" plus the simple class name, e.g.
            // idClient on class Client. getField also finds inherited public fields.
            String idField = "id" + this.getClass().getSimpleName();
            Integer objectId = (Integer) getClass().getField(idField).get(this);
            // A missing field, a null value, zero and negative ids all return null, which makes
            // the object count as new.
            if (objectId > 0) return objectId;
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Copy the params from a object passed to this object
     * @param obj -- > service object to copy the parameters from
     */
    public void fromServiceObject (ServiceObject obj) {
        // Copies every declared field up the hierarchy, nulls included, so a null in obj clears
        // the value here. A field that obj's class lacks throws and is skipped.
        if (obj != null) {
            for (Field field : getAllDeclaredFields()) {
                field.setAccessible(true);
                try {
                    field.set(this, field.get(obj));
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Java does not intristicly allow getting all the fields from an object
     * including those of its parents, so we walk up the class hierarchy
     * (stopping before Object) and return a complete set
     * @return  array of Fields
     */
    private ArrayList<Field> getAllDeclaredFields () {
        ArrayList<Field> fields = new ArrayList<Field>();
        Class cls = this.getClass();

        // Stops before java.lang.Object, whose superclass is null; subclass fields come first.
        while (cls.getSuperclass() != null) {
            for (Field field : cls.getDeclaredFields()) {
                fields.add(field);
            }

            // set cls to be the super class
            cls = cls.getSuperclass();
        }

        return fields;
    }

    /**
     * With a json object, we can grab objects from according types
     * @param jsonO -- > object we should be getting from
     * @param field -- > current subobject field
     * @param classType -- > local class of the field
     * @return  object or null
     */
    @SuppressWarnings("unchecked")
    private Object getObjectFromJSONObjectWithType (JSONObject jsonO, Field field, Type classType) {
        try {
            // The declared type is compared exactly, so an int or LinkedList field falls through
            // to the generic last branch.
            if (classType == String.class) {
                return jsonO.getString(field.getName());
            }

            else if (classType == Integer.class) {
                return jsonO.getInt(field.getName());
            }

            else if (classType == Double.class) {
                return jsonO.getDouble(field.getName());
            }

            else if (classType == Boolean.class) {
                return jsonO.getBoolean(field.getName());
            }

            else if (classType == Date.class) {
                // Dates travel as Unix seconds, e.g. 1500000000 becomes 1500000000000 ms. Zero or
                // negative means no date, and the field keeps its value.
                Long timestamp = jsonO.getLong(field.getName());
                if (timestamp > 0) {
                    return new Date(timestamp * 1000L);
                }
                else {
                    return null;
                }
            }

            else if (classType == ArrayList.class) {
                // The element type comes from the field's generic declaration; a raw ArrayList
                // field throws here and yields null.
                Class arrayType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                JSONArray jsonArray = jsonO.getJSONArray(field.getName());
                ArrayList objectList = new ArrayList();

                // a failing element keeps the elements read so far
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // if this array element is an extension from ServiceObject, grab that object
                        if (ServiceObject.class.isAssignableFrom(arrayType)) {
                            JSONObject singleJsonO = jsonArray.getJSONObject(i);
                            ServiceObject serviceObject = (ServiceObject) arrayType.getConstructor().newInstance();
                            serviceObject.fromJSONObject(singleJsonO);
                            objectList.add(serviceObject);
                        }
                        else if (arrayType == Date.class) {
                            Long timestamp = jsonArray.getLong(i);
                            // Non-positive timestamps are dropped, so the list can be shorter than
                            // the JSON array.
                            if (timestamp > 0) {
                                objectList.add(new Date(timestamp * 1000L));
                            }
                        }
                        else {
                            // grab a default object
                            objectList.add(jsonArray.get(i));
                        }
                    }
                }
                catch (Exception e) {
                }
                return objectList;
            }

            else if (classType == HashMap.class) {
                // Index 1 is the value type; keys are always the JSON object's string keys.
                Class dictionaryType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                JSONObject dictionaryJsonObject = jsonO.getJSONObject(field.getName());
                HashMap objectList = new HashMap();

                // a failing entry keeps the entries read so far
                try {
                    Iterator keys = dictionaryJsonObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // if this array element is an extension from ServiceObject, grab that object
                        if (ServiceObject.class.isAssignableFrom(dictionaryType)) {
                            JSONObject singleJsonO = dictionaryJsonObject.getJSONObject(key);
                            ServiceObject serviceObject = (ServiceObject) dictionaryType.getConstructor().newInstance();
                            serviceObject.fromJSONObject(singleJsonO);
                            objectList.put(key, serviceObject);
                        }
                        else if (dictionaryType == Date.class) {
                            Long timestamp = dictionaryJsonObject.getLong(key);
                            if (timestamp > 0) {
                                objectList.put(key, new Date(timestamp * 1000L));
                            }
                        }
                        else {
                            // grab a default object
                            objectList.put(key, dictionaryJsonObject.get(key));
                        }
                    }
                }
                catch (Exception e) {
                }
                return objectList;
            }

            else if (classType == JSONObject.class) {
                return jsonO.getJSONObject(field.getName());
            }

            // if it matches our service object, lets grab it as an object
            else if (ServiceObject.class.isAssignableFrom((Class) classType)) {
                ServiceObject serviceObject = (ServiceObject) ((Class) classType).getConstructor().newInstance();
                // grab the subobject to pass into the service object
                JSONObject subJsonObject = jsonO.getJSONObject(field.getName());
                serviceObject.fromJSONObject(subJsonObject);
                return serviceObject;
            }
            // since this is the lowest level we can get anything without an extra level of instantiating other
            // classes, simply return the object
            else {
                return jsonO.get(field.getName());
            }
        }
        catch (Exception e) {
            // Any failure returns null, which fromJSONObject treats as leaving the field
            // unchanged.
            return null;
        }
    }

    /**
     * Initialize this object from a json object map
     * @param jsonO -- > json object to determine params from
     */
    public void fromJSONObject (JSONObject jsonO) {
        if (jsonO == null) {
            return;
        }

        // iterate through this instances fields and try to set the correct thing on it
        for (Field field : getAllDeclaredFields()) {
            field.setAccessible(true);
            Type classType = field.getType();

            try {
                // Missing keys and explicit JSON nulls both leave the current value untouched, so
                // a null from the server never clears a field here.
                if (!jsonO.has(field.getName()) || jsonO.get(field.getName()) == JSONObject.NULL) {
                    continue;
                }

                Object newObject = getObjectFromJSONObjectWithType(jsonO, field, classType);
                if (newObject != null) {
                    field.set(this, newObject);
                }
            }
            catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Return a jsonObject for this object
     * @return jsonObject
     */    
    public JSONObject jsonObject() {
        JSONObject jsonObject = new JSONObject();
        // A null list allows every field; a non-null list restricts output to the names it
        // contains.
        ArrayList<String> acceptableFields = this.attributesForJSONObject();

        for (Field field : getAllDeclaredFields()) {
            // if this is an attribute in the collection, allow it
            // allow overriding models to exclude fields
            if (acceptableFields != null && !acceptableFields.contains(field.getName())) {
                continue;
            }

            // exclude fields which are static
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            // @hardcoded exclude the saturated parameter as it has no bearing on what to push back
            if (field.getName().equals("saturated")) {
                continue;
            }

            // exclude any field marked not to be pushed back
            if (field.getAnnotation(ServiceObjectJsonIgnore.class) != null) {
                continue;
            }

            field.setAccessible(true);
            Type classType = field.getType();

            try {

                // if this is an object that should not be null in the database, while on the mobile app
                // it resides as null, we should be able to add it
                if (field.get(this) == null && field.getAnnotation(ServiceObjectJsonIncludeNull.class) != null) {
                    Log.d(TAG, field.getName() + ": null");
                    jsonObject.put(field.getName(), JSONObject.NULL);
                }

                else if (classType == String.class) {
                    // Without the include-null annotation, a null String, Integer, Double or
                    // Boolean reaches put(String, Object) as null, which drops the key from the
                    // output.
                    jsonObject.put(field.getName(), (String) field.get(this));
                }

                else if (classType == Integer.class) {
                    jsonObject.put(field.getName(), (Integer) field.get(this));
                }

                else if (classType == Double.class) {
                    jsonObject.put(field.getName(), (Double) field.get(this));
                }

                else if (classType == Boolean.class) {
                    jsonObject.put(field.getName(), (Boolean) field.get(this));
                }

                else if (classType == Date.class) {
                    // Written as Unix seconds with milliseconds truncated, e.g. 1500000000999 ms
                    // gives 1500000000. A null Date throws and the field is left out.
                    Long timestamp = ((Date) field.get(this)).getTime();
                    jsonObject.put(field.getName(), timestamp / 1000L);
                }

                else if (classType == ArrayList.class) {
                    Class arrayType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

                    JSONArray array = new JSONArray();
                    if (ServiceObject.class.isAssignableFrom(arrayType)) {
                        // if this is a ServiceObject
                        for (ServiceObject object : (ArrayList<ServiceObject>) field.get(this)) {
                            // Nested objects are serialized recursively, each applying its own
                            // attributesForJSONObject and annotations.
                            array.put(object.jsonObject());
                        }
                    }
                    else {
                        // this is just some object
                        for (Object object : (ArrayList) field.get(this)) {
                            array.put(object);
                        }
                    }
                    jsonObject.put(field.getName(), array);
                }

                else if (classType == HashMap.class) {
                    // HashMap<String, ?> is written as a JSON object keyed by the map's keys
                    Class dictionaryType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
                    JSONObject dictionary = new JSONObject();
                    if (ServiceObject.class.isAssignableFrom(dictionaryType)) {
                        // if this is a ServiceObject
                        HashMap osDictionary = (HashMap) field.get(this);
                        for (Object key : osDictionary.keySet()) {
                            dictionary.put((String) key, ((ServiceObject) osDictionary.get(key)).jsonObject());
                        }
                    }
                    else {
                        // this is just some object
                        HashMap dictionaryObject = (HashMap) field.get(this);
                        for (Object key : dictionaryObject.keySet()) {
                            dictionary.put((String) key, dictionaryObject.get(key));
                        }
                    }
                    jsonObject.put(field.getName(), dictionary);
                }

                // if it matches our service object, lets grab it as an object
                else if (ServiceObject.class.isAssignableFrom((Class) classType)) {
                    // A null nested object throws and is left out. Types that match no branch
                    // above, e.g. JSONObject or Long, are never written.
                    jsonObject.put(field.getName(), ((ServiceObject) field.get(this)).jsonObject());
                }
            }
            catch (Exception e) {
                continue;
            }
        }

        return jsonObject;
    }

    /**
     * Returns an array list of strings to use whenever
     * the dynamic ServiceModel is running {@link #jsonObject()}.
     * All submodels can overwrite this should they choose to do so
     * @return arayList of strings, one for each parameter to keep,
     *   or null to use all parameters
     */
    public ArrayList<String> attributesForJSONObject() {
        // The default of null sends every eligible field.
        return null;
    }

    /**
     * Override the equals check
     * @param object -- > object to compare to
     * @return  equality boolean
     */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        // The argument must be this object's class or a subclass of it.
        if (!this.getClass().isAssignableFrom(object.getClass())) {
            return false;
        }

        Integer objectId = ((ServiceObject) object).getObjectID();
        Integer currentId = this.getObjectID();

        // Two unsaved objects are equal only when they are the same instance.
        if (objectId == null || currentId == null) {
            return false;
        }

        return objectId.equals(currentId);
    }

    /**
     * Hash code consistent with {@link #equals(Object)}
     * @return  id based hash, or identity hash for unsaved objects
     */
    @Override
    public int hashCode() {
        Integer objectId = this.getObjectID();
        return objectId != null ? objectId.hashCode() : super.hashCode();
    }
}
