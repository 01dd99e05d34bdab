/*
 * Copies a pojo by writing it to bytes with Java serialization and reading it back. Compares two
 * pojos by reflecting over every instance field of their class and its superclasses.
 */
package de.ixnovo.spring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Kopieren und Vergleichen von Pojos.
 */
public class PojoHelper {

    /**
     * Tiefe Kopie über Java-Serialisierung; das Objekt und alles, was es enthält, muss Serializable sein.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createPojoClone(T pojo) {
        if (pojo == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the object stream flushes it, so the bytes must be taken only after this
            // block.
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(pojo);
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Any serialization failure, such as a non-serializable member, becomes an unchecked
            // exception naming the class.
            throw new RuntimeException("Kopie von " + pojo.getClass().getName() + " nicht möglich: " + e.getMessage(), e);
        }
    }

    /**
     * Vergleicht zwei Pojos derselben Klasse über die Werte aller nicht statischen Felder; zwei null sind gleich.
     */
    public static <T> boolean equals(T pojo1, T pojo2) {
        if (pojo1 == null || pojo2 == null)
            return pojo1 == pojo2;
        // The classes must match exactly, so a subclass instance never equals an instance of its
        // superclass.
        if (pojo1.getClass() != pojo2.getClass())
            return false;
        try {
            for (Class<?> c = pojo1.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()))
                        continue;
                    f.setAccessible(true);
                    // deepEquals compares array fields element by element; other fields use their
                    // own equals.
                    if (!Objects.deepEquals(f.get(pojo1), f.get(pojo2)))
                        return false;
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
