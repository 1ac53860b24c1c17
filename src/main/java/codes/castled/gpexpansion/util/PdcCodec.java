/*
 * Turns a Bukkit persistent data container into a self-describing byte snapshot and rebuilds one
 * from it. encode writes a 4-byte header, then writeContainer emits an entry count and, for each
 * key, its namespace, name, a one-byte type id and the value; writeTypedEntry picks the id by
 * probing types in a fixed order. decode checks the header and mirrors this through readInto and
 * readTypedEntry, which recurse for nested containers. Two optional types are resolved by
 * reflection on every lookup, so writer and reader each skip them on their own when the running
 * API lacks them.
 */
package codes.castled.gpexpansion.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Serializes a {@link PersistentDataContainer} into raw bytes and back.
 */
public final class PdcCodec {
    /**
     * Type ids are written after each key, and zero is kept for the "no value" marker. The values
     * are part of the byte format, so changing one makes earlier snapshots decode to the wrong
     * type or fail.
     */
    private static final byte ID_STRING = 1;
    private static final byte ID_BYTE = 2;
    private static final byte ID_SHORT = 3;
    private static final byte ID_INT = 4;
    private static final byte ID_LONG = 5;
    private static final byte ID_FLOAT = 6;
    private static final byte ID_DOUBLE = 7;
    private static final byte ID_BOOLEAN = 8;
    private static final byte ID_BYTE_ARR = 9;
    private static final byte ID_INT_ARR = 10;
    private static final byte ID_LONG_ARR = 11;
    private static final byte ID_NAMESPACED_KEY = 12;
    private static final byte ID_UUID = 13;
    private static final byte ID_TAG_CONTAINER = 14;
    private static final byte ID_TAG_CONTAINER_ARR = 15;
    /**
     * encode writes this first and decode compares it first, so other input is rejected before any
     * entry is read.
     */
    private static final int MAGIC = 0x47504443; // "GPDC"

    private PdcCodec() {
    }

    /**
     * Example: a container holding only ns:k = 7 as an INTEGER gives 20 bytes: 4 for the header, 4
     * for the count, 4 for "ns" (2-byte length plus 2 bytes), 3 for "k", 1 for the type id and 4
     * for the int. The stream is in memory, so an IOException here comes from writeUTF rejecting a
     * string over 65535 encoded bytes, and it is rethrown unchecked.
     */
    public static byte[] encode(PersistentDataContainer pdc) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            writeContainer(out, pdc);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to encode persistent data container", e);
        }
    }

    /**
     * Fills target in place, so entries already set stay set if the data ends early or is bad
     * partway through. Short input surfaces as EOFException, and cast or argument failures are
     * rewrapped so callers handle one checked exception.
     */
    public static void decode(byte[] data, PersistentDataContainer target) throws IOException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a GPExpansion persistent data snapshot");
            }
            readInto(in, target);
        } catch (ClassCastException | IllegalArgumentException e) {
            throw new IOException("Corrupt persistent data snapshot", e);
        }
    }

    /**
     * Every key gets an entry, even one whose value cannot be encoded, so the count written first
     * always equals the number of entries that follow.
     */
    private static void writeContainer(DataOutputStream out, PersistentDataContainer pdc) throws IOException {
        List<NamespacedKey> keys = new ArrayList<>();
        pdc.getKeys().forEach(keys::add);
        out.writeInt(keys.size());
        for (NamespacedKey key : keys) {
            out.writeUTF(key.getNamespace());
            out.writeUTF(key.getKey());
            // A false result means nothing was written for the value yet, so the zero byte still
            // leaves a complete entry for readInto.
            if (!writeTypedEntry(out, pdc, key)) {
                out.writeByte(0); // unknown type: drop it, emit "no value" marker
            }
        }
    }

    /**
     * Returns true after writing a type id and payload, or false after writing nothing. The first
     * type that has() reports wins, so reordering these checks changes which id a value is stored
     * under. Each payload layout must match its case in readTypedEntry byte for byte.
     */
    private static boolean writeTypedEntry(DataOutputStream out, PersistentDataContainer pdc, NamespacedKey key)
            throws IOException {
        if (pdc.has(key, PersistentDataType.STRING)) {
            out.writeByte(ID_STRING);
            out.writeUTF(pdc.get(key, PersistentDataType.STRING));
            return true;
        }
        if (pdc.has(key, PersistentDataType.BYTE)) {
            out.writeByte(ID_BYTE);
            out.writeByte(pdc.get(key, PersistentDataType.BYTE));
            return true;
        }
        if (pdc.has(key, PersistentDataType.SHORT)) {
            out.writeByte(ID_SHORT);
            out.writeShort(pdc.get(key, PersistentDataType.SHORT));
            return true;
        }
        if (pdc.has(key, PersistentDataType.INTEGER)) {
            out.writeByte(ID_INT);
            out.writeInt(pdc.get(key, PersistentDataType.INTEGER));
            return true;
        }
        if (pdc.has(key, PersistentDataType.LONG)) {
            out.writeByte(ID_LONG);
            out.writeLong(pdc.get(key, PersistentDataType.LONG));
            return true;
        }
        if (pdc.has(key, PersistentDataType.FLOAT)) {
            out.writeByte(ID_FLOAT);
            out.writeFloat(pdc.get(key, PersistentDataType.FLOAT));
            return true;
        }
        if (pdc.has(key, PersistentDataType.DOUBLE)) {
            out.writeByte(ID_DOUBLE);
            out.writeDouble(pdc.get(key, PersistentDataType.DOUBLE));
            return true;
        }
        if (pdc.has(key, PersistentDataType.BOOLEAN)) {
            out.writeByte(ID_BOOLEAN);
            out.writeBoolean(pdc.get(key, PersistentDataType.BOOLEAN));
            return true;
        }
        if (pdc.has(key, PersistentDataType.BYTE_ARRAY)) {
            out.writeByte(ID_BYTE_ARR);
            byte[] arr = pdc.get(key, PersistentDataType.BYTE_ARRAY);
            // The length goes first so the reader can size its array, and a null array is written
            // as length 0.
            out.writeInt(arr == null ? 0 : arr.length);
            out.write(arr == null ? new byte[0] : arr);
            return true;
        }
        if (pdc.has(key, PersistentDataType.INTEGER_ARRAY)) {
            out.writeByte(ID_INT_ARR);
            int[] arr = pdc.get(key, PersistentDataType.INTEGER_ARRAY);
            out.writeInt(arr == null ? 0 : arr.length);
            // Same length-then-elements layout, with each element as a 4-byte big-endian int; long
            // arrays use 8 bytes per element.
            for (int v : arr == null ? new int[0] : arr) {
                out.writeInt(v);
            }
            return true;
        }
        if (pdc.has(key, PersistentDataType.LONG_ARRAY)) {
            out.writeByte(ID_LONG_ARR);
            long[] arr = pdc.get(key, PersistentDataType.LONG_ARRAY);
            out.writeInt(arr == null ? 0 : arr.length);
            for (long v : arr == null ? new long[0] : arr) {
                out.writeLong(v);
            }
            return true;
        }

        // Nested containers are serialized recursively.
        if (pdc.has(key, PersistentDataType.TAG_CONTAINER)) {
            out.writeByte(ID_TAG_CONTAINER);
            PersistentDataContainer inner = pdc.get(key, PersistentDataType.TAG_CONTAINER);
            // The inner container follows its type id directly, as a count plus entries with no
            // header.
            writeContainer(out, inner);
            return true;
        }
        if (pdc.has(key, PersistentDataType.TAG_CONTAINER_ARRAY)) {
            out.writeByte(ID_TAG_CONTAINER_ARR);
            PersistentDataContainer[] arr = pdc.get(key, PersistentDataType.TAG_CONTAINER_ARRAY);
            // A count, then each container written in full, one after another.
            out.writeInt(arr == null ? 0 : arr.length);
            for (PersistentDataContainer inner : arr == null ? new PersistentDataContainer[0] : arr) {
                writeContainer(out, inner);
            }
            return true;
        }
        // NAMESPACED_KEY and UUID types are looked up reflectively, since not
        // every API version exposes them; each is checked independently.
        PersistentDataType<?, ?> namespacedKeyType = paperType("NAMESPACED_KEY");
        if (namespacedKeyType != null && pdc.has(key, namespacedKeyType)) {
            out.writeByte(ID_NAMESPACED_KEY);
            NamespacedKey value = (NamespacedKey) pdc.get(key, namespacedKeyType);
            // Namespace then name, the same order in which readTypedEntry reads them.
            out.writeUTF(value.getNamespace());
            out.writeUTF(value.getKey());
            return true;
        }
        PersistentDataType<?, ?> uuidType = paperType("UUID");
        if (uuidType != null && pdc.has(key, uuidType)) {
            out.writeByte(ID_UUID);
            UUID value = (UUID) pdc.get(key, uuidType);
            // 16 bytes, most significant half first, the order in which the UUID constructor takes
            // them back.
            out.writeLong(value.getMostSignificantBits());
            out.writeLong(value.getLeastSignificantBits());
            return true;
        }
        // No known type matched, and writeContainer writes the zero marker instead.
        return false;
    }

    /** Reflectively grabs a {@link PersistentDataType} constant,
     * returning {@code null} (and never throwing) if the running API does not
     * expose it. All reflection exceptions are swallowed: one unresolvable
     * optional type must never prevent encoding/decoding the others. */
    @SuppressWarnings("unchecked")
    private static PersistentDataType<Object, Object> paperType(String name) {
        try {
            // getField finds only public fields, and get(null) works because the constants are
            // static.
            Field field = PersistentDataType.class.getField(name);
            return (PersistentDataType<Object, Object>) field.get(null);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Expects the stream to sit at a container's count, which is after the header at top level or
     * right after a nested container's type id. A count of zero or below reads no entries.
     */
    private static void readInto(DataInputStream in, PersistentDataContainer target) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String namespace = in.readUTF();
            String keyName = in.readUTF();
            // The key is built before the type id is read, so a malformed namespace or name fails
            // here even for marker entries.
            NamespacedKey key = new NamespacedKey(namespace, keyName);
            byte typeId = in.readByte();
            if (typeId == 0) {
                continue; // "no value" marker: the entry's type was not encodable
            }
            readTypedEntry(in, target, key, typeId);
        }
    }

    /**
     * Reads exactly the payload that writeTypedEntry wrote for typeId and stores it under key. An
     * unknown id aborts, because without its payload length no later entry could be found.
     */
    @SuppressWarnings("unchecked")
    private static void readTypedEntry(DataInputStream in, PersistentDataContainer target, NamespacedKey key,
            byte typeId) throws IOException {
        switch (typeId) {
        case ID_STRING:
            target.set(key, PersistentDataType.STRING, in.readUTF());
            break;
        case ID_BYTE:
            target.set(key, PersistentDataType.BYTE, in.readByte());
            break;
        case ID_SHORT:
            target.set(key, PersistentDataType.SHORT, in.readShort());
            break;
        case ID_INT:
            target.set(key, PersistentDataType.INTEGER, in.readInt());
            break;
        case ID_LONG:
            target.set(key, PersistentDataType.LONG, in.readLong());
            break;
        case ID_FLOAT:
            target.set(key, PersistentDataType.FLOAT, in.readFloat());
            break;
        case ID_DOUBLE:
            target.set(key, PersistentDataType.DOUBLE, in.readDouble());
            break;
        case ID_BOOLEAN:
            target.set(key, PersistentDataType.BOOLEAN, in.readBoolean());
            break;
        case ID_BYTE_ARR: {
            // readFully either fills the sized array or throws EOFException on short data.
            byte[] arr = new byte[in.readInt()];
            in.readFully(arr);
            target.set(key, PersistentDataType.BYTE_ARRAY, arr);
            break;
        }
        case ID_INT_ARR: {
            int[] arr = new int[in.readInt()];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = in.readInt();
            }
            target.set(key, PersistentDataType.INTEGER_ARRAY, arr);
            break;
        }
        case ID_LONG_ARR: {
            long[] arr = new long[in.readInt()];
            for (int j = 0; j < arr.length; j++) {
                arr[j] = in.readLong();
            }
            target.set(key, PersistentDataType.LONG_ARRAY, arr);
            break;
        }
        case ID_NAMESPACED_KEY: {
            // Resolved again when reading, because the reader's API may not match the writer's.
            PersistentDataType<?, ?> rawType = paperType("NAMESPACED_KEY");
            if (rawType == null) {
                in.readUTF();
                in.readUTF(); // drop due to missing API, keep the stream readable
                break;
            }
            PersistentDataType<NamespacedKey, NamespacedKey> namespacedKeyType =
                    (PersistentDataType<NamespacedKey, NamespacedKey>) rawType;
            // Java evaluates arguments left to right, so the namespace is read before the name,
            // matching the write order.
            target.set(key, namespacedKeyType, new NamespacedKey(in.readUTF(), in.readUTF()));
            break;
        }
        case ID_UUID: {
            PersistentDataType<?, ?> rawType = paperType("UUID");
            if (rawType == null) {
                in.readLong();
                in.readLong(); // drop due to missing API, keep the stream readable
                break;
            }
            PersistentDataType<UUID, UUID> uuidType = (PersistentDataType<UUID, UUID>) rawType;
            // Left-to-right evaluation makes the first long the most significant half.
            target.set(key, uuidType, new UUID(in.readLong(), in.readLong()));
            break;
        }
        case ID_TAG_CONTAINER: {
            // The new container comes from target's adapter context and is filled completely
            // before it is stored.
            PersistentDataContainer inner = target.getAdapterContext().newPersistentDataContainer();
            readInto(in, inner);
            target.set(key, PersistentDataType.TAG_CONTAINER, inner);
            break;
        }
        case ID_TAG_CONTAINER_ARR: {
            int len = in.readInt();
            // A negative count gives an empty array rather than a NegativeArraySizeException.
            PersistentDataContainer[] arr = new PersistentDataContainer[Math.max(0, len)];
            for (int j = 0; j < arr.length; j++) {
                PersistentDataContainer inner = target.getAdapterContext().newPersistentDataContainer();
                readInto(in, inner);
                arr[j] = inner;
            }
            target.set(key, PersistentDataType.TAG_CONTAINER_ARRAY, arr);
            break;
        }
        default:
            throw new IOException("Unsupported type id " + typeId);
        }
    }
}
