package de.ixnovo.spring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.pojomatic.Pojomatic;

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
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(pojo);
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Kopie von " + pojo.getClass().getName() + " nicht möglich: " + e.getMessage(), e);
        }
    }

    /**
     * Vergleicht zwei Pojos über die Werte aller Felder (Pojomatic, @AutoProperty); zwei null sind gleich.
     */
    public static <T> boolean equals(T pojo1, T pojo2) {
        if (pojo1 == null || pojo2 == null)
            return pojo1 == pojo2;
        return Pojomatic.equals(pojo1, pojo2);
    }
}
