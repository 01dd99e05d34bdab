/*
 * Resolves the names used in a layout to values, types and writes by reflection. Methods of the
 * ctrl are tried first, then fields, no-argument methods and getters of the context or of a table
 * row. read, readRow, readProperty and bool answer reads; writeProperty and writeRow store values;
 * propertyType and rowType report the type a text must be converted to. Every lookup goes through
 * find and path, which use per-class caches of public instance methods and fields shared by all
 * instances. A sentinel object separates "nothing found" from a found null, and check turns it
 * into an IllegalStateException naming the layout and the ctrl class.
 */
package de.ixnovo.jGoodies;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Löst die Namen eines Layouts auf (siehe XmlLayout): Methoden des Ctrl, Felder und Methoden des
 * Kontexts, Eigenschaften der Zeilenwerte. Alles über Reflection, die Suche je Klasse gemerkt.
 */
class XmlNames {

    /** Ergebnis einer Suche, die nichts gefunden hat. */
    private static final Object NONE = new Object();

    /**
     * Per class, the public non-static methods grouped by name, inherited ones included; each
     * class is filled once by methods() and never cleared.
     */
    private static final Map<Class<?>, Map<String, List<Method>>> methods = new ConcurrentHashMap<>();
    /**
     * Per class, the public non-static fields by name; when two fields share a name, the first one
     * returned by getFields is kept.
     */
    private static final Map<Class<?>, Map<String, Field>> fields = new ConcurrentHashMap<>();

    private final B2DialogContext context;
    private final B2SubCtrl ctrl;
    /**
     * Used only in the error text built by unknown.
     */
    private final String layoutName;

    XmlNames(B2DialogContext context, B2SubCtrl ctrl, String layoutName) {
        this.context = context;
        this.ctrl = ctrl;
        this.layoutName = layoutName;
    }

    B2SubCtrl getCtrl() {
        return ctrl;
    }

    /**
     * Liest einen Wert des Kontexts: Methode name des Ctrl mit (ctx[, arg]) bzw. ([arg]), sonst
     * Feld/Methode/Eigenschaft des Kontexts (auch als Pfad "editValue.bezeichnung").
     */
    Object read(String name, String arg) {
        // A ctrl method wins over a context field of the same name. Only the sentinel falls
        // through, so a ctrl method returning null yields null and the context is not tried.
        Object value = callCtrl(name, arg, null, false);
        if (value == NONE)
            value = path(context, name);
        return check(value, name);
    }

    /**
     * Liest einen Wert zu einer Zeile: Methode name des Ctrl mit (ctx, row) bzw. (row), sonst
     * Eigenschaft der Zeile, sonst wie {@link #read}.
     */
    Object readRow(String name, Object row) {
        // Order: ctrl method taking the row, then row property, then ctrl method without row, then
        // context path. For example, "bezeichnung" with no ctrl method of that name resolves
        // through the row's getBezeichnung. With a null row the row step is skipped.
        Object value = callCtrl(name, null, row, true);
        if (value == NONE && row != null)
            value = path(row, name);
        if (value == NONE)
            value = callCtrl(name, null, null, false);
        if (value == NONE)
            value = path(context, name);
        return check(value, name);
    }

    /**
     * Ein Wahrheitswert: "true", "false", ein Name, "!name" (nicht) oder "a|b" (oder).
     */
    boolean bool(String expr, Object row, boolean perRow) {
        // Parts are ORed left to right and evaluation stops at the first part that counts. Example
        // "!locked|admin": locked false gives value false, not is true, so true is returned
        // without reading admin. Only Boolean.TRUE counts as true; null or any non-Boolean value
        // counts as false, and unknown names throw through read.
        for (String part : expr.split("\\|")) {
            part = part.trim();
            boolean not = part.startsWith("!");
            if (not)
                part = part.substring(1).trim();
            boolean value;
            if (part.equals("true") || part.equals("false"))
                value = Boolean.parseBoolean(part);
            else
                value = Boolean.TRUE.equals(perRow ? readRow(part, row) : read(part, null));
            if (value != not)
                return true;
        }
        return false;
    }

    /**
     * Liest eine Eigenschaft für eine Bindung in beide Richtungen: getName/isName des Ctrl mit
     * (ctx[, arg]), sonst das Feld bzw. der Pfad des Kontexts.
     */
    Object readProperty(String name, String arg) {
        Object value = NONE;
        // Dotted names skip the ctrl and go straight to the context path.
        if (name.indexOf('.') < 0) {
            value = callCtrl("get" + cap(name), arg, null, false);
            if (value == NONE)
                value = callCtrl("is" + cap(name), arg, null, false);
        }
        if (value == NONE)
            value = path(context, name);
        return check(value, name);
    }

    /**
     * Schreibt eine Eigenschaft: setName des Ctrl mit (ctx[, arg], value), sonst das Feld bzw.
     * die Eigenschaft am Ende des Pfads.
     */
    void writeProperty(String name, String arg, Object value) throws Throwable {
        if (name.indexOf('.') < 0) {
            String setter = "set" + cap(name);
            // Argument lists are tried in order, the one with the context first; a null value
            // matches any non-primitive parameter.
            Object[][] argLists = arg == null
                    ? new Object[][] { { context, value }, { value } }
                    : new Object[][] { { context, arg, value }, { arg, value } };
            for (Object[] args : argLists) {
                Method m = find(ctrl.getClass(), setter, args);
                if (m != null) {
                    invoke(m, ctrl, args);
                    return;
                }
            }
        }
        int dot = name.lastIndexOf('.');
        // For "editValue.bezeichnung" the owner is context.editValue and bezeichnung is set on it.
        // A null owner drops the write silently, whereas an unresolvable path or a missing field
        // or setter throws.
        Object owner = dot < 0 ? context : path(context, name.substring(0, dot));
        if (owner == NONE)
            throw new IllegalStateException(unknown(name));
        if (owner == null)
            return;
        if (!set(owner, name.substring(dot + 1), value))
            throw new IllegalStateException(unknown(name));
    }

    /**
     * Schreibt eine Eigenschaft der Zeile (Pfad wie "thema" oder "themaParent.bezeichnung").
     */
    void writeRow(Object row, String name, Object value) throws Throwable {
        int dot = name.lastIndexOf('.');
        // Unlike writeProperty, an unresolvable path, a null owner or a missing field or setter is
        // ignored without error.
        Object owner = dot < 0 ? row : path(row, name.substring(0, dot));
        if (owner != null && owner != NONE)
            set(owner, name.substring(dot + 1), value);
    }

    /**
     * Typ einer Eigenschaft (für die Umwandlung von Text), Object wenn unbekannt.
     */
    Class<?> propertyType(String name, String arg) {
        if (name.indexOf('.') < 0) {
            for (String getter : new String[] { "get" + cap(name), "is" + cap(name) }) {
                List<Method> list = methods(ctrl.getClass()).get(getter);
                if (list != null) {
                    for (Method m : list) {
                        // Only the parameter count is checked, not the types. Without arg, a
                        // getter with one (context) or no parameter matches; with arg, one with
                        // two or one parameters. The first match in the cached list gives the
                        // type.
                        if (m.getParameterCount() == (arg == null ? 1 : 2) || m.getParameterCount() == (arg == null ? 0 : 1))
                            return m.getReturnType();
                    }
                }
            }
        }
        int dot = name.lastIndexOf('.');
        Object owner = dot < 0 ? context : path(context, name.substring(0, dot));
        return owner == null || owner == NONE ? Object.class : type(owner.getClass(), name.substring(dot + 1));
    }

    /**
     * Typ einer Eigenschaft der Zeile, Object wenn unbekannt.
     */
    Class<?> rowType(Object row, String name) {
        int dot = name.lastIndexOf('.');
        Object owner = dot < 0 ? row : path(row, name.substring(0, dot));
        return owner == null || owner == NONE ? Object.class : type(owner.getClass(), name.substring(dot + 1));
    }

    /**
     * true, wenn der Name zu der Zeile eine Eigenschaft ist (und keine Methode des Ctrl).
     */
    boolean isRowProperty(String name, Object row) {
        // path invokes the row's getters here, so the check has their side effects. A name that a
        // ctrl method answers for the row is never treated as a row property.
        return row != null && callCtrl(name, null, row, true) == NONE && path(row, name) != NONE;
    }

    /**
     * true, wenn das Ctrl eine Aktion name(ContextX) hat.
     */
    boolean hasAction(String name) {
        // Matches a ctrl method whose only parameter accepts the context object.
        return find(ctrl.getClass(), name, new Object[] { context }) != null;
    }

    // Suche -------------------------------------------------------------------

    private Object check(Object value, String name) {
        if (value == NONE)
            throw new IllegalStateException(unknown(name));
        return value;
    }

    private String unknown(String name) {
        return "Unbekannter Name \"" + name + "\" in " + layoutName + " (" + ctrl.getClass().getSimpleName() + ")";
    }

    /**
     * Ruft die Methode name des Ctrl mit der ersten passenden Parameterliste.
     */
    private Object callCtrl(String name, String arg, Object row, boolean perRow) {
        // Dotted names and names with no ctrl method at all skip the argument matching.
        if (name.indexOf('.') >= 0 || !methods(ctrl.getClass()).containsKey(name))
            return NONE;
        List<Object[]> argLists = new ArrayList<>();
        if (perRow) {
            // Lists with the context are tried first, so name(ctx, row) is preferred over
            // name(row) when both exist.
            argLists.add(arg == null ? new Object[] { context, row } : new Object[] { context, row, arg });
            argLists.add(arg == null ? new Object[] { row } : new Object[] { row, arg });
        } else {
            argLists.add(arg == null ? new Object[] { context } : new Object[] { context, arg });
            argLists.add(arg == null ? new Object[] {} : new Object[] { arg });
        }
        for (Object[] args : argLists) {
            Method m = find(ctrl.getClass(), name, args);
            if (m != null)
                return invoke(m, ctrl, args);
        }
        return NONE;
    }

    /**
     * Folgt einem Pfad "a.b.c" ab root: öffentliches Feld, Methode ohne Parameter (genau so
     * benannt) oder getA/isA. Ein null unterwegs ergibt null.
     */
    private static Object path(Object root, String name) {
        // Each step resolves one segment on the previous value. A null before a segment stops with
        // null, while an unknown segment stops with the sentinel, so callers can tell an empty
        // path from a wrong name.
        Object value = root;
        for (String part : name.split("\\.")) {
            if (value == null)
                return null;
            value = property(value, part);
            if (value == NONE)
                return NONE;
        }
        return value;
    }

    private static Object property(Object owner, String name) {
        // A public field beats any method; then the bare name, getName and isName are tried in
        // that order, and void no-argument methods are skipped.
        Field field = field(owner.getClass(), name);
        if (field != null) {
            try {
                return field.get(owner);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String m : new String[] { name, "get" + cap(name), "is" + cap(name) }) {
            Method method = find(owner.getClass(), m, new Object[] {});
            if (method != null && method.getReturnType() != void.class)
                return invoke(method, owner, new Object[] {});
        }
        return NONE;
    }

    private static boolean set(Object owner, String name, Object value) throws Throwable {
        Field field = field(owner.getClass(), name);
        if (field != null) {
            // A null written to a primitive field becomes its zero value through defaultFor
            // instead of failing in Field.set.
            field.set(owner, defaultFor(field.getType(), value));
            return true;
        }
        List<Method> list = methods(owner.getClass()).get("set" + cap(name));
        if (list != null) {
            for (Method m : list) {
                // The first one-parameter setter in the cached list is used without checking its
                // parameter type; an exception thrown inside the setter is rethrown as its cause.
                if (m.getParameterCount() == 1) {
                    try {
                        m.invoke(owner, defaultFor(m.getParameterTypes()[0], value));
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static Class<?> type(Class<?> cls, String name) {
        Field field = field(cls, name);
        if (field != null)
            return field.getType();
        // Tries getName and isName before the bare name, and void methods are not skipped here, so
        // a void method of that name yields void.class.
        for (String m : new String[] { "get" + cap(name), "is" + cap(name), name }) {
            Method method = find(cls, m, new Object[] {});
            if (method != null)
                return method.getReturnType();
        }
        return Object.class;
    }

    private static Field field(Class<?> cls, String name) {
        return fields.computeIfAbsent(cls, c -> {
            Map<String, Field> map = new ConcurrentHashMap<>();
            for (Field field : c.getFields()) {
                // Static fields are excluded, so only per-object state is read or written.
                if (!Modifier.isStatic(field.getModifiers()))
                    map.putIfAbsent(field.getName(), field);
            }
            return map;
        }).get(name);
    }

    /**
     * Ein primitiver Typ erhält für null seinen Nullwert.
     */
    private static Object defaultFor(Class<?> type, Object value) {
        if (value != null || !type.isPrimitive())
            return value;
        if (type == boolean.class)
            return false;
        if (type == char.class)
            return (char) 0;
        // The remaining primitives reach XmlLayout.convertNumber, which produces the zero for the
        // requested type.
        return XmlLayout.convertNumber(0, type);
    }

    private static Map<String, List<Method>> methods(Class<?> cls) {
        return methods.computeIfAbsent(cls, c -> {
            Map<String, List<Method>> map = new ConcurrentHashMap<>();
            for (Method m : c.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    // Lets invoke call public methods declared in non-public classes where access
                    // can be granted; a false result is ignored.
                    m.trySetAccessible();
                    map.computeIfAbsent(m.getName(), n -> new ArrayList<>()).add(m);
                }
            }
            return map;
        });
    }

    private static Method find(Class<?> cls, String name, Object[] args) {
        List<Method> list = methods(cls).get(name);
        if (list == null)
            return null;
        for (Method m : list) {
            if (m.getParameterCount() != args.length)
                continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            // A null argument fits any reference parameter but no primitive. Primitive parameters
            // are checked against their wrapper, so an Integer fits int.
            for (int i = 0; i < args.length && fits; i++)
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            if (fits)
                return m;
        }
        return null;
    }

    private static Object invoke(Method m, Object target, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Exceptions from the called method surface unwrapped: runtime exceptions and errors
            // as they are, checked ones inside an IllegalStateException carrying the cause's
            // message.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new IllegalStateException(cause.getMessage(), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == boolean.class)
            return Boolean.class;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == double.class)
            return Double.class;
        if (type == float.class)
            return Float.class;
        if (type == short.class)
            return Short.class;
        if (type == byte.class)
            return Byte.class;
        // char and any other primitive not listed above end here as Character.
        return Character.class;
    }

    private static String cap(String name) {
        // Upper-cases only the first character, e.g. "aktiv" becomes "Aktiv" for getAktiv, isAktiv
        // and setAktiv; an empty name stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
