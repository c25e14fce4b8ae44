package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.protobuf.DescriptorRegistry;

import java.util.List;

/**
 * The messages read from a body with the type and format used, and the first error met on the
 * way (the body may still have been read by a fallback).
 */
public class ParsedProtobufMessage {
    /** Separates messages of a delimited list in the text view. */
    public static final String SEPARATOR = ">--------------------------------下一条消息--------------------------------<\n";

    private final DescriptorRegistry registry;
    private final String messageTypeName;
    private final Descriptors.Descriptor descriptor;
    private final boolean json;
    private final boolean delimited;
    private final List<Message> messages;
    private final Exception error;

    public ParsedProtobufMessage(DescriptorRegistry registry, String messageTypeName, Descriptors.Descriptor descriptor,
                                 boolean json, boolean delimited, List<Message> messages, Exception error) {
        this.registry = registry;
        this.messageTypeName = messageTypeName;
        this.descriptor = descriptor;
        this.json = json;
        this.delimited = delimited;
        this.messages = messages;
        this.error = error;
    }

    public DescriptorRegistry getRegistry() { return registry; }
    public String getMessageTypeName() { return messageTypeName; }
    public Descriptors.Descriptor getDescriptor() { return descriptor; }
    public boolean isJson() { return json; }
    public boolean isDelimited() { return delimited; }
    public List<Message> getMessages() { return messages; }
    public Exception getError() { return error; }

    /** A delimited list is shown and written as several messages. */
    public boolean isMultiMessage() {
        // Only a delimited body counts as several messages, even when it holds one or none.
        return delimited;
    }

    /** "json" or "binary": how the body was encoded. */
    public String getEncoding() {
        return json ? "json" : "binary";
    }

    public Format getFormat() {
        return new Format();
    }

    /** The protobuf text format used by the text view. */
    public static final class Format {
        public ExtensionRegistry getTypeRegistry() {
            return ExtensionRegistry.getEmptyRegistry();
        }

        public String print(Message message) {
            return TextFormat.printer().printToString(message);
        }
    }

    /** The text view of all the messages. */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        Format format = getFormat();
        for (int i = 0; i < messages.size(); i++) {
            // The separator goes only between messages. An empty list gives empty text.
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(format.print(messages.get(i)));
        }
        return sb.toString();
    }

    /**
     * The actual type given to the type parameter at index of generic, as seen from type: followed
     * up through superclasses and interfaces, so StartupSettingsPanel resolves ImportExportPanel's T.
     */
    public static java.lang.reflect.Type resolveTypeArgument(Class<?> type, Class<?> generic, int index) {
        // A fresh binding map per call. Gives null when generic is not a supertype of type, and
        // the TypeVariable itself when nothing binds it.
        return resolve(type, generic, index, new java.util.HashMap<>());
    }

    private static java.lang.reflect.Type resolve(java.lang.reflect.Type type, Class<?> generic, int index,
                                                  java.util.Map<java.lang.reflect.TypeVariable<?>, java.lang.reflect.Type> bound) {
        Class<?> raw;
        if (type instanceof java.lang.reflect.ParameterizedType) {
            java.lang.reflect.ParameterizedType p = (java.lang.reflect.ParameterizedType) type;
            raw = (Class<?>) p.getRawType();
            java.lang.reflect.TypeVariable<?>[] vars = raw.getTypeParameters();
            java.lang.reflect.Type[] args = p.getActualTypeArguments();
            // args has one entry per type parameter of raw, so the two arrays line up.
            for (int i = 0; i < vars.length; i++) {
                java.lang.reflect.Type arg = args[i];
                // A variable bound further down is replaced by its binding. E.g. with A<T> extends
                // B<T> and C extends A<String>, from C, A's T is String, so B's parameter is
                // String too.
                bound.put(vars[i], arg instanceof java.lang.reflect.TypeVariable && bound.containsKey(arg) ? bound.get(arg) : arg);
            }
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            // Wildcards, arrays and type variables cannot be walked up, so this branch ends.
            return null;
        }
        if (raw == generic) {
            java.lang.reflect.TypeVariable<?> var = generic.getTypeParameters()[index];
            // An unbound parameter comes back as the TypeVariable itself.
            return bound.getOrDefault(var, var);
        }
        // The superclass is tried before the interfaces. The first branch that reaches generic
        // wins.
        List<java.lang.reflect.Type> supers = new java.util.ArrayList<>(List.of(raw.getGenericInterfaces()));
        if (raw.getGenericSuperclass() != null) {
            supers.add(0, raw.getGenericSuperclass());
        }
        for (java.lang.reflect.Type s : supers) {
            java.lang.reflect.Type found = resolve(s, generic, index, bound);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
